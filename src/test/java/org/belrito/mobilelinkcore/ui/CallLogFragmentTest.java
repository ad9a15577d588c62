/*
 * Tests the call history tab of the main activity under Robolectric. It runs against an XSI server
 * serving files from a temporary folder, and a contacts provider registered for each test. Tests
 * choose a log type in the spinner, wait until the list shows an exact row count, then act on rows
 * by tap, long-press menu or options menu. Results are checked in three places: the started
 * intents, the row icons, and the files the server keeps in that folder.
 */
package org.belrito.mobilelinkcore.ui;

import static org.belrito.mobilelinkcore.TestSupport.ALICE;
import static org.belrito.mobilelinkcore.TestSupport.idleUntil;
import static org.belrito.mobilelinkcore.ui.ListHelp.choose;
import static org.belrito.mobilelinkcore.ui.ListHelp.column;
import static org.belrito.mobilelinkcore.ui.ListHelp.longPress;
import static org.belrito.mobilelinkcore.ui.ListHelp.row;
import static org.belrito.mobilelinkcore.ui.ListHelp.started;
import static org.belrito.mobilelinkcore.ui.ListHelp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.ImageView;

import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.hkbn.mobileoffice.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.belrito.mobilelinkcore.TestSupport;
import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.util.ContactCacheManager;
import org.belrito.stubs.ContactsProvider;
import org.belrito.stubs.XsiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {
	/**
	 * Id of the first voice message; it names both the server files and the downloaded copy.
	 */
	private static final String BOB_MSG = "3f6b2c1e-8d4a-4e27-9b15-7a0c5d9e2f41";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File mData;
	private XsiServer mServer;
	private XSIManager xm;
	private MobileLinkActivity mActivity;
	private ListView mList;
	private Spinner mSpinner;

	@Before
	public void setUp() throws Exception {
		// The contacts provider is registered before login and before any screen is built, so
		// contact lookups from the rows reach it.
		ContactsProvider.register();
		ContactCacheManager.setList(null);
		// Each test gets a fresh data folder, so changes made on the server in one test do not
		// reach another.
		mData = tmp.newFolder();
		mServer = TestSupport.startXsi(mData, ALICE, TestSupport.LICENSE);
		xm = TestSupport.loginAlice(mServer);
	}

	@After
	public void tearDown() {
		// The server is stopped after every test, including a test that restarted it with a new
		// instance.
		mServer.stop();
	}

	private void open(Intent intent) throws Exception {
		mActivity = Robolectric.buildActivity(MobileLinkActivity.class, intent).setup().get();
		// Without an intent the activity opens on another tab, so the history tab is selected by
		// hand; with the "call_history" extra the activity selects it itself.
		if (intent == null)
			((RadioGroup) mActivity.findViewById(R.id.tabs)).check(R.id.tab_callhistory);
		mList = ListHelp.list(mActivity, R.id.spinner2);
		mSpinner = (Spinner) mActivity.findViewById(R.id.spinner2);
	}

	/**
	 * Waits for the exact row count, not just for an adapter. A list still showing the previous
	 * type, with a different count, therefore does not end the wait.
	 */
	private void show(int type, final int rows) throws Exception {
		mSpinner.setSelection(type);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mList.getAdapter() != null && mList.getAdapter().getCount() == rows;
			}
		});
	}

	/**
	 * Reads a file as the server stores it, under the user's folder, so tests can check what a
	 * screen action changed on the server.
	 */
	private String file(String path) throws Exception {
		return new String(Files.readAllBytes(new File(mData, ALICE + "/" + path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the resource the row's first icon was created from; this tells read from unread and
	 * downloaded from not downloaded.
	 */
	private int icon(int pos) {
		return shadowOf(((ImageView) row(mList, pos).findViewById(R.id.icon0)).getDrawable()).getCreatedFromResId();
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void basicLogsListedByTypeAndCleared() throws Exception {
		open(null);
		// All six logs are listed; rows whose number matches no contact show the "name
		// unavailable" text.
		show(CallLogFragment.CALLLOG_ALL, 6);
		String none = mActivity.getString(R.string.name_unavailable);
		assertEquals(Arrays.asList("Bob Roe", none, "Bob Roe", none, none, "Bob Roe"), column(mList, R.id.label));

		show(CallLogFragment.CALLLOG_MISSED, 1);
		assertEquals("202-555-0198", column(mList, R.id.label2).get(0));
		show(CallLogFragment.CALLLOG_PLACED, 2);

		// The delete menu item clears the logs of every type after confirmation, so the list of
		// all types drops to zero rows.
		ListHelp.option(mActivity, R.id.menu_log_delete);
		confirm();
		show(CallLogFragment.CALLLOG_ALL, 0);
		assertFalse(file("calllogs.xml").contains("callLogsEntry"));
	}

	@Test
	public void enhancedLogsWhenOnlyThoseAssignedAndPullRefreshes() throws Exception {
		// The server is stopped while its services file is changed, then started again and logged
		// into afresh. Only the enhanced call log service is then left assigned.
		mServer.stop();
		File services = new File(mData, ALICE + "/services.xml");
		Files.write(services.toPath(), file("services.xml").replace("<name>Basic Call Logs</name>", "")
				.getBytes(StandardCharsets.UTF_8));
		mServer = new XsiServer(mData);
		mServer.start(0);
		xm = TestSupport.loginAlice(mServer);

		open(null);
		show(CallLogFragment.CALLLOG_RECEIVED, 1);
		assertEquals("Carol Chan", column(mList, R.id.label).get(0));
		// With enhanced logs, five entries are listed in all.
		show(CallLogFragment.CALLLOG_ALL, 5);

		// Missed logs are deleted directly on the server, and the pull below must refresh the list
		// from it: five rows become four, with none missed.
		xm.connect().deleteEnhancedCallLogRequest(CallLogInfo.MISSED);
		ListHelp.pull(mActivity.findViewById(R.id.swipe));
		show(CallLogFragment.CALLLOG_ALL, 4);
		show(CallLogFragment.CALLLOG_MISSED, 0);
	}

	@Test
	public void voiceMessagesDownloadOpenMarkAndDelete() throws Exception {
		open(null);
		show(CallLogFragment.CALLLOG_MESSAGES, 2);
		assertEquals("Bob Roe", text(row(mList, 0), R.id.label));
		assertEquals(R.drawable.ic_action_unread, icon(0));

		// tap: download, open, mark as read
		ListHelp.tap(mList, 0);
		// Tapping downloads the message, opens it and marks it read; the volume icon shows the
		// whole sequence has run.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return icon(0) == R.drawable.ic_action_volume_on;
			}
		});
		assertTrue(file("voicemessages/" + BOB_MSG + ".xml").contains("<read"));
		// The download lands in the app's external "Messages" folder under the message id, and
		// must equal the server's audio file byte for byte.
		final File local = new File(mActivity.getExternalFilesDir("Messages"), BOB_MSG);
		assertArrayEquals(Files.readAllBytes(new File(mData, ALICE + "/voicemessages/" + BOB_MSG + ".wav").toPath()),
				Files.readAllBytes(local.toPath()));
		Intent open = started();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("audio/*", open.getType());
		assertEquals(Uri.fromFile(local), open.getData());

		// For a message that is downloaded and read, the long-press menu offers open, mark as
		// unread, delete and delete local only.
		assertEquals(Arrays.asList(mActivity.getString(R.string.open), mActivity.getString(R.string.mark_as_unread),
				mActivity.getString(R.string.delete), mActivity.getString(R.string.delete_local_only)), longPress(mList, 0));
		choose(mList, 0, mActivity.getString(R.string.mark_as_unread));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return icon(0) == R.drawable.ic_action_unread;
			}
		});
		// Marking unread removes the read mark from the server's copy of the message as well as
		// restoring the unread icon.
		assertFalse(file("voicemessages/" + BOB_MSG + ".xml").contains("<read"));
		choose(mList, 0, mActivity.getString(R.string.delete_local_only));
		assertFalse(local.exists());
		// With the local copy gone and the message unread, the menu offers download choices and
		// mark as read instead.
		assertEquals(Arrays.asList(mActivity.getString(R.string.download_and_open),
				mActivity.getString(R.string.download_only), mActivity.getString(R.string.mark_as_read),
				mActivity.getString(R.string.delete)), longPress(mList, 0));
		choose(mList, 0, mActivity.getString(R.string.download_only));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return local.exists();
			}
		});

		// Delete removes the message on the server and the local copy, and leaves one message
		// listed.
		choose(mList, 0, mActivity.getString(R.string.delete));
		confirm();
		show(CallLogFragment.CALLLOG_MESSAGES, 1);
		assertFalse(local.exists());
		assertFalse(new File(mData, ALICE + "/voicemessages/" + BOB_MSG + ".xml").exists());
	}

	@Test
	public void rowOpensDetailsAndActionsGoByCallingMethod() throws Exception {
		// The device contact's number matches the received log, so that row shows the contact's
		// name instead of the server's.
		long id = ContactsProvider.addContact("Bobby Device", "+12025550102");
		open(null);
		show(CallLogFragment.CALLLOG_RECEIVED, 1);
		assertEquals("Bobby Device", text(row(mList, 0), R.id.label));

		ListHelp.tap(mList, 0);
		Intent details = started();
		assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Bobby Device", details.getStringExtra("name"));
		assertEquals("+12025550102", details.getStringExtra("tn"));

		// The call item's label is the call text followed by the number.
		String call = mActivity.getString(R.string.call) + " +12025550102";
		// With option 2 the call is handed to the main activity with the number as "address"; with
		// option 0 it becomes a plain ACTION_CALL on a tel: URI.
		xm.setOutgoingCallOption(2);
		choose(mList, 0, call);
		Intent i = started();
		assertEquals(MobileLinkActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("+12025550102", i.getStringExtra("address"));
		xm.setOutgoingCallOption(0);
		choose(mList, 0, call);
		i = started();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:+12025550102", i.getDataString());

		choose(mList, 0, mActivity.getString(R.string.sendtextmessage));
		i = started();
		assertEquals("vnd.android-dir/mms-sms", i.getType());
		assertEquals("+12025550102", i.getStringExtra("address"));
		choose(mList, 0, mActivity.getString(R.string.viewcontact));
		// View contact opens the matched contact's own URI, built from the id the provider
		// returned.
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + id, started().getDataString());

		show(CallLogFragment.CALLLOG_MISSED, 1);
		// The missed call's number matches no contact, so its menu offers adding one.
		choose(mList, 0, mActivity.getString(R.string.addcontact));
		i = started();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, i.getAction());
		assertTrue(i.getStringExtra(ContactsContract.Intents.Insert.PHONE).endsWith("2025550198"));
	}

	@Test
	public void historyReloadsAfterACall() throws Exception {
		open(null);
		show(CallLogFragment.CALLLOG_ALL, 6);
		// Logs are deleted on the server after the screen has already listed six.
		xm.connect().deleteCallLogRequest();

		// what DialerFragment.restart() starts once the call has ended
		open(new Intent(RuntimeEnvironment.getApplication(), MobileLinkActivity.class).putExtra("call_history", true));
		// The "call_history" extra makes the new activity open on the history tab without a manual
		// tab check.
		assertEquals(R.id.tab_callhistory, ((RadioGroup) mActivity.findViewById(R.id.tabs)).getCheckedRadioButtonId());
		// Two rows, not the six listed before, show that the reopened screen fetched the logs from
		// the server again.
		show(CallLogFragment.CALLLOG_ALL, 2);
	}
}
