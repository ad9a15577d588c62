/*
 * Thin pass-throughs to android.util.Log, plus a tag helper that returns a class's simple name.
 */
package com.belrito.android.utils;

/**
 * The library's log wrapper over android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}

	/**
	 * ApplicationVersion builds its error-log tag with this.
	 */
	public static String getTagClient(Class<?> cls) {
		return cls.getSimpleName();
	}
}
