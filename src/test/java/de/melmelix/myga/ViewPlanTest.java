/*
 * Robolectric tests of the plan screen opened by the start screen's today and tomorrow buttons,
 * against the local plan server and its data file. open builds a MainActivity, clicks a button and
 * starts ViewPlan from the intent that click produced, so the plan screen gets whatever the button
 * passes. Each test stores an account with login, then waits on the status text, the page or the
 * screen closing. It then checks the page, the per-day cache, or what gets cleared after a
 * rejected login or a missing class.
 */
package de.melmelix.myga;

import static de.melmelix.myga.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewPlanTest {
    /** Opens the plan as the start screen's button does. */
    private ViewPlan open(int button) {
        // The account has to be stored before this, or the plan buttons would be hidden.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        return Robolectric.buildActivity(ViewPlan.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String status(ViewPlan plan) {
        return plan.status.getText().toString();
    }

    @Test
    public void todayAndTomorrowAreShownAndCachedPerDay() throws Exception {
        login("anna", "geheim");
        ViewPlan today = open(R.id.btn_heute);
        waitUntil(() -> status(today).equals("Synchronisation erfolgreich."));
        assertTrue(page(today.web).contains("<h2>Vertretungen heute</h2><table class=mon_list>"));
        assertTrue(today.lastsync.getText().toString().startsWith("Letzte Aktualisierung am "));
        ViewPlan tomorrow = open(R.id.btn_morgen);
        waitUntil(() -> status(tomorrow).equals("Synchronisation erfolgreich."));
        assertTrue(page(tomorrow.web).contains("Vertretungen morgen"));
        // Each day's page is cached under its own key, "heute" or "morgen".
        assertTrue(prefs().getString("heute", "").contains("Vertretungen heute"));
        assertTrue(prefs().getString("morgen", "").contains("Vertretungen morgen"));
    }

    @Test
    public void rejectedLoginClearsCredentialsAndCloses() throws Exception {
        login("anna", "falsch");
        ViewPlan plan = open(R.id.btn_heute);
        waitUntil(plan::isFinishing);
        SharedPreferences shared = prefs();
        assertNull(shared.getString("st-username", null));
        assertNull(shared.getString("st-password", null));
        // The default is true, so this only passes if the flag was written as false, not removed.
        assertFalse(shared.getBoolean("st-logged_once", true));
    }

    @Test
    public void userWithoutClassClearsClassAndCloses() throws Exception {
        // The server has no class for this user, so the test expects the stored class to be
        // removed and a toast shown.
        login("neu", "start");
        prefs().edit().putString("selected-class", "5a").commit();
        ViewPlan plan = open(R.id.btn_heute);
        waitUntil(plan::isFinishing);
        assertEquals("Klasse erneut auswählen", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("selected-class", null));
    }

    @Test
    public void unreachableServerShowsStatusWithReason() throws Exception {
        login("anna", "geheim");
        // Nothing listens on port 1 of loopback, so the connection fails and the status adds the
        // failure after its fixed sentence.
        prefs().edit().putString("plan-server-url", "ws://127.0.0.1:1/websocket").commit();
        ViewPlan plan = open(R.id.btn_morgen);
        waitUntil(() -> status(plan).startsWith("Der Service ist momentan nicht verfügbar."));
        assertTrue(status(plan).length() > "Der Service ist momentan nicht verfügbar.".length());
        // With nothing cached for the day, the page shows the never-synced text.
        assertTrue(page(plan.web).contains("Bislang hat noch keine Synchronisation stattgefunden."));
    }

    @Test
    public void pullToRefreshAsksTheServerAgain() throws Exception {
        login("anna", "geheim");
        ViewPlan plan = open(R.id.btn_heute);
        waitUntil(() -> page(plan.web).contains("Vertretungen heute"));
        String data = new String(Files.readAllBytes(planData), StandardCharsets.UTF_8);
        // The server reloads this file on every call, so the next answer contains "Physik" without
        // a restart.
        Files.write(planData, data.replace("Mathe", "Physik").getBytes(StandardCharsets.UTF_8));
        // as the layout does when a pull ends: its refresh listener is called
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is a private field of SwipeRefreshLayout; reading it by reflection gives the
        // listener ViewPlan registered.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(plan.findViewById(R.id.swipe))).onRefresh();
        // The new text can only appear after a second call to the server.
        waitUntil(() -> page(plan.web).contains("Physik"));
    }
}
