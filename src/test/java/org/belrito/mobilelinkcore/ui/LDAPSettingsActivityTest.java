/*
 * Tests the LDAP settings screen against a local LDAP stub that is started once for the whole
 * class. Each test fills the form, presses sign-in or delete, and then checks three things: the
 * alert or toast text, whether the activity finishes, and what ends up in the default shared
 * preferences. The connection check runs as an AsyncTask whose executor is replaced so it runs
 * inline. Because of that, a single idle of the main looper delivers its result, and no test needs
 * to wait or poll.
 */
package org.belrito.mobilelinkcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.hkbn.mobileoffice.R;

import java.net.ServerSocket;
import java.util.concurrent.Executor;

import org.belrito.stubs.LdapServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LDAPSettingsActivityTest {
	private static LdapServer sServer;
	/**
	 * The port that start(0) returned. It is typed into the port field, and it stays valid for
	 * every test because the server outlives them.
	 */
	private static int sPort;
	private LDAPSettingsActivity mActivity;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new LdapServer();
		sPort = sServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void setUp() {
		// the connection check runs in the test thread; its result is delivered when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			// Runs each task on the calling thread at once, so the background step has finished by
			// the time performClick returns.
			public void execute(Runnable command) {
				command.run();
			}
		});
		// setup() takes the activity through create, start and resume, so its views exist before
		// fill touches them.
		mActivity = Robolectric.buildActivity(LDAPSettingsActivity.class).setup().get();
	}

	/**
	 * Clears the anonymous box and sets every field. The bind pattern and base DN are the stub's
	 * own constants, so only the four arguments differ between cases.
	 */
	private void fill(String server, String port, String user, String password) {
		((CheckBox) mActivity.findViewById(R.id.useAnonymous)).setChecked(false);
		((EditText) mActivity.findViewById(R.id.edServerName)).setText(server);
		((EditText) mActivity.findViewById(R.id.edServerPort)).setText(port);
		((EditText) mActivity.findViewById(R.id.edUserName)).setText(user);
		((EditText) mActivity.findViewById(R.id.edPassword)).setText(password);
		((EditText) mActivity.findViewById(R.id.edBind)).setText(LdapServer.BIND_PATTERN);
		((EditText) mActivity.findViewById(R.id.edBase)).setText(LdapServer.BASE_DN);
	}

	/**
	 * Clicks sign-in, idles the main looper so the queued result is handled, and returns the
	 * message of the latest alert, or null when none was ever shown. The latest alert can be one
	 * from an earlier click in the same test.
	 */
	private String submit() {
		mActivity.findViewById(R.id.buttonSignIn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	/**
	 * The same store the activity writes to and that a new activity instance reads back from.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mActivity);
	}

	@Test
	public void validatesAgainstServerAndSaves() {
		fill("127.0.0.1", String.valueOf(sPort), "jsmith", "secret");
		submit();
		assertTrue(mActivity.isFinishing());
		assertEquals(mActivity.getString(R.string.ldap_settingsvalidated), ShadowToast.getTextOfLatestToast());
		assertEquals("127.0.0.1", prefs().getString("MLLDAPServer", ""));
		assertEquals(String.valueOf(sPort), prefs().getString("MLLDAPPort", ""));
		assertEquals("jsmith", prefs().getString("MLLDAPUserName", ""));
		assertEquals(LdapServer.BIND_PATTERN, prefs().getString("MLLDAPBind", ""));
		assertEquals(LdapServer.BASE_DN, prefs().getString("MLLDAPBase", ""));
	}

	@Test
	public void passwordIsStoredEncryptedAndReadBack() {
		fill("127.0.0.1", String.valueOf(sPort), "jsmith", "secret");
		submit();
		// No stored value equals the typed password, but a second activity puts "secret" back into
		// the field. So what the screen saves can be turned back into the original.
		assertFalse(prefs().getAll().containsValue("secret"));
		LDAPSettingsActivity again = Robolectric.buildActivity(LDAPSettingsActivity.class).setup().get();
		assertEquals("secret", ((EditText) again.findViewById(R.id.edPassword)).getText().toString());
	}

	@Test
	public void refusesEmptyFieldsWrongServerAndPassword() throws Exception {
		fill("", String.valueOf(sPort), "jsmith", "secret");
		assertEquals(mActivity.getString(R.string.emptyserver), submit());
		fill("127.0.0.1", String.valueOf(sPort), "jsmith", "secret");
		((EditText) mActivity.findViewById(R.id.edBase)).setText("");
		assertEquals(mActivity.getString(R.string.emptyldap_base), submit());

		// Binding to port 0 and closing at once leaves a port number with nothing listening on it.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		fill("127.0.0.1", String.valueOf(closed.getLocalPort()), "jsmith", "secret");
		// Only the prefix is fixed: the error string, the expected code, then a newline; the text
		// after it varies.
		assertTrue(submit().startsWith(mActivity.getString(R.string.error) + "91\n"));
		fill("127.0.0.1", String.valueOf(sPort), "jsmith", "wrong");
		assertTrue(submit().startsWith(mActivity.getString(R.string.error) + "49\n"));

		// None of the four failures finished the screen or saved the server.
		assertFalse(mActivity.isFinishing());
		assertEquals("", prefs().getString("MLLDAPServer", ""));
	}

	@Test
	public void removeResetsSettings() {
		prefs().edit().putString("MLLDAPServer", "127.0.0.1").putString("MLLDAPUserName", "jsmith")
				.putString("MLLDAPBase", LdapServer.BASE_DN).commit();
		mActivity.findViewById(R.id.buttonDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());
		// The default of null tells a stored empty string apart from a missing key. Delete writes
		// empty strings for the server and user, and writes this default for the base.
		assertEquals("", prefs().getString("MLLDAPServer", null));
		assertEquals("", prefs().getString("MLLDAPUserName", null));
		assertEquals("o=My Company, c=US", prefs().getString("MLLDAPBase", null));
	}
}
