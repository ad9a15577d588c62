/*
 * Runs the app start and login flows under Robolectric against a local test server, whose per-user
 * data is copied into a temp folder. Tests either log in through the login screen or set the
 * manager state directly, then launch the main activity. They idle the main looper until
 * background requests settle, then assert on dialogs, toasts, the next started activity and the
 * feature data the manager loaded. The server is stopped after each test; some tests stop or
 * restart it partway through so that requests fail or are refused.
 */
package org.belrito.mobilelinkcore.ui;

import static org.belrito.mobilelinkcore.TestSupport.ALICE;
import static org.belrito.mobilelinkcore.TestSupport.ALICE_MOBILE;
import static org.belrito.mobilelinkcore.TestSupport.ALICE_PASSWORD;
import static org.belrito.mobilelinkcore.TestSupport.BOB;
import static org.belrito.mobilelinkcore.TestSupport.BOB_PASSWORD;
import static org.belrito.mobilelinkcore.TestSupport.LICENSE;
import static org.belrito.mobilelinkcore.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.hkbn.mobileoffice.R;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.belrito.mobilelinkcore.TestSupport;
import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.stubs.XsiServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Each test gets a fresh folder, so changes the server makes to its data do not carry over to
	 * other tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by tests that start a server; a test that stops the server itself sets this to null, so
	 * tearDown does not stop it again.
	 */
	private XsiServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * Fills the login form with the given password and mobile number and the running server's
	 * address, clicks login, and waits until the button is enabled again, which marks the end of
	 * the attempt whatever its outcome.
	 */
	private LoginActivity tryLogin(String password, String mobile) throws Exception {
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username1)).setText("alice");
		((EditText) a.findViewById(R.id.password)).setText(password);
		((EditText) a.findViewById(R.id.thismobilenumber)).setText(mobile);
		((EditText) a.findViewById(R.id.domain)).setText(server.getServerUrl());
		((EditText) a.findViewById(R.id.xsiurl)).setText(XsiServer.ACTIONS);
		a.findViewById(R.id.login).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.login).isEnabled();
			}
		});
		return a;
	}

	/**
	 * Waits until a dialog is showing and returns the latest one; a dialog that was created but
	 * not shown does not count.
	 */
	private static Dialog showingDialog() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void loggedOutStartOpensLoginScreen() {
		// With no stored login, the main activity finishes at once and starts the login screen.
		MobileLinkActivity m = Robolectric.buildActivity(MobileLinkActivity.class).setup().get();
		assertTrue(m.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginRefusesMissingOrInvalidNumberAndWrongPassword() throws Exception {
		server = TestSupport.startXsi(tmp.newFolder(), ALICE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);

		// An empty mobile number and one containing letters are both refused, and no login is
		// kept.
		LoginActivity a = tryLogin(ALICE_PASSWORD, "");
		assertEquals(app.getString(R.string.bwm_entermobilephonenumber), ShadowToast.getTextOfLatestToast());
		a = tryLogin(ALICE_PASSWORD, "12ab34");
		assertEquals(app.getString(R.string.invalidphonenumber), ShadowToast.getTextOfLatestToast());
		assertFalse(TestSupport.xsiManager().isLoggedIn());

		// With a valid number, the server refuses the wrong password, and the screen stays open.
		a = tryLogin("wrong", ALICE_MOBILE);
		assertEquals(app.getString(R.string.invalidpassword), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertFalse(TestSupport.xsiManager().isLoggedIn());
	}

	@Test
	public void goodLoginLoadsServicesAndUnlicensedUserIsLoggedOut() throws Exception {
		server = TestSupport.startXsi(tmp.newFolder(), ALICE);
		LoginActivity a = tryLogin(ALICE_PASSWORD, ALICE_MOBILE);
		assertTrue(a.isFinishing());
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MobileLinkActivity.class.getName(), main.getComponent().getClassName());

		final XSIManager xm = TestSupport.xsiManager();
		// The agreement flag is set, so the main screen loads services instead of asking for
		// agreement.
		xm.setEulaKeyAgreed(true);
		MobileLinkActivity m = Robolectric.buildActivity(MobileLinkActivity.class, main).setup().get();
		// Without the license service this user gets the custom alert dialog; the feature lookups
		// below show that services were loaded by then.
		Dialog licence = showingDialog();
		assertTrue(licence instanceof CustomAlertDialog);
		assertTrue(xm.isFeatureSupported(207));
		assertFalse(xm.isFeatureSupported(210));
		// The own phone number comes from the server's user data, not from the mobile number typed
		// at login.
		assertEquals("+12025550101", xm.getOwnPhoneNumber());

		((AlertDialog) licence).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing the positive button logs out and returns to the login screen; about 100 ms of
		// idling lets that settle.
		TestSupport.idleFor(100);
		assertFalse(xm.isLoggedIn());
		assertTrue(m.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void licensedUserLoadsAnywhereMobilityAndRemoteOffice() throws Exception {
		// LICENSE is added to the user's services, so the main screen goes on to load features
		// 207, 208 and 205.
		server = TestSupport.startXsi(tmp.newFolder(), ALICE, LICENSE);
		final XSIManager xm = TestSupport.loginAlice(server);
		Robolectric.buildActivity(MobileLinkActivity.class).setup();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return xm.getFeatureData(207) != null && xm.getFeatureData(208) != null && xm.getFeatureData(205) != null;
			}
		});
		// The values come from the copied user data: the first location's number, and a mobility
		// number ending with the login mobile number.
		assertEquals("2025550191", ((BroadWorksAnywhereData) xm.getFeatureData(207)).getLocations().get(0).getTelephoneNumber());
		assertTrue(((BroadWorksMobilityData) xm.getFeatureData(208)).getMobilePhoneNumber().endsWith("2025550181"));
		assertTrue(xm.getFeatureData(205) instanceof CallForwardData);

		// The launcher alias is enabled exactly when the outgoing call option is 1 or 2, whichever
		// option is stored.
		int option = xm.getOutgoingCallOption();
		int alias = app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, XSIProvider.ALIAS_ACTIVITY));
		assertEquals(option == 1 || option == 2, alias == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	@Test
	public void incomingEnterpriseCallShowsCallerName() throws Exception {
		server = TestSupport.startXsi(tmp.newFolder(), ALICE);
		TestSupport.loginAlice(server);
		// Starts a callback service request for 4101 as the second user before the phone rings.
		new XsiRequestManager(app, new XsiCredentials(BOB, BOB_PASSWORD, server.getServerUrl(), XsiServer.ACTIONS, false),
				null, "test").startNewCallbackServiceRequest("4101");

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing state with this caller number makes the app show a toast; the test waits until
		// one appears.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+12025550102");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		// The phone is returned to idle before the toast is inspected.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		Toast t = ShadowToast.getLatestToast();
		// The toast's custom view holds the caller's name in its alert text field.
		assertTrue(((TextView) t.getView().findViewById(R.id.alerttext)).getText().toString().contains("Bob"));
	}

	@Test
	public void eulaIsAskedOncePerVersion() throws Exception {
		server = TestSupport.startXsi(tmp.newFolder(), ALICE);
		XSIManager xm = TestSupport.loginAlice(server);
		// Clears the agreement so the main screen asks again; the server is stopped and set to
		// null, so tearDown skips it.
		xm.setEulaKeyAgreed(false);
		server.stop();
		server = null;

		MobileLinkActivity m = Robolectric.buildActivity(MobileLinkActivity.class).setup().get();
		AlertDialog eula = (AlertDialog) showingDialog();
		// The pager has no adapter until the agreement is accepted.
		assertNull(((ViewPager) m.findViewById(R.id.pager)).getAdapter());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleFor(0);
		// Accepting fills the pager with four pages.
		assertEquals(4, ((ViewPager) m.findViewById(R.id.pager)).getAdapter().getCount());

		// Clearing the recorded dialogs lets the next check show that no dialog appeared on the
		// second launch.
		ShadowDialog.reset();
		// The call_history extra opens the main screen on the call history tab, which is pager
		// page 1.
		Intent i = new Intent(app, MobileLinkActivity.class).putExtra("call_history", true);
		m = Robolectric.buildActivity(MobileLinkActivity.class, i).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(4, ((ViewPager) m.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(R.id.tab_callhistory, ((RadioGroup) m.findViewById(R.id.tabs)).getCheckedRadioButtonId());
		assertEquals(1, ((ViewPager) m.findViewById(R.id.pager)).getCurrentItem());

		// A new version asks again; declining closes the app.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		xm.onCreate();
		m = Robolectric.buildActivity(MobileLinkActivity.class).setup().get();
		((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idleFor(0);
		// Declining the agreement finishes the main activity.
		assertTrue(m.isFinishing());
	}

	@Test
	public void passwordRefusedDuringSessionLogsOutToLoginScreen() throws Exception {
		File dir = tmp.newFolder();
		server = TestSupport.startXsi(dir, ALICE, LICENSE);
		final XSIManager xm = TestSupport.loginAlice(server);
		MobileLinkActivity m = Robolectric.buildActivity(MobileLinkActivity.class).setup().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return xm.getFeatureData(205) != null;
			}
		});
		// the password is changed elsewhere: the server now refuses the app's one (401)
		int port = URI.create(server.getServerUrl()).getPort();
		// The server restarts on the same port, so the app's stored server URL still reaches it,
		// now with a different password in the user's data folder.
		server.stop();
		Files.write(new File(dir, ALICE + "/password").toPath(), "Changed-1".getBytes(StandardCharsets.UTF_8));
		server = new XsiServer(dir);
		server.start(port);

		((RadioGroup) m.findViewById(R.id.tabs)).check(R.id.tab_callsettings);
		shadowOf(m).clickMenuItem(R.id.menu_settings_refresh);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !xm.isLoggedIn();
			}
		});
		// The refused password shows the invalid-password toast and logs the user out.
		assertEquals(app.getString(R.string.invalidpassword), ShadowToast.getTextOfLatestToast());
		TestSupport.idleFor(0);
		assertTrue(m.isFinishing());
		// The activity started after logout is the login screen.
		assertEquals(LoginActivity.class.getName(), ListHelp.started().getComponent().getClassName());
	}

	@Test
	public void anywhereOfferFailingAfterMainScreenLeftShowsError() throws Exception {
		server = TestSupport.startXsi(tmp.newFolder(), ALICE, LICENSE);
		final XSIManager xm = TestSupport.loginAlice(server);
		final ActivityController<MobileLinkActivity> c = Robolectric.buildActivity(MobileLinkActivity.class).setup();
		AlertDialog offer = (AlertDialog) showingDialog();
		// The background dialog handler has chosen its BWA dialog, so the offer shown is that one.
		assertEquals(xm.backgroundDialogHandler().BWA, xm.backgroundDialogHandler().dialogToShow);

		// the server is gone when the user accepts, and the main screen goes away before the answer
		server.stop();
		server = null;
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The pause is posted to the main looper, so it runs after the work the click has already
		// queued there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				c.pause();
			}
		});
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		// An error toast still appears even though the main screen is no longer in front.
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callBackOfferNeedsAnOptionItShows() throws Exception {
		server = TestSupport.startXsi(tmp.newFolder(), ALICE, LICENSE);
		// none of alice's services rings this device; calls go by call-back
		final XSIManager xm = TestSupport.login(server, ALICE, ALICE_PASSWORD, "+12025550199");
		xm.setOutgoingCallOption(XSIManager.CALLOPTION_MOBILELINKCALLBACK);
		// of Remote Office, Anywhere and Mobility only Mobility is shown; the server is above version 20
		xm.showRemoteOffice(false);
		xm.showBWA(false);
		Robolectric.buildActivity(MobileLinkActivity.class).setup();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return xm.getFeatureData(207) != null && xm.getFeatureData(208) != null && xm.getFeatureData(205) != null;
			}
		});
		// Extra idling after the features load gives the dialog handler time to decide which offer
		// to show.
		TestSupport.idleFor(300);
		assertTrue(xm.isBroadWorksVersionAbove20());
		// Callback is the selected call option, this device is rung by none of the user's
		// services, and only one of the three options is shown, so the handler does not pick the
		// callback offer.
		assertNotEquals(xm.backgroundDialogHandler().CALLBACK, xm.backgroundDialogHandler().dialogToShow);
	}
}
