/*
 * Drives the BroadWorks Anywhere list screen and its location editor under Robolectric, then
 * checks each change by reading the service back through bw() rather than trusting the screen.
 * Every test calls start() before it builds a screen. The list screen is checked for its alert-all
 * checkbox, the add and open intents, a second toggle sent before the first answer is handled, and
 * its wait dialog across pause and resume. The editor is checked for adding a location, refusing a
 * number already listed, renaming, renumbering and deleting.
 */
package org.belrito.mobilelinkcore.ui;

import static org.belrito.mobilelinkcore.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.hkbn.mobileoffice.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BroadWorksAnywhereActivityTest extends FeatureScreenTest {

	/**
	 * Finds a location by the end of its number, so "2025550177" matches a stored "+12025550177"
	 * whatever prefix the server keeps. The list is asked for again through bw() on each call, so
	 * it shows the state after the last change.
	 */
	private BroadWorksAnywhereLocData location(String digits) throws Exception {
		for (BroadWorksAnywhereLocData l : bw().getBroadWorksAnywhereServicesRequest().getLocations())
			if (l.getTelephoneNumber().endsWith(digits))
				return l;
		// A null result is how the tests prove that a number is gone.
		return null;
	}

	@Test
	public void alertAllLocationsAndLocationOpened() throws Exception {
		start();
		BroadWorksAnywhereActivity a = Robolectric.buildActivity(BroadWorksAnywhereActivity.class).setup().get();
		// The starting data holds a single location, which the later item click at position 0
		// relies on.
		assertEquals(1, a.getListView().getAdapter().getCount());

		a.findViewById(R.id.allalertlocenabled).performClick();
		settle();
		// The setting is read from the service and not from the checkbox, so this proves the click
		// was sent.
		assertTrue(bw().getBroadWorksAnywhereServicesRequest().shouldAlertAllLocations());

		// Menu.FIRST is the add item; the intent it starts carries no "position", which is how the
		// editor is opened for a new location.
		shadowOf(a).clickMenuItem(Menu.FIRST);
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(BroadWorksAnywhereLocActivity.class.getName(), add.getComponent().getClassName());
		assertFalse(add.hasExtra("position"));
		a.getListView().performItemClick(null, 0, 0);
		// The default of -1 means a missing extra would fail here, so the row click must send the
		// tapped row's index.
		assertEquals(0, shadowOf(a).getNextStartedActivity().getIntExtra("position", -1));
	}

	/**
	 * Waits, the screen's thread standing still, until the stand-in and the reloaded cache hold
	 * alert-all-locations on or off; false after 10 s.
	 */
	private boolean serverAlertsAll(boolean on) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Both the service and the cached data under 207 must agree. The null check comes first,
		// so the cast runs only on data that is present.
		while (bw().getBroadWorksAnywhereServicesRequest().shouldAlertAllLocations() != on || xm.getFeatureData(207) == null
				|| ((BroadWorksAnywhereData) xm.getFeatureData(207)).shouldAlertAllLocations() != on) {
			if (System.currentTimeMillis() > end)
				return false;
			// The loop polls every 20 ms until the deadline set above.
			Thread.sleep(20);
		}
		return true;
	}

	@Test
	public void alertAllTurnedBackOffWhileFirstUpdateRuns() throws Exception {
		start();
		BroadWorksAnywhereActivity a = Robolectric.buildActivity(BroadWorksAnywhereActivity.class).setup().get();
		CheckBox all = (CheckBox) a.findViewById(R.id.allalertlocenabled);
		all.performClick();
		// the first update has reached the server; its answer is not handled on the screen yet
		assertTrue(serverAlertsAll(true));
		// The second click is sent while the answer to the first is still pending on the screen.
		all.performClick();
		assertTrue(serverAlertsAll(false));
		settle();
		// After both answers are handled, the box must show the last choice and must not be set
		// back to checked by the late first answer.
		assertFalse(all.isChecked());
	}

	@Test
	public void waitDialogClosedWhenReloadCameWhilePaused() throws Exception {
		start();
		ActivityController<BroadWorksAnywhereActivity> c = Robolectric.buildActivity(BroadWorksAnywhereActivity.class).setup();
		// Clearing the cached data makes the next resume reload it and show a wait dialog.
		xm.clearFeaturesData(207);
		c.pause().resume();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// The screen is paused again before the reload finishes, so the answer arrives while it is
		// not in the foreground.
		c.pause();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return xm.getFeatureData(207) != null;
			}
		});
		// On resume, the dialog opened before the pause must already be closed and the reloaded
		// single location must be listed.
		c.resume();
		assertFalse(wait.isShowing());
		assertEquals(1, c.get().getListView().getAdapter().getCount());
	}

	@Test
	public void locationAddedAndExistingNumberRefused() throws Exception {
		start();
		Robolectric.buildActivity(BroadWorksAnywhereLocActivity.class).setup();
		// With no "position" extra, the editor asks for a number first, in the dialog returned
		// here.
		AlertDialog number = dialog();
		find(number, EditText.class).setText("+12025550177");
		press(number, AlertDialog.BUTTON_POSITIVE);
		settle();
		// The location counts as added once a number ending in these digits is found on the
		// service.
		assertTrue(location("2025550177") != null);

		// A second editor is opened to try a number that is already listed. It is the same number
		// the next test edits at position 0.
		BroadWorksAnywhereLocActivity a = Robolectric.buildActivity(BroadWorksAnywhereLocActivity.class).setup().get();
		number = dialog();
		find(number, EditText.class).setText("2025550191");
		press(number, AlertDialog.BUTTON_POSITIVE);
		// The refusal shows up as a toast carrying the code 8251.
		assertTrue(toastAfter().contains("8251"));
		// The refused number is not left in the editor's number field.
		assertEquals("", ((EditText) a.findViewById(R.id.bwaloc_mobilephonenumber_et)).getText().toString());
	}

	@Test
	public void locationChangedAndDeleted() throws Exception {
		start();
		// Position 0 opens the editor on the first location, whose number ends in 2025550191.
		Intent i = new Intent().putExtra("position", 0);
		BroadWorksAnywhereLocActivity a = Robolectric.buildActivity(BroadWorksAnywhereLocActivity.class, i).setup().get();

		touch(a.findViewById(R.id.bwaloc_desc_et));
		AlertDialog d = dialog();
		find(d, EditText.class).setText("Office");
		press(d, AlertDialog.BUTTON_POSITIVE);
		settle();
		// The new description is checked on the service, under the unchanged number.
		assertEquals("Office", location("2025550191").getDescription());

		touch(a.findViewById(R.id.bwaloc_mobilephonenumber_et));
		d = dialog();
		find(d, EditText.class).setText("+12025550178");
		press(d, AlertDialog.BUTTON_POSITIVE);
		settle();
		// Changing the number keeps the description, and the old number no longer matches any
		// location.
		assertEquals("Office", location("2025550178").getDescription());
		assertEquals(null, location("2025550191"));

		// Menu item 1 deletes the location; the editor then finishes, and the number is gone from
		// the service.
		shadowOf(a).clickMenuItem(1);
		settle();
		assertEquals(null, location("2025550178"));
		assertTrue(a.isFinishing());
	}
}
