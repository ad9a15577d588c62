/*
 * Holds the login and server settings that XsiRequestManager reads on every request; they are set
 * only by the constructor. The user name and password go with each call, and the user name is also
 * part of the user URL.
 */
package com.belrito.android.xsilibrary;

public class XsiCredentials {

	private String mUsername;
	private String mPassword;
	private String mServerUrl;
	/**
	 * When empty or null, XsiRequestManager uses default_actions_path instead.
	 */
	private String mXsiPath;
	/**
	 * Handed to the HttpRetriever when the request manager is built.
	 */
	private boolean bAllowAllHttpsCertificates;

	public XsiCredentials(String username, String password, String serverUrl, String xsiPath,
			boolean allowAllHttpsCertificates) {
		mUsername = username;
		mPassword = password;
		mServerUrl = serverUrl;
		mXsiPath = xsiPath;
		bAllowAllHttpsCertificates = allowAllHttpsCertificates;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getServerUrl() {
		return mServerUrl;
	}

	public String getXsiPath() {
		return mXsiPath;
	}

	public boolean isAllowAllHttpsCertificates() {
		return bAllowAllHttpsCertificates;
	}
}
