/*
 * Drives the call-settings tab of MobileLinkActivity under Robolectric against an XsiServer that
 * keeps each user's service settings as XML files in a temporary folder, so every test can check
 * both what the list shows and what the server stored. setUp starts the server and logs Alice in,
 * and each test calls open(), which switches to the tab and waits in settle() for the feature
 * loads. The helpers find a list row by its label text, expand its group, then read or click it,
 * and they find widgets inside the latest dialog. file() and waitFile() read the stored XML
 * directly. Tests that need other server data stop the server, edit its files and start a new
 * XsiServer on the same folder before logging in again.
 */
package org.belrito.mobilelinkcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hkbn.mobileoffice.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.belrito.mobilelinkcore.TestSupport;
import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.stubs.XsiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallSettingsFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Replaced by the tests that restart the server; tearDown stops whichever instance is current
	 * at the end.
	 */
	private XsiServer mServer;
	/**
	 * Root of the server's data; Alice's own files live in the ALICE subfolder below it, as file()
	 * and waitFile() build their paths.
	 */
	private File mData;
	/**
	 * Manager from the login in setUp; settle() polls it, and the tests read or set the outgoing
	 * call option through it.
	 */
	private XSIManager xm;
	private ActivityController<MobileLinkActivity> mController;
	private MobileLinkActivity mActivity;
	private ExpandableListView mList;

	@Before
	public void setUp() throws Exception {
		// The TemporaryFolder rule gives each test a fresh, empty folder, so settings saved by one
		// test never reach another.
		mData = tmp.newFolder();
		mServer = TestSupport.startXsi(mData, TestSupport.ALICE, TestSupport.LICENSE);
		xm = TestSupport.loginAlice(mServer);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private void open() throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the tab is switched.
		mController = Robolectric.buildActivity(MobileLinkActivity.class).setup();
		mActivity = mController.get();
		((RadioGroup) mActivity.findViewById(R.id.tabs)).check(R.id.tab_callsettings);
		mList = (ExpandableListView) mActivity.findViewById(R.id.callsettingslist);
		// Every test starts from a fully loaded list, so the first value read is never a
		// half-loaded one.
		settle();
	}

	/**
	 * Waits until the supported services, the call-option features and the incoming-call features are
	 * loaded: clearing the data while a load is under way leaves a feature loaded without data.
	 */
	private void settle() throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// b starts from whether feature 205 is supported, and each &= below can only clear
				// it; so one feature still loading, e.g. 211, keeps the result false and idleUntil
				// keeps running the looper.
				boolean b = xm.isFeatureSupported(205);
				for (int f : new int[] { 200, 201, 202, 203, 204, 205, 207, 208, 211, 213 })
					b &= xm.isFeatureLoaded(f);
				return b;
			}
		});
	}

	/** Group and child position of the row labelled label, as {group, child}. */
	private int[] find(String label) {
		// Every group and child is scanned in order, and each child view is built fresh from the
		// adapter with no view to reuse, so collapsed groups are searched too; the first match
		// wins, and no match fails the test with the label in the message.
		ExpandableListAdapter a = mList.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (label.equals(text(a.getChildView(g, c, false, null, mList), R.id.label)))
					return new int[] { g, c };
		throw new AssertionError("no row " + label);
	}

	private static String text(View row, int id) {
		CharSequence t = ((TextView) row.findViewById(id)).getText();
		// Null text becomes "", so value() can join the two labels without ever printing "null".
		return t == null ? "" : t.toString();
	}

	/** The value and details shown by the row labelled label, once its group is expanded. */
	private String value(int labelId) {
		// The adapter builds the child view again after the expand, so the text comes from current
		// data; an empty label3 is trimmed away, giving e.g. "Off" alone, while a forwarded call
		// gives "On" followed by the number.
		int[] p = find(mActivity.getString(labelId));
		mList.expandGroup(p[0]);
		View row = mList.getExpandableListAdapter().getChildView(p[0], p[1], false, null, mList);
		return (text(row, R.id.label2) + " " + text(row, R.id.label3)).trim();
	}

	private void waitValue(final int labelId, final String expected) throws Exception {
		try {
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// Polled on each idle step, so a reload that lands after several looper turns
					// is still seen.
					return expected.equals(value(labelId));
				}
			});
		} catch (AssertionError e) {
			// If idleUntil gives up with an AssertionError, this assertEquals fails again but
			// names both the expected and the actual row text.
			assertEquals(expected, value(labelId));
		}
	}

	private void click(int labelId) {
		int[] p = find(mActivity.getString(labelId));
		mList.expandGroup(p[0]);
		// The group must be expanded first, since only children of an expanded group have a flat
		// position; the packed group/child pair is converted to the index that performItemClick
		// takes, and an empty new View with id 0 is passed as the clicked view.
		int flat = mList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(p[0], p[1]));
		mList.performItemClick(new View(mActivity), flat, 0);
	}

	/**
	 * Depth-first in child order: the view itself is checked before its children, the first match
	 * found is returned, and null comes back when nothing in the tree has the type.
	 */
	private static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = first(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	private String file(String path) throws Exception {
		// Files.readAllBytes throws when the file is absent, which is why waitFile() checks that
		// the file exists before calling this.
		return new String(Files.readAllBytes(new File(mData, TestSupport.ALICE + "/" + path).toPath()),
				StandardCharsets.UTF_8);
	}

	private AlertDialog latestDialog() {
		// The cast fails if the latest dialog is not an AlertDialog, e.g. a progress dialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Sets DoNotDisturb on the stand-in as another client would. */
	private void serverSetDnd(boolean active) throws Exception {
		// The change goes straight to the server over HTTP with Alice's basic-auth credentials, so
		// the app still shows the old value until it reloads on its own.
		HttpURLConnection c = (HttpURLConnection) new URL(mServer.getServerUrl() + XsiServer.ACTIONS + "/user/"
				+ TestSupport.ALICE + "/services/DoNotDisturb").openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(TestSupport.ALICE + ":" + TestSupport.ALICE_PASSWORD).getBytes(StandardCharsets.UTF_8)));
		c.getOutputStream().write(("<DoNotDisturb xmlns=\"http://schema.broadsoft.com/xsi\"><active>" + active
				+ "</active></DoNotDisturb>").getBytes(StandardCharsets.UTF_8));
		// Reading the response code is what sends the request; anything other than 200 fails the
		// test here, before the app is checked.
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void dndAndForwardingReachServerAndShowAfterReload() throws Exception {
		open();
		waitValue(R.string.callsettings_dnd, "Off");
		click(R.string.callsettings_dnd);
		AlertDialog d = latestDialog();
		// The DoNotDisturb dialog's first ToggleButton is its on/off switch; the positive button
		// then saves it.
		first(d.getWindow().getDecorView(), ToggleButton.class).setChecked(true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitValue(R.string.callsettings_dnd, "On");
		assertTrue(file("services/DoNotDisturb.xml").contains("<active>true</active>"));

		waitValue(R.string.callsettings_call_forward_always, "Off");
		click(R.string.callsettings_call_forward_always);
		d = latestDialog();
		ToggleButton tb = first(d.getWindow().getDecorView(), ToggleButton.class);
		EditText ed = first(d.getWindow().getDecorView(), EditText.class);
		ed.setText("12345abc");
		tb.setChecked(true);
		// A number containing letters is refused: the dialog turns the toggle back off at once and
		// shows the invalidphonenumber toast.
		assertFalse(tb.isChecked());
		assertEquals(mActivity.getString(R.string.invalidphonenumber), ShadowToast.getTextOfLatestToast());

		ed.setText("+12025550177");
		tb.setChecked(true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The expected text runs the number through PhoneNumberUtils.formatNumber, so it follows
		// the platform's formatting rather than a fixed string, while the stored file below keeps
		// the number as typed.
		waitValue(R.string.callsettings_call_forward_always, "On " + PhoneNumberUtils.formatNumber("+12025550177"));
		String cfa = file("services/CallForwardingAlways.xml");
		assertTrue(cfa, cfa.contains("<active>true</active>") && cfa.contains("+12025550177"));
	}

	@Test
	public void pullAndMenuRefreshReload() throws Exception {
		open();
		waitValue(R.string.callsettings_dnd, "Off");
		// The server now holds DoNotDisturb on while the list still shows Off, so only a reload
		// can make the row say On.
		serverSetDnd(true);
		// The drag is sent to the list's parent, which takes the pull-down gesture.
		View swipe = (View) mList.getParent();
		long t = SystemClock.uptimeMillis();
		// The drag length is 600 density-independent pixels, so it covers the same distance on any
		// screen; at density 2.0 it is 1200 px, with the first move at 600 px.
		float y = 600 * mActivity.getResources().getDisplayMetrics().density;
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y / 2, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, y, 0));
		waitValue(R.string.callsettings_dnd, "On");
		// Lets every load started by the pull finish before the server changes again and the menu
		// refresh starts the next reload.
		settle();

		serverSetDnd(false);
		shadowOf(mActivity).clickMenuItem(R.id.menu_settings_refresh);
		waitValue(R.string.callsettings_dnd, "Off");
	}

	@Test
	public void ldapAndActiveSyncRowsOpenTheirScreensAndShowTheConfiguration() throws Exception {
		open();
		// With no LDAP server saved, the row offers to configure LDAP instead of showing a
		// connection.
		assertEquals(mActivity.getString(R.string.callsettings_configure_ldap), value(R.string.callsettings_ldap));
		click(R.string.callsettings_ldap);
		// getNextStartedActivity removes the intent it returns, so the next check sees only the
		// activity started by the following click.
		assertEquals(LDAPSettingsActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		click(R.string.callsettings_activesync);
		assertEquals(ActiveSyncSettingsActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		// commit() writes at once, so the values are already stored when the screen resumes.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
				.putString(LDAPSettingsActivity.KEY_SERVER_PREFERENCE, "127.0.0.1")
				.putString(ActiveSyncSettingsActivity.KEY_USERNAME_PREFERENCE, "alice").commit();
		// The pause and resume make the rows read the saved settings again; each then shows
		// connected_using followed by the saved server or user name.
		mController.pause().resume();
		String using = mActivity.getString(R.string.connected_using);
		assertEquals(using + " 127.0.0.1", value(R.string.callsettings_ldap));
		assertEquals(using + " alice", value(R.string.callsettings_activesync));
	}

	/** Taps the radio labelled labelId in the latest dialog. */
	private void choose(int labelId) {
		// Each child of the first RadioGroup in the latest dialog is treated as a RadioButton, and
		// every one whose text matches is clicked.
		RadioGroup rg = first(latestDialog().getWindow().getDecorView(), RadioGroup.class);
		for (int i = 0; i < rg.getChildCount(); i++)
			if (mActivity.getString(labelId).equals(((RadioButton) rg.getChildAt(i)).getText().toString()))
				rg.getChildAt(i).performClick();
	}

	@Test
	public void callBackMethodOnAnUnroutedDeviceOffersRemoteOffice() throws Exception {
		// This login gives the device the number +12025550199, which later shows up in the saved
		// remote office setting.
		TestSupport.login(mServer, TestSupport.ALICE, TestSupport.ALICE_PASSWORD, "+12025550199");
		open();
		// Turning down the anywhere offer leaves no route for calls, so choosing call back next
		// brings the callfeaturenotconfigured dialog.
		answerOffer(R.string.toconfigureanywhere, DialogInterface.BUTTON_NEGATIVE);
		click(R.string.callsettings_outgoingcalloptions);
		choose(R.string.callsettings_use_mobilelink_call_back);
		// Choosing the call-back radio stores option 2 at once and the row shows that choice.
		assertEquals(2, xm.getOutgoingCallOption());
		assertEquals(mActivity.getString(R.string.callsettings_use_mobilelink_call_back),
				value(R.string.callsettings_outgoingcalloptions));

		// Button 0 only waits for the dialog; a radio must be picked in it before the positive
		// button is pressed.
		answerOffer(R.string.callfeaturenotconfigured, 0);
		choose(R.string.callsettings_remote_office);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFile("services/RemoteOffice.xml", "<active>true</active>");
		assertTrue(file("services/RemoteOffice.xml").contains("+12025550199"));
	}

	/** Waits for the dialog whose message is the string messageId, and presses button (0: none). */
	private void answerOffer(final int messageId, int button) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The dialog must be showing and must hold the message text in some TextView; an
				// older dialog left as the latest one does not count once dismissed.
				return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), mActivity.getString(messageId));
			}
		});
		if (button != 0)
			latestDialog().getButton(button).performClick();
	}

	private static boolean shows(View v, String text) {
		// Depth-first search for a TextView whose text equals the given text exactly; it stops at
		// the first match.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private void waitFile(final String path, final String part) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The exists check keeps file() from throwing while the server has not yet written
				// the file; after that the file is polled until it holds the expected part.
				return new File(mData, TestSupport.ALICE + "/" + path).exists() && file(path).contains(part);
			}
		});
	}

	@Test
	public void mobilityOfferBelowR20TurnsMobilityOnForThisDevice() throws Exception {
		// The server must be stopped so its data can be edited and read again by a new server.
		mServer.stop();
		File versions = new File(mData, "versions.xml");
		// Every "21.0" in versions.xml becomes "19.0", so the restarted server reports the older
		// version, which brings the mobility offer instead of the anywhere one.
		Files.write(versions.toPath(), new String(Files.readAllBytes(versions.toPath()), StandardCharsets.UTF_8)
				.replace("21.0", "19.0").getBytes(StandardCharsets.UTF_8));
		// The new server on the same folder picks up the edited file; start(0) takes any free
		// port, and logging in again points the app at it.
		mServer = new XsiServer(mData);
		mServer.start(0);
		TestSupport.loginAlice(mServer);
		open();
		answerOffer(R.string.toconfiguremobility, DialogInterface.BUTTON_POSITIVE);
		waitFile("services/BroadWorksMobility.xml", "<isActive>true</isActive>");
		String bwm = file("services/BroadWorksMobility.xml");
		// Accepting the offer rings both phones and adds Alice's mobile number to the mobility
		// setting.
		assertTrue(bwm, bwm.contains("<phonesToRing>Both</phonesToRing>") && bwm.contains(TestSupport.ALICE_MOBILE));
	}

	@Test
	public void anywhereOfferAddsThisDeviceAsLocation() throws Exception {
		open();
		answerOffer(R.string.toconfigureanywhere, DialogInterface.BUTTON_POSITIVE);
		waitFile("services/BroadWorksAnywhere.xml", "<alertAllLocationsForClickToDialCalls>true<");
		// Each location is a file of its own in this folder; their contents are joined, so the
		// check below holds whatever order listFiles returns.
		File[] locations = new File(mData, TestSupport.ALICE + "/services/BroadWorksAnywhere/Location").listFiles();
		String all = "";
		for (File f : locations)
			all += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(all, all.contains("2025550181") && all.contains("<active>true</active>"));
	}

	@Test
	public void backOnlineReloadsTheSettingsList() throws Exception {
		// no Call Center row: its load runs on every redraw and would go on failing while offline
		xm.showCallCenter(false);
		open();
		serverSetDnd(true);
		// The port is kept so the restarted server listens where the app already points.
		int port = URI.create(mServer.getServerUrl()).getPort();
		mServer.stop();
		// With the server down, the refresh must end in the networkerror toast before the network
		// itself is dropped.
		shadowOf(mActivity).clickMenuItem(R.id.menu_settings_refresh);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mActivity.getString(R.string.networkerror).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// the network drops, then comes back with the server reachable again
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the row can no longer show a value and reads unknown.
		assertEquals(mActivity.getString(R.string.unknown), value(R.string.callsettings_dnd));
		mServer = new XsiServer(mData);
		// The new server reads the same folder, so it still holds the DoNotDisturb on set above.
		mServer.start(port);
		shadowOf(cm).setActiveNetworkInfo(net);
		// The broadcast is what tells the app the network is back; the list must then reload by
		// itself to show On.
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// read the row without expanding it again (expanding redraws and reloads by itself)
		final int[] p = find(mActivity.getString(R.string.callsettings_dnd));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "On".equals(text(mList.getExpandableListAdapter().getChildView(p[0], p[1], false, null, mList),
						R.id.label2));
			}
		});
	}

	@Test
	public void unavailableAgentWithACodeMissingFromTheCodesListShowsUnavailable() throws Exception {
		mServer.stop();
		File cc = new File(mData, TestSupport.ALICE + "/services/CallCenter.xml");
		// The edit turns the agent Unavailable with the code BREAK; the expected row still names
		// the unavailable state and the queue address.
		Files.write(cc.toPath(), file("services/CallCenter.xml").replace("<agentACDState>Available</agentACDState>",
				"<agentACDState>Unavailable</agentACDState><agentUnavailableCode>BREAK</agentUnavailableCode>")
				.getBytes(StandardCharsets.UTF_8));
		mServer = new XsiServer(mData);
		mServer.start(0);
		TestSupport.loginAlice(mServer);
		open();
		waitValue(R.string.callsettings_callcenter,
				mActivity.getString(R.string.callcenter_unavailable) + " sales-queue@example.com");
	}

	@Test
	public void viewMadeAgainForTheSameFragmentShowsTheList() throws Exception {
		open();
		waitValue(R.string.callsettings_dnd, "Off");
		// the view goes and comes back while the fragment stays, as on a return from the back stack
		FragmentManager fm = mActivity.getSupportFragmentManager();
		// The tag FragmentPagerAdapter gives the page at position 3 of the pager; that page holds
		// the call-settings list.
		Fragment f = fm.findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		fm.beginTransaction().detach(f).commit();
		// Each transaction runs now rather than later, so the view is really destroyed and built
		// again before the list is read.
		fm.executePendingTransactions();
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
		// The old list went with the old view, so the helpers must use the list in the new one.
		mList = (ExpandableListView) f.getView().findViewById(R.id.callsettingslist);
		waitValue(R.string.callsettings_dnd, "Off");
	}

	@Test
	public void networkLostWhileSavingClosesTheProgressDialog() throws Exception {
		open();
		waitValue(R.string.callsettings_dnd, "Off");
		click(R.string.callsettings_dnd);
		AlertDialog d = latestDialog();
		first(d.getWindow().getDecorView(), ToggleButton.class).setChecked(true);
		// the save request is still under way when the network goes
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
			}
		});
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the save show its progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// EXTRA_NO_CONNECTIVITY set to true marks the network as lost; the progress dialog must
		// close even though the save never finished.
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
	}
}
