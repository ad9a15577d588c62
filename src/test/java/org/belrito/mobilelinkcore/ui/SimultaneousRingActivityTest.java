/*
 * Tests the simultaneous-ring screen against the XSI stub, using the inherited helpers. It logs
 * alice in, caches feature 211, drives the activity, waits with settle, and checks through bw()
 * what the stub stored. The cases cover the on/off toggle, the do-not-ring box, and adding,
 * editing and deleting locations up to the limit of ten. They also cover restoring the add dialog
 * after a process restart and rolling back when the server fails.
 */
package org.belrito.mobilelinkcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.hkbn.mobileoffice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimultaneousRingActivityTest extends FeatureScreenTest {

	/**
	 * Needs start() first. Loading feature 211 before build means its data is cached when the
	 * activity is created.
	 */
	private SimultaneousRingActivity open() throws Exception {
		load(211);
		return Robolectric.buildActivity(SimultaneousRingActivity.class).setup().get();
	}

	@Test
	public void onOffAndDoNotRing() throws Exception {
		start();
		SimultaneousRingActivity a = open();
		ToggleButton active = (ToggleButton) a.findViewById(R.id.simultaneousringactive);
		CheckBox doNotRing = (CheckBox) a.findViewById(R.id.simultaneousringincomingcalls_cb);
		// The stub starts with the toggle off, do-not-ring on and a single location.
		assertFalse(active.isChecked());
		assertTrue(doNotRing.isChecked());
		assertEquals(1, a.getListView().getAdapter().getCount());

		active.performClick();
		settle();
		assertTrue(bw().getSimRingServicesRequest().isEnabled());
		doNotRing.performClick();
		settle();
		assertFalse(bw().getSimRingServicesRequest().isDoNotRing());
	}

	@Test
	public void locationAddedUpToTenEditedAndDeleted() throws Exception {
		start();
		SimRingData d = bw().getSimRingServicesRequest();
		// Appends eight numbers (i = 2..9) to the existing location, which makes nine. One add
		// then reaches ten.
		for (int i = 2; i <= 9; i++) {
			SimRingLocData l = new SimRingLocData();
			l.setAddress("+1202555030" + i);
			d.getSimRingItems().add(l);
		}
		bw().putSimRingServicesRequest(d);
		SimultaneousRingActivity a = open();

		// Unlike the sequential-ring dialog, this add dialog has no ring spinner: only the number
		// and the confirmation box.
		shadowOf(a).clickMenuItem(Menu.FIRST);
		AlertDialog add = dialog();
		EditText number = find(add, EditText.class);
		assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		number.setText("+12025550310");
		find(add, CheckBox.class).setChecked(true);
		press(add, AlertDialog.BUTTON_POSITIVE);
		settle();
		// A new location is appended, so the tenth entry is at index 9.
		SimRingLocData tenth = bw().getSimRingServicesRequest().getSimRingItems().get(9);
		assertEquals("+12025550310", tenth.getAddress());
		assertTrue(tenth.isAnswerConfirmationRequired());

		// At ten locations the add item only shows a toast, and no new dialog opens.
		AlertDialog last = dialog();
		shadowOf(a).clickMenuItem(Menu.FIRST);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.simultaneousring_max_locations), ShadowToast.getTextOfLatestToast());
		assertSame(last, dialog());

		// A null view is enough for the item click: position 0 opens the edit dialog for the first
		// location.
		a.getListView().performItemClick(null, 0, 0);
		AlertDialog edit = dialog();
		find(edit, EditText.class).setText("+12025550399");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals("+12025550399", bw().getSimRingServicesRequest().getSimRingItems().get(0).getAddress());

		// Deleting row 0 removes the edited entry, so the first seeded number becomes first and
		// nine remain.
		a.getListView().performItemClick(null, 0, 0);
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		settle();
		d = bw().getSimRingServicesRequest();
		assertEquals(9, d.getSimRingItems().size());
		assertEquals("+12025550302", d.getSimRingItems().get(0).getAddress());
	}

	@Test
	public void addDialogComesBackAfterProcessRestart() throws Exception {
		start();
		load(211);
		// A controller is kept so the activity can be stopped and have its state saved. The new
		// entry is checked as the last item, since it is appended.
		ActivityController<SimultaneousRingActivity> c = Robolectric.buildActivity(SimultaneousRingActivity.class).setup();
		shadowOf(c.get()).clickMenuItem(Menu.FIRST);
		find(dialog(), EditText.class).setText("+12025550310");
		Bundle saved = new Bundle();
		c.pause().stop().saveInstanceState(saved);

		// the process was killed: the screen comes back from its saved state alone
		Robolectric.buildActivity(SimultaneousRingActivity.class).setup(saved);
		AlertDialog add = dialog();
		assertEquals("+12025550310", find(add, EditText.class).getText().toString());
		press(add, AlertDialog.BUTTON_POSITIVE);
		settle();
		SimRingData d = bw().getSimRingServicesRequest();
		assertEquals("+12025550310", d.getSimRingItems().get(d.getSimRingItems().size() - 1).getAddress());
	}

	@Test
	public void serverErrorRollsBack() throws Exception {
		start();
		SimultaneousRingActivity a = open();
		// Turns the stub's stored file into a directory, so the next store fails. The toast shows
		// the stub's error code, and the toggle goes back to off.
		breakServiceFile("SimultaneousRingPersonal.xml");
		ToggleButton active = (ToggleButton) a.findViewById(R.id.simultaneousringactive);
		active.performClick();
		assertTrue(toastAfter().contains("4000"));
		assertFalse(active.isChecked());
	}
}
