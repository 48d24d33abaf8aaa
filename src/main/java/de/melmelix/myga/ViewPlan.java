/*
 * Shows today's or tomorrow's plan, chosen by the "heute" extra, in a WebView that updateView
 * creates anew each time. onCreate connects a Meteor DDP client to the address in
 * "plan-server-url", asks the server method "getPlan" for the plan with the stored credentials,
 * and shows the HTML cached for that day, which loadStrings supplies. A successful result is
 * wrapped in a styled HTML page, cached under the day's keys and shown. An authorization or class
 * error clears the matching preferences and leaves the screen. Pull-to-refresh repeats the call,
 * and it is enabled only while the page is scrolled to the top.
 */
package de.melmelix.myga;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import im.delight.android.ddp.Meteor;
import im.delight.android.ddp.ResultListener;

public class ViewPlan extends AppCompatActivity {



    private SwipeRefreshLayout swipe;
    SharedPreferences shared;
    LinearLayout linear;
    WebView web;
    TextView status;
    TextView lastsync;
    /**
     * HTML and sync text now on screen. loadStrings sets them from the cache and each successful
     * call replaces them.
     */
    String displayString;
    String dateDisplayString;
    /**
     * From the intent extra. When the extra is missing it is false, which selects tomorrow's plan.
     */
    boolean today;
    private Meteor mMeteor;
    private String username;
    private String password;
    private String klasse;
    private static final String TAG = ViewPlan.class.getName();
    /**
     * Registered in onStart and removed in onStop.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_view);
        shared = getSharedPreferences("StuPlaPreferences", MODE_PRIVATE);

        username = shared.getString("st-username", null);
        password = shared.getString("st-password", null);
        klasse = shared.getString("selected-class", "");

        web = (WebView) findViewById(R.id.webView1);
        linear = (LinearLayout) findViewById(R.id.linear);
        status = (TextView) findViewById(R.id.status);
        lastsync = (TextView) findViewById(R.id.lastsync);
        final Intent intent = getIntent();
        today = intent.getBooleanExtra("heute", false);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);

        // The default address is used when the setting is absent. connect is called before
        // updateData so the method call has a session to run on.
        mMeteor = new Meteor(this, shared.getString("plan-server-url", "wss://plan-server.example/websocket"));
        mMeteor.connect();
        updateData();

        // Fills the display fields from the cache, so updateView below has content whatever the
        // server has answered so far.
        loadStrings();

        // Reads the field web at each event, so it follows whichever WebView updateView created
        // last. Refresh is enabled only at scroll position 0, so scrolling up inside the page does
        // not start a reload.
        mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                if (web.getScrollY() == 0) {
                    swipe.setEnabled(true);
                } else {
                    swipe.setEnabled(false);
                }
            }
        };

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateData();
            }
        });

        updateView();
    }

    /**
     * The spinner is shown first. Without both credentials the method returns before any call is
     * made.
     */
    private void updateData() {
        swipe.setRefreshing(true);
        if (username == null || password == null) {
            return;
        }
        Log.d(TAG,"Call meteor");
        String day = "heute";
        if (!today) {
            day = "morgen";
        }
        // The server method takes its arguments in this order: day word ("heute" or "morgen"),
        // then username, then password.
        mMeteor.call("getPlan", new Object[]{day,username,password}, new ResultListener() {
            @Override
            public void onSuccess(String result) {
                status.setText("Synchronisation erfolgreich.");
                displayString = convertToHTML(result);
                dateDisplayString = MainActivity.getDateString();
                // Cached under the keys for the current day, so loadStrings shows this plan the
                // next time the screen opens.
                saveStrings(displayString, MainActivity.getDateString());
                updateView();
                swipe.setRefreshing(false);
            }

            @Override
            public void onError(String error, String reason, String details) {
                Log.d(TAG,"error:"+error+";reason"+reason+";details:"+details);
                // Clears the credentials, the logged-once flag and teacher mode, so after going
                // back MainActivity's init hides the plan buttons.
                if (error.equals("not-authorized")) {
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putString("st-username", null);
                    editor.putString("st-password", null);
                    editor.putBoolean("st-logged_once", false);
                    editor.putBoolean(MainActivity.teacherModus, false);
                    editor.commit();
                    onBackPressed();
                } else if (error.equals("no-class")) {
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putString("selected-class", null);
                    editor.putBoolean(MainActivity.teacherModus, false);
                    editor.commit();
                    Toast.makeText(getApplicationContext(), "Klasse erneut auswählen", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                } else {
                    // The server's reason is appended directly to the message, without a
                    // separator.
                    status.setText("Der Service ist momentan nicht verfügbar." + reason);

                }
                // Every error stops the spinner and redraws the cached display strings.
                swipe.setRefreshing(false);
                updateView();
            }

        });

    }

    /**
     * Chooses "heute" and "todaysync" for today and "morgen" and "tomorrowsync" otherwise. On
     * first use a placeholder page and a "never synced" text are stored under the missing keys and
     * shown.
     */
    private void loadStrings() {
        if (today) {
            displayString = shared.getString("heute", null);
            dateDisplayString = shared.getString("todaysync", null);
            if (displayString == null) {
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("heute", "<!DOCTYPE html><html><head></head><body><div id=\"mitte\">Bislang hat noch keine Synchronisation stattgefunden.</div><!--mitte--></body></html>");
                editor.commit();
                displayString = "<!DOCTYPE html><html><head></head><body><div id=\"mitte\">Bislang hat noch keine Synchronisation stattgefunden.</div><!--mitte--></body></html>";
            }
            if (dateDisplayString == null) {
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("todaysync", "letzte Aktualisierung: noch nie!");
                editor.commit();
                dateDisplayString = "letzte Synchronisation: noch nie!";
            }
        } else {
            displayString = shared.getString("morgen", null);
            dateDisplayString = shared.getString("tomorrowsync", null);
            if (displayString == null) {
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("morgen", "<!DOCTYPE html><html><head></head><body><div id=\"mitte\">Bislang hat noch keine Synchronisation stattgefunden.</div><!--mitte--></body></html>");
                editor.commit();
                displayString = "<!DOCTYPE html><html><head></head><body><div id=\"mitte\">Bislang hat noch keine Synchronisation stattgefunden.</div><!--mitte--></body></html>";
            }
            if (dateDisplayString == null) {
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("tomorrowsync", "letzte Aktualisierung: noch nie!");
                editor.commit();
                dateDisplayString = "letzte Synchronisation: noch nie!";

            }
        }
    }

    /**
     * The old WebView is removed from linear and destroyed, and a new one is added, so any earlier
     * settings are gone. That is why zoom and viewport settings are applied again after each load.
     */
    public void updateView() {
        linear.removeView(web);
        web.destroy();
        web = new WebView(this);
        linear.addView(web);
        // Loaded with a base URL, so a "#" of the style block is page text, not a fragment start.
        web.loadDataWithBaseURL(null, displayString, "text/html", "utf-8", null);
        web.getSettings().setSupportZoom(true);
        final WebSettings webSettings = web.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        lastsync.setText(dateDisplayString);
    }


    @Override
    public void onStart() {
        super.onStart();
        swipe.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
    }

    /** The scroll listener is removed here and added again in onStart. */
    @Override
    public void onStop() {
        swipe.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mMeteor.disconnect();
        super.onDestroy();
    }

    /**
     * Puts a fixed head with CSS for the plan tables and alternating row colors in front of the
     * data. The data loses every backslash-quote pair and every literal backslash-n and
     * backslash-r pair. For example, `class=\"list\"` becomes `class=list`, and a text with the
     * two characters backslash and n between words has them removed.
     */
    private String convertToHTML(String data) {
        String out = "<html>\n" +
                "<head>\n" +
                "<title>Untis 2018 Vertretungsplan</title>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n" +
                "<meta http-equiv=\"expires\" content=\"0\">\n" +
                "<style type=\"text/css\">\n" +
                "\n" +
                "body { margin-top: 0px; margin-left: 20px; margin-right: 20px;\n" +
                "background: #fff; color: #272727; font: 80% Arial, Helvetica, sans-serif; }\n" +
                "\n" +
                "h1 { color: #ee7f00; font-size: 150%; font-weight: normal;}\n" +
                "h1 strong { font-size: 200%; font-weight: normal; }\n" +
                "h2 { font-size: 125%;}\n" +
                "\n" +
                "h1, h2 { margin: 0; padding: 0;}\n" +
                "\n" +
                "th { background: #000; color: #fff; }\n" +
                "table.mon_list th, td { padding: 8px 4px;}\n" +
                "\n" +
                "\n" +
                ".mon_title \n" +
                "{ \n" +
                "  font-weight: bold; \n" +
                "  font-size: 120%; \n" +
                "  clear: both; \n" +
                "  margin: 0; \n" +
                "}\n" +
                "\n" +
                ".inline_header\n" +
                "{\n" +
                "  font-weight: bold; \n" +
                "}\n" +
                "\n" +
                "table.info\n" +
                "{\n" +
                "  color: #000000; \n" +
                "  font-size: 100%;\n" +
                "  border: 1px;\n" +
                "  border-style:solid;\n" +
                "  border-collapse:collapse;\n" +
                "  padding: 8px 4px;\n" +
                "}\n" +
                "\n" +
                "table.mon_list\n" +
                "{\n" +
                "  color: #000000; \n" +
                "  width: 100%; \n" +
                "  font-size: 200%;\n" +
                "  border: 1px;\n" +
                "  border-style:solid;\n" +
                "  border-collapse:collapse;\n" +
                "}\n" +
                "\n" +
                "table.mon_head\n" +
                "{\n" +
                "  color: #000000; \n" +
                "  width: 100%; \n" +
                "  font-size: 100%;\n" +
                "}\n" +
                "\n" +
                "td.info,\n" +
                "th.list,\n" +
                "td.list,\n" +
                "tr.list\n" +
                "{\n" +
                "  border: 1px;\n" +
                "  border-style: solid;\n" +
                "  border-color: black;\n" +
                "  margin: 0px;\n" +
                "  border-collapse:collapse;\n" +
                "  padding: 3px;\n" +
                "}\n" +
                "\n" +
                "tr.odd { background: #fad3a6; }\n" +
                "tr.even { background: #fdecd9; }\n" +
                "\n" +
                "</style>\n" +
                "</head>\n" +
                "\n" +
                "<body>";
        out = out+data.replace("\\\"", "").replace("\\n","").replace("\\r","")+"</body>\n" +
                "</html>";


        return out;
    }

    /**
     * Writes the page and the sync text under the same day keys that loadStrings reads.
     */
    private void saveStrings(String displayString, String date) {
        SharedPreferences.Editor editor = shared.edit();
        if (today) {
            editor.putString("heute", displayString);
            editor.putString("todaysync", date);
        } else {
            editor.putString("morgen", displayString);
            editor.putString("tomorrowsync", date);
        }
        editor.commit();
    }
}
