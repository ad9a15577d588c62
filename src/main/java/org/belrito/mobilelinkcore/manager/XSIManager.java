/*
 * Keeps one user's XSI session state. Credentials, server addresses and phone numbers are cached
 * in fields and persisted to SharedPreferences, with the password going to SecurePreferences
 * instead. Many display toggles return a stored override and fall back to a resource default.
 * Feature data is loaded lazily: isFeatureLoaded starts a Loader AsyncTask when a feature is not
 * yet loaded, or when the supported-services list (feature 0) is more than a day old. The Loader
 * queries the server through the XsiRequestManager that connect() builds on demand and stores the
 * results in the shared LoaderData. Back on the UI thread it chains further loads, recomputes the
 * supported outgoing call options and broadcasts the change; the application context must be an
 * XSIProvider, because several methods cast it.
 */
package org.belrito.mobilelinkcore.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.hkbn.mobileoffice.R;

import java.util.HashMap;

import org.belrito.mobilelinkcore.ui.BackgroundDialogHandler;
import org.belrito.mobilelinkcore.util.CustomTime;
import org.belrito.mobilelinkcore.util.DirectoryData;
import org.belrito.mobilelinkcore.util.LoaderData;
import org.belrito.mobilelinkcore.util.Log;
import org.belrito.mobilelinkcore.util.SecurePreferences;

/**
 * Instances share static state: the application context and the bridge-id map are static, so a
 * second construction replaces the context seen by getInstance and displayError.
 */
public class XSIManager {

	public static final int BWA_LOC_ALREADY_EXIST_ERROR = 8251;
	
	/**
	 * Assigned by the constructor before onCreate runs. setOutgoingCallOption,
	 * isCallOptionSupported and logoutChild cast it to XSIProvider, so it must be that application
	 * class.
	 */
	private static Context mApplicationContext;
	public static final int NO_DEFAULT_IMRN_ERROR = 1108;
	public static final int HANDLER_NOT_FOUND = 1113;
	
	public static final int CALLLOOKUP_CALLERIDMATCHING = 6;
	
	// Call Config
	public static final int CALLCONFIG_MOBILELINKCALLBACKTHISDEVICE = 3;
	
	// Exposed error codes for Activities
	public static final int NO_NETWORK = -1;
	/**
	 * Negative codes mark local outcomes. Loader also reports HTTP failures as negated status
	 * codes, so a 404 arrives as -404 and stays apart from -1 to -3 for any real HTTP status.
	 */
	public static final int NO_AUTH = -2;
	public static final int UNKOWN_ERROR = -3;
	
	public static final int NO_ERROR = 0;
	/**
	 * Maps a mobile number to its bridge id. It is static, so every instance sees the same
	 * entries, and doLogout empties it.
	 */
	private static HashMap<String, String> staticBridgeIdHashMap = new HashMap<String, String>();
	
	private SharedPreferences mPrefs;
	/**
	 * Holds only the password. It is opened with the same file name as mPrefs, plus a
	 * master-password resource that SecurePreferences uses.
	 */
	private SecurePreferences mPrefSecure;
	
	private boolean mDebug;
	
	private String mUsername;
	private String mUserGroup;
	private String mUserServiceProvider;
	private boolean bIsEnterprise;
	private String mOwnPhoneNumber;
	private String mLastDialedNumber;
	private String mPassword;
	private String mUserDomain;
	private String mServerUrl;
	private String mXSIUrl;
	private String mThisMobileNumber;
	
	private boolean bSupportedNativeDialer;
    private boolean bSupportedCallThrough;
    private boolean bSupportedCallBack;
	
	private int mOutgoingCallOption;
	
	private CallLogData mCallLogData = null;
	private DirectoryData mDirectoryData = null;
	
	/**
	 * Running totals that callers add to through dataSent(int) and dataReceived(int).
	 * resetDataUsage zeroes them and stamps mDataStartDate with the current time.
	 */
	private int mDataSent = 0;
	private int mDataReceived = 0;
	private CustomTime mDataStartDate = null; 
	
	private BroadWorksVersion mBwVersion;
	private XsiRequestManager mRequest;
	/**
	 * Per-feature store of supported flags, loaded flags, data and matched flags, read by
	 * Loader.doInBackground off the UI thread. doLogout clears its contents in place, while
	 * onCreate replaces it with a new empty holder.
	 */
	private volatile LoaderData loaderDataHolder = null;
	
	/**
	 * Time in milliseconds of the last successful feature-0 load. A value of 0 makes the next
	 * isFeatureLoaded(0) reload at once, because 0 plus the limit is always in the past.
	 */
	private long lastSettingsLoad = 0;
	/**
	 * 86,400 seconds times 1000 gives 86,400,000 ms, so the supported-services list is refetched
	 * once it is more than 24 hours old.
	 */
	final long SETTINGS_MAX_DURATION = 86400 * 1000;
	
	private boolean bOffline = false;
	private boolean bEulaKeyAgreed;
	/**
	 * onCreate appends the version code, so version code 42 stores agreement under "eula_42" and a
	 * new version code starts unagreed. If the package lookup fails, the key stays "eula_".
	 */
	private String eulaKey = "eula"+"_";
	
	private int mVersionCode = 0;
	private String mVersionName = null;
	
	private int memoryClass = 0;
	
	/**
	 * onCreate replaces this with the package name plus ".SERVICESUPPORTED". That string is the
	 * broadcast action used by notifyChild and logoutChild.
	 */
	private String mIntentServiceSupported = ".SERVICESUPPORTED";	
	
	/**
	 * The static context is set first because onCreate and BackgroundDialogHandler may read it.
	 * Field initializers run before this body, so the handler created here is not overwritten by
	 * the null initializer declared below.
	 */
	public XSIManager(Context c) {
		mApplicationContext = c;
		backgroundDialogHandler = new BackgroundDialogHandler(this);
		
		mCallLogData = null;
		mDirectoryData = null;
		
		onCreate();		
	}
	
	/**
	 * Declared after the constructor, but Java runs this initializer before the constructor body,
	 * so the handler assigned at construction survives.
	 */
	private BackgroundDialogHandler backgroundDialogHandler = null;
	
	/**
	 * Reloads all persisted values into the fields. A repeat call also installs a new empty
	 * LoaderData and resets the data counters, so every loaded feature is dropped and must be
	 * fetched again.
	 */
	public void onCreate() {

		mPrefs = mApplicationContext.getSharedPreferences(mApplicationContext.getString(R.string.PREFERENCE_FILENAME), Context.MODE_PRIVATE);

		mPrefSecure = new SecurePreferences(mApplicationContext,mApplicationContext.getString(R.string.PREFERENCE_FILENAME),mApplicationContext.getString(R.string.MASTERPASSWORD), true);
		
		// Debug builds show progress toasts from Loader.onPostExecute.
		mDebug = ((mApplicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		mUsername = mPrefs.getString("username", "");
		mUserDomain = mPrefs.getString("userdomain", mApplicationContext.getString(R.string.user_domain));
		mServerUrl = mPrefs.getString("serverurl", mApplicationContext.getString(R.string.default_domain));
		mXSIUrl = mPrefs.getString("xsipath2", mApplicationContext.getString(R.string.default_path));
		mPassword = mPrefSecure.getString("password");
		mUserGroup = mPrefs.getString("usergroup", "");
		mUserServiceProvider = mPrefs.getString("serviceprovider", "");
		mOwnPhoneNumber = mPrefs.getString("ownphonenumber", "");
		// The default is null rather than "" because Loader reads the SIM line number only when
		// this field is null.
		mThisMobileNumber = mPrefs.getString("thismobilenumber", null);		
		mLastDialedNumber = mPrefs.getString("lastdialednumber", "");
		
		mBwVersion = null;
		
		// A saved option is only a request; getOutgoingCallOption checks it against the support
		// flags below before returning it.
		mOutgoingCallOption = mPrefs.getInt("outgoingcalloption", CALLOPTION_SYSTEMDEFAULT);
		
		// Before updateCallOptionSupported has run, only the native dialer counts as supported.
		bSupportedNativeDialer = true;
	    bSupportedCallThrough = false;
	    bSupportedCallBack = false;
		
		bIsEnterprise = mPrefs.getBoolean("isenterprise", false);
		loaderDataHolder = new LoaderData();
		
		bOffline = false;
		resetDataUsage();
		
		try {
			PackageInfo pinfo = mApplicationContext.getPackageManager().
					getPackageInfo(mApplicationContext.getPackageName(), 0);
            mVersionName = pinfo.versionName;
            mVersionCode = pinfo.versionCode;
            
            // Runs only when the package lookup succeeds, so the EULA key gets a version suffix
            // only in that case.
            eulaKey = eulaKey + Integer.toString(mVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		
		ActivityManager am = (ActivityManager) mApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		// ActivityManager.getMemoryClass reports the per-app heap limit in megabytes.
		memoryClass = am.getMemoryClass();
		// Must come after the version suffix is appended, or the agreement would be read from the
		// unversioned key.
		bEulaKeyAgreed = mPrefs.getBoolean(eulaKey, false);
		
		mIntentServiceSupported = mApplicationContext.getPackageName() + ".SERVICESUPPORTED";
	}
	
	public static Context getInstance() {
		return mApplicationContext;
	}
	
	/**
	 * Builds "bc-uc-" + app label + "(" + app version + "-Android " + OS release + " " + model +
	 * ")". For example, label "App", version "1.2", release "10" and model "X1" give
	 * "bc-uc-App(1.2-Android 10 X1)".
	 */
	private String getUserAgent() {
		Context context = getInstance();
		
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		
		String version = "(" + ApplicationVersion.getApplicationVersion(context);
		
		return "bc-uc-" + appName.toString() + version + "-Android " + Build.VERSION.RELEASE + " " + Build.MODEL + ")";
	}
	
	/**
	 * Builds the request manager once and then reuses it. The credentials are copied in at
	 * creation, so setUsername, setPassword, setServerUrl, setXSIUrl and doLogout null mRequest to
	 * force a rebuild with fresh values on the next call.
	 */
	public XsiRequestManager connect() {
		if (mRequest == null) {
			XsiCredentials cred = new XsiCredentials(getUsername(), getPassword(), getServerUrl(), getXSIUrl(), false);
			mRequest = new XsiRequestManager(mApplicationContext, cred, null, getUserAgent());
		} 
		
		return mRequest;
	}
	
	/**
	 * Returns the outer instance; the Loader inner class calls it to reach the manager's methods.
	 */
	private XSIManager getXSIManager() {
		return this;
	}
	
	/**
	 * The password is cleared first, so isLoggedIn turns false and any Loader that starts later
	 * skips its requests. Username, user domain, server URL and XSI path stay in their fields and
	 * in mPrefs.
	 */
	public void doLogout() {
		setPassword(null);

		setOwnPhoneNumber(null);
		setThisMobileNumber(null);
		setLastDialedNumber(null);
		
		setBroadWorksVersion(null);
		
		// Bridge ids belong to the session, so they are dropped along with the feature data.
		staticBridgeIdHashMap.clear();
		
		loaderDataHolder.clearAllFeaturesData();
		loaderDataHolder.clearAllSupportedFlags();
		
		bSupportedNativeDialer = true;
		bSupportedCallThrough = false;
		bSupportedCallBack = false;
		
		// Also persists the option and pushes it to XSIProvider.
		setOutgoingCallOption(CALLOPTION_SYSTEMDEFAULT);
		
		// Clears the default shared preferences file, which is a separate store from the named
		// mPrefs file opened in onCreate.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		pref.edit().clear().commit();
		
		mCallLogData = null;
		mDirectoryData = null;
		
		resetDataUsage();
		
		// Zero forces the supported-services list to be reloaded after the next login.
		lastSettingsLoad = 0;
		
		mRequest = null;
		
		// Runs last, so broadcast receivers and XSIProvider see state that is already cleared.
		logoutChild();
	}
	
	/**
	 * The session counts as logged in whenever a password is held, whatever its content;
	 * setPassword(null) and doLogout end it.
	 */
	public boolean isLoggedIn() {
		return (mPassword != null);
	}
	
	/**
	 * Every show*, default* and similar getter below follows the same rule: the value stored under
	 * the key wins, and the resource value is used until a setter writes one. Each setter commits
	 * synchronously on the calling thread.
	 */
	public boolean showServerURL() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_SERVERURL);
		return mPrefs.getBoolean("SHOW_SERVERURL", userVal);
	}
	
	public void showServerURL(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_SERVERURL", newVal);
		prefEditor.commit();
	}
	
	public boolean showXSIURL() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_XSIURL);
		return mPrefs.getBoolean("SHOW_XSIURL", userVal);
	}
	
	public void showXSIURL(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_XSIURL", newVal);
		prefEditor.commit();
	}

	public boolean showAdvancedLogin() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_ADVANCEDLOGIN);
		return mPrefs.getBoolean("SHOW_ADVANCEDLOGIN", userVal);
	}
	
	public void showAdvancedLogin(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_ADVANCEDLOGIN", newVal);
		prefEditor.commit();
	}
	
	public boolean showDND() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_DND);
		return mPrefs.getBoolean("SHOW_DND", userVal);
	}
	
	public void showDND(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_DND", newVal);
		prefEditor.commit();
	}
	
	public boolean showCallForward() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_CALLFWD);
		return mPrefs.getBoolean("SHOW_CALLFWD", userVal);
	}
	
	public void showCallForward(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_CALLFWD", newVal);
		prefEditor.commit();
	}
	
	public boolean showCallID() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_CALLID);
		return mPrefs.getBoolean("SHOW_CALLID", userVal);
	}
	
	public void showCallID(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_CALLID", newVal);
		prefEditor.commit();
	}
	
	/**
	 * Read by getOutgoingCallOption and updateCallOptionSupported, where it decides whether
	 * callback may be offered or used as the fallback option.
	 */
	public boolean showCallBack() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_CALLBACK);
		return mPrefs.getBoolean("SHOW_CALLBACK", userVal);
	}
	
	public void showCallBack(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_CALLBACK", newVal);
		prefEditor.commit();
	}
	
	/**
	 * Gates every call-through check in updateCallOptionSupported; while it is false, the feature
	 * 208 block is skipped.
	 */
	public boolean showCallThrough() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_CALLTHROUGH);
		return mPrefs.getBoolean("SHOW_CALLTHROUGH", userVal);
	}
	
	public void showCallThrough(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_CALLTHROUGH", newVal);
		prefEditor.commit();
	}
	
	/**
	 * Gates the feature 205 check in updateCallOptionSupported that can enable callback.
	 */
	public boolean showRemoteOffice() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_REMOTEOFFICE);
		return mPrefs.getBoolean("SHOW_REMOTEOFFICE", userVal);
	}
	
	public void showRemoteOffice(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_REMOTEOFFICE", newVal);
		prefEditor.commit();
	}
	
	public boolean showBWA() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_BROADWORKSANYWHERE);
		return mPrefs.getBoolean("SHOW_BROADWORKSANYWHERE", userVal);
	}
	
	public void showBWA(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_BROADWORKSANYWHERE", newVal);
		prefEditor.commit();
	}

	public boolean showBWM() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_BROADWORKSMOBILITY);
		return mPrefs.getBoolean("SHOW_BROADWORKSMOBILITY", userVal);
	}
	
	public void showBWM(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_BROADWORKSMOBILITY", newVal);
		prefEditor.commit();
	}
	
	public boolean showCallCenter() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_CALLCENTER);
		return mPrefs.getBoolean("SHOW_CALLCENTER", userVal);
	}
	
	public void showCallCenter(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_CALLCENTER", newVal);
		prefEditor.commit();
	}
	
	public boolean showBWMCallControl() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_BROADWORKSMOBILITY_CALLCONTROL);
		return mPrefs.getBoolean("SHOW_BROADWORKSMOBILITY_CALLCONTROL", userVal);
	}
	
	public void showBWMCallControl(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_BROADWORKSMOBILITY_CALLCONTROL", newVal);
		prefEditor.commit();
	}
	
	/**
	 * Stored under its own DEFAULTVALUE_ key, separate from the matching SHOW_ key, so both can be
	 * overridden independently.
	 */
	public boolean defaultBWMCallControl() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.DEFAULTVALUE_BROADWORKSMOBILITY_CALLCONTROL);
		return mPrefs.getBoolean("DEFAULTVALUE_BROADWORKSMOBILITY_CALLCONTROL", userVal);
	}
	
	public void defaultBWMCallControl(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("DEFAULTVALUE_BROADWORKSMOBILITY_CALLCONTROL", newVal);
		prefEditor.commit();
	}
	
	public boolean showBWMDiversionInhibitor() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_BROADWORKSMOBILITY_DIVERSIONINHIBITOR);
		return mPrefs.getBoolean("SHOW_BROADWORKSMOBILITY_DIVERSIONINHIBITOR", userVal);
	}
	
	public void showBWMDiversionInhibitor(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_BROADWORKSMOBILITY_DIVERSIONINHIBITOR", newVal);
		prefEditor.commit();
	}
	
	public boolean defaultBWMDiversionInhibitor() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.DEFAULTVALUE_BROADWORKSMOBILITY_DIVERSIONINHIBITOR);
		return mPrefs.getBoolean("DEFAULTVALUE_BROADWORKSMOBILITY_DIVERSIONINHIBITOR", userVal);
	}
	
	public void defaultBWMDiversionInhibitor(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("DEFAULTVALUE_BROADWORKSMOBILITY_DIVERSIONINHIBITOR", newVal);
		prefEditor.commit();
	}
	
	public boolean showBWMAnswerConfirmation() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_BROADWORKSMOBILITY_ANSWERCONFIRMATION);
		return mPrefs.getBoolean("SHOW_BROADWORKSMOBILITY_ANSWERCONFIRMATION", userVal);
	}
	
	public void showBWMAnswerConfirmation(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_BROADWORKSMOBILITY_ANSWERCONFIRMATION", newVal);
		prefEditor.commit();
	}
	 
	public boolean defaultBWMAnswerConfirmation() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.DEFAULTVALUE_BROADWORKSMOBILITY_ANSWERCONFIRMATION);
		return mPrefs.getBoolean("DEFAULTVALUE_BROADWORKSMOBILITY_ANSWERCONFIRMATION", userVal);
	}
	
	public void defaultBWMAnswerConfirmation(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("DEFAULTVALUE_BROADWORKSMOBILITY_ANSWERCONFIRMATION", newVal);
		prefEditor.commit();
	}
	
	public boolean showBWMAlertForGroupPaging() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_BROADWORKSMOBILITY_ALERTFORGROUPPAGING);
		return mPrefs.getBoolean("SHOW_BROADWORKSMOBILITY_ALERTFORGROUPPAGING", userVal);
	}
	
	public void showBWMAlertForGroupPaging(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_BROADWORKSMOBILITY_ALERTFORGROUPPAGING", newVal);
		prefEditor.commit();
	}
	
	public boolean defaultBWMAlertForGroupPaging() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.DEFAULTVALUE_BROADWORKSMOBILITY_ALERTFORGROUPPAGING);
		return mPrefs.getBoolean("DEFAULTVALUE_BROADWORKSMOBILITY_ALERTFORGROUPPAGING", userVal);
	}
	
	public void defaultBWMAlertForGroupPaging(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("DEFAULTVALUE_BROADWORKSMOBILITY_ALERTFORGROUPPAGING", newVal);
		prefEditor.commit();
	}
	
	public boolean showBWACallControl() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_BROADWORKSANYWHERE_CALLCONTROL);
		return mPrefs.getBoolean("SHOW_BROADWORKSANYWHERE_CALLCONTROL", userVal);
	}
	
	public void showBWACallControl(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_BROADWORKSANYWHERE_CALLCONTROL", newVal);
		prefEditor.commit();
	}	
	
	public boolean defaultBWACallControl() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.DEFAULTVALUE_BROADWORKSANYWHERE_CALLCONTROL);
		return mPrefs.getBoolean("DEFAULTVALUE_BROADWORKSANYWHERE_CALLCONTROL", userVal);
	}
	
	public void defaultBWACallControl(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("DEFAULTVALUE_BROADWORKSANYWHERE_CALLCONTROL", newVal);
		prefEditor.commit();
	}
	
	public boolean showBWADiversionInhibitor() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_BROADWORKSANYWHERE_DIVERSIONINHIBITOR);
		return mPrefs.getBoolean("SHOW_BROADWORKSANYWHERE_DIVERSIONINHIBITOR", userVal);
	}
	
	public void showBWADiversionInhibitor(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_BROADWORKSANYWHERE_DIVERSIONINHIBITOR", newVal);
		prefEditor.commit();
	}	
	
	public boolean defaultBWADiversionInhibitor() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.DEFAULTVALUE_BROADWORKSANYWHERE_DIVERSIONINHIBITOR);
		return mPrefs.getBoolean("DEFAULTVALUE_BROADWORKSANYWHERE_DIVERSIONINHIBITOR", userVal);
	}
	
	public void defaultBWADiversionInhibitor(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("DEFAULTVALUE_BROADWORKSANYWHERE_DIVERSIONINHIBITOR", newVal);
		prefEditor.commit();
	}
	
	public boolean showBWAAnswerConfirmation() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_BROADWORKSANYWHERE_ANSWERCONFIRMATION);
		return mPrefs.getBoolean("SHOW_BROADWORKSANYWHERE_ANSWERCONFIRMATION", userVal);
	}
	
	public void showBWAAnswerConfirmation(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_BROADWORKSANYWHERE_ANSWERCONFIRMATION", newVal);
		prefEditor.commit();
	}

	public boolean defaultBWAAnswerConfirmation() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.DEFAULTVALUE_BROADWORKSANYWHERE_ANSWERCONFIRMATION);
		return mPrefs.getBoolean("DEFAULTVALUE_BROADWORKSANYWHERE_ANSWERCONFIRMATION", userVal);
	}
	
	public void defaultBWAAnswerConfirmation(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("DEFAULTVALUE_BROADWORKSANYWHERE_ANSWERCONFIRMATION", newVal);
		prefEditor.commit();
	}
	
	public boolean showSimRing() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_SIMRING);
		return mPrefs.getBoolean("SHOW_SIMRING", userVal);
	}
	
	public void showSimRing(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_SIMRING", newVal);
		prefEditor.commit();
	}
	
	public boolean showSeqRing() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_SEQRING);
		return mPrefs.getBoolean("SHOW_SEQRING", userVal);
	}
	
	public void showSeqRing(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_SEQRING", newVal);
		prefEditor.commit();
	}
	
	public boolean showCallHistory() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_CALLHISTORY);
		return mPrefs.getBoolean("SHOW_CALLHISTORY", userVal);
	}
	
	public void showCallHistory(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_CALLHISTORY", newVal);
		prefEditor.commit();
	}

	public boolean showDirectories() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_DIRECTORIES);
		return mPrefs.getBoolean("SHOW_DIRECTORIES", userVal);
	}
	
	public void showDirectories(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_DIRECTORIES", newVal);
		prefEditor.commit();
	}
	
	public boolean showActiveSync() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_ACTIVESYNC);
		return mPrefs.getBoolean("SHOW_ACTIVESYNC", userVal);
	}
	
	public void showActiveSync(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_ACTIVESYNC", newVal);
		prefEditor.commit();
	}
	
	public boolean showLDAP() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_LDAP);
		return mPrefs.getBoolean("SHOW_LDAP", userVal);
	}
	
	public void showLDAP(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_LDAP", newVal);
		prefEditor.commit();
	}
	
	public boolean showVoiceMailManagement() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_VOICEMAILMANAGEMENT);
		return mPrefs.getBoolean("SHOW_VOICEMAILMANAGEMENT", userVal);
	}
	
	public void showVoiceMailManagement(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_VOICEMAILMANAGEMENT", newVal);
		prefEditor.commit();
	}
	
	public boolean showVoiceMailGreetings() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_VOICEMAILGREETINGS);
		return mPrefs.getBoolean("SHOW_VOICEMAILGREETINGS", userVal);
	}
	
	public void showVoiceMailGreetings(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_VOICEMAILGREETINGS", newVal);
		prefEditor.commit();
	}

	public boolean showVisualVoiceMail() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_VISUALVOICEMAIL);
		return mPrefs.getBoolean("SHOW_VISUALVOICEMAIL", userVal);
	}
	
	public void showVisualVoiceMail(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_VISUALVOICEMAIL", newVal);
		prefEditor.commit();
	}
	
	/**
	 * Loader.onPostExecute reads this to decide whether to toast errors for features 214 and 220;
	 * errors for all other features are always shown.
	 */
	public boolean showVoiceMailXsiErrors() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.SHOW_VOICEMAILXSIERRORS);
		return mPrefs.getBoolean("SHOW_VOICEMAILXSIERRORS", userVal);
	}
	
	public void showVoiceMailXsiErrors(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("SHOW_VOICEMAILXSIERRORS", newVal);
		prefEditor.commit();
	}

	public boolean identifyEnterpriseCall() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.IDENTIFY_ENTERPRISECALLS);
		return mPrefs.getBoolean("IDENTIFY_ENTERPRISECALLS", userVal);
	}
	
	public void identifyEnterpriseCall(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("IDENTIFY_ENTERPRISECALLS", newVal);
		prefEditor.commit();
	}
	
	public boolean enableCrashlytics() {
		boolean userVal = mApplicationContext.getResources().getBoolean(R.bool.ENABLE_CRASHLYTICS);
		return mPrefs.getBoolean("ENABLE_CRASHLYTICS", userVal);
	}
	
	public void enableCrashlytics(boolean newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean("ENABLE_CRASHLYTICS", newVal);
		prefEditor.commit();
	}
	
	/**
	 * String settings use the same override-over-resource rule as the boolean toggles.
	 */
	public String getBrandName(){
		String userVal = mApplicationContext.getResources().getString(R.string.app_brand);
		return mPrefs.getString("app_brand", userVal);	
	}
	
	public void setBrandName(String newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putString("app_brand", newVal);
		prefEditor.commit();
	}
	
	public String getHelpURL(){
		String userVal = mApplicationContext.getResources().getString(R.string.help_link);
		return mPrefs.getString("help_link", userVal);	
	}
	
	public void setHelpURL(String newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putString("help_link", newVal);
		prefEditor.commit();
	}
	
	public String getAppName(){
		String userVal = mApplicationContext.getResources().getString(R.string.app_name);
		return mPrefs.getString("app_name", userVal);	
	}
	
	public void setAppName(String newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putString("app_name", newVal);
		prefEditor.commit();
	}
	
	public String getCustomerCode(){
		String userVal = mApplicationContext.getResources().getString(R.string.customercode);
		return mPrefs.getString("customer_code", userVal);		
	}
	
	public void setCustomerCode(String newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putString("customer_code", newVal);
		prefEditor.commit();
	}
	
	/**
	 * The resource colour is a packed int, and a stored int under "primary_color" replaces it.
	 */
	public int getPrimaryColor(){
		int primaryColor = mApplicationContext.getResources().getColor(R.color.primary);
		return mPrefs.getInt("primary_color", primaryColor);
	}
	
	public void setPrimaryColor(int newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putInt("primary_color", newVal);
		prefEditor.commit();
	}
	
	public int getSecondaryColor(){
		int secondaryColor = mApplicationContext.getResources().getColor(R.color.secondary);
		return mPrefs.getInt("secondary_color", secondaryColor);
	}
	
	public void setSecondaryColor(int newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putInt("secondary_color", newVal);
		prefEditor.commit();
	}
		
	public int getTertiaryColor(){
		int tertiaryColor = mApplicationContext.getResources().getColor(R.color.tertiary);
		return mPrefs.getInt("tertiary_color", tertiaryColor);
	}
	
	public void setTertiaryColor(int newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putInt("tertiary_color", newVal);
		prefEditor.commit();
	}
	
	public int getQuaternaryColor(){
		int quaternaryColor = mApplicationContext.getResources().getColor(R.color.quaternary);
		return mPrefs.getInt("quaternary_color", quaternaryColor);
	}
	
	public void setQuaternaryColor(int newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putInt("quaternary_color", newVal);
		prefEditor.commit();
	}
	
	public String getSMSPackageName(){
		String userVal = mApplicationContext.getResources().getString(R.string.packagename_sms);
		return mPrefs.getString("packagename_sms", userVal);	
	}
	
	public void setSMSPackageName(String newVal) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putString("packagename_sms", newVal);
		prefEditor.commit();
	}
	
	public String getUsername() {
		return mUsername;
	}
		
	/**
	 * A null name removes the key, so the next onCreate falls back to "". The request manager is
	 * dropped because it holds the old name.
	 */
	public void setUsername(String newUsername) {
		mUsername = newUsername;

		SharedPreferences.Editor prefEditor = mPrefs.edit();
		if (newUsername != null)
			prefEditor.putString("username", newUsername);
		else
			prefEditor.remove("username"); 
		prefEditor.commit(); 
		
		mRequest = null;		
	}
	
	public String getUserGroup() {
		return mUserGroup;
	}

	/**
	 * Also filled from the server profile during the feature-0 load, and later read to build the
	 * feature 216 request.
	 */
	public void setUserGroup(String newUserGroup) {
		mUserGroup = newUserGroup;

		SharedPreferences.Editor prefEditor = mPrefs.edit();
		if (newUserGroup != null)
			prefEditor.putString("usergroup", newUserGroup);
		else
			prefEditor.remove("usergroup"); 
		prefEditor.commit(); 
	}
	
	public String getUserServiceProvider() {
		return mUserServiceProvider;
	}

	/**
	 * Set from the server profile during the feature-0 load and passed into the feature 216
	 * call-center request.
	 */
	public void setUserServiceProvider(String newUserServiceProvider) {
		mUserServiceProvider = newUserServiceProvider;
		
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		if (newUserServiceProvider != null)
			prefEditor.putString("serviceprovider", newUserServiceProvider);
		else
			prefEditor.remove("serviceprovider"); 
		prefEditor.commit(); 
	}

	public boolean isEnterprise() {
		return bIsEnterprise;
	}
	
	/**
	 * Stored so the feature 216 request can be built without fetching the profile again.
	 */
	public void setEnterprise(boolean newIsEnterprise) {
		bIsEnterprise = newIsEnterprise;
		
		SharedPreferences.Editor prefEditor = mPrefs.edit();		
		prefEditor.putBoolean("isenterprise", newIsEnterprise);
		prefEditor.commit();
	}
	
	public String getOwnPhoneNumber() {
		return mOwnPhoneNumber;
	}
	
	/**
	 * Filled from the server profile during the feature-0 load; null removes the key, so onCreate
	 * would read "" back.
	 */
	public void setOwnPhoneNumber(String newTn) {
		mOwnPhoneNumber = newTn;
		
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		if (newTn != null)
			prefEditor.putString("ownphonenumber", newTn);
		else
			prefEditor.remove("ownphonenumber");
		prefEditor.commit();
	}

	public String getThisMobileNumber() {
		return mThisMobileNumber;
	}
	
	/**
	 * Surrounding spaces are trimmed, so " 5550100 " is stored as "5550100". Null removes the key,
	 * so the next onCreate reads null and the feature-0 load fills the number from the SIM line
	 * number.
	 */
	public void setThisMobileNumber(String newTn) {
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		if (newTn != null) {
			mThisMobileNumber = newTn.trim();
			prefEditor.putString("thismobilenumber", mThisMobileNumber);
		} else {
			mThisMobileNumber = null;
			prefEditor.remove("thismobilenumber");
		}
		
		prefEditor.commit();
	}	

	public String getLastDialedNumber() {
		return mLastDialedNumber;
	}
	
	/**
	 * Null removes the key, and onCreate then reads "" back.
	 */
	public void setLastDialedNumber(String newTn) {
		mLastDialedNumber = newTn;
		
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		if (newTn != null)
			prefEditor.putString("lastdialednumber", newTn);
		else
			prefEditor.remove("lastdialednumber");
		prefEditor.commit();
	}
	

	public String getPassword() {
		return mPassword;
	}

	/**
	 * Nulling mRequest makes the next connect() send the new password; passing null also ends the
	 * session as seen by isLoggedIn.
	 */
	public void setPassword(String newPassword) {
		mPassword = newPassword;

		mPrefSecure.put("password", mPassword);
		
		mRequest = null;		
	}
	
	public String getUserDomain() {
		return mUserDomain;
	}

	public void setUserDomain(String newDomain) {
		mUserDomain = newDomain;

		SharedPreferences.Editor prefEditor = mPrefs.edit();
		if (newDomain != null)
			prefEditor.putString("userdomain", newDomain);
		else
			prefEditor.remove("userdomain"); 
		prefEditor.commit(); 
	}
	
	public String getServerUrl() {
		return mServerUrl;
	}

	/**
	 * A value that URLUtil.isValidUrl rejects leaves the old URL and the current request manager
	 * in place, with no error reported to the caller.
	 */
	public void setServerUrl(String newUrl) {		
		if (URLUtil.isValidUrl(newUrl) )
		{
			mServerUrl = newUrl;
			SharedPreferences.Editor prefEditor = mPrefs.edit();
			if (newUrl != null)
				prefEditor.putString("serverurl", newUrl);
			else
				prefEditor.remove("serverurl"); 
			prefEditor.commit();
			
			mRequest = null;
		}
	}
	
	
	public String getXSIUrl() {
		return mXSIUrl;
	}

	/**
	 * Unlike setServerUrl, no validation is done; any string, or null, is accepted and invalidates
	 * the request manager.
	 */
	public void setXSIUrl(String newUrl) {
		mXSIUrl = newUrl;

		SharedPreferences.Editor prefEditor = mPrefs.edit();
		if (newUrl != null)
			prefEditor.putString("xsipath2", newUrl);
		else
			prefEditor.remove("xsipath2"); 
		prefEditor.commit(); 
		
		mRequest = null;		
	}
	
	/**
	 * Plain concatenation with no separator added, so any slash between the parts must come from
	 * mXSIUrl or the path resource.
	 */
	public String getXSIUserUrl() {
		return mXSIUrl + mApplicationContext.getString(R.string.default_user_path);
	}
	
	public String getXSIGroupUrl() {
		return mXSIUrl + mApplicationContext.getString(R.string.default_group_path);
	}
	
	/**
	 * Cached call log held in memory only; doLogout sets it back to null.
	 */
	public CallLogData getCallLogData() {
		return mCallLogData;
	}
	
	public void setCallLogData(CallLogData data) {
		mCallLogData = data;
	}
	
	/**
	 * Cached directory data held in memory only; doLogout sets it back to null.
	 */
	public DirectoryData getDirectoryData() {
		return mDirectoryData;
	}
	
	public void setDirectoryData(DirectoryData data) {
		mDirectoryData = data;
	}
	
	public int dataSent() {
		return mDataSent;
	}
	
	/**
	 * Adds to an int total; callers pass the size of each transfer.
	 */
	public void dataSent(int nLenght) {
		mDataSent += nLenght;
	}
	
	public int dataReceived() {
		return mDataReceived;
	}
	
	public void dataReceived(int nLenght) {
		mDataReceived += nLenght;
	}
	
	/**
	 * Returns "" only before a start time exists; resetDataUsage always sets one.
	 */
	public String startTimeForDataUsage() {
		return (mDataStartDate != null ? mDataStartDate.toString() : "");
	}
	
	/**
	 * Called from onCreate and doLogout; it also restarts the usage period at the current time.
	 */
	public void resetDataUsage() {
		mDataSent = 0;
		mDataReceived = 0;
		mDataStartDate = new CustomTime();
		mDataStartDate.set(System.currentTimeMillis());
	}
	
	public void setBroadWorksVersion(BroadWorksVersion version) {
		mBwVersion = version;
	}
	
	/**
	 * Formats the stored version as major.minor, so major 21 and minor 0 give "21.0". Without a
	 * version it returns the localized "not supported" string.
	 */
	public String getBroadWorksVersion() {
		return (mBwVersion != null
				? Integer.toString(mBwVersion.getMajorVersion()) + "." + Integer.toString(mBwVersion.getMinorVersion())
						: mApplicationContext.getString(R.string.notsupported));
	}
	
	/**
	 * The test is >= 20, so major 20 returns true and 19 returns false. With no version known, for
	 * example after a failed version query, it returns false and the older-version paths are
	 * taken.
	 */
	public boolean isBroadWorksVersionAbove20() {
		return ((mBwVersion != null) && (mBwVersion.getMajorVersion() >= 20));
	}
	
	// Outgoing calls
	public static final int CALLOPTION_SYSTEMDEFAULT = 0;
	/**
	 * These options share one number space with CALLCONFIG_MOBILELINKCALLBACKTHISDEVICE (3), which
	 * isCallOptionSupported handles in the same switch.
	 */
	public static final int CALLOPTION_MOBILELINKCALLTHROUGH = 1;
	public static final int CALLOPTION_MOBILELINKCALLBACK = 2;
	public static final int CALLOPTION_MOBILELINKVOIP = 4;
	public static final int CALLOPTION_MOBILELINKASK = 5;
	
	/**
	 * Returns the saved option only while it is supported. Otherwise it returns callback when the
	 * callback toggle is on, else the system default. For example, a saved 1 with call-through
	 * unsupported and showCallBack true returns 2, and the fallback itself is not checked for
	 * support.
	 */
	public int getOutgoingCallOption() {			
		return !isCallOptionSupported(mOutgoingCallOption) ? ( !showCallBack() ? CALLOPTION_SYSTEMDEFAULT : CALLOPTION_MOBILELINKCALLBACK) : mOutgoingCallOption; 
	}
	
	/**
	 * Persists the option and then pushes it to XSIProvider, so the application context must be
	 * that class or the cast throws.
	 */
	public void setOutgoingCallOption(int option) {
		mOutgoingCallOption = option;
		
		// Save.
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putInt("outgoingcalloption", option);
		prefEditor.commit();		
		
		((XSIProvider)mApplicationContext).setOutgoingCallOption(option);
	}
	
	/**
	 * Any number not handled below returns false. Option 3 is true when the data of feature 205,
	 * 207 or 208 was marked as matching this device during loading.
	 */
	public boolean isCallOptionSupported(int option) {
		boolean bSupported = false;
		switch(option) {
		case CALLOPTION_SYSTEMDEFAULT:
			bSupported = bSupportedNativeDialer;
			break;
		case CALLOPTION_MOBILELINKCALLTHROUGH:
			bSupported = bSupportedCallThrough;
			break;
		case CALLOPTION_MOBILELINKCALLBACK:
			bSupported = bSupportedCallBack;
			break;
		case CALLCONFIG_MOBILELINKCALLBACKTHISDEVICE:
			// Call forwarding, BroadWorks Anywhere or BroadWorks Mobility points to this device
			bSupported = (isFeatureDataMatched(205) ||
					isFeatureDataMatched(207) ||
					isFeatureDataMatched(208));
			break;
		case CALLOPTION_MOBILELINKASK:
		case CALLOPTION_MOBILELINKVOIP: {
			// Both VoIP and ask-each-time depend only on whether the provider has VoIP calling
			// enabled.
			bSupported = ((XSIProvider)mApplicationContext).isVoIPcallEnabled();
			} break;
		}
		
		return bSupported;
	}
	
	/**
	 * Recomputes the call-through, callback and native-dialer flags from the data of features 208,
	 * 205 and 207 and this device's number. The isFeatureLoaded calls inside can start Loaders for
	 * supported features that are not yet loaded. It returns true, and saves a possibly downgraded
	 * option, only once each of the three is either loaded or unsupported.
	 */
	public boolean updateCallOptionSupported() {
	    // Callback starts from the toggle and is only raised below. Call-through is not reset
	    // here, so when the 208 block is skipped it keeps its previous value into the later
	    // checks.
	    bSupportedCallBack = showCallBack();
	    
	    String thisMobile = getXSIManager().getThisMobileNumber();
	    // Evaluation is left to right, so isFeatureLoaded(208) runs only when call-through is
	    // shown and 208 is supported; while 208 is not loaded it starts a load and returns false.
	    if (showCallThrough() && isFeatureSupported(208) && isFeatureLoaded(208)) {
	    	BroadWorksMobilityData data = (BroadWorksMobilityData)getFeatureData( 208 );    	
	    	
	    	// With the service active, call-through depends only on the 208 mobile number matching
	    	// this device, whatever the ring settings. Callback is enabled additionally when
	    	// click-to-dial calls alert the mobile ("Both" or "Mobile").
	    	// Feature data may be cleared on another thread (a save, a logout) right after its
	    	// loaded check; cleared data is left out, here and for 205 and 207 below.
	    	if (data != null && data.isActive()) {
	    		// Check if the number is the same as mobile number	    	
	    		if (data.toAlertClickToDialCalls() && ((data.getPhonesToRing().equalsIgnoreCase("Both") ||
	    				(data.getPhonesToRing().equalsIgnoreCase("Mobile")))) &&
	    				(thisMobile != null) && 
	    				(thisMobile.length() > 0) &&
	    				PhoneNumberUtils.compare(thisMobile, data.getMobilePhoneNumber())) {
	    			bSupportedCallBack = showCallBack() ? true : bSupportedCallBack;
	    		}                
	    		bSupportedCallThrough = true;
	    		if ( !PhoneNumberUtils.compare(thisMobile, data.getMobilePhoneNumber()) ) {
	    			bSupportedCallThrough = false;
	    		}
	    	}
	    	else if (data != null) {                	
	    		// With the service inactive, call-through is enabled when the 208 mobile number
	    		// matches this device in one of three cases: click-to-dial alerts with "Both" or
	    		// "Mobile" ringing (which may also enable callback), no click-to-dial alerts, or
	    		// alerts with "Fixed" ringing. Any other case falls through to the 207 check.
	    		if (data.toAlertClickToDialCalls() && ((data.getPhonesToRing().equalsIgnoreCase("Both") ||
	    				(data.getPhonesToRing().equalsIgnoreCase("Mobile")))) && 
	    				(thisMobile != null) && 
	    				(thisMobile.length() > 0) &&
	    				PhoneNumberUtils.compare(thisMobile, data.getMobilePhoneNumber())) {
	    			bSupportedCallThrough = true;
	    			bSupportedCallBack = showCallBack() ? true : bSupportedCallBack;
	    		}  
	    		else if (!data.toAlertClickToDialCalls() && 
	    				(thisMobile != null) && 
	    				(thisMobile.length() > 0) &&
	    				PhoneNumberUtils.compare(thisMobile, data.getMobilePhoneNumber())) {
	    			bSupportedCallThrough = true;
	    		}
				else if (data.toAlertClickToDialCalls() && ((data.getPhonesToRing().equalsIgnoreCase("Fixed"))) &&
						(thisMobile != null) &&
						(thisMobile.length() > 0) &&
						PhoneNumberUtils.compare(thisMobile, data.getMobilePhoneNumber())) {
					bSupportedCallThrough = true;
				} else if (isBroadWorksVersionAbove20() && isFeatureSupported(207) && isFeatureLoaded(207)) {
					// If BWM is in effect, this thisMobile entry does not match the active BWA entry, and CallThrough
					// has not been set, then if the thisMobile entry does match an active BWA entry, activate CallThrough.
					BroadWorksAnywhereData data_bwa = (BroadWorksAnywhereData)getFeatureData( 207 );
					if (data_bwa != null && LoaderData.isDataMatched(data_bwa, getXSIManager().getThisMobileNumber(), false)) {
						bSupportedCallThrough = true;
					} else
						bSupportedCallThrough = false;

				} else
	    			bSupportedCallThrough = false;
	    	} 
	    }
	    
	    // Callback is granted when the loaded forwarding data matches this device's number, and
	    // this step ignores the callback toggle.
	    if (showRemoteOffice() && isFeatureSupported(205) && isFeatureLoaded(205)) {
	    	CallForwardData data = (CallForwardData)getFeatureData( 205 );
	    	
	    	if (data != null && LoaderData.isDataMatched(data, getXSIManager().getThisMobileNumber())) {
	    		bSupportedCallBack = true;
	    	}             
	    }
	    
	    // Check BWA status
	    if (!bSupportedCallThrough) {
			// Reached only when call-through is still off. With the call-through toggle shown,
			// only a 207 match on a version of 20 or later turns it on; a 207 match that also
			// passes isDataMatchedAnyWhere may enable callback as well.
			if (showCallThrough()) {
				if (isBroadWorksVersionAbove20() && isFeatureSupported(207) && isFeatureLoaded(207)) {
					BroadWorksAnywhereData data = (BroadWorksAnywhereData)getFeatureData( 207 );
					
					if (data != null && LoaderData.isDataMatched(data, getXSIManager().getThisMobileNumber(), false)) {
						bSupportedCallThrough = true;
						if (LoaderData.isDataMatchedAnyWhere(data, getXSIManager().getThisMobileNumber())) {				
							bSupportedCallBack = showCallBack() ? true : bSupportedCallBack; 
						}
					} else
						bSupportedCallThrough = false;
					
				} else
					bSupportedCallThrough = false;
			}
	    } else if (showCallThrough() && isBroadWorksVersionAbove20() && isFeatureSupported(207) && isFeatureLoaded(207)) {
			// Call-through is already on here, so the 207 data is consulted only for the callback
			// flag.
			BroadWorksAnywhereData data = (BroadWorksAnywhereData)getFeatureData( 207 );
					
			if (data != null && LoaderData.isDataMatchedAnyWhere(data, getXSIManager().getThisMobileNumber())) {				
				bSupportedCallBack = showCallBack() ? true : bSupportedCallBack;
			}				
	    }
	    
	    // The native dialer counts as supported only when this device's number is known and
	    // non-empty.
	    if (getThisMobileNumber() == null || getThisMobileNumber().length() == 0) {
	    	bSupportedNativeDialer = false;
	    } else {
			bSupportedNativeDialer = true;
		}
	    
	    // Each group passes when its feature is loaded or unsupported. The && chain stops at the
	    // first group that fails, so this line starts at most one extra load; for example, 208
	    // loaded with 205 supported but not loaded returns false without ever testing 207.
	    if (((isFeatureSupported(208) && isFeatureLoaded(208)) || (!isFeatureSupported(208)))
	    		&& ((isFeatureSupported(205) && isFeatureLoaded(205)) || (!isFeatureSupported(205)))
	    		&& ((isFeatureSupported(207) && isFeatureLoaded(207)) || (!isFeatureSupported(207)))) {
	    	// All features loaded. Check the selected outgoing number is still supported
	    	int outgoingOption = mOutgoingCallOption;
	    	// A saved option that is no longer supported is downgraded to callback: call-through
	    	// when it is off, and system default when the native dialer is off.
	    	if (mOutgoingCallOption == CALLOPTION_MOBILELINKCALLTHROUGH) {
				if (!bSupportedCallThrough)
					outgoingOption = CALLOPTION_MOBILELINKCALLBACK;
	    	}
	    	else if (mOutgoingCallOption == CALLOPTION_SYSTEMDEFAULT) {
				if (!bSupportedNativeDialer)
					outgoingOption = CALLOPTION_MOBILELINKCALLBACK;
	    	}
	    	
			// Last resort when nothing usable is left and callback is hidden: the native dialer is
			// forced on. For example, with no own number, call-through off, callback hidden and a
			// saved 0, the previous step gives 2 and this step resets it to 0.
			if (!showCallBack() && 
					( outgoingOption == CALLOPTION_MOBILELINKCALLBACK || outgoingOption == (-1) ) &&
					!bSupportedCallThrough &&
					!bSupportedNativeDialer) {
				bSupportedNativeDialer = true;
				outgoingOption = CALLOPTION_SYSTEMDEFAULT;
			}
	    	
	    	// Persists the result and notifies XSIProvider even when the option has not changed.
	    	setOutgoingCallOption(outgoingOption);
	    	
	    	return true;
	    }
	    
	    return false;
	}
	
	/**
	 * One task loads one feature, given as a decimal string in params[0]; "0" loads the version,
	 * the supported-services flags and the user profile. The error fields are written in
	 * doInBackground and read in onPostExecute, an order that AsyncTask guarantees.
	 */
	class Loader extends AsyncTask<String, Void, Boolean> { 
		public String errorMessage = null;
		public int errorCode = NO_ERROR;
		
				
		int feature = 0;
		
		@Override 
		protected Boolean doInBackground(String... params) { 
			errorMessage = null;
			errorCode = NO_ERROR;
			Boolean bResult = false;
			
			feature = Integer.parseInt(params[0]);
			// Short-circuit matters here: requestLoading is called only for supported non-zero
			// features, and feature 0 skips both checks.
			if (checkConnection(mApplicationContext) && isLoggedIn() && 
					(feature == 0 || (getXSIManager().isFeatureSupported(feature) && loaderDataHolder.requestLoading(feature))) ) {
				try {
					// Get the BW version
					if (feature == 0) {
						BroadWorksVersion version = connect().getVersion();
						setBroadWorksVersion(version);
						Log.i("XSI", "BW Version: " + version);
					}
				} catch (XsiException e) {
					Log.e("XSI", "BW Version: "+"NULL");
				}
				
				try {					
					if (feature == 0) {
						// Each id in featureSetCommands gets its supported flag from this reply,
						// so any id missing from that array stays at its previous value.
						CallSettingsData result = connect().getCallSettingsSupportedServicesRequest();						
						if(result != null) {
							for (int i=0; i<LoaderData.featureSetCommands.length; i++) {
								boolean bSupported = result.isFeatureSupported(LoaderData.featureSetCommands[i]);
								getXSIManager().setFeatureSupported(LoaderData.featureSetCommands[i], bSupported);
							}
							
							// Force to get user group. Required for CallCenter
				            UserProfileData userProfileData = connect().getProfileRequest();
				    		// The group, service provider and enterprise flag stored here are what
				    		// feature 216 later sends; a null profile leaves the previous values
				    		// in place.
				    		if (userProfileData != null) {				
				    			getXSIManager().setOwnPhoneNumber(userProfileData.getOwnPhoneNumber());
				    			getXSIManager().setUserGroup(userProfileData.getGroupId());
				    			getXSIManager().setUserServiceProvider(userProfileData.getServiceProvider());
				    			getXSIManager().setEnterprise(userProfileData.isEnterprise());
				    		}
				    		
				            // Only when no number is stored. getLine1Number may return null or "",
				            // and a null result removes the key. A number starting with the digit
				            // 1 gets a plus sign, so "15550100" becomes "+15550100".
				            if (getThisMobileNumber() == null) {
								TelephonyManager telephonyManager = (TelephonyManager)mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
								if (telephonyManager != null) {	
									String phoneNumber = telephonyManager.getLine1Number();									
				
									if (phoneNumber != null && phoneNumber.length()>0 && phoneNumber.charAt(0) == '1')
										phoneNumber = "+"+phoneNumber;
									
									setThisMobileNumber(phoneNumber);
								}
				            }
						}  							
					} else if (feature == 211) {
						SimRingData data = connect().getSimRingServicesRequest();
						if (data != null) {
							// Each branch stores the reply under its feature id together with a
							// flag saying whether it matches this device's number; a null reply
							// leaves the earlier data untouched.
							getXSIManager().setFeatureData(211, data);	
							getXSIManager().setFeatureDataMatched(211, LoaderData.isDataMatched(data, getXSIManager().getThisMobileNumber()));
						}						
					} else if (feature == 213) {
						SequentialRingData data = connect().getSequentialRingServicesRequest();
						if (data != null) {
							getXSIManager().setFeatureData(213, data);		
							getXSIManager().setFeatureDataMatched(213, LoaderData.isDataMatched(data, getXSIManager().getThisMobileNumber()));
						}						
					} else if (feature == 207) {						
						BroadWorksAnywhereData data = connect().getBroadWorksAnywhereServicesRequest();
						if (data != null) {
							
							// Get an entry for each BWA location
							if (data.getLocations() != null) {
								// Sends one extra request per location, with the count taken once
								// before the loop. A null reply leaves that entry as it was, and
								// an exception on any location aborts the whole 207 load before
								// anything is stored.
								for (int i=0, total=data.getLocations().size(); i<total; i++) {
									BroadWorksAnywhereLocData locationData = connect().getBroadWorksAnywhereLocServicesRequest(data.getLocations().get(i).getTelephoneNumber());
									if (locationData != null)
										LoaderData.copyFrom(data.getLocations().get(i), locationData);
								}
							}
														
							getXSIManager().setFeatureData(207, data);
							// The last argument is true only when the server version is below 20,
							// so the version from feature 0 must already be known when 207 loads.
							getXSIManager().setFeatureDataMatched(207, LoaderData.isDataMatched(data, getXSIManager().getThisMobileNumber(), !getXSIManager().isBroadWorksVersionAbove20()));
						}						
					} else if (feature == 208) {
						// The request form depends on the server version, which the feature-0 load
						// sets before 208 is ever started from onPostExecute.
						BroadWorksMobilityData data = connect().getBroadWorksMobilityServicesRequest(getXSIManager().isBroadWorksVersionAbove20());
						if (data != null) {
							getXSIManager().setFeatureData(208, data);
							getXSIManager().setFeatureDataMatched(208, LoaderData.isDataMatched(data, getXSIManager().getThisMobileNumber()));
						}						
					}				
					else if (feature == 216) {
						// Built from cached fields rather than a fresh profile request; if feature
						// 0 never succeeded, these hold the values restored by onCreate, which may
						// be "".
						UserProfileData userProfileData = new UserProfileData();
						userProfileData.setGroupId(getXSIManager().getUserGroup());
						userProfileData.setServiceProvider(getXSIManager().getUserServiceProvider());
						userProfileData.setEnterprise(getXSIManager().isEnterprise());

						CallCenterData data = connect().getCallCenterServicesRequest(userProfileData);
						if (data != null) {
							getXSIManager().setFeatureData(216, data);
							getXSIManager().setFeatureDataMatched(216, LoaderData.isDataMatched(data, getXSIManager().getThisMobileNumber()));
						}
					} else if (feature == 214) {
						BroadWorksVoiceMailData data = connect().getVoiceMessagingServiceRequest();
						if (data != null) {
							getXSIManager().setFeatureData(214, data);
							// Voice mail and greetings data never count as matching this device.
							getXSIManager().setFeatureDataMatched(214, false); // Default to false
						}
					} else if (feature == 220) {
						BroadWorksVoiceGreetingsData data = connect().getVoiceGreetingsServiceRequest();
						if (data != null) {
							getXSIManager().setFeatureData(220, data);
							// Default to false
							getXSIManager().setFeatureDataMatched(220, false);
						}
					} else if (feature == 205) {
						// 205 and every other id use the same call-forward request, but only 205
						// computes a real match flag; any other id always stores false.
						CallForwardData data = connect().getCallForwardServicesRequest(feature);
						if (data != null) {
							getXSIManager().setFeatureData(feature, data);
							getXSIManager().setFeatureDataMatched(feature, LoaderData.isDataMatched(data, getXSIManager().getThisMobileNumber()));
						}
					} else {
						CallForwardData data = connect().getCallForwardServicesRequest(feature);
						if (data != null) {
							getXSIManager().setFeatureData(feature, data);
							getXSIManager().setFeatureDataMatched(feature, false);
						}
					}
					
				} catch (XsiRequestException e) {
					// Server-side XSI errors keep the server's own code, which localizeErrorMsg
					// may then map to a localized message.
					XsiError xsiResult = e.getXsiError();
					errorMessage = xsiResult.getErrorMessage();
					errorCode = xsiResult.getErrorCode();
				} catch (UnauthorizedXsiException e) {
					errorMessage = e.getMessage();
					// Both credential failures map to NO_AUTH, and onPostExecute logs out on that
					// code.
					errorCode = NO_AUTH;
				} catch (MissingCredentialsException e) {
					errorMessage = e.getMessage();
					errorCode = NO_AUTH;
				} catch (HttpXsiException e) {
					errorMessage = e.getReasonPhrase();
					// The HTTP status is negated, so 503 becomes -503; any status above 300
					// therefore lands below -300, which onPostExecute checks for feature 208.
					errorCode = e.getStatusCode() * (-1);
				} catch (NetworkProblemException e) {
					errorMessage = e.getMessage();
					errorCode = NO_NETWORK;
					// Marks the manager offline; the next checkConnection that finds a network
					// clears the flag and broadcasts feature 0.
					bOffline = true;
				} catch (XsiException e) {
					errorMessage = e.getMessage();
					errorCode = UNKOWN_ERROR;
				}
				
				bResult = (errorCode == NO_ERROR);
			}

			return bResult; 
		} 

		@Override
		protected void onPostExecute(Boolean result) {
			// A false result with NO_ERROR comes from a skipped load, so none of the branches
			// below act on it.
			if (result == false) {
				if (errorCode != NO_ERROR) {
					getXSIManager().clearFeaturesData(feature);

					boolean bShowToast = true;
					switch(feature) {
						case 214:
						case 220:
							bShowToast = getXSIManager().showVoiceMailXsiErrors();
							break;
					}
					
					if (bShowToast)
						Toast.makeText(mApplicationContext, displayError(errorMessage, errorCode), Toast.LENGTH_LONG).show();     					
		        }

				if (errorCode == NO_AUTH)
					doLogout();
				
				// For example, an HTTP 404 on feature 208 gives -404, which is below -300, so
				// another 208 load is started.
				if (errorCode < (-300) && feature == 208) {
					postLoad(208);
				}				
			}
			else {
				// Only the feature-0 load stamps lastSettingsLoad, which restarts the 24-hour
				// freshness window.
				if (feature == 0) {
					lastSettingsLoad = System.currentTimeMillis();
					
					if (mDebug)
						Toast.makeText(mApplicationContext, "Loaded supported flags", Toast.LENGTH_SHORT).show();	

					// First step completed. Proceed with the call features
					if(!isFeatureSupported(210))
					{
						// When feature 210 is unsupported, only the license dialog is shown and no
						// call feature is loaded from here.
						backgroundDialogHandler.Showlicense19Dialog();
					}else
					{
					
						// Only one feature starts here: version 20 or later prefers 207, then 208,
						// then 205, and older versions prefer 208, then 207, then 205. The others
						// follow when that load finishes, through the isFeatureLoaded calls inside
						// updateCallOptionSupported.
						if (getXSIManager().isBroadWorksVersionAbove20()) {				
							
							if (isFeatureSupported(207)) {
								postLoad(207);								
							} else if (isFeatureSupported(208)) {	
								postLoad(208);								
							} else if (isFeatureSupported(205)) {	
								postLoad(205);								
							}
						} else {
							if (isFeatureSupported(208)) {	
								postLoad(208);								
							} else if (isFeatureSupported(207)) {
								postLoad(207);								
							} else if (isFeatureSupported(205)) {	
								postLoad(205);							
							}
						}     				
					}
				}
				else {
					// Marks the feature as loaded, so isFeatureLoaded stops starting new Loaders
					// for it.
					loaderDataHolder.Loaded(feature);

					if (mDebug) {
						
						// featureSetCommands and featureNames are read as parallel arrays, so the
						// index of the id picks its name.
						for (int i=0; i<LoaderData.featureSetCommands.length; i++) {
							if (LoaderData.featureSetCommands[i] == feature) {
								String msg = "Loaded "+LoaderData.featureNames[i]+".";
								Toast.makeText(mApplicationContext, msg, Toast.LENGTH_SHORT).show();	
								break;
							}
						}				
					}
				}
				
				if (feature == 208) {
					// The return value is ignored here; the call refreshes the option flags and
					// can start the remaining 205 or 207 load.
					updateCallOptionSupported();
					
					// Exclude BroadWorksMobility for BW20
					if (!getXSIManager().isBroadWorksVersionAbove20()) {
						backgroundDialogHandler.ShowBroadWorksMobilityDialog();

					}
				}
				
				if (feature == 207 && getXSIManager().isBroadWorksVersionAbove20()) {
					backgroundDialogHandler.ShowBroadWorksAnywhereDialog();
				}
				
				// The callback-this-device dialog appears only when updateCallOptionSupported
				// reports that all three of 205, 207 and 208 are settled.
				if (feature == 207 || feature == 205) {
					if (updateCallOptionSupported()) {
						backgroundDialogHandler.showCallbackThisDeviceDialog();
					}
				}
				
				// Every successful load ends with a broadcast carrying the feature id, feature 0
				// included.
				notifyChild(feature);
			}
		}
	}
	
	/**
	 * Not a pure query: when the feature is missing, or feature 0 is older than 24 hours, it
	 * starts a Loader and returns false. For example, with lastSettingsLoad at 1,000,000 and the
	 * clock at 87,500,000, the sum 87,400,000 is already past, so feature 0 reloads.
	 */
	public boolean isFeatureLoaded(int featureId) {
		boolean result = false;

		if (featureId == 0) {
			if ((lastSettingsLoad + SETTINGS_MAX_DURATION) < System.currentTimeMillis()) {
				// Reload
				Loader loader = new Loader();
        		loader.execute(String.valueOf(0));				
			}
			else {
				result = true;
			}
        	
		} else if (!loaderDataHolder.isFeatureLoaded(featureId)) {
        	// Get data
        	Loader loader = new Loader();
        	loader.execute(String.valueOf(featureId));

        } else result = true;
			
		return result;
	}
	
	/**
	 * Starts a load only if the feature is not loaded yet and ignores the result.
	 */
	public void postLoad(int featureId) {		
		isFeatureLoaded(featureId);
	}
	
	/**
	 * Reports the match flag that the Loader set when it stored this feature's data.
	 */
	public boolean isFeatureDataMatched(int featureId) {
		return loaderDataHolder.isFeatureDataMatched(featureId);
	}
	
	public void setFeatureDataMatched(int featureId, boolean bMatched) {
		loaderDataHolder.setFeatureDataMatched(featureId, bMatched);
	}
	
	public boolean isFeatureSupported(int featureId) {
		return loaderDataHolder.isFeatureSupported(featureId);
	}
	
	public void setFeatureSupported(int featureId, boolean bSupported) {
		loaderDataHolder.setFeatureSupported(featureId, bSupported);
	}
	
	public Object getFeatureData(int featureId) {
		return loaderDataHolder.getFeatureData(featureId);
	}
	
	public void setFeatureData(int featureId, Object data) {
		loaderDataHolder.setFeatureData(featureId, data);
	}
	
	/**
	 * For feature 0 this also zeroes the load time, so the next isFeatureLoaded(0) fetches the
	 * list again.
	 */
	public void clearFeaturesData(int feature) {
		if (feature == 0)
			lastSettingsLoad = 0;
		loaderDataHolder.clearFeatureData(feature);
	}
	
	/**
	 * Unlike doLogout, this also broadcasts feature 0 so listeners can refresh.
	 */
	public void clearAllFeaturesData() {
		lastSettingsLoad = 0;
		loaderDataHolder.clearAllFeaturesData();
		
		notifyChild(0);
	}
	
	public boolean getEulaKeyAgreed() {
		return bEulaKeyAgreed;
	}
	
	/**
	 * Stored under the versioned key, so it applies only to the current version code.
	 */
	public void setEulaKeyAgreed(boolean bAgreed) {
		bEulaKeyAgreed = bAgreed;
		
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean(eulaKey, bAgreed);
		prefEditor.commit();
	}
	
	public int getVersionCode() {
		return mVersionCode;
	}
	
	public String getVersionName() {
		return mVersionName;
	}
	
	public String getIntentServiceSupported() {
		return mIntentServiceSupported;
	}
	
	/**
	 * Listeners filter on the package-specific action and read the "feature" extra; 0 is sent for
	 * a full refresh and after the connection returns.
	 */
	public void notifyChild(int feature) {
    	Intent i = new Intent();
    	i.setAction(getIntentServiceSupported());
        i.putExtra("signalchild", true);
        i.putExtra("feature", feature);
        mApplicationContext.sendBroadcast(i);		
	}
	
	/**
	 * The broadcast goes out before XSIProvider.doLogout runs, so receivers see the logout first.
	 */
	private void logoutChild() {
    	Intent i = new Intent();
    	i.setAction(getIntentServiceSupported());
        i.putExtra("logout", true);
        mApplicationContext.sendBroadcast(i);
        ((XSIProvider)mApplicationContext).doLogout();
	}
	
    /**
     * Besides reporting connectivity, a transition from offline to connected clears bOffline and
     * broadcasts feature 0 once, so listeners can reload.
     */
    public boolean checkConnection(Context c) {
    	boolean bOnline = false;
		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			if (bOffline ) {
				bOffline = false;
				
				notifyChild(0);
			}
			bOnline = true;
		}

		return bOnline;	
    }
    
    public int getMemoryClass() {
    	return memoryClass;
    }
    
    /**
     * Localizes the message first. Codes other than NO_NETWORK and NO_AUTH are prefixed with a
     * space and the code, so 111020 gives " 111020" plus a newline plus the text, and HTTP -404
     * with no reason phrase gives " -404.".
     */
    public static String displayError(String errorMessage, int errorCode) {
		String result = localizeErrorMsg(mApplicationContext, errorMessage, errorCode);
		Log.e("XSI", result + " - Error code: " + errorCode);
		
		if ((errorCode != NO_NETWORK) && (errorCode != NO_AUTH))
		{
			String code = " " + errorCode;
			if(result != null) {
				result = code + "\n" + result;
			}
			else {
				result = code + ".";
			}
		}
		
		return result;
	}
	
	/**
	 * Listed codes are replaced with string resources; any other code keeps the message it was
	 * given, which may be null.
	 */
	private static String localizeErrorMsg(Context c, String errorMsg, int errorCode) {
		String result = errorMsg;
		
		switch(errorCode)
		{
		case NO_NETWORK:
			result = c.getString(R.string.networkerror);
			break;
		case NO_AUTH:
			result = c.getString(R.string.invalidpassword);
			break;
						
		case 6004: result = c.getString(R.string.bw_error_6004); break;
		case 111020: result = c.getString(R.string.bw_error_111020); break;
		case 111021: result = c.getString(R.string.bw_error_111021); break;
		case 111022: result = c.getString(R.string.bw_error_111022); break;
		case 111023: result = c.getString(R.string.bw_error_111023); break;
		case 111024: result = c.getString(R.string.bw_error_111024); break;
		case 111025: result = c.getString(R.string.bw_error_111025); break;
		}
		
		
		return result;
	}

	public BackgroundDialogHandler backgroundDialogHandler() {
		return backgroundDialogHandler;
	}
	
	/**
	 * An empty stored id is reported as null, the same as a missing entry.
	 */
	public static String getBridgeId(String mobilePhoneNumber)
    {
        String bridgeId = null;
        if (staticBridgeIdHashMap != null && mobilePhoneNumber != null)
        {
            bridgeId = staticBridgeIdHashMap.get(mobilePhoneNumber);
            if (TextUtils.isEmpty(bridgeId))
            {
                bridgeId = null;
            }
        }
        return bridgeId;
    }
    
    /**
     * Tests only the key, so a number stored with an empty id returns true here while getBridgeId
     * returns null.
     */
    public static boolean isBridgeIdExists(String mobilePhoneNumber)
    {
        boolean res = false;
        if (staticBridgeIdHashMap != null && mobilePhoneNumber != null)
        {
            res = staticBridgeIdHashMap.containsKey(mobilePhoneNumber);
        }
        return res;
    }
    
    /**
     * Null numbers or ids are ignored without error; an existing entry for the number is replaced,
     * and an empty id is stored as given.
     */
    public static void updateBridgeId(String mobilePhoneNumber, String bridgeId) {
        if (staticBridgeIdHashMap != null && mobilePhoneNumber != null && bridgeId != null)
        {
            staticBridgeIdHashMap.put(mobilePhoneNumber, bridgeId);
        }
    }
	
}
