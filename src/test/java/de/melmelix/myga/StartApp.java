/*
 * Drives the app as a user would: start screen, then optionally a login through settings, then
 * optionally a plan, printing every screen's views. start keeps one ActivityController for the
 * start screen. It pauses and stops that screen while settings is open and brings it back through
 * restart, start and resume, so its refresh on resume runs again. settle waits until every
 * AsyncTask started so far has completed. show walks the view tree depth first, printing texts,
 * button visibility and web pages.
 */
package de.melmelix.myga;

import static de.melmelix.myga.StandIns.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test (the normal run leaves it out): Robolectric plays the device. Runs the
 * stand-ins on the sample data, points the address settings at them, launches MainActivity as the
 * launcher does, lets its background work finish and prints what the screen shows.
 * -Dlogin=user:password[:class[:lehrer]] signs in through the settings screen first, -Dplan=heute
 * or morgen then opens that plan.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        prefs();
        sitePage("aktuelles.html", sample("aktuelles.html"));
        sitePage("index.html", sample("index.html"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("de.melmelix.myga", MainActivity.class.getName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle();
        show(main.get());
        if (System.getProperty("login") != null) {
            // Three colons are appended and split keeps empty fields, so short forms still give at
            // least four entries. For example, "anna:geheim" becomes anna, geheim, "", "", "", and
            // login[3] is "lehrer" only when it was given.
            String[] login = (System.getProperty("login") + ":::").split(":", -1);
            main.get().findViewById(R.id.btn_settings).performClick();
            EditSettings settings = Robolectric.buildActivity(EditSettings.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
            // The start screen goes to the background, as it would when the settings screen covers
            // it.
            main.pause().stop();
            int[] fields = {R.id.username, R.id.password, R.id.klasse};
            for (int i = 0; i < fields.length; i++) {
                ((TextView) settings.findViewById(fields[i])).setText(login[i]);
            }
            ((CheckBox) settings.findViewById(R.id.lehrermodus)).setChecked(login[3].equals("lehrer"));
            settings.findViewById(R.id.btn_login).performClick();
            // The wait accepts either outcome: a closed screen after success, or a failure message
            // on the open screen.
            waitUntil(() -> settings.isFinishing() || text(settings, R.id.message).startsWith("Anmeldung fehlgeschlagen"));
            show(settings);
            // This is the lifecycle of an activity the user returns to, so the start screen
            // rereads the new account.
            main.restart().start().resume();
            settle();
            show(main.get());
        }
        String plan = System.getProperty("plan");
        // Only a visible button is pressed; MainActivityTest shows these buttons hidden while no
        // account is stored.
        if (plan != null && main.get().findViewById(R.id.btn_heute).getVisibility() == View.VISIBLE) {
            // Any value other than "heute" opens tomorrow's plan.
            main.get().findViewById(plan.equals("heute") ? R.id.btn_heute : R.id.btn_morgen).performClick();
            ViewPlan view = Robolectric.buildActivity(ViewPlan.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
            // The wait ends on either a closed plan screen, as after a rejected login, or any
            // status text.
            waitUntil(() -> view.isFinishing() || view.status.getText().length() > 0);
            show(view);
        }
    }

    /** Waits until the refresh chain of the start screen has ended. */
    private static void settle() throws InterruptedException {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Equal counts mean that no started task is still running. Idling first lets a
            // finished step start the next one, so the chain is not taken as ended between two of
            // its steps.
            return tasks(true) == tasks(false);
        });
    }

    private static void show(Activity activity) {
        System.out.println("===== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        show(activity.findViewById(android.R.id.content));
    }

    private static void show(View view) {
        // A view without a positive id is named by its class.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        // WebView is itself a ViewGroup, so it has to be tested first, or its children would be
        // walked instead of its page being printed.
        if (view instanceof WebView) {
            System.out.println(name + " page: " + page((WebView) view));
        } else if (view instanceof TextView) {
            // Buttons are TextViews, so they print with their text plus their visibility.
            String state = view instanceof Button ? (view.getVisibility() == View.VISIBLE ? " [sichtbar]" : " [verborgen]") : "";
            System.out.println(name + state + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
