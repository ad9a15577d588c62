/*
 * Opens ContactDetailsActivity with a contact's fields passed as string extras and checks each
 * row's label and the intent its tap starts. setUp registers the ContactsProvider and clears the
 * ContactCacheManager list, so device-contact lookups see only contacts that the test adds. open()
 * takes extras as name/value pairs and throws away what started() returns after setup; click()
 * taps a row and returns the next started intent, or null when the tap starts nothing. The
 * outgoing call option set on the manager before opening decides whether a call goes through
 * MobileLinkActivity or as a native ACTION_CALL.
 */
package org.belrito.mobilelinkcore.ui;

import static org.belrito.mobilelinkcore.ui.ListHelp.row;
import static org.belrito.mobilelinkcore.ui.ListHelp.started;
import static org.belrito.mobilelinkcore.ui.ListHelp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.hkbn.mobileoffice.R;

import java.time.Duration;

import org.belrito.mobilelinkcore.TestSupport;
import org.belrito.mobilelinkcore.util.ContactCacheManager;
import org.belrito.stubs.ContactsProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {
	private ContactDetailsActivity mActivity;

	@Before
	public void setUp() {
		ContactsProvider.register();
		ContactCacheManager.setList(null);
	}

	private void open(String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class);
		// Extras come in pairs: open("tn", "+12025550103") puts tn; an odd count throws when
		// extras[k + 1] is read.
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		mActivity = Robolectric.buildActivity(ContactDetailsActivity.class, i).setup().get();
		started();
	}

	private String label(int pos) {
		return text(row(mActivity.getListView(), pos), R.id.label);
	}

	private Intent click(int pos) {
		ListView lv = mActivity.getListView();
		// The row's own view and its position go in, with the position also used as the item id.
		lv.performItemClick(row(lv, pos), pos, pos);
		return started();
	}

	@Test
	public void rowsCallNumberExtensionAndMyRoomThroughTheAppAndSendText() {
		// Option 2 makes the call rows go through MobileLinkActivity rather than the system
		// dialer.
		TestSupport.xsiManager().setOutgoingCallOption(2);
		open("name", "Bob Roe", "tn", "+12025550102", "ext", "4102", "roomId", "4102", "bridgeId", "+12025550150",
				"impId", "bob@chat.example.com");
		assertEquals(mActivity.getString(R.string.call) + " Bob Roe", label(0));
		assertEquals("bob@chat.example.com", text(row(mActivity.getListView(), 5), R.id.label2));

		assertEquals("+12025550102", click(0).getStringExtra("address"));
		Intent ext = click(1);
		assertEquals(MobileLinkActivity.class.getName(), ext.getComponent().getClassName());
		assertEquals("4102", ext.getStringExtra("address"));
		// The room row dials the bridge number and the room id joined by a comma.
		assertEquals("+12025550150,4102", click(2).getStringExtra("address"));
		Intent text = click(3);
		assertEquals("vnd.android-dir/mms-sms", text.getType());
		assertEquals("+12025550102", text.getStringExtra("address"));
		// The row showing the chat address starts no activity when tapped.
		assertNull(click(5));
	}

	@Test
	public void nativeCallDisablesAliasMeanwhileAndContactRowAddsOrViews() {
		TestSupport.xsiManager().setOutgoingCallOption(0);
		open("tn", "+12025550103");
		Intent call = click(0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The plus sign of the number is percent-encoded in the tel: data string.
		assertEquals("tel:%2B12025550103", call.getDataString());
		PackageManager pm = mActivity.getPackageManager();
		ComponentName alias = new ComponentName(mActivity, "org.belrito.mobilelinkcore.ui.MobileLinkAliasActivity");
		// During a native call the alias component is turned off, so the call cannot come back to
		// this app.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
		// idleFor moves the main looper's clock ahead 1000 ms and runs whatever falls due, which
		// turns the alias back on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));

		assertEquals(mActivity.getString(R.string.addcontact), label(4));
		Intent add = click(4);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("+12025550103", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// Once a device contact has the same number, reopening shows its name in the call row, and
		// row 4 opens that contact by its id.
		long id = ContactsProvider.addContact("Carol Device", "+12025550104");
		open("tn", "+12025550104");
		assertEquals(mActivity.getString(R.string.call) + " Carol Device", label(0));
		assertEquals(mActivity.getString(R.string.viewcontact), label(4));
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + id, click(4).getDataString());
	}
}
