package com.belrito.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationVersion {

	/**
	 * The versionName of the app's package, or "" when the package manager does not know it.
	 */
	public static String getApplicationVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName can be null, so callers always get a string and never null.
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			// The error is logged and the empty string returned; nothing is thrown.
			Log.e(Log.getTagClient(ApplicationVersion.class), e.getMessage(), e);
			return "";
		}
	}
}
