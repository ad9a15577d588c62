/*
 * Checks the directory tab of MobileLinkActivity, whose spinner picks which source the result list
 * shows, against an XsiServer for enterprise entries, the ContactsProvider for device contacts,
 * and local ExchangeServer and LdapServer instances for the other sources. setUp registers the
 * ContactsProvider with one device contact, Alan Local, clears the ContactCacheManager list,
 * starts the XsiServer and logs Alice in. Other sources are set up by writing their settings into
 * default SharedPreferences, and a pause and resume makes the screen pick up a change. expect()
 * selects a source and waits for the label column to match; badges() reads which drawable marks
 * each row.
 */
package org.belrito.mobilelinkcore.ui;

import static org.belrito.mobilelinkcore.TestSupport.ALICE;
import static org.belrito.mobilelinkcore.TestSupport.idleUntil;
import static org.belrito.mobilelinkcore.ui.ListHelp.choose;
import static org.belrito.mobilelinkcore.ui.ListHelp.column;
import static org.belrito.mobilelinkcore.ui.ListHelp.longPress;
import static org.belrito.mobilelinkcore.ui.ListHelp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.hkbn.mobileoffice.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.belrito.mobilelinkcore.TestSupport;
import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.util.ContactCacheManager;
import org.belrito.stubs.ContactsProvider;
import org.belrito.stubs.ExchangeServer;
import org.belrito.stubs.LdapServer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirectoryFragmentTest {
	/**
	 * Spinner positions in the default order; the last test shows that hiding one source moves the
	 * later ones down one place.
	 */
	private static final int ALL = 0, ENTERPRISE = 1, LOCAL = 2, OUTLOOK = 3, ACTIVESYNC = 4, LDAP = 5;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private XsiServer mServer;
	private XSIManager xm;
	private ActivityController<MobileLinkActivity> mController;
	private MobileLinkActivity mActivity;
	private ListView mList;
	private Spinner mSpinner;
	/**
	 * Provider row id of Alan Local, needed for the URI that view contact opens.
	 */
	private long mAlanId;

	@Before
	public void setUp() throws Exception {
		ContactsProvider.register();
		ContactCacheManager.setList(null);
		mAlanId = ContactsProvider.addContact("Alan Local", "+12025550177");
		mServer = TestSupport.startXsi(tmp.newFolder(), ALICE, TestSupport.LICENSE);
		xm = TestSupport.loginAlice(mServer);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void open() {
		mController = Robolectric.buildActivity(MobileLinkActivity.class).setup();
		mActivity = mController.get();
		((RadioGroup) mActivity.findViewById(R.id.tabs)).check(R.id.tab_directory);
		mList = ListHelp.list(mActivity, R.id.searchcontactspinner);
		mSpinner = (Spinner) mActivity.findViewById(R.id.searchcontactspinner);
	}

	private void search(String text) {
		((EditText) mActivity.findViewById(R.id.searchname)).setText(text);
		mActivity.findViewById(R.id.searchbutton).performClick();
	}

	/** Waits until the list of the chosen source shows names. */
	private void expect(int source, String... names) throws Exception {
		// Choosing a source filters the current results; calling with no names expects an empty
		// list.
		mSpinner.setSelection(source);
		final List<String> want = Arrays.asList(names);
		try {
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return want.equals(column(mList, R.id.label));
				}
			});
		} catch (AssertionError e) {
			// After a timeout this fails again, naming both the expected and the shown labels.
			assertEquals(want, column(mList, R.id.label));
		}
	}

	private List<Integer> badges() {
		List<Integer> out = new ArrayList<Integer>();
		// Each row view is built fresh from the adapter, and the resource id its badge drawable
		// was made from is read, so rows are compared by source mark.
		for (int i = 0; i < mList.getAdapter().getCount(); i++)
			out.add(shadowOf(((ImageView) mList.getAdapter().getView(i, null, mList).findViewById(R.id.badge))
					.getDrawable()).getCreatedFromResId());
		return out;
	}

	@Test
	public void typedSearchListsEnterpriseAndDeviceContactsBySource() throws Exception {
		open();
		// two letters start the search after a pause in typing
		((EditText) mActivity.findViewById(R.id.searchname)).setText("al");
		// Device contacts come before enterprise ones in the combined list.
		expect(ALL, "Alan Local", "Alice Doe");
		assertEquals(Arrays.asList(R.drawable.defaultimage, R.drawable.globe), badges());
		// Numbers are shown with dashes, though the details extras below carry them undashed.
		assertEquals(Arrays.asList("+1-202-555-0177", "+1-202-555-0101"), column(mList, R.id.label2));
		// The search also records the bridge number for the bridge address.
		assertEquals("+12025550150", XSIManager.getBridgeId("bridge@example.com"));

		expect(ENTERPRISE, "Alice Doe");
		expect(LOCAL, "Alan Local");
		expect(OUTLOOK);
		// A source without saved settings lists nothing and toasts that it is not configured.
		assertEquals(mActivity.getString(R.string.exchange_not_configured), ShadowToast.getTextOfLatestToast());
		expect(ACTIVESYNC);
		assertEquals(mActivity.getString(R.string.activesync_not_configured), ShadowToast.getTextOfLatestToast());
		expect(LDAP);
		assertEquals(mActivity.getString(R.string.ldap_not_configured), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowOpensDetailsAndLongPressCallsTextsViewsOrAdds() throws Exception {
		open();
		search("al");
		expect(ALL, "Alan Local", "Alice Doe");

		// A tap opens the details screen with the entry's fields as extras.
		ListHelp.tap(mList, 1);
		Intent details = started();
		assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Alice Doe", details.getStringExtra("name"));
		assertEquals("+12025550101", details.getStringExtra("tn"));
		assertEquals("4101", details.getStringExtra("ext"));
		assertEquals("4101", details.getStringExtra("roomId"));
		assertEquals("+12025550150", details.getStringExtra("bridgeId"));

		String call = mActivity.getString(R.string.call) + " +12025550101";
		assertEquals(Arrays.asList(call, mActivity.getString(R.string.sendtextmessage),
				mActivity.getString(R.string.addcontact)), longPress(mList, 1));
		// With option 2 the call entry goes through MobileLinkActivity instead of a native call.
		xm.setOutgoingCallOption(2);
		choose(mList, 1, call);
		Intent i = started();
		assertEquals(MobileLinkActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("+12025550101", i.getStringExtra("address"));
		choose(mList, 1, mActivity.getString(R.string.sendtextmessage));
		assertEquals("+12025550101", started().getStringExtra("address"));
		choose(mList, 1, mActivity.getString(R.string.addcontact));
		assertEquals("+12025550101", started().getStringExtra(ContactsContract.Intents.Insert.PHONE));
		// The device contact in row 0 offers view contact where an enterprise entry offers add
		// contact.
		choose(mList, 0, mActivity.getString(R.string.viewcontact));
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + mAlanId, started().getDataString());
	}

	@Test
	public void activeSyncGalListedOnceSavedWithProvisioningAndWrongPasswordShowsNetworkError() throws Exception {
		ExchangeServer exchange = new ExchangeServer(
				new File(getClass().getResource("/stubs/exchange/contacts.txt").toURI()), "jsmith", "secret");
		int port = exchange.start(0);
		// The finally block stops the ExchangeServer even when an assertion fails.
		try {
			prefs().edit().putString("MLActiveSyncUserName", "jsmith").putString("MLActiveSyncUserPass", "secret")
					.putString("MLActiveSyncDomain", "CORP").putString("MLActiveSyncServer", "127.0.0.1:" + port)
					.putBoolean("MLActiveSyncUseSSL", false).commit();
			open();
			search("joan");
			expect(ACTIVESYNC, "Joan Miller & Co");
			assertEquals(Arrays.asList(R.drawable.globe_blue), badges());
			mController.pause();
			// Pausing stores the policy key the server handed out during the first search.
			assertFalse(prefs().getString("MLActiveSyncPolicyKey", "").isEmpty());

			// A wrong password makes the next search fail with networkerror and leaves the list
			// empty.
			prefs().edit().putString("MLActiveSyncUserPass", "wrong").commit();
			mController.resume();
			search("john");
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return mActivity.getString(R.string.networkerror).equals(ShadowToast.getTextOfLatestToast());
				}
			});
			assertEquals(0, mList.getAdapter().getCount());
		} finally {
			exchange.stop();
		}
	}

	private void saveLdapSettings(int port) {
		// The port is saved as a string; the bind pattern and base DN come from the LdapServer,
		// and SSL starts off.
		prefs().edit().putString("MLLDAPServer", "127.0.0.1").putString("MLLDAPPort", String.valueOf(port))
				.putString("MLLDAPBind", LdapServer.BIND_PATTERN).putString("MLLDAPBase", LdapServer.BASE_DN)
				.putBoolean("MLLDAPUseSSL", false).commit();
	}

	@Test
	public void ldapEntriesShownAsLdapOnceSavedAndSslSettingApplies() throws Exception {
		LdapServer ldap = new LdapServer();
		int port = ldap.start(0);
		try {
			saveLdapSettings(port);
			open();
			search("jo");
			expect(LDAP, "John Doe", "Jo Smith", "Mary Jones");
			assertEquals(Arrays.asList(R.drawable.globe_red, R.drawable.globe_red, R.drawable.globe_red), badges());

			// a saved SSL setting reaches the directory search: plain LDAP then fails
			prefs().edit().putBoolean("MLLDAPUseSSL", true).commit();
			mController.pause().resume();
			// Clearing old toasts first means the wait below ends only on a toast from this
			// search.
			ShadowToast.reset();
			search("john");
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getTextOfLatestToast() != null;
				}
			});
			assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
			assertEquals(0, mList.getAdapter().getCount());
		} finally {
			ldap.stop();
		}
	}

	@Test
	public void ldapInTheActiveSyncPlaceWhenActiveSyncIsHiddenOpensAndOffersItsContacts() throws Exception {
		// Hiding the ACTIVESYNC source moves LDAP into its spinner position.
		xm.showActiveSync(false);
		LdapServer ldap = new LdapServer();
		int port = ldap.start(0);
		try {
			saveLdapSettings(port);
			open();
			search("jo");
			// LDAP is the fifth source in the spinner now
			expect(ACTIVESYNC, "John Doe", "Jo Smith", "Mary Jones");
			ListHelp.tap(mList, 0);
			Intent details = started();
			assertNotNull(details);
			assertEquals("John Doe", details.getStringExtra("name"));
			// An LDAP entry opens details and offers call, text and add contact just as an
			// enterprise one does.
			assertEquals(Arrays.asList(mActivity.getString(R.string.call) + " " + details.getStringExtra("tn"),
					mActivity.getString(R.string.sendtextmessage), mActivity.getString(R.string.addcontact)),
					longPress(mList, 0));
		} finally {
			ldap.stop();
		}
	}
}
