package com.belrito.android.xsilibrary.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogInfoTest {

	static CallLogInfo entry(String id, long time, int type) {
		CallLogInfo info = new CallLogInfo();
		info.setId(id);
		info.setName(id);
		info.setNumber(id);
		info.setTime(new Date(time));
		info.setType(type);
		return info;
	}

	@Test
	public void sortsNewestFirst() {
		CallLogInfo old = entry("old", 1000, CallLogInfo.PLACED);
		CallLogInfo mid = entry("mid", 2000, CallLogInfo.MISSED);
		CallLogInfo latest = entry("new", 3000, CallLogInfo.RECEIVED);
		ArrayList<CallLogInfo> list = new ArrayList<CallLogInfo>(Arrays.asList(mid, old, latest));
		Collections.sort(list);
		assertEquals(Arrays.asList(latest, mid, old), list);
	}

	@Test
	public void numberIsShownWithoutUriSchemeAndDomain() {
		CallLogInfo info = new CallLogInfo();
		assertEquals("", info.getNumber());
		info.setNumber("sip:+15551234@example.com");
		assertEquals("+15551234", info.getNumber());
		info.setNumber("tel:5551234");
		assertEquals("5551234", info.getNumber());
		info.setNumber("1001");
		assertEquals("1001", info.getNumber());
	}
}
