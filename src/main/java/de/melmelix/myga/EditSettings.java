/*
 * Lets the user enter account, class and teacher mode, prefilled from the preferences, and stores
 * them only after a getPlan call for today with those credentials succeeds. onCreate binds the
 * views and loads the stored values. onClick checks the fields, opens a new Meteor connection for
 * each press and hands the outcome to an anonymous listener. Success writes all five keys in one
 * commit and closes the screen. Failure keeps the screen open with the server's reason, and both
 * paths close the connection first.
 */
package de.melmelix.myga;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import im.delight.android.ddp.Meteor;
import im.delight.android.ddp.ResultListener;

/**
 * Settings screen: username, password, class and teacher mode. The credentials are checked with
 * the plan server first; only a successful login stores them, with "st-logged_once".
 */
public class EditSettings extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences shared;
    private EditText username;
    private EditText password;
    private EditText klasse;
    private CheckBox lehrer;
    private TextView message;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        // The tests read and seed this same file through StandIns.prefs(). On a first start every
        // key is absent, so the fields load as empty and the box unchecked.
        shared = getSharedPreferences("StuPlaPreferences", MODE_PRIVATE);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        klasse = (EditText) findViewById(R.id.klasse);
        lehrer = (CheckBox) findViewById(R.id.lehrermodus);
        message = (TextView) findViewById(R.id.message);
        username.setText(shared.getString("st-username", ""));
        password.setText(shared.getString("st-password", ""));
        klasse.setText(shared.getString("selected-class", ""));
        lehrer.setChecked(shared.getBoolean(MainActivity.teacherModus, false));
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // Only the user name is trimmed: a password of spaces passes the empty check and is sent
        // as typed.
        final String user = username.getText().toString().trim();
        final String pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            message.setText("Bitte Benutzername und Passwort eingeben.");
            return;
        }
        message.setText("Anmeldung läuft …");
        // Because the address is read from the preferences, the tests can point the screen at
        // their local plan server.
        final Meteor meteor = new Meteor(this, shared.getString("plan-server-url", "wss://plan-server.example/websocket"));
        meteor.connect();
        // The plan text in the result is never used; a successful answer for "heute" only confirms
        // the credentials.
        meteor.call("getPlan", new Object[]{"heute", user, pass}, new ResultListener() {
            @Override
            public void onSuccess(String result) {
                meteor.disconnect();
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("st-username", user);
                editor.putString("st-password", pass);
                editor.putString("selected-class", klasse.getText().toString().trim());
                editor.putBoolean(MainActivity.teacherModus, lehrer.isChecked());
                editor.putBoolean("st-logged_once", true);
                // commit writes synchronously, so once finish runs, the start screen and the tests
                // already see the new values.
                editor.commit();
                finish();
            }

            @Override
            public void onError(String error, String reason, String details) {
                meteor.disconnect();
                // A reason of "Benutzername oder Passwort falsch" shows "Anmeldung fehlgeschlagen:
                // Benutzername oder Passwort falsch". Without a reason the error code is shown
                // instead. Nothing is stored on this path.
                message.setText("Anmeldung fehlgeschlagen: " + (reason != null ? reason : error));
            }
        });
    }
}
