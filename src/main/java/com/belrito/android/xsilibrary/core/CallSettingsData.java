package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The service names of GET /services. The id to name table is the app's (LoaderData
 * featureSetCommands and featureNames, paired by index), copied here so that the library does
 * not depend on the app; a name ending in " -" matches as a prefix ("Call Center - Basic").
 */
public class CallSettingsData {

	/**
	 * Paired with FEATURE_NAMES by index, so both arrays must keep the same length and order. The
	 * ids are not ascending: 214 comes after 218.
	 */
	private static final int[] FEATURE_IDS = { 200, 201, 202, 203, 204, 205, 206, 207, 208, 210,
			211, 213, 216, 217, 218, 214, 220, 221 };

	private static final String[] FEATURE_NAMES = { "Do Not Disturb",
			"Call Forwarding Always", "Call Forwarding No Answer",
			"Call Forwarding Busy", "Call Forwarding Not Reachable",
			"Remote Office", "Calling Line ID Delivery Blocking",
			"BroadWorks Anywhere", "BroadWorks Mobility", "Client License 19",
			"Simultaneous Ring Personal", "Sequential Ring", "Call Center -",
			"Basic Call Logs", "Enhanced Call Logs", "Voice Management",
			"Greetings", "Visual Voice Mail" };

	private ArrayList<String> mServices = new ArrayList<String>();

	public void addService(String name) {
		mServices.add(name);
	}

	public boolean isFeatureSupported(int featureId) {
		// An id not in the table, or one with no matching service, gives false.
		for (int i = 0; i < FEATURE_IDS.length; i++) {
			if (FEATURE_IDS[i] == featureId) {
				String featureName = FEATURE_NAMES[i];
				// Only a trailing " -" makes a prefix match. A service named "Call Center -
				// Premium" then matches too.
				boolean bPrefix = featureName.endsWith(" -");
				for (String service : mServices) {
					if (bPrefix ? service.startsWith(featureName) : service.equals(featureName)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
