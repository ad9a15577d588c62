/*
 * Tests the call center agent screen under Robolectric. Each test clicks a control, waits for the
 * pull-to-refresh spinner to stop, and then compares the service state read through bw() with what
 * the screen shows. The tests cover the agent state radio buttons, the unavailable-code dialog,
 * joining and leaving a queue, a pull-to-refresh that brings in a change made only on the server,
 * and the rollback after a failed update.
 */
package org.belrito.mobilelinkcore.ui;

import static org.belrito.mobilelinkcore.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belrito.android.xsilibrary.core.CallCenterData;
import com.hkbn.mobileoffice.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallCenterActivityTest extends FeatureScreenTest {

	/**
	 * The screen opened by open(), which click() and the tests read views from.
	 */
	private CallCenterActivity a;

	private CallCenterActivity open() throws Exception {
		// load(216) runs before the activity is built, so the screen starts from that data.
		load(216);
		return a = Robolectric.buildActivity(CallCenterActivity.class).setup().get();
	}

	/** Clicks and waits for the screen's request (its refresh spinner stops). */
	private CallCenterData click(View v) throws Exception {
		v.performClick();
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe);
		// The request counts as answered once the refresh spinner is no longer showing.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !swipe.isRefreshing();
			}
		});
		// The service is read only after that wait, so it holds the result of this click.
		return cc();
	}

	private CallCenterData click(int id) throws Exception {
		return click(a.findViewById(id));
	}

	private CallCenterData cc() throws Exception {
		return bw().getCallCenterServicesRequest(null);
	}

	@Test
	public void stateAndUnavailableCode() throws Exception {
		start();
		open();
		assertEquals("Wrap-Up", click(R.id.rbWrapUp).getAgentACDState());

		click(R.id.rbUnavailable);
		// Picking Unavailable opens a dialog of codes; child 2 of its radio group is the one
		// stored as "MEETING".
		CallCenterData d = click(find(dialog(), RadioGroup.class).getChildAt(2));
		assertEquals("Unavailable", d.getAgentACDState());
		assertEquals("MEETING", d.getAgentUnavailableCode());
		// The chosen code is also shown at the end of the Unavailable button's label.
		assertTrue(((RadioButton) a.findViewById(R.id.rbUnavailable)).getText().toString().endsWith("(Meeting)"));

		assertEquals("Sign-Out", click(R.id.rbSignOut).getAgentACDState());
		assertEquals("Available", click(R.id.rbAvailable).getAgentACDState());
	}

	@Test
	public void queueLeftAndJoined() throws Exception {
		start();
		open();
		// Clicking row 0 takes the agent out of the first queue; a second click below puts the
		// agent back.
		assertFalse(click(row(a.getListView(), 0)).getCallCenterQueues().get(0).isAvailable());
		assertFalse(((CheckBox) row(a.getListView(), 0).findViewById(R.id.active)).isChecked());
		assertTrue(click(row(a.getListView(), 0)).getCallCenterQueues().get(0).isAvailable());
	}

	@Test
	public void pullToRefreshShowsServerState() throws Exception {
		start();
		open();
		CallCenterData d = cc();
		d.setAgentACDState("Wrap-Up");
		// The state is changed on the server alone, so only a refresh can bring it to the screen.
		bw().putCallCenterServicesRequest(d);

		SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe);
		// A synthetic drag from y 10 through 150 to 300 is long enough to start the
		// pull-to-refresh.
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 150, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 300, 0));
		assertTrue(swipe.isRefreshing());
		final RadioButton wrapUp = (RadioButton) a.findViewById(R.id.rbWrapUp);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return wrapUp.isChecked();
			}
		});
		// Once the server's state is shown, the spinner has stopped.
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void serverErrorRollsBack() throws Exception {
		start();
		open();
		breakServiceFile("CallCenter.xml");
		a.findViewById(R.id.rbWrapUp).performClick();
		assertTrue(toastAfter().contains("4000"));
		// The click fails, so the screen returns to Available, its state before the click.
		assertTrue(((RadioButton) a.findViewById(R.id.rbAvailable)).isChecked());
	}
}
