/*
 * Loads the six ActiveSync settings from the default shared preferences into the form, and writes
 * them back when Sign In is pressed. Before saving it checks that the server and user name are not
 * empty. Delete asks for confirmation, then resets the settings to empty strings with SSL on and
 * accept-all-certs off. Both save and delete commit synchronously and then close the screen.
 */
package org.belrito.mobilelinkcore.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.hkbn.mobileoffice.R;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;

/**
 * Edits the Exchange ActiveSync account the directory searches (global address list).
 */
public class ActiveSyncSettingsActivity extends Activity implements View.OnClickListener {
    /**
     * These are the names under which the values are stored in the default shared preferences.
     * Changing one strands any value already saved under the old name.
     */
    public static final String KEY_USERNAME_PREFERENCE = "MLActiveSyncUserName";
    public static final String KEY_PASSWORD_PREFERENCE = "MLActiveSyncUserPass";
    public static final String KEY_DOMAIN_PREFERENCE = "MLActiveSyncDomain";
    public static final String KEY_SERVER_PREFERENCE = "MLActiveSyncServer";
    public static final String KEY_SSL_PREFERENCE = "MLActiveSyncUseSSL";
    public static final String KEY_ALLCERTS_PREFERENCE = "MLActiveSyncAllCerts";

    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activesync);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(this.getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        View mainView = findViewById(R.id.main);
        XSIManager xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();
        // The cast assumes the application class is XSIProvider, the holder of the shared
        // XSIManager that supplies the background colour.
        mainView.setBackgroundColor(xsiManager.getTertiaryColor());

        Button button = (Button) findViewById(R.id.buttonSignIn);
        button.setOnClickListener(this);

        Button button1 = (Button) findViewById(R.id.buttonDelete);
        button1.setOnClickListener(this);

        // This must be set before the fields are filled below, and before save or the delete
        // listener runs, because both of them edit it.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing key shows as an empty field. SSL defaults to checked and accept-all-certs to
        // unchecked, the same values that delete writes back.
        setTextForId(R.id.edServerName, mPreferences.getString(KEY_SERVER_PREFERENCE, ""));
        setTextForId(R.id.edDomain, mPreferences.getString(KEY_DOMAIN_PREFERENCE, ""));
        setTextForId(R.id.edUserName, mPreferences.getString(KEY_USERNAME_PREFERENCE, ""));
        setTextForId(R.id.edPassword, mPreferences.getString(KEY_PASSWORD_PREFERENCE, ""));
        ((CheckBox) findViewById(R.id.useSSL)).setChecked(mPreferences.getBoolean(KEY_SSL_PREFERENCE, true));
        ((CheckBox) findViewById(R.id.acceptAllCerts)).setChecked(mPreferences.getBoolean(KEY_ALLCERTS_PREFERENCE, false));
    }

    /**
     * The id must name an EditText in the activesync layout, or the cast fails.
     */
    private void setTextForId(int id, String value) {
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

    /**
     * Only the server and the user name are required; the domain and password may be empty. The
     * test is an exact match with "", so a name of only spaces passes. Example: server "mail" and
     * user "" show the empty-username alert, write nothing and keep the screen open.
     */
    private void save() {
        if (getTextFromId(R.id.edServerName).equals("")) {
            showAlert(getString(R.string.emptyserver));
        } else if (getTextFromId(R.id.edUserName).equals("")) {
            showAlert(getString(R.string.activesync_emptyusername));
        } else {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(KEY_SERVER_PREFERENCE, getTextFromId(R.id.edServerName));
            editor.putString(KEY_DOMAIN_PREFERENCE, getTextFromId(R.id.edDomain));
            editor.putString(KEY_USERNAME_PREFERENCE, getTextFromId(R.id.edUserName));
            editor.putString(KEY_PASSWORD_PREFERENCE, getTextFromId(R.id.edPassword));
            editor.putBoolean(KEY_SSL_PREFERENCE, ((CheckBox) findViewById(R.id.useSSL)).isChecked());
            editor.putBoolean(KEY_ALLCERTS_PREFERENCE, ((CheckBox) findViewById(R.id.acceptAllCerts)).isChecked());
            // commit writes to disk before returning, so the values are stored before finish
            // closes the screen.
            editor.commit();

            Toast.makeText(this, getString(R.string.activesync_settingssaved), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The two ids differ, so at most one of these branches runs per click.
        if (v.getId() == R.id.buttonSignIn) {
            save();
        }

        if (v.getId() == R.id.buttonDelete) {
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
            alt_bld.setMessage(getString(R.string.activesync_remove_confirm));
            // Yes overwrites the keys with defaults instead of removing them. The form then reads
            // back empty fields, with SSL checked.
            alt_bld.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString(KEY_SERVER_PREFERENCE, "");
                    editor.putString(KEY_DOMAIN_PREFERENCE, "");
                    editor.putString(KEY_USERNAME_PREFERENCE, "");
                    editor.putString(KEY_PASSWORD_PREFERENCE, "");
                    editor.putBoolean(KEY_SSL_PREFERENCE, true);
                    editor.putBoolean(KEY_ALLCERTS_PREFERENCE, false);
                    editor.commit();

                    // The outer instance is named because inside the anonymous listener "this" is
                    // the listener. No only closes the dialog.
                    ActiveSyncSettingsActivity.this.finish();
                }
            });
            alt_bld.setNegativeButton(android.R.string.no, null);
            AlertDialog alert = alt_bld.create();
            alert.show();
        }
    }
}
