package org.belrito.mobilelinkcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.hkbn.mobileoffice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadWorksAnywhereActivityTest extends FeatureScreenTest {

	private BroadWorksAnywhereLocData location(String digits) throws Exception {
		for (BroadWorksAnywhereLocData l : bw().getBroadWorksAnywhereServicesRequest().getLocations())
			if (l.getTelephoneNumber().endsWith(digits))
				return l;
		return null;
	}

	@Test
	public void alertAllLocationsAndLocationOpened() throws Exception {
		start();
		BroadWorksAnywhereActivity a = Robolectric.buildActivity(BroadWorksAnywhereActivity.class).setup().get();
		assertEquals(1, a.getListView().getAdapter().getCount());

		a.findViewById(R.id.allalertlocenabled).performClick();
		settle();
		assertTrue(bw().getBroadWorksAnywhereServicesRequest().shouldAlertAllLocations());

		shadowOf(a).clickMenuItem(Menu.FIRST);
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(BroadWorksAnywhereLocActivity.class.getName(), add.getComponent().getClassName());
		assertFalse(add.hasExtra("position"));
		a.getListView().performItemClick(null, 0, 0);
		assertEquals(0, shadowOf(a).getNextStartedActivity().getIntExtra("position", -1));
	}

	@Test
	public void locationAddedAndExistingNumberRefused() throws Exception {
		start();
		Robolectric.buildActivity(BroadWorksAnywhereLocActivity.class).setup();
		AlertDialog number = dialog();
		find(number, EditText.class).setText("+12025550177");
		press(number, AlertDialog.BUTTON_POSITIVE);
		settle();
		assertTrue(location("2025550177") != null);

		BroadWorksAnywhereLocActivity a = Robolectric.buildActivity(BroadWorksAnywhereLocActivity.class).setup().get();
		number = dialog();
		find(number, EditText.class).setText("2025550191");
		press(number, AlertDialog.BUTTON_POSITIVE);
		assertTrue(toastAfter().contains("8251"));
		assertEquals("", ((EditText) a.findViewById(R.id.bwaloc_mobilephonenumber_et)).getText().toString());
	}

	@Test
	public void locationChangedAndDeleted() throws Exception {
		start();
		Intent i = new Intent().putExtra("position", 0);
		BroadWorksAnywhereLocActivity a = Robolectric.buildActivity(BroadWorksAnywhereLocActivity.class, i).setup().get();

		touch(a.findViewById(R.id.bwaloc_desc_et));
		AlertDialog d = dialog();
		find(d, EditText.class).setText("Office");
		press(d, AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals("Office", location("2025550191").getDescription());

		touch(a.findViewById(R.id.bwaloc_mobilephonenumber_et));
		d = dialog();
		find(d, EditText.class).setText("+12025550178");
		press(d, AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals("Office", location("2025550178").getDescription());
		assertEquals(null, location("2025550191"));

		shadowOf(a).clickMenuItem(1);
		settle();
		assertEquals(null, location("2025550178"));
		assertTrue(a.isFinishing());
	}
}
