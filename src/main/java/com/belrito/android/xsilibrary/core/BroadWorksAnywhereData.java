package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class BroadWorksAnywhereData {

	private boolean bAlertAllLocations;
	/**
	 * Starts empty, not null; setLocations can store null, which isEnabled treats as no locations.
	 */
	private ArrayList<BroadWorksAnywhereLocData> mLocations = new ArrayList<BroadWorksAnywhereLocData>();

	public boolean shouldAlertAllLocations() {
		return bAlertAllLocations;
	}

	public void setAlertAllLocations(boolean alertAllLocations) {
		bAlertAllLocations = alertAllLocations;
	}

	public ArrayList<BroadWorksAnywhereLocData> getLocations() {
		return mLocations;
	}

	public void setLocations(ArrayList<BroadWorksAnywhereLocData> locations) {
		mLocations = locations;
	}

	/**
	 * The service has no on/off of its own: it counts as enabled while any location is active.
	 */
	public boolean isEnabled() {
		// A null list or one with no active location counts as disabled.
		if (mLocations != null) {
			for (BroadWorksAnywhereLocData loc : mLocations) {
				if (loc.isActive()) {
					return true;
				}
			}
		}
		return false;
	}
}
