/*
 * Shared helpers for the Robolectric tests and StartApp. prefs() starts PlanServer and SchoolSite
 * once per JVM on free loopback ports. On every call it also restores the plan data from the
 * sample file, deletes both site pages and writes the two server addresses into the app's
 * preferences file. Tests call it, directly or through login, before starting an activity, so that
 * the app talks to these servers. tasks and waitUntil let tests follow background work by reading
 * the AsyncTask pool's counters and draining the main looper.
 */
package de.melmelix.myga;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import standin.PlanServer;
import standin.SchoolSite;

/** Test helpers: the stand-ins on loopback, the app's preferences, waiting for background work. */
final class StandIns {
    /**
     * PlanServer reloads this temporary file on every getPlan, so a test that edits it changes the
     * next answer.
     */
    static Path planData;
    static Path siteFolder;
    private static String planUrl;
    private static String siteUrl;

    /** Points the app at a plan server on a copy of the sample data and a site on an empty folder. */
    static SharedPreferences prefs() throws Exception {
        // Robolectric's clock starts in 1970; a device's shows today
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The static fields keep both servers for the whole JVM; port 0 lets the system pick free
        // ports. Later calls only reset the data.
        if (planUrl == null) {
            planData = Files.createTempFile("plan", ".properties");
            planUrl = PlanServer.launch(0, planData).url();
            siteFolder = Files.createTempDirectory("site");
            siteUrl = SchoolSite.launch(0, siteFolder);
        }
        // The path is relative, so the tests must run from the project folder.
        Files.copy(Paths.get("stubs/plan-server/plan.properties"), planData, StandardCopyOption.REPLACE_EXISTING);
        for (String page : new String[]{"aktuelles.html", "index.html"}) {
            // Until a test writes a page with sitePage, the site has nothing at that path.
            Files.deleteIfExists(siteFolder.resolve(page));
        }
        final SharedPreferences shared = RuntimeEnvironment.getApplication().getSharedPreferences("StuPlaPreferences", Context.MODE_PRIVATE);
        shared.edit().putString("plan-server-url", planUrl).putString("school-site-url", siteUrl).commit();
        return shared;
    }

    static void sitePage(final String page, final String html) throws Exception {
        Files.write(siteFolder.resolve(page), html.getBytes(StandardCharsets.UTF_8));
    }

    static String sample(final String page) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/site", page)), StandardCharsets.UTF_8);
    }

    static void login(final String username, final String password) throws Exception {
        // Stores an account as a successful login would, but without asking the server and without
        // a class or teacher mode.
        prefs().edit().putString("st-username", username).putString("st-password", password)
                .putBoolean("st-logged_once", true).commit();
    }

    /** Background tasks of the AsyncTask pool started or done so far. */
    static long tasks(final boolean done) {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both counts only grow during the process, so callers compare them with a value noted
        // earlier.
        return done ? pool.getCompletedTaskCount() : pool.getTaskCount();
    }

    static void waitUntil(final BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds. Each round runs the messages due on the
        // main looper, where answers and post-execute steps land, then sleeps so background
        // threads can progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last drain and check; a condition that is still false fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The page as a WebView shows it: plain loadData takes a URL-encoded body, so a "#" ends it. */
    static String page(final WebView web) {
        final ShadowWebView.LoadDataWithBaseURL withBase = shadowOf(web).getLastLoadDataWithBaseURL();
        // A page loaded with a base URL takes precedence over any plain loadData.
        return withBase != null ? withBase.data : shadowOf(web).getLastLoadData().data.split("#")[0];
    }
}
