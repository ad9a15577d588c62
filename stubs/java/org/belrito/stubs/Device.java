/*
 * Drives the app under Robolectric from terminal commands. It keeps its own back stack of activity
 * controllers and, after each command, advances the main looper by real elapsed time until the app
 * is idle, then prints the screen. Unlike Android, it keeps one stack for all activities and only
 * records intents aimed at other apps.
 */
package org.belrito.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Device stand-in, not part of the app: lets a person use the app from a terminal. main() runs the
 * app under Robolectric (as a JUnit test driven by JUnitCore), which first starts the XSI stand-in
 * (and with --ldap / --eas the LDAP and ActiveSync stand-ins) on 127.0.0.1, then the app from its
 * manifest's launcher activity. It reads commands from standard input, plays the system's part
 * (starts the app's activities, delivers results, keeps the back stack, Up to a parent, the
 * network), lets the app's background work settle after each command and prints the screen. Arguments: [XSI data folder] [--ldap] [--eas]; without a
 * folder the XSI stand-in works on a temporary copy of the shipped data (stubs/data/xsi).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Device.UpShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
	private static final String HELP = "commands (ID = a view's id name, TEXT = its visible text):\n"
			+ "  show | tap ID|TEXT | long ID|TEXT | long LIST N | type ID|#N TEXT... | row LIST N | pull ID\n"
			+ "  menu [TITLE|ID|home] | dialog positive|negative|neutral|N | back | open [tel:NUMBER]\n"
			+ "  ring NUMBER | answer | hangup | contact [--account TYPE] NAME PHONE[, PHONE...] | network off|on\n"
			+ "  shot [FILE.png] | wait SECONDS | help | quit";

	/** The Up that an activity asked the system for (Activity.navigateUpTo), handled with the back stack. */
	@Implements(Activity.class)
	public static class UpShadow extends ShadowActivity {
		@Implementation
		protected boolean navigateUpTo(Intent upIntent) {
			sUpFrom = realActivity;
			sUp = upIntent;
			return true;
		}
	}

	private static Activity sUpFrom;
	private static Intent sUp;
	private static XsiServer sXsi;
	private static int sXsiPort, sLdapPort, sEasPort;
	private static LdapServer sLdap;
	private static ExchangeServer sEas;
	private NetworkInfo mNetwork;

	static class Entry {
		ActivityController<? extends Activity> c;
		Activity a;
		Intent intent;
		int req;
		Entry parent;
		int state; // 0 created or stopped, 1 started, 2 resumed
	}

	private final List<Entry> mStack = new ArrayList<Entry>();
	private Application mApp;
	private Activity mAny;
	private long mClock;
	private int mToasts;
	private String mOutside;
	private boolean mNewOutside;
	private int mShots;

	public static void main(String[] args) throws Exception {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// a spinner's listener runs after layout, and only when its selection changed, as on a phone
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// the servers start inside Robolectric's sandbox, where the network command reaches them
		System.setProperty("device.args", String.join("\n", args));
		// drops the line Robolectric prints for every broadcast
		System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
			@Override
			public PrintStream format(String f, Object... args) {
				return f.startsWith("Intent = %s; Matching") ? this : super.format(f, args);
			}
		});
		System.out.println("Device stand-in (not part of the app): the app runs under Robolectric, driven from this terminal.");
		System.out.println(HELP);
		System.out.println("starting the app...");
		Result r = new JUnitCore().run(Device.class);
		for (Failure f : r.getFailures()) {
			System.out.println("device stopped: " + f.getTrace());
		}
		System.exit(0);
	}

	/** Starts the XSI stand-in and, as asked, the LDAP and ActiveSync ones; prints where they listen. */
	private static void servers(String[] args) throws Exception {
		File data = null;
		boolean ldap = false, eas = false;
		for (String a : args) {
			if ("--ldap".equals(a)) {
				ldap = true;
			} else if ("--eas".equals(a)) {
				eas = true;
			} else if (!a.isEmpty()) {
				data = new File(a);
			}
		}
		if (data == null) {
			data = XsiServer.copyShippedData(Files.createTempDirectory("device-xsi").toFile());
		}
		sXsi = new XsiServer(data);
		sXsiPort = sXsi.start(0);
		System.out.println("XSI stand-in: server URL " + sXsi.getServerUrl() + ", XSI path " + XsiServer.ACTIONS + ", data " + data);
		if (ldap) {
			sLdap = new LdapServer();
			sLdapPort = sLdap.start(0);
			System.out.println("LDAP stand-in: server 127.0.0.1 port " + sLdapPort + ", base " + LdapServer.BASE_DN + ", bind "
					+ LdapServer.BIND_PATTERN + ", user jsmith password secret (or anonymous)");
		}
		if (eas) {
			File f = new File(Device.class.getResource("/stubs/exchange/contacts.txt").toURI());
			sEas = new ExchangeServer(f, "jsmith", "secret");
			sEasPort = sEas.start(0);
			System.out.println("ActiveSync stand-in: server 127.0.0.1:" + sEasPort + " without SSL, user jsmith password secret");
		}
	}

	@Test
	public void run() throws Exception {
		servers(System.getProperty("device.args", "").split("\n"));
		mApp = RuntimeEnvironment.getApplication();
		ContactsProvider.register();
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		mClock = Instant.now().toEpochMilli();
		mToasts = ShadowToast.shownToastCount();
		step("open");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			System.out.println("> " + line.trim());
			if (!line.trim().startsWith("#")) {
				step(line.trim());
			}
		}
	}

	/** Applies one command, lets the app settle and prints the screen; the app's crashes are printed. */
	private void step(String line) {
		try {
			String out = command(line);
			if (out != null) {
				System.out.println(out);
			}
			settle(0);
		} catch (Throwable t) {
			System.out.println("!! " + crash(t));
		}
		try {
			print();
		} catch (Throwable t) {
			System.out.println("!! " + crash(t));
		}
	}

	private String command(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String cmd = w[0];
		String arg = w.length > 1 ? w[1].trim() : "";
		String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
		switch (cmd) {
		case "":
		case "show":
			return null;
		case "help":
			return HELP;
		case "tap":
			return tap(need(arg));
		case "long":
			return longTap(a);
		case "type": {
			String[] t = arg.split("\\s+", 2);
			View v = t[0].matches("#\\d+") ? field(Integer.parseInt(t[0].substring(1))) : need(t[0]);
			if (!(v instanceof TextView)) {
				return t[0] + " takes no text";
			}
			v.requestFocus();
			((TextView) v).setText(t.length > 1 ? t[1] : "");
			if (v instanceof EditText) {
				((EditText) v).setSelection(((EditText) v).getText().length());
			}
			return null;
		}
		case "row":
			return row(a, false);
		case "pull":
			return pull(need(arg));
		case "menu":
			return menu(arg);
		case "dialog":
			return dialog(arg);
		case "back":
			return back();
		case "open":
			return open(arg.isEmpty() ? null : Uri.parse(arg));
		case "ring":
			return phone(TelephonyManager.CALL_STATE_RINGING, arg);
		case "answer":
			return phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
		case "hangup":
			return phone(TelephonyManager.CALL_STATE_IDLE, null);
		case "contact": {
			Matcher m = Pattern.compile("(--account\\s+(\\S+)\\s+)?([^+0-9]+?)\\s+([+0-9].*)").matcher(arg);
			if (!m.matches()) {
				return "usage: contact [--account TYPE] NAME PHONE[, PHONE...]";
			}
			long id = ContactsProvider.addAccountContact(m.group(2), m.group(3), m.group(4).split("\\s*,\\s*"));
			return "contact " + id + " added: " + m.group(3) + (m.group(2) == null ? "" : " (account type " + m.group(2) + ")");
		}
		case "network":
			return network(arg);
		case "shot":
			return shot(arg.isEmpty() ? "screen-" + (++mShots) + ".png" : arg);
		case "wait":
			settle((long) (Double.parseDouble(arg) * 1000));
			return null;
		default:
			return "unknown command; " + HELP;
		}
	}

	// ---- the system's part: activities, back stack, time ----

	private Entry top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
	}

	private String open(Uri uri) {
		PackageManager pm = mApp.getPackageManager();
		Intent i = pm.getLaunchIntentForPackage(mApp.getPackageName());
		if (uri != null) {
			i = null;
			for (String action : new String[] { Intent.ACTION_CALL, Intent.ACTION_VIEW, Intent.ACTION_DIAL }) {
				Intent t = new Intent(action, uri).setPackage(mApp.getPackageName());
				ResolveInfo ri = pm.resolveActivity(t, 0);
				int on = ri == null ? 0 : pm.getComponentEnabledSetting(ri.activityInfo.getComponentName());
				if (i == null && ri != null && (on == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						|| (on == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && ri.activityInfo.enabled))) {
					i = t.setComponent(ri.activityInfo.getComponentName());
				}
			}
			if (i == null) {
				return "no activity of the app takes " + uri;
			}
		}
		// The flag is set as a launcher would set it, but start() puts every activity on the one
		// stack, whereas Android files activities into tasks by this flag and their affinity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(i, -1);
		return null;
	}

	private void start(Intent intent, int req) {
		ActivityInfo ai;
		try {
			ai = mApp.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A component that is not an activity of the app is only recorded for printing; on a
			// device, the other app's activity would start.
			outside(intent);
			return;
		}
		String cls = ai.targetActivity != null ? ai.targetActivity : ai.name;
		int flags = intent.getFlags();
		boolean single = ai.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		int idx = -1;
		for (int k = 0; k < mStack.size(); k++) {
			if (mStack.get(k).a.getClass().getName().equals(cls)) {
				idx = k;
			}
		}
		// singleInstance, a launch mode above singleTask, is handled like singleTask in the same
		// stack here, whereas Android gives such an activity a task of its own.
		if (idx >= 0 && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || ai.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK
				|| (single && idx == mStack.size() - 1))) {
			while (mStack.size() > idx + 1) {
				close(mStack.remove(mStack.size() - 1));
			}
			Entry e = mStack.get(idx);
			if (single) {
				if (e.state == 2) {
					e.c.pause();
				} else if (e.state == 0) {
					e.c.restart();
				}
				e.c.newIntent(intent);
				e.c.resume();
				e.state = 2;
				return;
			}
			close(mStack.remove(idx));
		}
		Entry prev = top();
		if (prev != null && prev.state == 2) {
			prev.c.pause();
			prev.state = 1;
		}
		Entry e = new Entry();
		try {
			e.c = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException x) {
			throw new IllegalStateException(x);
		}
		e.a = e.c.get();
		e.intent = intent;
		e.req = req;
		e.parent = prev;
		mAny = e.a;
		mStack.add(e);
		e.c.create();
		if (!e.a.isFinishing()) {
			e.c.start().postCreate(null).resume().visible().topActivityResumed(true);
			e.state = 2;
		}
		if (prev != null && prev.state == 1) {
			prev.c.stop();
			prev.state = 0;
		}
	}

	private void close(Entry e) {
		if (e.state == 2) {
			e.c.pause();
		}
		if (e.state >= 1) {
			e.c.stop();
		}
		e.state = 0;
		e.c.destroy();
	}

	/** Starts the activities the app asked for, closes the finished ones and resumes the one on top. */
	private boolean activities() {
		boolean changed = false;
		if (sUp != null) {
			// Up: back to the parent in the stack (a standard parent is made anew), else just finish
			Intent up = sUp;
			Activity from = sUpFrom;
			sUp = null;
			changed = true;
			int idx = -1;
			for (int k = 0; k < mStack.size() && mStack.get(k).a != from; k++) {
				if (up.getComponent() != null && mStack.get(k).a.getClass().getName().equals(up.getComponent().getClassName())) {
					idx = k;
				}
			}
			if (idx >= 0) {
				start(new Intent(up).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), -1);
			} else {
				from.finish();
			}
		}
		if (mAny != null) {
			List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
			ShadowActivity.IntentForResult r;
			while ((r = shadowOf(mAny).getNextStartedActivityForResult()) != null) {
				started.add(r);
			}
			Collections.reverse(started);
			for (ShadowActivity.IntentForResult s : started) {
				changed = true;
				// An implicit intent, with no component, is always treated as leaving the app,
				// while Android would resolve it and could start one of the app's own activities.
				if (s.intent.getComponent() != null && s.intent.getComponent().getPackageName().equals(mApp.getPackageName())) {
					start(s.intent, s.requestCode);
				} else {
					outside(s.intent);
				}
			}
		}
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Entry e = mStack.get(i);
			if (!e.a.isFinishing() && !e.a.isDestroyed()) {
				continue;
			}
			changed = true;
			boolean wasTop = i == mStack.size() - 1;
			mStack.remove(i);
			if (wasTop && e.state == 2) {
				e.c.pause();
				e.state = 1;
			}
			Entry p = top();
			if (wasTop && p != null) {
				if (p.state == 0) {
					p.c.restart();
					p.state = 1;
				}
				// A result reaches the caller only when it sits directly below the finished
				// activity here, while Android delivers it to the requesting activity wherever
				// that is in the task.
				if (e.req >= 0 && e.parent == p) {
					ShadowActivity sa = shadowOf(e.a);
					shadowOf(p.a).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
				}
				p.c.resume();
				p.state = 2;
			}
			close(e);
		}
		return changed;
	}

	private void outside(Intent i) {
		StringBuilder sb = new StringBuilder(String.valueOf(i.getAction()));
		if (i.getData() != null) {
			sb.append(' ').append(i.getData());
		}
		if (i.getType() != null) {
			sb.append(" type ").append(i.getType());
		}
		if (i.getExtras() != null) {
			for (String k : i.getExtras().keySet()) {
				sb.append(' ').append(k).append('=').append(i.getExtras().get(k));
			}
		}
		mOutside = sb.toString();
		mNewOutside = true;
	}

	/** Runs the main looper on the real clock until the app is idle (at least minMillis, at most 20 s). */
	private void settle(long minMillis) throws InterruptedException {
		long start = Instant.now().toEpochMilli();
		int quiet = 0;
		while (true) {
			long now = Instant.now().toEpochMilli();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - mClock)));
			mClock = now;
			boolean changed = activities();
			for (View w : windows()) {
				scroll(w);
			}
			// a task due within 100 ms (an animation) counts as work for the first 1.5 s
			Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
			boolean soon = !next.isZero() && next.toMillis() - SystemClock.uptimeMillis() < 100 && now - start < 1500;
			boolean idle = !changed && !soon && shadowOf(Looper.getMainLooper()).isIdle() && !busy();
			quiet = idle ? quiet + 1 : 0;
			if ((quiet >= 4 && now - start >= minMillis) || now - start > Math.max(minMillis, 20000)) {
				if (quiet < 4) {
					System.out.println("(the app is still busy)");
				}
				return;
			}
			Thread.sleep(25);
		}
	}

	/** Steps running scrolls (a ViewPager's page change), which Robolectric's windows never draw. */
	private static void scroll(View v) {
		v.computeScroll();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			scroll(((ViewGroup) v).getChildAt(i));
		}
	}

	/** True while an AsyncTask runs or another thread runs (not sleeps in) the app's code. */
	private static boolean busy() {
		if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
			ThreadPoolExecutor ex = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (ex.getActiveCount() > 0 || !ex.getQueue().isEmpty()) {
				return true;
			}
		}
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || e.getKey().getState() == Thread.State.TIMED_WAITING) {
				continue;
			}
			for (StackTraceElement s : e.getValue()) {
				String c = s.getClassName();
				if (c.startsWith("com.belrito.") || (c.startsWith("org.belrito.") && !c.startsWith("org.belrito.stubs."))) {
					return true;
				}
			}
		}
		return false;
	}

	private static String crash(Throwable t) {
		StringBuilder sb = new StringBuilder(String.valueOf(t));
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c != t) {
				sb.append("\n   caused by ").append(c);
			}
			int n = 0;
			for (StackTraceElement s : c.getStackTrace()) {
				if (s.getClassName().contains("belrito") && n++ < 6) {
					sb.append("\n     at ").append(s);
				}
			}
		}
		return sb.toString();
	}

	// ---- commands on the screen ----

	private List<Dialog> dialogs() {
		List<Dialog> out = new ArrayList<Dialog>();
		Entry t = top();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && !out.contains(d) && (!(c instanceof Activity) || (t != null && c == t.a))) {
				out.add(d);
			}
		}
		return out;
	}

	/** The top activity's window, then its dialogs' windows. */
	private List<View> windows() {
		List<View> r = new ArrayList<View>();
		if (top() != null) {
			r.add(top().a.getWindow().getDecorView());
		}
		for (Dialog d : dialogs()) {
			r.add(d.getWindow().getDecorView());
		}
		return r;
	}

	/** The view with this id name (or else this text) on the top dialog, or on the screen when none shows. */
	private View need(String key) {
		List<Dialog> ds = dialogs();
		View root = front(ds);
		View v = root == null ? null : find(root, key, true);
		v = v != null || root == null ? v : find(root, key, false);
		if (v == null && !ds.isEmpty() && top() != null && (find(top().a.getWindow().getDecorView(), key, true) != null
				|| find(top().a.getWindow().getDecorView(), key, false) != null)) {
			throw new IllegalStateException("a dialog covers \"" + key + "\": answer it first (dialog ..., back)");
		}
		if (v == null) {
			throw new IllegalArgumentException("no visible view with id or text \"" + key + "\"");
		}
		return v;
	}

	/** The top dialog's window (ds: the dialogs that show), else the screen's, else null. */
	private View front(List<Dialog> ds) {
		return ds.isEmpty() ? (top() == null ? null : top().a.getWindow().getDecorView())
				: ds.get(ds.size() - 1).getWindow().getDecorView();
	}

	/** The n-th (from 1) visible text field of the top dialog, or of the screen when none shows. */
	private View field(int n) {
		View root = front(dialogs());
		List<EditText> f = new ArrayList<EditText>();
		if (root != null) {
			fields(root, f);
		}
		if (n < 1 || n > f.size()) {
			throw new IllegalArgumentException("there are " + f.size() + " visible text fields");
		}
		return f.get(n - 1);
	}

	/** The visible text fields under v in screen order (not those in list rows). */
	private static void fields(View v, List<EditText> out) {
		if (!visible(v) || v instanceof AdapterView) {
			return;
		}
		if (v instanceof EditText) {
			out.add((EditText) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			fields(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private static View find(View v, String key, boolean byId) {
		if (!visible(v)) {
			return null;
		}
		if (byId ? key.equals(idName(v)) || ("android:" + key).equals(idName(v)) : key.equalsIgnoreCase(label(v))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), key, byId);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static String label(View v) {
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0) {
			return ((TextView) v).getText().toString();
		}
		return v.getContentDescription() != null ? v.getContentDescription().toString() : null;
	}

	private String tap(View v) {
		if (v instanceof AbsSpinner) {
			return "choose with: row " + idName(v) + " N  (" + ((AbsSpinner) v).getCount() + " items)";
		}
		for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
			Object li = ReflectionHelpers.getField(t, "mListenerInfo");
			if (li != null && ReflectionHelpers.getField(li, "mOnTouchListener") != null) {
				// the view handles touches itself: a finger's down and up
				touch(v, false);
				return null;
			}
		}
		for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
			if (!t.isEnabled()) {
				return "disabled";
			}
			if (t.isClickable() || t.hasOnClickListeners()) {
				t.performClick();
				return null;
			}
			if (t.getParent() instanceof AdapterView) {
				AdapterView<?> av = (AdapterView<?>) t.getParent();
				int pos = av.getPositionForView(t);
				av.performItemClick(t, pos, av.getItemIdAtPosition(pos));
				return null;
			}
		}
		touch(v, false);
		return null;
	}

	private String longTap(String[] a) throws Exception {
		if (a.length == 2 && a[1].matches("\\d+")) {
			return row(a, true);
		}
		View v = need(String.join(" ", a));
		for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
			if (t.isLongClickable()) {
				t.performLongClick();
				return null;
			}
			if (t.getParent() instanceof AbsListView) {
				t.getParent().showContextMenuForChild(t);
				return null;
			}
		}
		touch(v, true);
		return null;
	}

	private void touch(View v, boolean hold) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// Down and up go straight to this view, so its parents never see or intercept them, unlike
		// a touch that Android routes through the window.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Drags down from the view's top (pull to refresh). */
	private static String pull(View v) {
		long t = SystemClock.uptimeMillis();
		// Like touch, the drag goes straight to the view: ten moves of a twentieth of its height
		// each, so it ends near half its height after 220 ms.
		float x = v.getWidth() / 2f, step = v.getHeight() / 20f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 1 + i * step, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 1 + 10 * step, 0));
		return null;
	}

	private String row(String[] a, boolean hold) {
		if (a.length != 2) {
			return "usage: row LIST N";
		}
		View v = need(a[0]);
		if (!(v instanceof AdapterView)) {
			return a[0] + " is no list";
		}
		return row((AdapterView<?>) v, Integer.parseInt(a[1]), hold);
	}

	private String row(AdapterView<?> av, int pos, boolean hold) {
		if (pos < 0 || pos >= av.getCount()) {
			return "the list has " + av.getCount() + " rows";
		}
		if (av instanceof AbsSpinner) {
			av.setSelection(pos);
			return null;
		}
		View child = av.getChildAt(pos - av.getFirstVisiblePosition());
		if (child == null) {
			av.setSelection(pos);
			av.measure(View.MeasureSpec.makeMeasureSpec(av.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(av.getHeight(), View.MeasureSpec.EXACTLY));
			av.layout(av.getLeft(), av.getTop(), av.getRight(), av.getBottom());
			child = av.getChildAt(pos - av.getFirstVisiblePosition());
		}
		if (hold) {
			av.showContextMenuForChild(child);
		} else if (child.hasOnClickListeners()) {
			// the row's own listener takes the touch
			child.performClick();
		} else {
			av.performItemClick(child, pos, av.getItemIdAtPosition(pos));
		}
		return null;
	}

	private Menu options(Activity act) {
		// Builds a new menu and runs the activity's create and prepare callbacks on each call,
		// which happens on every print and menu command. Android creates the options menu once and
		// only prepares it again until the menu is invalidated.
		Menu m = new MenuBuilder(act);
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		act.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	private String menu(String key) {
		if (top() == null) {
			return "no app on screen";
		}
		Activity act = top().a;
		Menu m = options(act);
		MenuItem hit = null;
		if (key.equals("home") || key.equals("up")) {
			hit = m.add(0, android.R.id.home, 0, "up");
		}
		for (int i = 0; hit == null && i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			if (it.isVisible() && (key.equalsIgnoreCase(String.valueOf(it.getTitle())) || key.equals(resName(it.getItemId())))) {
				hit = it;
			}
		}
		if (hit == null) {
			return key.isEmpty() ? null : "no menu item " + key;
		}
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, hit);
		return null;
	}

	private String dialog(String which) {
		List<Dialog> ds = dialogs();
		if (ds.isEmpty()) {
			return "no dialog";
		}
		Dialog d = ds.get(ds.size() - 1);
		if (which.matches("\\d+")) {
			AbsListView list = firstList(d.getWindow().getDecorView());
			if (list == null) {
				return "the dialog has no list: tap its items";
			}
			return row(list, Integer.parseInt(which), false);
		}
		return tap(need(which));
	}

	private static AbsListView firstList(View v) {
		if (v instanceof AbsListView) {
			return (AbsListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AbsListView l = firstList(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	private String back() {
		List<Dialog> ds = dialogs();
		if (!ds.isEmpty()) {
			// Calls onBackPressed directly, so a key listener or onKeyDown override that would see
			// the back key on a device sees nothing.
			ds.get(ds.size() - 1).onBackPressed();
		} else if (top() != null) {
			top().a.onBackPressed();
		} else {
			return "the app is closed";
		}
		return null;
	}

	private String phone(int state, String number) {
		Map<TelephonyManager, Boolean> tms = new IdentityHashMap<TelephonyManager, Boolean>();
		tms.put((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE), true);
		for (Entry e : mStack) {
			tms.put((TelephonyManager) e.a.getSystemService(Context.TELEPHONY_SERVICE), true);
		}
		for (TelephonyManager tm : tms.keySet()) {
			shadowOf(tm).setCallState(state, number);
		}
		return null;
	}

	/** off: the stand-in servers stop listening, no active network, CONNECTIVITY_ACTION; on: the reverse. */
	private String network(String state) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean off = "off".equals(state);
		if (!off && !"on".equals(state)) {
			return "usage: network off|on";
		}
		if (off == (mNetwork != null)) {
			return "the network is already " + state;
		}
		if (off) {
			mNetwork = cm.getActiveNetworkInfo();
			sXsi.stop();
			if (sLdap != null) {
				sLdap.stop();
			}
			if (sEas != null) {
				sEas.stop();
			}
			shadowOf(cm).setActiveNetworkInfo(null);
		} else {
			sXsi.start(sXsiPort);
			if (sLdap != null) {
				sLdap.start(sLdapPort);
			}
			if (sEas != null) {
				sEas.start(sEasPort);
			}
			shadowOf(cm).setActiveNetworkInfo(mNetwork);
			mNetwork = null;
		}
		// The broadcast carries only EXTRA_NO_CONNECTIVITY, and only when going off, while
		// Android's CONNECTIVITY_ACTION also carries the network's info and type.
		Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (off) {
			i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		}
		mApp.sendBroadcast(i);
		return null;
	}

	private String shot(String file) throws Exception {
		if (top() == null) {
			return "nothing on screen";
		}
		List<View> ws = windows();
		Bitmap bm = Bitmap.createBitmap(ws.get(0).getWidth(), ws.get(0).getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		ws.get(0).draw(c);
		for (View dv : ws.subList(1, ws.size())) {
			c.drawColor(0x99000000);
			c.save();
			c.translate((bm.getWidth() - dv.getWidth()) / 2f, (bm.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return "saved " + new File(file).getAbsolutePath() + " (" + bm.getWidth() + "x" + bm.getHeight() + ")";
	}

	// ---- printing the screen ----

	private void print() {
		StringBuilder sb = new StringBuilder();
		Entry t = top();
		if (t == null) {
			sb.append("=== the app is closed ('open' starts it) ===\n");
		} else {
			sb.append("=== ").append(t.a.getClass().getSimpleName()).append(" \"").append(t.a.getTitle()).append("\" ===\n");
			List<EditText> f = new ArrayList<EditText>();
			fields(t.a.getWindow().getDecorView(), f);
			dump(t.a.getWindow().getDecorView(), "  ", sb, f);
			StringBuilder items = new StringBuilder();
			Menu m = options(t.a);
			for (int i = 0; i < m.size(); i++) {
				if (m.getItem(i).isVisible()) {
					items.append(items.length() > 0 ? " | " : "").append(m.getItem(i).getTitle());
				}
			}
			if (items.length() > 0) {
				sb.append("  menu: ").append(items).append('\n');
			}
			for (Dialog d : dialogs()) {
				sb.append("  --- dialog ").append(d.getClass().getSimpleName()).append(" ---\n");
				List<EditText> df = new ArrayList<EditText>();
				fields(d.getWindow().getDecorView(), df);
				dump(d.getWindow().getDecorView(), "    ", sb, df);
			}
		}
		if (ShadowToast.shownToastCount() > 0) {
			Toast toast = ShadowToast.getLatestToast();
			String text = ShadowToast.getTextOfLatestToast();
			if (text == null && toast != null && toast.getView() != null) {
				StringBuilder tv = new StringBuilder();
				texts(toast.getView(), tv);
				text = tv.toString();
			}
			sb.append("  last toast: \"").append(text).append('"')
					.append(ShadowToast.shownToastCount() != mToasts ? " (new)" : "").append('\n');
			mToasts = ShadowToast.shownToastCount();
		}
		if (mOutside != null) {
			sb.append("  last started outside the app: ").append(mOutside).append(mNewOutside ? " (new)" : "").append('\n');
			mNewOutside = false;
		}
		System.out.print(sb);
		System.out.flush();
	}

	private static boolean visible(View v) {
		if (!v.isShown()) {
			return false;
		}
		Rect r = new Rect();
		return v.getRootView().getWidth() == 0 || (v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(r));
	}

	/** Prints v and what it holds; a text field without an id is named by its place in fields (#N). */
	private static void dump(View v, String indent, StringBuilder sb, List<EditText> fields) {
		if (!visible(v)) {
			return;
		}
		String id = idName(v);
		if (id == null && fields.contains(v)) {
			id = String.valueOf(fields.indexOf(v) + 1);
		}
		boolean group = v instanceof ViewGroup;
		StringBuilder line = new StringBuilder();
		line.append(id != null ? "#" + id + " " : "").append(type(v));
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			line.append(" \"").append(tv.getText()).append('"');
			if (tv.getText().length() == 0 && tv.getHint() != null) {
				line.append(" hint \"").append(tv.getHint()).append('"');
			}
		} else if (v.getContentDescription() != null) {
			line.append(" \"").append(v.getContentDescription()).append('"');
		}
		if (v instanceof Checkable) {
			line.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
		}
		if (!v.isEnabled()) {
			line.append(" (disabled)");
		}
		if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			sb.append(indent).append(line).append(' ').append(av.getCount()).append(" rows\n");
			for (int i = 0; i < av.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(av.getChildAt(i), row);
				sb.append(indent).append("    [").append(av.getFirstVisiblePosition() + i).append("] ").append(row).append('\n');
			}
			return;
		}
		boolean show;
		if (group) {
			show = (id != null && !id.startsWith("android:")) || (v.isClickable() && v.isEnabled());
		} else {
			show = id != null && !id.startsWith("android:") || v.isClickable() || v instanceof ProgressBar
					|| (v instanceof TextView && ((TextView) v).getText().length() > 0);
		}
		if (show) {
			sb.append(indent).append(line).append('\n');
		}
		for (int i = 0; group && i < ((ViewGroup) v).getChildCount(); i++) {
			dump(((ViewGroup) v).getChildAt(i), show ? indent + "  " : indent, sb, fields);
		}
	}

	/** The visible texts (and check marks) under v, joined with " | ". */
	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String s = null;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			s = ((TextView) v).getText().toString().trim();
		}
		if (v instanceof Checkable) {
			s = (s == null ? "" : s + " ") + (((Checkable) v).isChecked() ? "[x]" : "[ ]");
		}
		if (s != null) {
			sb.append(sb.length() > 0 ? " | " : "").append(s.replace('\n', ' '));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	private static String type(View v) {
		String n = v.getClass().getSimpleName();
		return n.isEmpty() ? v.getClass().getSuperclass().getSimpleName() : n;
	}

	private static String idName(View v) {
		String n = v.getId() == View.NO_ID ? null : resName(v.getId());
		return "android:button1".equals(n) ? "positive" : "android:button2".equals(n) ? "negative"
				: "android:button3".equals(n) ? "neutral" : n;
	}

	private static String resName(int id) {
		if ((id >>> 24) == 0) {
			return null;
		}
		try {
			android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
			String pkg = res.getResourcePackageName(id);
			return ("android".equals(pkg) ? "android:" : "") + res.getResourceEntryName(id);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
