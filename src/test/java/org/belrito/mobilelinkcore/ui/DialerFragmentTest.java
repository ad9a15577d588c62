/*
 * Exercises the dialer tab of MobileLinkActivity: the keypad and delete button, each outgoing call
 * method, and the ways a number reaches the dialer from an intent. setUp starts an XsiServer, logs
 * Alice in and registers the ContactsProvider. Tests read a call in one of two places: a native
 * call as the ACTION_CALL intent returned by nextCall(), a server-placed call in the calls.xml
 * file the server writes under Alice's folder, read by calls(). As the tests show, method 0 calls
 * through the system dialer, 1 dials a fixed number with a temporary contact, and 2 has the server
 * call back.
 */
package org.belrito.mobilelinkcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.hkbn.mobileoffice.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.belrito.mobilelinkcore.TestSupport;
import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private XsiServer mServer;
	private File mData;
	private XSIManager xm;
	private ActivityController<MobileLinkActivity> mController;
	private MobileLinkActivity mActivity;
	private EditText mDigits;
	private Dialpad mPad;

	@Before
	public void setUp() throws Exception {
		mData = tmp.newFolder();
		mServer = TestSupport.startXsi(mData, TestSupport.ALICE, TestSupport.LICENSE);
		xm = TestSupport.loginAlice(mServer);
		ContactsProvider.register();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * A null intent opens the activity as a launch would; an intent with an address or a tel: URI
	 * fills the dialer.
	 */
	private void open(Intent intent) throws Exception {
		mController = Robolectric.buildActivity(MobileLinkActivity.class, intent).setup();
		mActivity = mController.get();
		mDigits = (EditText) mActivity.findViewById(R.id.digitsText);
		mPad = (Dialpad) mActivity.findViewById(R.id.dialPad);
	}

	/** Opens the dialer once the call options are known (205, 207 and 208 loaded), with the given method. */
	private void open(int method) throws Exception {
		// The cast picks the intent overload.
		open((Intent) null);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return xm.isFeatureSupported(205) && xm.isFeatureLoaded(205) && xm.isFeatureLoaded(207)
						&& xm.isFeatureLoaded(208);
			}
		});
		// The method is set only after those loads, as the last step of opening.
		xm.setOutgoingCallOption(method);
	}

	private void key(String k, boolean longPress) {
		// Each key is found by its tag, e.g. "btn_*_id" for the star key.
		View b = mPad.findViewWithTag("btn_" + k + "_id");
		if (longPress)
			b.performLongClick();
		else
			b.performClick();
	}

	private void call(String number) {
		mDigits.setText(number);
		mActivity.findViewById(R.id.callbutton).performClick();
	}

	/** The number of the next ACTION_CALL started, waiting for it. */
	private String nextCall() throws Exception {
		// A one-element array lets the Callable hand the intent back; each poll removes one
		// started activity, so intents other than a call are passed over and lost.
		final Intent[] i = new Intent[1];
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return i[0] != null && Intent.ACTION_CALL.equals(i[0].getAction());
			}
		});
		// getSchemeSpecificPart decodes the tel: URI, so "tel:%2B12025550170" gives
		// "+12025550170".
		return i[0].getData().getSchemeSpecificPart();
	}

	private String calls() throws Exception {
		File f = new File(mData, TestSupport.ALICE + "/calls.xml");
		// "" before the server has written any call, so contains() checks just stay false until it
		// does.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void keysPlusDeleteAndClearEditTheNumber() throws Exception {
		open((Intent) null);
		key("1", false);
		key("2", false);
		key("*", false);
		key("#", false);
		// A long press on 0 types "+" instead of "0".
		key("0", true);
		assertEquals("12*#+", mDigits.getText().toString());
		mActivity.findViewById(R.id.deleteButton).performClick();
		assertEquals("12*#", mDigits.getText().toString());
		mActivity.findViewById(R.id.deleteButton).performLongClick();
		// A click on delete removes one character; a long press clears the whole number.
		assertEquals("", mDigits.getText().toString());
	}

	@Test
	public void emptyCallRecallsTheLastNumber() throws Exception {
		open(0);
		xm.setLastDialedNumber("2025550102");
		// Calling with nothing typed places no call and fills in the last dialed number.
		call("");
		assertEquals("2025550102", mDigits.getText().toString());
	}

	@Test
	public void callBackPlacesANewCallAndWaits() throws Exception {
		open(2);
		call("4102");
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return calls().contains("Originator");
			}
		});
		// The server records the call with an Originator entry that names Bob.
		assertTrue(calls().contains("Bob"));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// After the server takes the call, the dialer waits for the call back under a
				// progress dialog with the waitingforcallback message.
				return d instanceof ProgressDialog && d.isShowing() && mActivity.getString(R.string.waitingforcallback)
						.equals(shadowOf((ProgressDialog) d).getMessage().toString());
			}
		});
	}

	@Test
	public void callThroughDialsTheImrnWithTheTemporaryContact() throws Exception {
		open(1);
		call("2025550102");
		// The number dialed is +12025550170, not the one typed.
		assertEquals("+12025550170", nextCall());
		Cursor c = mActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
				Phone.NUMBER + " = ?", new String[] { "+12025550170" }, null);
		assertTrue(c.moveToFirst());
		// The temporary device contact for that number carries the app's name.
		assertEquals(xm.getAppName(), c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
		c.close();
	}

	@Test
	public void systemDialerAndEmergencyNumbersCallNatively() throws Exception {
		open(0);
		call("2025550102");
		assertEquals("2025550102", nextCall());
		xm.setOutgoingCallOption(2);
		// 999 goes out natively even with method 2, and calls.xml stays empty: the server placed
		// no call.
		call("999");
		assertEquals("999", nextCall());
		assertEquals("", calls());
	}

	@Test
	public void callingMethodButtonChangesTheMethod() throws Exception {
		open(0);
		Button b = (Button) mActivity.findViewById(R.id.callingoption);
		b.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		String through = mActivity.getString(R.string.callsettings_use_mobilelink_call_through);
		RadioButton r = null;
		// Only touchable views are searched; if several radios match, the last one is kept.
		for (View v : d.getWindow().getDecorView().getTouchables())
			if (v instanceof RadioButton && through.equals(((RadioButton) v).getText().toString()))
				r = (RadioButton) v;
		assertNotNull(r);
		r.performClick();
		// Choosing call through stores method 1 and relabels the calling option button.
		assertEquals(1, xm.getOutgoingCallOption());
		assertEquals(mActivity.getString(R.string.callingmethod_callthrough), b.getText().toString());
	}

	@Test
	public void addressExtraOpensTheDialerAndDials() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), MobileLinkActivity.class).putExtra("address", "4102"));
		assertEquals("4102", mDigits.getText().toString());
		// The address extra both fills the digits and dials them right away.
		assertEquals("4102", nextCall());
	}

	@Test
	public void failedCallBackOffersTheSystemDialer() throws Exception {
		open(2);
		// With the server gone the call back fails, which brings the offer of the system dialer.
		mServer.stop();
		call("2025550102");
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof CustomAlertDialog && d.isShowing();
			}
		});
		// the offer survives the screen being recreated (rotation)
		ShadowDialog.getLatestDialog().dismiss();
		mController.recreate();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof CustomAlertDialog && d.isShowing();
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the offer dials the same number natively.
		assertEquals("2025550102", nextCall());
	}

	@Test
	public void textButtonOpensTheSmsAppWithTheNumber() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.mms");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.android.mms";
		ri.activityInfo.name = "com.android.mms.ui.ConversationList";
		// A launcher activity for com.android.mms is what lets the text button show.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, ri);
		open((Intent) null);
		View text = mActivity.findViewById(R.id.textbutton);
		assertEquals(View.VISIBLE, text.getVisibility());
		mDigits.setText("2025550102");
		text.performClick();
		Intent i = ListHelp.started();
		assertEquals("com.android.mms", i.getComponent().getPackageName());
		assertEquals("vnd.android-dir/mms-sms", i.getType());
		assertEquals("2025550102", i.getStringExtra("address"));
		// Sending the text clears the typed number.
		assertEquals("", mDigits.getText().toString());
	}

	@Test
	public void telIntentThroughTheAliasDialsWithTheService() throws Exception {
		xm.setOutgoingCallOption(2);
		Intent tel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:202-555-0102"));
		// The platform resolves a tel: ACTION_CALL to the alias activity, so this is the path a
		// call from another app takes.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tel, 0);
		assertEquals(XSIProvider.ALIAS_ACTIVITY, ri.activityInfo.name);
		open(tel.setClassName(ri.activityInfo.packageName, ri.activityInfo.name));
		// The dashes of the tel: number are dropped before it reaches the digits.
		assertEquals("2025550102", mDigits.getText().toString());
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return calls().contains("Originator");
			}
		});
		assertTrue(calls().contains("Bob"));
	}
}
