/*
 * Holds the simultaneous ring settings: on or off, whether to skip ringing while already on a
 * call, and the locations rung together. The builder sends an empty or null location list as one
 * nil element.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class SimRingData {

	private boolean bEnabled;
	private boolean bDoNotRing;
	private ArrayList<SimRingLocData> mSimRingItems = new ArrayList<SimRingLocData>();

	public boolean isEnabled() {
		return bEnabled;
	}

	public void setEnabled(boolean enabled) {
		bEnabled = enabled;
	}

	public boolean isDoNotRing() {
		return bDoNotRing;
	}

	public void setDoNotRing(boolean doNotRing) {
		bDoNotRing = doNotRing;
	}

	public ArrayList<SimRingLocData> getSimRingItems() {
		return mSimRingItems;
	}

	public void setSimRingItems(ArrayList<SimRingLocData> simRingItems) {
		mSimRingItems = simRingItems;
	}
}
