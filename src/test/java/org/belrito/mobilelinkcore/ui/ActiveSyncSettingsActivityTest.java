/*
 * Checks, under Robolectric, the settings screen for a sync account. Filling the fields and
 * signing in stores them in the default shared preferences and finishes the screen, reopening
 * shows them again, and delete after confirmation clears them. An empty user name is refused with
 * an alert, and nothing is stored.
 */
package org.belrito.mobilelinkcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.hkbn.mobileoffice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActiveSyncSettingsActivityTest {

	private ActiveSyncSettingsActivity start() {
		// setup runs the activity through create, start and resume, so its views exist before the
		// test reads them.
		return Robolectric.buildActivity(ActiveSyncSettingsActivity.class).setup().get();
	}

	/**
	 * Sets the text of the edit field with the given id.
	 */
	private static void type(ActiveSyncSettingsActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void savesShowsAndRemovesSettings() {
		ActiveSyncSettingsActivity activity = start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		type(activity, R.id.edServerName, "127.0.0.1:8080");
		type(activity, R.id.edDomain, "CORP");
		type(activity, R.id.edUserName, "jsmith");
		type(activity, R.id.edPassword, "secret");
		((CheckBox) activity.findViewById(R.id.useSSL)).setChecked(false);
		((CheckBox) activity.findViewById(R.id.acceptAllCerts)).setChecked(true);
		// Sign-in saves all six values and then finishes the activity.
		activity.findViewById(R.id.buttonSignIn).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("127.0.0.1:8080", prefs.getString("MLActiveSyncServer", ""));
		assertEquals("CORP", prefs.getString("MLActiveSyncDomain", ""));
		assertEquals("jsmith", prefs.getString("MLActiveSyncUserName", ""));
		assertEquals("secret", prefs.getString("MLActiveSyncUserPass", ""));
		// The default of true makes this check meaningful: the unchecked box must have been stored
		// as false.
		assertFalse(prefs.getBoolean("MLActiveSyncUseSSL", true));
		assertTrue(prefs.getBoolean("MLActiveSyncAllCerts", false));

		// A second instance reads the stored values back into its fields.
		activity = start();
		assertEquals("jsmith", ((EditText) activity.findViewById(R.id.edUserName)).getText().toString());
		assertFalse(((CheckBox) activity.findViewById(R.id.useSSL)).isChecked());
		activity.findViewById(R.id.buttonDelete).performClick();
		// The delete happens only after the positive button of the confirmation dialog is clicked;
		// idling the main looper lets work queued by that click run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// The null default is not returned, so removal stores empty strings rather than removing
		// the keys; SSL goes back to true.
		assertEquals("", prefs.getString("MLActiveSyncServer", null));
		assertEquals("", prefs.getString("MLActiveSyncUserName", null));
		assertEquals("", prefs.getString("MLActiveSyncUserPass", null));
		assertTrue(prefs.getBoolean("MLActiveSyncUseSSL", false));
	}

	@Test
	public void refusesEmptyUser() {
		ActiveSyncSettingsActivity activity = start();
		type(activity, R.id.edServerName, "127.0.0.1:8080");
		activity.findViewById(R.id.buttonSignIn).performClick();
		// The latest alert must carry the empty-user-name message.
		assertEquals(activity.getString(R.string.activesync_emptyusername),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(activity.isFinishing());
		// Nothing is saved when validation fails, not even the server name that was filled in.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("MLActiveSyncServer", ""));
	}
}
