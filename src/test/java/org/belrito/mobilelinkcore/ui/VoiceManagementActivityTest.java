/*
 * Robolectric tests of VoiceManagementActivity after load(214). They toggle its switches, fill its
 * address and number dialogs, and read back the voice messaging request from bw(). Two more tests
 * check that the wait dialog closes with the screen and that a failed save puts the toggle back.
 */
package org.belrito.mobilelinkcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.hkbn.mobileoffice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VoiceManagementActivityTest extends FeatureScreenTest {

	/**
	 * Shared by open, click and the tests, so each test that uses it must call open first.
	 */
	private VoiceManagementActivity a;

	private void open() throws Exception {
		start();
		load(214);
		a = Robolectric.buildActivity(VoiceManagementActivity.class).setup().get();
	}

	/**
	 * Clicks that open a dialog skip this helper and go through enter, which settles only after
	 * the dialog is confirmed.
	 */
	private void click(int id) throws Exception {
		a.findViewById(id).performClick();
		settle();
	}

	/** Types into the open edit dialog: bad is refused, good is saved. */
	private void enter(String bad, String good) throws Exception {
		AlertDialog d = dialog();
		EditText ed = find(d, EditText.class);
		ed.setText(bad);
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		ed.setText(good);
		press(d, AlertDialog.BUTTON_POSITIVE);
		settle();
	}

	@Test
	public void switches() throws Exception {
		open();
		click(R.id.voicemanagementactive);
		click(R.id.voicemanagement_toSendAllCalls_cb);
		click(R.id.voicemanagement_toSendBusyCalls_cb);
		click(R.id.voicemanagement_toSendUnansweredCalls_cb);
		click(R.id.voicemanagement_usePhoneMessageWaitingIndicator_cb);

		// The expected values are the states after exactly one click each, so only the
		// send-all-calls box ends up on.
		BroadWorksVoiceMailData d = bw().getVoiceMessagingServiceRequest();
		assertFalse(d.isActive());
		assertTrue(d.toSendAllCalls());
		assertFalse(d.toSendBusyCalls());
		assertFalse(d.isToSendUnansweredCalls());
		assertFalse(d.toUsePhoneMessageWaitingIndicator());
	}

	@Test
	public void processingNeedsDeliveryAddress() throws Exception {
		open();
		a.findViewById(R.id.voicemanagement_voiceMessageDeliveryEmailAddress_rb).performClick();
		// An empty address must leave OK disabled; confirming a real one then stores both the
		// email-only processing mode and the address.
		enter("", "alice@example.com");
		BroadWorksVoiceMailData d = bw().getVoiceMessagingServiceRequest();
		assertEquals("Deliver To Email Address Only", d.getProcessing());
		assertEquals("alice@example.com", d.getVoiceMessageDeliveryEmailAddress());

		// Touching the address field reopens its edit dialog, where an empty address again cannot
		// be confirmed, so the dialog is cancelled instead.
		touch(a.findViewById(R.id.voicemanagement_voiceMessageDeliveryEmailAddress_et));
		AlertDialog edit = dialog();
		find(edit, EditText.class).setText("");
		assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		press(edit, AlertDialog.BUTTON_NEGATIVE);

		click(R.id.voicemanagement_useUnifiedMessaging_rb);
		assertEquals("Unified Voice and Email Messaging", bw().getVoiceMessagingServiceRequest().getProcessing());
	}

	@Test
	public void notifyCarbonCopyAndTransferFields() throws Exception {
		open();
		a.findViewById(R.id.voicemanagement_toSendVoiceMessageNotifyEmail_cb).performClick();
		// Each box opens a dialog that refuses a malformed value: an address without a domain, a
		// bare word, and a word instead of a number.
		enter("alice@", "alice@example.com");
		a.findViewById(R.id.voicemanagement_toSendCarbonCopyVoiceMessage_cb).performClick();
		enter("boss", "boss@example.com");
		a.findViewById(R.id.voicemanagement_toTransferOnZeroToPhoneNumber_cb).performClick();
		enter("operator", "+12025550102");

		BroadWorksVoiceMailData d = bw().getVoiceMessagingServiceRequest();
		assertTrue(d.toSendVoiceMessageNotifyEmail());
		assertEquals("alice@example.com", d.getNotifyMeEmail());
		assertTrue(d.toSendCarbonCopyVoiceMessage());
		assertEquals("boss@example.com", d.getCarbonCopyEmail());
		assertTrue(d.toTransferOnZeroToPhoneNumber());
		assertEquals("+12025550102", d.getTransferPhoneNumber());
	}

	@Test
	public void progressDialogClosedWhenScreenGoesDuringRequest() throws Exception {
		start();
		load(214);
		ActivityController<VoiceManagementActivity> c = Robolectric.buildActivity(VoiceManagementActivity.class).setup();
		// The click starts a request whose wait dialog is already showing before any settle().
		c.get().findViewById(R.id.voicemanagementactive).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Tearing the activity down mid-request must dismiss that dialog; settle() afterwards lets
		// the request end with no screen left to update.
		c.pause().stop().destroy();
		assertFalse(wait.isShowing());
		settle();
	}

	@Test
	public void serverErrorRollsBack() throws Exception {
		open();
		breakServiceFile("VoiceMessaging.xml");
		ToggleButton active = (ToggleButton) a.findViewById(R.id.voicemanagementactive);
		active.performClick();
		// The toggle is checked after the failed save although the click turned it off, so the
		// screen restores the old state.
		assertTrue(toastAfter().contains("4000"));
		assertTrue(active.isChecked());
	}
}
