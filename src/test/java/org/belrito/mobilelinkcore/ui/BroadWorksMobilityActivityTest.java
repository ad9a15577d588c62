/*
 * Exercises the BroadWorks Mobility screen under Robolectric. It sends the on/off toggle, the
 * phones-to-ring choice and five option boxes one at a time, then reads the service back through
 * bw(). A second test breaks the service file so that the toggle's update fails, and checks that
 * the screen puts the toggle back.
 */
package org.belrito.mobilelinkcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.ToggleButton;

import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.hkbn.mobileoffice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadWorksMobilityActivityTest extends FeatureScreenTest {

	@Test
	public void onOffPhonesToRingAndOptions() throws Exception {
		start();
		BroadWorksMobilityActivity a = Robolectric.buildActivity(BroadWorksMobilityActivity.class).setup().get();
		// Before anything is changed, the mobile number field is shown disabled.
		assertFalse(a.findViewById(R.id.bwm_mobilephonenumber_et).isEnabled());

		a.findViewById(R.id.bwmactive).performClick();
		settle();
		// Index 1 of the phones-to-ring spinner is the choice read back below as "Mobile".
		select((Spinner) a.findViewById(R.id.bwm_phonetoring_sp), 1);
		settle();
		// The box order matches the order of the assertions below. Each click is followed by
		// settle() so that every change is sent on its own.
		int[] boxes = { R.id.bwm_enableforcallback_cb, R.id.bwm_alertforgrouppagingcall_cb, R.id.bwm_callcontrol_cb,
				R.id.bwm_diversioninhibitor_cb, R.id.bwm_answerconfirmation_cb };
		for (int id : boxes) {
			a.findViewById(id).performClick();
			settle();
		}

		BroadWorksMobilityData d = bw().getBroadWorksMobilityServicesRequest(true);
		// Active ends false, so the toggle started on and the click turned it off. Likewise, the
		// first box started checked and the other four started unchecked.
		assertFalse(d.isActive());
		assertEquals("Mobile", d.getPhonesToRing());
		assertFalse(d.toAlertClickToDialCalls());
		assertTrue(d.toAlertGroupPagingCalls());
		assertTrue(d.hasCallControl());
		assertTrue(d.toUseDiversionInhibitor());
		assertTrue(d.hasAnswerConfirmation());
	}

	@Test
	public void serverErrorRollsBack() throws Exception {
		start();
		BroadWorksMobilityActivity a = Robolectric.buildActivity(BroadWorksMobilityActivity.class).setup().get();
		breakServiceFile("BroadWorksMobility.xml");
		ToggleButton active = (ToggleButton) a.findViewById(R.id.bwmactive);
		active.performClick();
		// The failed update is reported by a toast carrying 4000.
		assertTrue(toastAfter().contains("4000"));
		// The toggle started checked, so it being checked again shows the failed click was rolled
		// back.
		assertTrue(active.isChecked());
	}
}
