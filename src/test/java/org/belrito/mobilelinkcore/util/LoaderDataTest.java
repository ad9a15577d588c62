/*
 * Checks that LoaderData.copyFrom passes on absent unavailable codes as null.
 */
package org.belrito.mobilelinkcore.util;

import static org.junit.Assert.assertNull;

import com.belrito.android.xsilibrary.core.CallCenterData;

import org.junit.Test;

public class LoaderDataTest {

	@Test
	public void callCenterDataWithoutUnavailableCodesIsCopied() {
		// as CallCenterActivity starts while the call center data is not loaded
		CallCenterData callCenterData = new CallCenterData();
		// The first copy takes null as its source and must not throw.
		LoaderData.copyFrom(callCenterData, null);
		CallCenterData oldCallCenterData = new CallCenterData();
		LoaderData.copyFrom(oldCallCenterData, callCenterData);
		assertNull(oldCallCenterData.getUnavailableCodesData());
	}
}
