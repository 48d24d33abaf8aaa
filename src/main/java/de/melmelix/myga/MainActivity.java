/*
 * Shows the school's news text and schedule in a WebView and caches both in the private
 * preferences file "StuPlaPreferences". init, run from onCreate, onRestart and onResume, inflates
 * the layout again, enables the today and tomorrow buttons only when a stored login exists, and
 * draws the cached HTML through updateWebView. When more than a day has passed since
 * "last-sync-call", init starts RetreiveMotDTask, which stores the cut-out article body and then
 * starts RetreiveCalendarTask. That task stores the schedule section and the sync time, so the
 * timestamp is only written when both steps succeed. Clicks open ViewPlan or EditSettings.
 */
package de.melmelix.myga;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getName();
    /**
     * Preference key for a boolean. When it is true, updateWebView adds the stored IT text to the
     * page, and ViewPlan resets it to false on authorization or class errors.
     */
    public static final String teacherModus = "Lehrermodus";
    /**
     * These four hold the values updateWebView last read from preferences; the web, date and sync
     * strings get default texts when missing, the IT string may stay null.
     */
    protected String itString;
    protected String webString;
    protected String dateString;
    protected String syncString;
    /**
     * Assigned in init before updateWebView runs, because updateWebView writes the sync text into
     * it.
     */
    protected TextView syncView;

    /**
     * Passes null as the IT text, so the page has no IT block.
     */
    private String getWebContent(final String webinhalt, final String datenbank) {
        return getWebContent(webinhalt, datenbank, null);
    }

    /**
     * onCreate or onRestart is followed by onResume, so init runs twice in a row, and each run
     * inflates the layout again and checks the sync age again.
     */
    @Override
    public void onResume() {
        super.onResume();
        init();
    }

    /**
     * Concatenates without escaping: the schedule HTML (datenbank) and a break, then the IT block
     * if it is not null, then the news text, all inside a div with id "mitte". With it null the
     * result is the doctype, head, datenbank, "<br>", webinhalt and the closing tags.
     */
    private String getWebContent(final String webinhalt, final String datenbank, final String it) {

        String inhalt = "<!DOCTYPE html>" + "<html>" + "<head>" + "</head>" + "<body><div id=\"mitte\">"
                + datenbank + "<br>";
        if (it!=null){
            inhalt+="<br /><big><b>Informationen der IT:</b></big><br />"+it+"<br><br />";
        }
        inhalt+=webinhalt
                + "</div><!--mitte--></body></html>";
        return inhalt;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before init, because init calls setContentView and Android accepts window
        // features only before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();

    }

    private void init() {
        // The new layout replaces every view, so listeners and visibility are set again below on
        // each call.
        setContentView(R.layout.activity_main);
        final View konfiguration = findViewById(R.id.btn_settings);
        konfiguration.setOnClickListener(this);

        SharedPreferences shared = getSharedPreferences("StuPlaPreferences", MODE_PRIVATE);
        final String username = shared.getString("st-username", null);
        final String password = shared.getString("st-password", null);
        final boolean logged_once = shared.getBoolean("st-logged_once", false);
        // Without the logged-once flag and both credentials, the plan buttons are hidden and get
        // no listener, so ViewPlan cannot be opened.
        if (!logged_once || username == null || password == null) {
            final View heute = findViewById(R.id.btn_heute);
            heute.setVisibility(View.INVISIBLE);
            final View morgen = findViewById(R.id.btn_morgen);
            morgen.setVisibility(View.INVISIBLE);
        } else {
            TextView tv = (TextView) findViewById(R.id.insertCredentials);
            tv.setText("Stupla Nutzerkonto ist:" + username);
            final View heute = findViewById(R.id.btn_heute);
            heute.setOnClickListener(this);
            final View morgen = findViewById(R.id.btn_morgen);
            morgen.setOnClickListener(this);
        }
        syncView = (TextView) findViewById(R.id.dateText);
        updateWebView();
        final Time time = new Time();
        time.setToNow();
        // Defaults to 0 when no sync has finished yet, so the difference is the whole current time
        // and the fetch always starts.
        final long lastSync = shared.getLong("last-sync-call", 0);
        // Milliseconds divided by 1000. Example: 90,000,000 ms ago gives 90,000 s, which exceeds
        // 86,400 (one day) and triggers a fetch.
        final long secondsSinceLastSync = (time.toMillis(false) - lastSync)/1000;
        Log.d("TIME TEST", Long.toString(time.toMillis(false)));
        if ( secondsSinceLastSync > 86400 ) {
            // get data from server
            new RetreiveMotDTask().execute();
        }
    }

    /**
     * Day and month, then hours and minutes in 24-hour form, each from a new Date of the current
     * time. ViewPlan uses the same text for its sync line.
     */
    public static String getDateString() {
        return "Letzte Aktualisierung am " + DateFormat.format("dd.MM.", new Date())
                + " um " + DateFormat.format("HH:mm", new Date());
    }


    /**
     * Missing defaults are written back before rendering, so later reads find a value. The IT
     * block is used only in teacher mode, otherwise the two-argument overload leaves it out.
     */
    protected void updateWebView() {
        SharedPreferences shared = getSharedPreferences("StuPlaPreferences", MODE_PRIVATE);
        WebView web = (WebView) findViewById(R.id.webView);
        itString = shared.getString("itstring", null);
        webString = shared.getString("webstring", null);
        dateString = shared.getString("datestring", null);
        syncString = shared.getString("lastsync", null);

        SharedPreferences.Editor editor = shared.edit();
        if (webString == null) {
            editor.putString("webstring", "Hier finden Sie in K&uuml;rze aktuelle Informationen");
            webString = "Hier finden Sie in K&uuml;rze aktuelle Informationen";
        }
        if (dateString == null) {
            editor.putString("datestring", "<div class=\"well -tim\">\n" + "</div>");
            dateString = "<div class=\"well -tim\">\n" + "</div>";
        }
        if (syncString == null) {
            editor.putString("lastsync", "Noch nie Aktualisiert.");
            syncString = "Noch nie Aktualisiert.";
        }
        // Commits synchronously on every call, even when no default was added.
        editor.commit();
        // The layout may lack the WebView; the sync text below is set either way.
        if (web != null) {
            web.getSettings().setDefaultTextEncodingName("utf-8");
            if (shared.getBoolean(teacherModus, false)) {
                web.loadDataWithBaseURL(null, getWebContent(webString, dateString, itString), "text/html", "UTF-8", null);
            } else {
                web.loadDataWithBaseURL(null, getWebContent(webString, dateString), "text/html", "UTF-8", null);
            }
        }
        syncView.setText(syncString);
    }

    /**
     * Returns the first article body with its opening tag but without the closing "</div>", or
     * null when the page has no such marker.
     */
    public String recodeWillkommen(final String input) {
        return getMiddleOfStringBetween(input, "<div itemprop=\"articleBody\">", "</div>");
    }

    /**
     * Returns the part from the schedule heading up to just before the footer section, or null if
     * either marker is missing.
     */
    public String recodeDate(final String input) {
        return getMiddleOfStringBetween(input, "<h3 class=\"sp-module-title\">Terminplan</h3>", "</section><footer id=\"sp-footer\">");
    }

    /**
     * Returns the text from the start of marker1, marker1 included, up to but not including the
     * first marker2 after it. A marker1 at index 0 is treated as not found and yields null, and
     * so does a missing marker2.
     */
    public String getMiddleOfStringBetween(final String input, final String marker1, final String marker2){
        // Example: input "ab<x>cd</x>", marker1 "<x>", marker2 "</x>". marker1 is at index 2,
        // tempres is "<x>cd</x>", marker2 is at 5 in it, so the result is "<x>cd".
        if (input.indexOf(marker1) > 0) {
            String tempres = input.substring(input.indexOf(marker1), input.length());
            final int end = tempres.indexOf(marker2);
            if (end < 0) return null;
            tempres = tempres.substring(0, end);
            return tempres;
        } else return null;
    }

    /** Base address of the school site, "school-site-url" in the preferences. */
    private String siteUrl() {
        // Read again on each call, so a changed setting applies to the next fetch. The news task
        // appends "aktuelles.html", the calendar task fetches the base address itself.
        return getSharedPreferences("StuPlaPreferences", MODE_PRIVATE).getString("school-site-url", "https://school-site.example/www/");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        init();
    }

    @Override
    public void onClick(final View view) {
        Log.v(TAG, "id: " + view.getId());
        if (view.getId() == R.id.btn_heute) {
            final Intent intent = new Intent(this, ViewPlan.class);
            intent.putExtra("heute", true);
            startActivity(intent);
        } else if (view.getId() == R.id.btn_morgen) {
            final Intent intent = new Intent(this, ViewPlan.class);
            intent.putExtra("heute", false);
            startActivity(intent);
        } else if (view.getId() == R.id.btn_settings) {
            final Intent intent = new Intent(this, EditSettings.class);
            startActivity(intent);
        }
    }

    /**
     * Inner class, so both callbacks reach the activity's siteUrl, recodeWillkommen and
     * updateWebView directly. doInBackground runs off the UI thread, onPostExecute on it.
     */
    class RetreiveMotDTask extends AsyncTask<String, Void, String> {

        private Exception exception;
        private String errorText;

        @Override
        protected String doInBackground(String... params) {


            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(siteUrl() + "aktuelles.html")
                        .build();

                Response response = client.newCall(request).execute();
                // The body of any status code is returned; only the marker search in onPostExecute
                // decides whether it is used.
                return response.body().string();
            } catch (ClientProtocolException e) {
                exception = e;
                return null;
            } catch (IOException e) {
                exception = e;
                return null;
            } catch (Exception e) {
                exception = e;
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null && exception != null) {
                // error
                return;
            }
            if (result == null && errorText != null) {
                // Service not available
                return;
            }
            Log.v(MainActivity.TAG, "Display data");
            // If the article marker is missing, nothing is stored and the calendar fetch is never
            // started.
            String webContent = recodeWillkommen(result);
            if (webContent != null) {
                SharedPreferences shared = getSharedPreferences("StuPlaPreferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("webstring", webContent);
                editor.commit();
                updateWebView();
                // Fetch Calendar
                new RetreiveCalendarTask().execute();
            }
        }
    }

    /**
     * Fetches the base page for the schedule. Any status other than 200 sets errorText and returns
     * null.
     */
    class RetreiveCalendarTask extends AsyncTask<String, Void, String> {

        private Exception exception;
        private String errorText;

        @Override
        protected String doInBackground(String... params) {

            HttpClient client = new DefaultHttpClient();


            try {
                final HttpGet getRequest = new HttpGet(siteUrl());
                HttpResponse response = client.execute(getRequest);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Statuscode OK
                    return EntityUtils.toString(response.getEntity());
                } else {

                    errorText = "Der Service ist momentan nicht verfügbar.";
                    return null;
                }
            } catch (ClientProtocolException e) {
                exception = e;
                return null;
            } catch (IOException e) {
                exception = e;
                return null;
            } catch (Exception e) {
                exception = e;
                return null;
            } finally {
                // The entity has already been read into a string inside the try, so the connection
                // manager can be shut down after every path.
                client.getConnectionManager().shutdown();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null && exception != null) {
                // error
                return;
            }
            if (result == null && errorText != null) {
                // Service not available
                return;
            }
            // Logs the whole page text.
            Log.v(MainActivity.TAG, "Display data:" + result);
            String webContent = recodeDate(result);
            if (webContent != null) {
                SharedPreferences shared = getSharedPreferences("StuPlaPreferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                // The sync time is written only here. If this step fails, the old value stays and
                // the next init tries both fetches again.
                final Time time = new Time();
                time.setToNow();
                editor.putLong("last-sync-call", time.toMillis(false));
                editor.putString("datestring", webContent);
                // Display text that updateWebView puts into syncView.
                editor.putString("lastsync", getDateString());
                editor.commit();
                updateWebView();
            }
        }
    }
}
