/*
 * Robolectric tests of the settings screen as it is reached from the start screen, against the
 * plan server that StandIns.prefs() resets. fill opens the screen from the intent the settings
 * button started, types the values and presses login. Each test then checks the preferences, the
 * message line or whether the screen closed, waiting first where an answer is involved.
 */
package de.melmelix.myga;

import static de.melmelix.myga.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditSettingsTest {
    /** Opens the settings from the start screen's button and fills in the form. */
    private EditSettings fill(String username, String password, String klasse, boolean lehrer) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_settings).performClick();
        // Building the activity from the intent MainActivity really started proves that the button
        // opens this screen.
        EditSettings settings = Robolectric.buildActivity(EditSettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) settings.findViewById(R.id.username)).setText(username);
        ((TextView) settings.findViewById(R.id.password)).setText(password);
        ((TextView) settings.findViewById(R.id.klasse)).setText(klasse);
        ((CheckBox) settings.findViewById(R.id.lehrermodus)).setChecked(lehrer);
        settings.findViewById(R.id.btn_login).performClick();
        return settings;
    }

    @Test
    public void loginStoresSettingsAndUnlocksStartScreenWithTeacherBlock() throws Exception {
        // The IT note is stored before login, so the later start screen can show it once teacher
        // mode is on.
        prefs().edit().putString("itstring", "Server-Wartung am Montag").commit();
        EditSettings settings = fill("lehrer", "kreide", "5a", true);
        // The server's answer is delivered through the main looper, which waitUntil keeps idling.
        // The screen can therefore only finish inside this wait.
        waitUntil(settings::isFinishing);
        SharedPreferences shared = prefs();
        assertEquals("lehrer", shared.getString("st-username", null));
        assertEquals("kreide", shared.getString("st-password", null));
        assertEquals("5a", shared.getString("selected-class", null));
        assertTrue(shared.getBoolean(MainActivity.teacherModus, false));
        // A fresh start screen reads the stored account. The test expects the account line, the
        // visible plan buttons and the IT block in the page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Stupla Nutzerkonto ist:lehrer", text(main, R.id.insertCredentials));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_heute).getVisibility());
        assertTrue(page((WebView) main.findViewById(R.id.webView)).contains("Informationen der IT:</b></big><br />Server-Wartung am Montag"));
    }

    @Test
    public void wrongPasswordStoresNothingAndShowsReason() throws Exception {
        // Called only to reset the server data and the addresses for this test.
        prefs();
        EditSettings settings = fill("anna", "falsch", "5a", false);
        waitUntil(() -> text(settings, R.id.message).startsWith("Anmeldung fehlgeschlagen"));
        assertEquals("Anmeldung fehlgeschlagen: Benutzername oder Passwort falsch", text(settings, R.id.message));
        assertFalse(settings.isFinishing());
        // A failed login must leave no trace: no user name and no logged-once flag.
        assertNull(prefs().getString("st-username", null));
        assertFalse(prefs().getBoolean("st-logged_once", false));
    }

    @Test
    public void emptyFieldIsRefusedWithoutCall() throws Exception {
        prefs();
        // The empty password makes onClick return before any connection is made, so the message is
        // already final and no wait is needed.
        EditSettings settings = fill("anna", "", "5a", false);
        // a call would first show "Anmeldung läuft …"
        assertEquals("Bitte Benutzername und Passwort eingeben.", text(settings, R.id.message));
    }
}
