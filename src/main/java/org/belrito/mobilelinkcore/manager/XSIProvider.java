package org.belrito.mobilelinkcore.manager;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.belrito.mobilelinkcore.ui.CustomPhoneStateListener;
import org.belrito.mobilelinkcore.ui.LoginActivity;

/**
 * The application: owns the one XSIManager every screen reaches through getApplicationContext(),
 * and listens to the call state so incoming enterprise calls are named.
 */
public class XSIProvider extends Application {

	public static final String ALIAS_ACTIVITY = "org.belrito.mobilelinkcore.ui.MobileLinkAliasActivity";

	private XSIManager mXSIManager;
	private CustomPhoneStateListener mPhoneStateListener;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before the phone listener is set up, so getXSIManager never returns null once
		// onCreate has run.
		mXSIManager = new XSIManager(this);

		mPhoneStateListener = new CustomPhoneStateListener(this);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service the call state is not watched and incoming calls stay
		// unnamed.
		if (tm != null)
			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public XSIManager getXSIManager() {
		return mXSIManager;
	}

	/**
	 * tel: calls reach the app through the alias only while calls go through the service
	 * (call-through 1 or call-back 2); otherwise the system dialer takes them.
	 */
	public void setOutgoingCallOption(int option) {
		boolean bThroughService = (option == XSIManager.CALLOPTION_MOBILELINKCALLTHROUGH
				|| option == XSIManager.CALLOPTION_MOBILELINKCALLBACK);
		// The setting outlasts restarts; DONT_KILL_APP keeps the running process alive while the
		// alias is switched.
		getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), ALIAS_ACTIVITY),
				bThroughService ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	public boolean isVoIPcallEnabled() {
		return false;
	}

	/**
	 * Called by XSIManager.doLogout once its state is cleared: only brings the login screen back.
	 */
	public void doLogout() {
		Intent i = new Intent(this, LoginActivity.class);
		// NEW_TASK is needed to start from the application context; CLEAR_TASK drops the screens
		// left from the logged-in session.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}
}
