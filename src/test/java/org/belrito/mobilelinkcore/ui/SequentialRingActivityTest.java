/*
 * Tests the sequential-ring screen against the XSI stub, using the helpers it inherits. Each test
 * logs alice in, caches feature 213 and opens the activity. It then acts on the activity's views
 * or dialogs, waits with settle for the request to finish, and reads the stored data back through
 * bw() to see what the screen sent. The cases cover the option boxes, the ring-count spinner, the
 * criteria list, and adding, editing and deleting locations up to the limit of five. They also
 * cover restoring the add dialog from saved state and rolling back after a server failure.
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
import android.widget.ListView;
import android.widget.Spinner;

import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SequentialRingLocationData;
import com.hkbn.mobileoffice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SequentialRingActivityTest extends FeatureScreenTest {

	/**
	 * Needs start() first, because load uses xm. Loading before build means the feature data is
	 * cached when the activity is created.
	 */
	private SequentialRingActivity open() throws Exception {
		load(213);
		return Robolectric.buildActivity(SequentialRingActivity.class).setup().get();
	}

	@Test
	public void optionsRingsAndCriterion() throws Exception {
		start();
		SequentialRingActivity a = open();
		// A settle after each change waits for that request's progress dialog to close, so the
		// changes reach the stub one at a time.
		a.findViewById(R.id.sequentialring_baselocfirst_cb).performClick();
		settle();
		a.findViewById(R.id.sequentialring_baselocbusy_cb).performClick();
		settle();
		a.findViewById(R.id.sequentialring_allowsstopsearch_cb).performClick();
		settle();
		// The spinner position is the ring count minus one: position 4 is stored as 5 rings, and
		// position 5 in the add dialog as 6.
		select((Spinner) a.findViewById(R.id.sequentialring_basenbrings_tv), 4);
		settle();
		// The row comes from the adapter, where the screen wires row clicks. Clicking the first
		// criterion sends it as inactive.
		row((ListView) a.findViewById(R.id.list_criterias), 0).performClick();
		settle();

		SequentialRingData d = bw().getSequentialRingServicesRequest();
		// Each click flipped its box, and all three options end up false.
		assertFalse(d.toRingBaseLocationFirst());
		assertFalse(d.toContinueIfBaseLocationIsBusy());
		assertFalse(d.mayCallerStopSearch());
		assertEquals(5, d.getBaseLocationNumberOfRings());
		assertEquals("Always", d.getSeqRingCriterias().get(0).getCriteriaName());
		assertFalse(d.getSeqRingCriterias().get(0).isActive());
	}

	@Test
	public void locationAddedUpToFiveEditedAndDeleted() throws Exception {
		start();
		SequentialRingData d = bw().getSequentialRingServicesRequest();
		// Appends three locations (i = 2..4), each with 2 rings, to the one already stored, which
		// makes four. One add then reaches the limit of five.
		for (int i = 2; i <= 4; i++) {
			SequentialRingLocationData l = new SequentialRingLocationData();
			l.setAddress("+1202555030" + i);
			l.setNumberOfRings(2);
			d.getSeqRingLocations().add(l);
		}
		bw().putSequentialRingServicesRequest(d);
		SequentialRingActivity a = open();
		ListView locations = (ListView) a.findViewById(R.id.list_locations);
		assertEquals(4, locations.getAdapter().getCount());

		// Menu.FIRST opens the add dialog, whose positive button stays disabled until a number is
		// typed.
		shadowOf(a).clickMenuItem(Menu.FIRST);
		AlertDialog add = dialog();
		assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		find(add, EditText.class).setText("+12025550305");
		select(find(add, Spinner.class), 5);
		find(add, CheckBox.class).setChecked(true);
		press(add, AlertDialog.BUTTON_POSITIVE);
		settle();
		// A new location is appended, so the fifth entry is at index 4.
		SequentialRingLocationData fifth = bw().getSequentialRingServicesRequest().getSeqRingLocations().get(4);
		assertEquals("+12025550305", fifth.getAddress());
		assertEquals(6, fifth.getNumberOfRings());
		assertTrue(fifth.isAnswerConfirmationRequired());

		// At five locations the add item only shows a toast. The latest dialog is still the same
		// one, so no new dialog opened.
		AlertDialog last = dialog();
		shadowOf(a).clickMenuItem(Menu.FIRST);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sequentialring_max_locations), ShadowToast.getTextOfLatestToast());
		assertSame(last, dialog());

		row(locations, 1).performClick();
		AlertDialog edit = dialog();
		find(edit, EditText.class).setText("+12025550399");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals("+12025550399", bw().getSequentialRingServicesRequest().getSeqRingLocations().get(1).getAddress());

		// The neutral button deletes row 0. The edited row moves up to index 0, and the count
		// drops back to four.
		row(locations, 0).performClick();
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		settle();
		d = bw().getSequentialRingServicesRequest();
		assertEquals(4, d.getSeqRingLocations().size());
		assertEquals("+12025550399", d.getSeqRingLocations().get(0).getAddress());
	}

	@Test
	public void addDialogComesBackAfterProcessRestart() throws Exception {
		start();
		// Counts the locations first, so the new one can be found at index before once it is
		// appended.
		int before = bw().getSequentialRingServicesRequest().getSeqRingLocations().size();
		load(213);
		// A controller is kept so the activity can be paused, stopped and have its state saved.
		ActivityController<SequentialRingActivity> c = Robolectric.buildActivity(SequentialRingActivity.class).setup();
		shadowOf(c.get()).clickMenuItem(Menu.FIRST);
		find(dialog(), EditText.class).setText("+12025550305");
		Bundle saved = new Bundle();
		c.pause().stop().saveInstanceState(saved);

		// the process was killed: the screen comes back from its saved state alone
		Robolectric.buildActivity(SequentialRingActivity.class).setup(saved);
		AlertDialog add = dialog();
		assertEquals("+12025550305", find(add, EditText.class).getText().toString());
		press(add, AlertDialog.BUTTON_POSITIVE);
		settle();
		SequentialRingData d = bw().getSequentialRingServicesRequest();
		assertEquals(before + 1, d.getSeqRingLocations().size());
		assertEquals("+12025550305", d.getSeqRingLocations().get(before).getAddress());
	}

	@Test
	public void serverErrorRollsBack() throws Exception {
		start();
		SequentialRingActivity a = open();
		// Turns the stub's stored file into a directory, so the next store fails. The toast then
		// carries the stub's error code, and the box is checked again.
		breakServiceFile("SequentialRing.xml");
		CheckBox first = (CheckBox) a.findViewById(R.id.sequentialring_baselocfirst_cb);
		first.performClick();
		assertTrue(toastAfter().contains("4000"));
		assertTrue(first.isChecked());
	}
}
