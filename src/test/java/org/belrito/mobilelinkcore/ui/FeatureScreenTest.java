package org.belrito.mobilelinkcore.ui;

import static org.belrito.mobilelinkcore.TestSupport.ALICE;
import static org.belrito.mobilelinkcore.TestSupport.LICENSE;
import static org.belrito.mobilelinkcore.TestSupport.idleUntil;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.belrito.android.xsilibrary.XsiRequestManager;

import java.io.File;
import java.util.concurrent.Callable;

import org.belrito.mobilelinkcore.TestSupport;
import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.stubs.XsiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared steps of the feature-screen tests: alice (licensed) logged in against the XSI stand-in.
 */
public abstract class FeatureScreenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	protected XsiServer server;
	protected XSIManager xm;
	private File mDir;

	/** Robolectric's spinner otherwise reports every setSelection, even of the selected item, which no device does. */
	@Before
	public void realSpinners() {
		System.setProperty(REAL_SPINNER, "true");
	}

	@After
	public void stopServer() {
		// Cleared so the real spinner setting does not reach other test classes in the same JVM.
		// server is null when a test failed before start().
		System.clearProperty(REAL_SPINNER);
		if (server != null)
			server.stop();
	}

	/** Starts the stand-in, logs alice in and loads her supported services as the app does. */
	protected void start() throws Exception {
		server = TestSupport.startXsi(mDir = tmp.newFolder(), ALICE, LICENSE);
		xm = TestSupport.loginAlice(server);
		xm.postLoad(0);
		// start() returns only once features 207, 208 and 205 are all in the cache.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return xm.getFeatureData(207) != null && xm.getFeatureData(208) != null && xm.getFeatureData(205) != null;
			}
		});
	}

	/** Loads one feature's data from the stand-in into the app's cache. */
	protected void load(final int feature) throws Exception {
		xm.postLoad(feature);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return xm.getFeatureData(feature) != null;
			}
		});
	}

	/** The XSI client, to read back what the stand-in holds. */
	protected XsiRequestManager bw() {
		return xm.connect();
	}

	/** Waits until the screen's request has its answer (the progress dialog closes). */
	protected static void settle() throws Exception {
		// The dialog is taken before waiting. With no dialog shown, or the latest one already
		// closed, this returns at once.
		final Dialog d = ShadowDialog.getLatestDialog();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return d == null || !d.isShowing();
			}
		});
	}

	/**
	 * Returns the text of the latest toast. A toast shown earlier in the same test satisfies the
	 * wait at once.
	 */
	protected static String toastAfter() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/** Makes the stand-in fail (500, an XSI error document) when it next stores alice's service file. */
	protected void breakServiceFile(String name) {
		File f = new File(mDir, ALICE + "/services/" + name);
		f.delete();
		f.mkdir();
	}

	protected static AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return d;
	}

	protected static void press(AlertDialog d, int which) throws Exception {
		d.getButton(which).performClick();
		TestSupport.idleFor(0);
	}

	/** The first view of the given type in a dialog (the screens build their dialogs in code). */
	protected static <T extends View> T find(AlertDialog d, Class<T> type) {
		// The search is depth first from the decor view, so only the first match comes back when a
		// dialog holds several.
		return find(d.getWindow().getDecorView(), type);
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Row pos of a list as its adapter builds it (the screens wire row clicks there). */
	protected static View row(ListView list, int pos) {
		// The row is built fresh and not attached to the list, so a click on it runs the row's own
		// listeners, not the list's item click.
		return list.getAdapter().getView(pos, null, list);
	}

	/** Picks a spinner item as its drop-down does; the spinner reports it after its next layout. */
	protected static void select(Spinner s, int pos) throws Exception {
		s.setSelection(pos, true);
		TestSupport.idleFor(100);
	}

	protected static void touch(View v) {
		// Only a down event is sent, with no up, so it never makes a click.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
}
