package org.belrito.mobilelinkcore.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the list screens of the history and directory tabs as a user would. */
final class ListHelp {
	private ListHelp() {
	}

	/** The list of the tab whose layout holds the view anchorId. */
	static ListView list(Activity a, int anchorId) {
		// Each tab's list shares the id android.R.id.list, so the search starts from the anchor's
		// parent to find this tab's list.
		return (ListView) ((View) a.findViewById(anchorId).getParent()).findViewById(android.R.id.list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Text of view id in every row. */
	static List<String> column(ListView lv, int id) {
		List<String> out = new ArrayList<String>();
		// The result is empty when the list has no adapter. Rows are built fresh from the adapter,
		// so no layout is needed.
		if (lv.getAdapter() != null)
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				out.add(text(lv.getAdapter().getView(i, null, lv), id));
		return out;
	}

	static View row(ListView lv, int pos) {
		// The list only creates child views after layout. At 480 by 3000 pixels, a row outside
		// that height gives null.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getLeft() + 480, lv.getTop() + 3000);
		// Children are numbered from the first visible row, not from the adapter's start.
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	static void tap(ListView lv, int pos) {
		lv.performItemClick(row(lv, pos), pos, pos);
	}

	/** Long-presses row pos; returns the titles the context menu offers. */
	static List<String> longPress(ListView lv, int pos) {
		// The context menu appears as the latest alert dialog, and its items are read from there.
		lv.showContextMenuForChild(row(lv, pos));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			out.add(d.getListView().getAdapter().getItem(i).toString());
		return out;
	}

	/** Long-presses row pos and chooses the context item titled item. */
	static void choose(ListView lv, int pos, String item) {
		int i = longPress(lv, pos).indexOf(item);
		if (i < 0)
			throw new AssertionError("no item " + item + " in " + longPress(lv, pos));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
	}

	static void option(Activity a, int id) {
		Menu m = new MenuBuilder(a);
		// Create, prepare, then select, in the order the framework uses. findItem gives null for
		// an id the menu lacks.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
	}

	/** A downward pull from the top of v. */
	static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// The pull starts 5 pixels below the top and moves down to 200 over 150 ms, all on one
		// down time.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 200, 0));
	}

	/** The last activity the app started (earlier ones are dropped). */
	static Intent started() {
		Intent last = null;
		// This drains the queue of started activities, so a later call sees only newer starts.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			last = i;
		return last;
	}
}
