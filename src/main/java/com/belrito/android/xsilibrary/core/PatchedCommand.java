package com.belrito.android.xsilibrary.core;

/**
 * One patchedCommand of GET /versions: a command uri and its version value.
 */
public class PatchedCommand {

	private String mUri;
	private String mVersion;

	/**
	 * Either value may be null when its element is missing or nil.
	 */
	public PatchedCommand(String uri, String version) {
		mUri = uri;
		mVersion = version;
	}

	public String getUri() {
		return mUri;
	}

	public String getVersion() {
		return mVersion;
	}
}
