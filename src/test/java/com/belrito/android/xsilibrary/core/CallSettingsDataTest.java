/*
 * Checks that each feature command id is reported as supported only when the service name at the
 * same index is added. Matching is exact, except for one feature that is matched by prefix.
 */
package com.belrito.android.xsilibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.belrito.mobilelinkcore.util.LoaderData;
import org.junit.Test;

public class CallSettingsDataTest {

	@Test
	public void eachFeatureIsSupportedByItsOwnServiceNameOnly() {
		int[] ids = LoaderData.featureSetCommands;
		// The id and name arrays are parallel; this guards the index pairing that the loop below
		// relies on.
		assertEquals(ids.length, LoaderData.featureNames.length);
		for (int i = 0; i < ids.length; i++) {
			CallSettingsData data = new CallSettingsData();
			data.addService(LoaderData.featureNames[i]);
			for (int j = 0; j < ids.length; j++) {
				assertEquals(LoaderData.featureNames[i] + " -> " + ids[j], i == j, data.isFeatureSupported(ids[j]));
			}
		}
	}

	@Test
	public void callCenterMatchesAsPrefixOthersExactly() {
		CallSettingsData data = new CallSettingsData();
		data.addService("Call Center Monitoring");
		data.addService("Client License 1");
		data.addService("Do Not Disturb Extra");
		// None of these names enables features 216, 210 or 200, so a longer name or a shared start
		// is not enough for them.
		assertFalse(data.isFeatureSupported(216));
		assertFalse(data.isFeatureSupported(210));
		assertFalse(data.isFeatureSupported(200));
		data.addService("Call Center - Premium");
		// A name that starts with "Call Center" enables 216 even with more text after it, but it
		// does not enable 209.
		assertTrue(data.isFeatureSupported(216));
		assertFalse(data.isFeatureSupported(209));
	}
}
