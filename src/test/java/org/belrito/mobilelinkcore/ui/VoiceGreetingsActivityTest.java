/*
 * Robolectric tests of VoiceGreetingsActivity that click its views and then read the greetings
 * request from the base class's bw(). With the greetings service file broken, they instead check
 * the toast and that the click is undone.
 */
package org.belrito.mobilelinkcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.hkbn.mobileoffice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceGreetingsActivityTest extends FeatureScreenTest {

	/**
	 * Calls the base class's start and load(220) before the activity is built, then runs it
	 * through create, start and resume with setup().
	 */
	private VoiceGreetingsActivity open() throws Exception {
		start();
		load(220);
		return Robolectric.buildActivity(VoiceGreetingsActivity.class).setup().get();
	}

	@Test
	public void optionsForwardNumberAndRings() throws Exception {
		VoiceGreetingsActivity a = open();
		assertFalse(a.findViewById(R.id.voicegreetings_forward_rb).isEnabled());
		a.findViewById(R.id.voicegreetings_disabledeposit).performClick();
		settle();
		assertTrue(bw().getVoiceGreetingsServiceRequest().getDisableMessageDeposit());

		a.findViewById(R.id.voicegreetings_forward_rb).performClick();
		AlertDialog d = dialog();
		// The number dialog cannot be confirmed while its field is empty.
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		find(d, EditText.class).setText("+12025550102");
		press(d, AlertDialog.BUTTON_POSITIVE);
		settle();
		BroadWorksVoiceGreetingsData g = bw().getVoiceGreetingsServiceRequest();
		assertTrue(g.getForwardAfterGreeting());
		assertEquals("+12025550102", g.getForwardAfterGreetingTelephone());

		a.findViewById(R.id.voicegreetings_disconnect_rb).performClick();
		settle();
		// Spinner position 5 is expected to store 6 rings before the greeting, as asserted below.
		select((Spinner) a.findViewById(R.id.voicegreetings_nbrings_sp), 5);
		settle();
		g = bw().getVoiceGreetingsServiceRequest();
		assertTrue(g.getDisconnectAfterCallGreetings());
		assertEquals(6, g.getNbRingsBeforeGreetings());
	}

	@Test
	public void serverErrorRollsBack() throws Exception {
		VoiceGreetingsActivity a = open();
		breakServiceFile("VoiceMessaging/Greetings.xml");
		CheckBox deposit = (CheckBox) a.findViewById(R.id.voicegreetings_disabledeposit);
		deposit.performClick();
		// The error toast must contain 4000 and the checkbox must end unchecked, which shows the
		// click was undone after the request failed.
		assertTrue(toastAfter().contains("4000"));
		assertFalse(deposit.isChecked());
	}
}
