/*
 * Lets the user edit LDAP server settings, test them, and save them only after a successful check.
 * onCreate fills the form from the default shared preferences, reading the password from an
 * encrypted store. The sign-in button, or the Go key on the server field, runs connect, which
 * validates the fields, builds an LDAPManager and starts an LDAPConnectionChecker behind a
 * spinner. The result comes back through taskComplete, which either shows the error code or writes
 * every field to preferences and closes. The delete button, after confirmation, resets the stored
 * settings to their defaults and closes.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hkbn.mobileoffice.R;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.mobilelinkcore.util.SecurePreferences;
import org.belrito.mobilelinkcore.util.TaskCompleteCallback;
import org.belrito.mobilelinkcore.util.ldap.LDAPConnectionChecker;
import org.belrito.mobilelinkcore.util.ldap.LDAPManager;

public class LDAPSettingsActivity extends Activity implements View.OnClickListener, TaskCompleteCallback {
    /**
     * Keys in the default shared preferences. KEY_PASSWORD_PREFERENCE also names the entry in the
     * encrypted store, and the plain entry under that key is removed whenever the password is
     * saved.
     */
    public static final String KEY_SERVER_PREFERENCE = "MLLDAPServer";
    public static final String KEY_PORT_PREFERENCE = "MLLDAPPort";
    public static final String KEY_USERNAME_PREFERENCE = "MLLDAPUserName";
    public static final String KEY_ANONYMOUS_PREFERENCE = "MLLDAPUseAnonymous";
    public static final String KEY_SSL_PREFERENCE = "MLLDAPUseSSL";
    public static final String KEY_PASSWORD_PREFERENCE = "MLLDAPUserPass";
    public static final String KEY_BIND_PREFERENCE = "MLLDAPBind";
    public static final String KEY_BASE_PREFERENCE = "MLLDAPBase";

    /**
     * Default shared preferences, set in onCreate and used for every read and write of the
     * settings.
     */
    private SharedPreferences mPreferences;
    /**
     * Created and shown by connect and dismissed in taskComplete, so taskComplete relies on
     * connect having run first.
     */
    private ProgressDialog progressdialog;

    /**
     * Rebuilt from the form each time connect passes validation.
     */
    LDAPManager ldapManager;

    /**
     * The password is kept encrypted in the default preference file, which logout clears.
     */
    static SecurePreferences getSecurePreferences(Context context) {
        // A new instance is built on every call. The file name passed is the same one
        // PreferenceManager uses for the default preferences.
        return new SecurePreferences(context, context.getPackageName() + "_preferences",
                context.getString(R.string.MASTERPASSWORD), true);
    }

    /**
     * The stored password; one saved plain by an earlier version is still read.
     */
    static String getPassword(Context context, SharedPreferences preferences) {
        String password = getSecurePreferences(context).getString(KEY_PASSWORD_PREFERENCE);
        // When the encrypted lookup yields null, the plain entry is read instead; with neither
        // stored, the result is an empty string.
        return password != null ? password : preferences.getString(KEY_PASSWORD_PREFERENCE, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ldap);

        // getActionBar is used without a null check, so the activity's theme must provide an
        // action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(this.getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        View mainView = findViewById(R.id.main);
        // The application context must implement XSIProvider or this cast fails; its XSIManager
        // supplies the background colour.
        XSIManager xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();
        mainView.setBackgroundColor(xsiManager.getTertiaryColor());

        Button button = (Button) findViewById(R.id.buttonSignIn);
        button.setOnClickListener(this);

        Button button1 = (Button) findViewById(R.id.buttonDelete);
        button1.setOnClickListener(this);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Missing preferences fall back to these defaults: an empty server and user name, port
        // 389, and the sample bind pattern and base.
        setTextForId(R.id.edServerName, mPreferences.getString(KEY_SERVER_PREFERENCE, ""));
        setTextForId(R.id.edServerPort, mPreferences.getString(KEY_PORT_PREFERENCE, "389"));
        setTextForId(R.id.edUserName, mPreferences.getString(KEY_USERNAME_PREFERENCE, ""));
        setTextForId(R.id.edPassword, getPassword(this, mPreferences));
        setTextForId(R.id.edBind, mPreferences.getString(KEY_BIND_PREFERENCE, "uid=%s, ou=people"));
        setTextForId(R.id.edBase, mPreferences.getString(KEY_BASE_PREFERENCE, "o=My Company, c=US"));

        CheckBox cbSSL = (CheckBox) findViewById(R.id.useSSL);
        // setChecked runs before the listener is attached, so restoring the saved state does not
        // overwrite the saved port with 636 or 389.
        cbSSL.setChecked(mPreferences.getBoolean(KEY_SSL_PREFERENCE, false));
        cbSSL.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling SSL replaces whatever port is typed with the standard one: checked
                    // gives 636 and unchecked gives 389. A custom port must therefore be retyped
                    // after toggling.
                    if (isChecked) {
                        setTextForId(R.id.edServerPort, "636");
                    } else {
                        setTextForId(R.id.edServerPort, "389");
                    }
                }
            });

        CheckBox cbAnonymous = (CheckBox) findViewById(R.id.useAnonymous);
        // Anonymous defaults to true when nothing is stored. Because it is set before its listener
        // exists, the block below applies the initial visibility by hand.
        cbAnonymous.setChecked(mPreferences.getBoolean(KEY_ANONYMOUS_PREFERENCE, true));

        if(cbAnonymous.isChecked()) {
            LDAPSettingsActivity.this.findViewById(R.id.tvUserName).setVisibility(TextView.GONE);
            LDAPSettingsActivity.this.findViewById(R.id.edUserName).setVisibility(TextView.GONE);
            LDAPSettingsActivity.this.findViewById(R.id.tvPassword).setVisibility(TextView.GONE);
            LDAPSettingsActivity.this.findViewById(R.id.edPassword).setVisibility(TextView.GONE);
            LDAPSettingsActivity.this.findViewById(R.id.tvBind).setVisibility(TextView.GONE);
            LDAPSettingsActivity.this.findViewById(R.id.edBind).setVisibility(TextView.GONE);
        }

        cbAnonymous.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Anonymous binding hides the user name, password and bind labels and
                        // fields, and unchecking shows them again. Hidden fields keep their text.
                        if(isChecked) {

                            LDAPSettingsActivity.this.findViewById(R.id.tvUserName).setVisibility(TextView.GONE);
                            LDAPSettingsActivity.this.findViewById(R.id.edUserName).setVisibility(TextView.GONE);
                            LDAPSettingsActivity.this.findViewById(R.id.tvPassword).setVisibility(TextView.GONE);
                            LDAPSettingsActivity.this.findViewById(R.id.edPassword).setVisibility(TextView.GONE);
                            LDAPSettingsActivity.this.findViewById(R.id.tvBind).setVisibility(TextView.GONE);
                            LDAPSettingsActivity.this.findViewById(R.id.edBind).setVisibility(TextView.GONE);

                        } else {
                            LDAPSettingsActivity.this.findViewById(R.id.tvUserName).setVisibility(TextView.VISIBLE);
                            LDAPSettingsActivity.this.findViewById(R.id.edUserName).setVisibility(TextView.VISIBLE);
                            LDAPSettingsActivity.this.findViewById(R.id.tvPassword).setVisibility(TextView.VISIBLE);
                            LDAPSettingsActivity.this.findViewById(R.id.edPassword).setVisibility(TextView.VISIBLE);
                            LDAPSettingsActivity.this.findViewById(R.id.tvBind).setVisibility(TextView.VISIBLE);
                            LDAPSettingsActivity.this.findViewById(R.id.edBind).setVisibility(TextView.VISIBLE);
                        }
                    }
                });
        // Making the checkbox focusable in touch mode and focusing it keeps initial focus off the
        // text fields.
        cbAnonymous.setFocusableInTouchMode(true);
        cbAnonymous.requestFocus();

        EditText text = (EditText) findViewById(R.id.edServerName);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
                boolean handled = false;
                // Only the Go action on the server field starts connect and is reported as
                // handled; any other action returns false and gets default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    connect();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void setTextForId(int id, String value) {
        // The id must name an EditText, both here and in getTextFromId, or the cast fails.
        EditText text = (EditText) findViewById(id);
        text.setText(value);
    }

    private String getTextFromId(int id) {
        EditText text = (EditText) findViewById(id);
        return text.getText().toString();
    }

    private void showAlert(String message) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(message).setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    private void connect() {
        // Checks run in order and stop at the first empty field: server, port, bind (only when not
        // anonymous), then base. Each test compares with an empty string, so a field holding only
        // spaces passes.
        if(LDAPSettingsActivity.this.getTextFromId(R.id.edServerName).equalsIgnoreCase("")) {
            showAlert(getString(R.string.emptyserver));
        } else if(LDAPSettingsActivity.this.getTextFromId(R.id.edServerPort).equalsIgnoreCase("")) {
            showAlert(getString(R.string.emptyserverport));
        } else if(!((CheckBox) findViewById(R.id.useAnonymous)).isChecked() && LDAPSettingsActivity.this.getTextFromId(R.id.edBind).equalsIgnoreCase("")) {
            showAlert(getString(R.string.emptyldap_bind));
        } else if(LDAPSettingsActivity.this.getTextFromId(R.id.edBase).equalsIgnoreCase("")) {
            showAlert(getString(R.string.emptyldap_base));
        } else {
            CheckBox cb = (CheckBox) findViewById(R.id.useSSL);
            int port = 0;
            try {
                // A port that does not parse as an int, such as "38a", shows the same message as
                // an empty port and returns before any connection work.
                port = Integer.parseInt(LDAPSettingsActivity.this.getTextFromId(R.id.edServerPort));
            } catch(Exception e) {
                showAlert(getString(R.string.emptyserverport));
                return;
            }
            // User name, password and bind are passed even when anonymous is checked, taken from
            // whatever the hidden fields hold.
            ldapManager = new LDAPManager(LDAPSettingsActivity.this.getTextFromId(R.id.edServerName),
                    port,
                    cb.isChecked(),
                    LDAPSettingsActivity.this.getTextFromId(R.id.edUserName),
                    LDAPSettingsActivity.this.getTextFromId(R.id.edPassword),
                    LDAPSettingsActivity.this.getTextFromId(R.id.edBind),
                    LDAPSettingsActivity.this.getTextFromId(R.id.edBase));
            // Initialize is called on the manager before it is handed to the checker.
            ldapManager.Initialize();

            progressdialog = new ProgressDialog(this);
            progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressdialog.setMessage(getString(R.string.validatingsettings));
            // The dialog is not cancelable, so the spinner stays until taskComplete dismisses it.
            progressdialog.setCancelable(false);
            progressdialog.show();

            // The checker receives this activity, whose taskComplete method is where the outcome
            // is delivered.
            LDAPConnectionChecker checker = new LDAPConnectionChecker(LDAPSettingsActivity.this);
            checker.execute(ldapManager);
        }
    }

    @Override
    public void onClick(View v) {
        // findViewById on the clicked view returns that view itself when its id matches, so each
        // test is non-null only for the button it names.
        if(v.findViewById(R.id.buttonSignIn) != null) {
            connect();
        }

        if(v.findViewById(R.id.buttonDelete) != null) {
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
            alt_bld.setMessage(getString(R.string.ldap_remove_confirm));
            alt_bld.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Resets each setting to the same defaults onCreate falls back to, removes the
                    // plain password and stores an empty encrypted one.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString(KEY_SERVER_PREFERENCE, "");
                    editor.putString(KEY_PORT_PREFERENCE, "389");
                    editor.putBoolean(KEY_SSL_PREFERENCE, false);
                    editor.putBoolean(KEY_ANONYMOUS_PREFERENCE, true);
                    editor.putString(KEY_USERNAME_PREFERENCE, "");
                    editor.remove(KEY_PASSWORD_PREFERENCE);
                    getSecurePreferences(LDAPSettingsActivity.this).put(KEY_PASSWORD_PREFERENCE, "");
                    editor.putString(KEY_BIND_PREFERENCE, "uid=%s, ou=people");
                    editor.putString(KEY_BASE_PREFERENCE, "o=My Company, c=US");
                    // commit writes synchronously, so the reset is stored before the activity
                    // finishes.
                    editor.commit();

                    LDAPSettingsActivity.this.finish();
                }
            });
            // Choosing no only dismisses the dialog and leaves the settings untouched.
            alt_bld.setNegativeButton(android.R.string.no, null);
            AlertDialog alert = alt_bld.create();
            alert.show();
        }
    }

    @Override
    public void taskComplete(boolean taskStatus, int statusCode, String errorString) {
        // The spinner shown by connect is dismissed first, on either outcome.
        progressdialog.dismiss();

        if(taskStatus == false) {
            // The message is the error string resource with the status code appended directly,
            // followed by the error text on a new line when that text is non-empty. For example,
            // code 32 with empty text gives no second line.
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.error));
            sb.append(statusCode);
            if(errorString.compareToIgnoreCase("") != 0) {
                sb.append('\n');
                sb.append(errorString);
            }

            showAlert(sb.toString());
        } else {
            // On success the form is saved as it stands now, with each value read again from its
            // field rather than from ldapManager.
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(KEY_SERVER_PREFERENCE, getTextFromId(R.id.edServerName));
            editor.putString(KEY_PORT_PREFERENCE, getTextFromId(R.id.edServerPort));
            editor.putBoolean(KEY_SSL_PREFERENCE, ((CheckBox) findViewById(R.id.useSSL)).isChecked());
            editor.putBoolean(KEY_ANONYMOUS_PREFERENCE, ((CheckBox) findViewById(R.id.useAnonymous)).isChecked());
            editor.putString(KEY_USERNAME_PREFERENCE, getTextFromId(R.id.edUserName));
            // The plain password entry is removed and the password is kept only in the encrypted
            // store, which getPassword reads first.
            editor.remove(KEY_PASSWORD_PREFERENCE);
            getSecurePreferences(this).put(KEY_PASSWORD_PREFERENCE, getTextFromId(R.id.edPassword));
            editor.putString(KEY_BIND_PREFERENCE, getTextFromId(R.id.edBind));
            editor.putString(KEY_BASE_PREFERENCE, getTextFromId(R.id.edBase));
            editor.commit();

            Toast.makeText(this, getString(R.string.ldap_settingsvalidated), Toast.LENGTH_LONG).show();
            // Finishing closes this screen once the validated settings are committed.
            finish();
        }
    }
}
