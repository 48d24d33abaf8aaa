/*
 * Robolectric tests of the start screen. They cover what it shows on a first start and when logged
 * in, and how its background refresh of news and appointments from the school site behaves. The
 * refresh is followed through the counters of the AsyncTask pool: a test notes the started count,
 * starts the activity, waits until enough tasks have finished, then compares the counts to prove
 * how many steps ran. Each test first calls prefs() or login, so the servers, the site folder and
 * the addresses start from a known state.
 */
package de.melmelix.myga;

import static de.melmelix.myga.StandIns.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String page(MainActivity activity) {
        return StandIns.page((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void firstStartShowsPlaceholdersAndHidesPlanButtons() throws Exception {
        prefs();
        // The pool's counters keep counting across tests, so only the difference from this value
        // matters.
        final long before = tasks(false);
        MainActivity activity = start();
        assertTrue(page(activity).contains("Hier finden Sie in K&uuml;rze aktuelle Informationen"));
        assertEquals("Noch nie Aktualisiert.", text(activity, R.id.dateText));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_heute).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_morgen).getVisibility());
        // init runs on create and on resume, so the news step is fetched twice; the site has no
        // pages, so it finds no article and the chain ends there
        waitUntil(() -> tasks(true) >= before + 2);
        assertEquals(before + 2, tasks(false));
        // The sync time stays 0 because the chain ended without new data.
        assertEquals(0, prefs().getLong("last-sync-call", 0));
    }

    @Test
    public void loggedInShowsAccountAndPlanButtonsButNoItBlockOutsideTeacherMode() throws Exception {
        login("anna", "geheim");
        prefs().edit().putString("itstring", "Server-Wartung am Montag").commit();
        MainActivity activity = start();
        assertEquals("Stupla Nutzerkonto ist:anna", text(activity, R.id.insertCredentials));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_heute).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_morgen).getVisibility());
        // Without teacher mode, the stored IT note must not reach the page.
        assertFalse(page(activity).contains("Informationen der IT:"));
    }

    @Test
    public void staleStartFetchesNewsAndAppointments() throws Exception {
        // Two days back (2 × 86400000 ms) must trigger a fetch. One hour back, in
        // startWithinADayFetchesNothing, must not.
        prefs().edit().putLong("last-sync-call", System.currentTimeMillis() - 2 * 86400000L).commit();
        sitePage("aktuelles.html", sample("aktuelles.html"));
        sitePage("index.html", sample("index.html"));
        MainActivity activity = start();
        // The date line changes only at the end of a successful chain, so this wait covers both
        // pages.
        waitUntil(() -> text(activity, R.id.dateText).startsWith("Letzte Aktualisierung am "));
        assertTrue(page(activity).contains("<div itemprop=\"articleBody\"><p>Der Elternsprechtag"));
        assertTrue(page(activity).contains("<h3 class=\"sp-module-title\">Terminplan</h3><ul><li>18.12. Weihnachtskonzert"));
        // The sync time was set to now, within one minute.
        assertTrue(System.currentTimeMillis() - prefs().getLong("last-sync-call", 0) < 60000);
    }

    @Test
    public void startWithinADayFetchesNothing() throws Exception {
        prefs().edit().putLong("last-sync-call", System.currentTimeMillis() - 3600000L).commit();
        final long before = tasks(false);
        start();
        // Equal counts mean that not a single background task was started.
        assertEquals(before, tasks(false));
    }

    @Test
    public void newsWithoutArticleKeepsCacheAndSkipsCalendar() throws Exception {
        prefs().edit().putString("webstring", "alte Nachricht").commit();
        // The page lacks the article marker, so the news step finds no article.
        sitePage("aktuelles.html", "<html><body><p>Umbau der Seite</p></body></html>");
        sitePage("index.html", sample("index.html"));
        final long before = tasks(false);
        MainActivity activity = start();
        waitUntil(() -> tasks(true) >= before + 2);
        // Exactly two tasks ran: the news step for create and for resume, and no calendar step.
        assertEquals(before + 2, tasks(false));
        assertTrue(page(activity).contains("alte Nachricht"));
        // "Terminplan" can only come from the index page, so its absence shows that the calendar
        // step never ran.
        assertFalse(page(activity).contains("Terminplan"));
        // the article's start without its end, after a change of the site
        sitePage("aktuelles.html", "<html><body><div itemprop=\"articleBody\"><p>Umbau</p></body></html>");
        final long again = tasks(false);
        MainActivity restarted = start();
        waitUntil(() -> tasks(true) >= again + 2);
        // An article start without its end counts as no article, and the cached text stays.
        assertTrue(page(restarted).contains("alte Nachricht"));
    }

    @Test
    public void startPageWithErrorStatusKeepsAppointmentsAndSyncTime() throws Exception {
        SharedPreferences shared = prefs();
        shared.edit().putString("datestring", "alte Termine").commit();
        sitePage("aktuelles.html", sample("aktuelles.html"));
        final long before = tasks(false);
        MainActivity activity = start();
        // With index.html absent, four tasks finish: the news step and the failing calendar step,
        // each for create and for resume.
        waitUntil(() -> tasks(true) >= before + 4);
        assertTrue(page(activity).contains("Der Elternsprechtag"));
        assertTrue(page(activity).contains("alte Termine"));
        // The failed calendar step leaves the sync time at 0 and the date line at its first-start
        // text.
        assertEquals(0, shared.getLong("last-sync-call", 0));
        assertEquals("Noch nie Aktualisiert.", text(activity, R.id.dateText));
    }
}
