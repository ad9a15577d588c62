package com.belrito.android.xsilibrary.core;

/**
 * Shared by the simple services: Do Not Disturb, the four forwardings, Remote Office and
 * Calling Line ID Delivery Blocking. Members a service lacks stay false, null or 0.
 */
public class CallForwardData {

	private boolean bActive;
	private String mForwardNumber;
	private boolean bRingSplash;
	private int mNbRings;

	/**
	 * Only CallForwardingNoAnswer writes nbRings, and only DoNotDisturb and CallForwardingAlways
	 * write ringSplash. The forward number also holds the remote office number.
	 */
	public CallForwardData(boolean active, String forwardNumber, boolean ringSplash, int nbRings) {
		bActive = active;
		mForwardNumber = forwardNumber;
		bRingSplash = ringSplash;
		mNbRings = nbRings;
	}

	public boolean isActive() {
		return bActive;
	}

	public String getForwardNumber() {
		return mForwardNumber;
	}

	public boolean isRingSplashEnabled() {
		return bRingSplash;
	}

	public int getNbRings() {
		return mNbRings;
	}
}
