/*
 * Shows a login form for an account authenticator and checks the entered credentials by running an
 * XSI profile request through the XSIManager that the application provides. onCreate fills the
 * fields from the manager: the username without its domain, the password, the mobile number (or
 * the SIM's line number) and the server and XSI URLs. It also wires checkboxes that show the URL
 * fields and reveal the password. The login button validates the mobile number, normalizes the
 * server URL and starts LoginTask, which stores the credentials in the manager off the UI thread
 * and connects. On success the activity finishes and opens MobileLinkActivity; on failure the
 * stored password is cleared and a toast reports the error.
 */
package org.belrito.mobilelinkcore.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.hkbn.mobileoffice.R;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;

public class LoginActivity extends AccountAuthenticatorActivity {

    /**
     * Application-wide manager that holds credentials, URLs and display flags; LoginTask writes
     * the entered values into it before connecting.
     */
    private XSIManager xsiManager;

    /**
     * Progress dialog for the running LoginTask, or null when none is showing; a new task, onPause
     * and onPostExecute each dismiss it.
     */
    private ProgressDialog mDialog = null;
    EditText mUsername;
    EditText mPassword;
    EditText mThisMobileNumber;

    TextView mAppVersion;

    EditText mServerUrl;
    EditText mXSIUrl;
    /**
     * Mirrors the advanced-login checkbox and is written only by its listener.
     */
    boolean advLogin = false;
    Button mLoginButton;
    CheckBox cAdvLogin;
    CheckBox cShowPwd;
    TextView mServerUrlLabel;
    TextView mXSIUrlLabel;

    /**
     * Becomes true only when doInBackground finishes with error code 0.
     */
    boolean loginSuccessful = false;

    /**
     * Read once in onCreate; when true the login button refuses an empty mobile number.
     */
    boolean mIsSimCardAvailable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        // The cast requires the Application class to implement XSIProvider, otherwise onCreate
        // throws ClassCastException.
        xsiManager = ((XSIProvider) getApplicationContext()).getXSIManager();

        mDialog = null;

        mAppVersion = (TextView) findViewById(R.id.login_appversion);

        mUsername = (EditText) findViewById(R.id.username1);
        mPassword = (EditText) findViewById(R.id.password);
        mThisMobileNumber = (EditText) findViewById(R.id.thismobilenumber);

        String username = xsiManager.getUsername();
        if ((xsiManager.getUserDomain() != null) && (xsiManager.getUserDomain().length() > 0)) {
            username = username.replace("@" + xsiManager.getUserDomain(), "");
        }
        mUsername.setText(username);
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPassword.setText(xsiManager.getPassword());

        String thisMobileNumber = xsiManager.getThisMobileNumber();
        // With no saved number the device line number is used, and a number starting with '1' gets
        // a plus sign, e.g. "15551234567" becomes "+15551234567".
        if ((thisMobileNumber == null) || (thisMobileNumber.length() == 0)) {
            TelephonyManager mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelMgr != null) {
                thisMobileNumber = mTelMgr.getLine1Number();
                if ((thisMobileNumber != null) && (thisMobileNumber.length() > 0) && (thisMobileNumber.charAt(0) == '1')) {
                    thisMobileNumber = "+" + thisMobileNumber;
                }
            }
        }
        mThisMobileNumber.setText(thisMobileNumber);
        mIsSimCardAvailable = isSimCardAvailable();
        // The hint differs because a SIM makes the number mandatory at login.
        if (mIsSimCardAvailable) {
            mThisMobileNumber.setHint(getString(R.string.bwm_mobilephonenumber));
        } else {
            mThisMobileNumber.setHint(getString(R.string.thismobilenumberhint));
        }

        mServerUrlLabel = (TextView) findViewById(R.id.domainlabel);
        mServerUrl = (EditText) findViewById(R.id.domain);

        mXSIUrlLabel = (TextView) findViewById(R.id.xsilabel);
        mXSIUrl = (EditText) findViewById(R.id.xsiurl);

        cAdvLogin = (CheckBox) findViewById(R.id.advancedlogin);
        cAdvLogin.setChecked(false);
        cAdvLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                advLogin = isChecked;
                // Checking reveals each URL field only if the manager allows that field;
                // unchecking hides both regardless.
                if (isChecked) {
                    if (xsiManager.showServerURL()) {
                        mServerUrlLabel.setVisibility(View.VISIBLE);
                        mServerUrl.setVisibility(View.VISIBLE);
                    }
                    if (xsiManager.showXSIURL()) {
                        mXSIUrlLabel.setVisibility(View.VISIBLE);
                        mXSIUrl.setVisibility(View.VISIBLE);
                    }
                } else {
                    mServerUrlLabel.setVisibility(View.GONE);
                    mServerUrl.setVisibility(View.GONE);
                    mXSIUrlLabel.setVisibility(View.GONE);
                    mXSIUrl.setVisibility(View.GONE);
                }
            }
        });
        mServerUrl.setText(xsiManager.getServerUrl());
        mXSIUrl.setText(xsiManager.getXSIUrl());

        // A URL field starts hidden when the manager disallows it or when advanced login is on, in
        // which case only the checkbox can reveal it.
        if (!xsiManager.showServerURL() || xsiManager.showAdvancedLogin()) {
            mServerUrlLabel.setVisibility(View.GONE);
            mServerUrl.setVisibility(View.GONE);
        }
        if (!xsiManager.showXSIURL() || xsiManager.showAdvancedLogin()) {
            mXSIUrlLabel.setVisibility(View.GONE);
            mXSIUrl.setVisibility(View.GONE);
        }

        // The checkbox is hidden when no URL field may be shown or advanced login is off, so with
        // advanced login off an allowed URL field stays visible on its own.
        if ((!xsiManager.showServerURL() && !xsiManager.showXSIURL()) || !xsiManager.showAdvancedLogin()) {
            cAdvLogin.setVisibility(View.GONE);
        }

        cShowPwd = (CheckBox) findViewById(R.id.checkshowpwd);
        cShowPwd.setChecked(false);
        cShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mPassword != null) {
                    if (isChecked) {
                        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // Places the cursor at the end of the password after the input type changes.
                    mPassword.setSelection(mPassword.length());
                }
            }
        });

        mLoginButton = (Button) findViewById(R.id.login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the soft keyboard for every field, whichever one has focus, before any
                // toast or dialog appears.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mUsername.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mThisMobileNumber.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mServerUrl.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mXSIUrl.getWindowToken(), 0);

                String user = mUsername.getText().toString().trim();
                // The field shows the name without the domain (see above), so a bare name gets
                // "@" plus the user domain appended again; a name that already has "@" is sent
                // unchanged.
                if (!user.contains("@") && (xsiManager.getUserDomain() != null) && (xsiManager.getUserDomain().length() > 0)) {
                    user = user + "@" + xsiManager.getUserDomain();
                }
                String password = mPassword.getText().toString();
                // A special password reveals the server URL field instead of logging in
                if (password.contentEquals("beatcal")) {
                    mPassword.setText("");
                    mServerUrl.setVisibility(View.VISIBLE);
                } else {
                    String thismobilenumber = mThisMobileNumber.getText().toString().trim();
                    // Without a SIM an empty number is allowed and is stored as empty.
                    if (mIsSimCardAvailable && TextUtils.isEmpty(thismobilenumber)) {
                        Toast.makeText(LoginActivity.this, getString(R.string.bwm_entermobilephonenumber), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a non-empty number is validated; spaces and parentheses are removed
                    // just for this check.
                    if ((thismobilenumber.length() > 0) && !PhoneNumberUtils.isGlobalPhoneNumber(thismobilenumber.replaceAll("[ ()]", ""))) {
                        Toast.makeText(LoginActivity.this, getString(R.string.invalidphonenumber), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Spaces and parentheses are ignored by the check above; separators are removed
                    // only after validation, e.g. "+1 (555) 123-4567" is stored as "+15551234567".
                    thismobilenumber = PhoneNumberUtils.stripSeparators(thismobilenumber);
                    xsiManager.setThisMobileNumber(thismobilenumber);
                    String savepwd = "yes";
                    String domain = mServerUrl.getText().toString().trim();
                    if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
                        domain = "https://" + domain;
                    }
                    if (domain.length() > 0 && domain.endsWith("/")) {
                        domain = domain.substring(0, domain.length() - 1);
                        mServerUrl.setText(domain);
                    }
                    // The XSI URL is passed as typed, without trimming or scheme handling.
                    String xsiurl = mXSIUrl.getText().toString();
                    // doInBackground reads the parameters by position: user, password, server URL
                    // and XSI URL at indexes 0 to 3.
                    new LoginTask(LoginActivity.this).execute(user, password, domain, xsiurl, savepwd);
                }
            }

        });
        String appVer = xsiManager.getAppName();
        try {
            // If the package lookup fails, only the app name is shown.
            appVer += ' ' + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ;
        }
        mAppVersion.setText(appVer);

        mUsername.requestFocus();
    }

    @Override
    public void onPause() {
        // The task keeps running after a pause; onPostExecute then finds mDialog null and skips
        // the dismissal.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mDialog = null;
    }

    /**
     * The constructor runs on the UI thread from onClick, disabling the button and showing the
     * dialog; doInBackground does the network work and onPostExecute restores the button and
     * routes to the next screen or an error toast.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {
        Context mContext;

        /**
         * Written by doInBackground and read by onPostExecute; an errorCode of 0 means success.
         */
        public String errorMessage = null;
        public int errorCode = 0;

        LoginTask(Context context) {
            mContext = context;
            mLoginButton.setEnabled(false);
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // The dialog is indeterminate and cancelable; cancelling only re-enables the button,
            // while the task continues and may still open the next screen.
            mDialog = ProgressDialog.show(context, "", getString(R.string.authenticating), true, false);
            mDialog.setCancelable(true);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLoginButton.setEnabled(true);
                }
            });
        }

        @Override
        public Boolean doInBackground(String... params) {
            errorMessage = null;
            errorCode = 0;
            // The server URL is checked before any credentials are stored; an invalid one reports
            // UNKOWN_ERROR, which shows the generic network error, and clears the saved password.
            if (!URLUtil.isValidUrl(params[2])) {
                errorCode = XSIManager.UNKOWN_ERROR;
                errorMessage = getString(R.string.networkerror);
                xsiManager.setPassword(null);
                return false;
            }
            // The values go into the manager first because connect() takes its credentials and
            // URLs from there.
            xsiManager.setUsername(params[0]);
            xsiManager.setPassword(params[1]);
            xsiManager.setServerUrl(params[2]);
            xsiManager.setXSIUrl(params[3]);
            try {
                // The profile request serves only as a credential check; its result is discarded.
                xsiManager.connect().getProfileRequest();
            } catch (XsiRequestException xsiReqEx) {
                // A request error keeps the server's own code and message; XsiException, caught
                // last, maps any other XSI failure to UNKOWN_ERROR.
                XsiError xsiError = xsiReqEx.getXsiError();
                errorMessage = xsiError.getErrorMessage();
                errorCode = xsiError.getErrorCode();
            } catch (UnauthorizedXsiException unAuthEx) {
                errorMessage = unAuthEx.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (MissingCredentialsException missingEx) {
                errorMessage = missingEx.getMessage();
                errorCode = XSIManager.NO_AUTH;
            } catch (NetworkProblemException netProbEx) {
                errorMessage = netProbEx.getMessage();
                errorCode = XSIManager.NO_NETWORK;
            } catch (XsiException xsiEx) {
                errorMessage = xsiEx.getMessage();
                errorCode = XSIManager.UNKOWN_ERROR;
            }
            // Any nonzero code clears the stored password, so rejected credentials are not kept
            // for the next launch.
            if (errorCode != 0) {
                xsiManager.setPassword(null);
                return false;
            }

            loginSuccessful = true;
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            mLoginButton.setEnabled(true);
            // finish() is called before startActivity, and CLEAR_TOP removes any activities above
            // an existing MobileLinkActivity.
            if (result) {
                Intent i = new Intent(LoginActivity.this, MobileLinkActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(i);
            } else if (errorCode == XSIManager.UNKOWN_ERROR) {
                Toast.makeText(mContext, getString(R.string.networkerror), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, XSIManager.displayError(errorMessage, errorCode), Toast.LENGTH_LONG).show();
            }
            // Skipped when onPause has already dismissed the dialog and set mDialog to null.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }

    /**
     * Any SIM state except absent counts as available, including unknown or locked states.
     */
    public boolean isSimCardAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }
}
