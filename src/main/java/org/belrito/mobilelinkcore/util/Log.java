/*
 * Logging facade that forwards only e to android.util.Log; i, w, d and v discard their messages.
 */
package org.belrito.mobilelinkcore.util;

public class Log {
	
	/**
	 * Level values matching android.util.Log; none of the methods here read them, and LOG equals
	 * ERROR.
	 */
	static final int VERBOSE=2;
	static final int DEBUG=3;
	static final int INFO=4;
	static final int WARN=5;
	static final int ERROR=6;
	static final int LOG=6;

	public static void e(String tag, String string) {
		android.util.Log.e(tag,string);
	}
	// only errors are logged; the other levels are silenced
	public static void i(String tag, String string) {
	}
	public static void w(String tag, String string) {
	}
	public static void d(String tag, String string) {
	}
	public static void v(String tag, String string) {
	}
}
