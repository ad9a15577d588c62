/*
 * Checks the ordering, equality, hashing and number display of a single call log entry. The entry
 * helper is also used by the call log data tests to build entries whose id, name and number are
 * one string.
 */
package com.belrito.android.xsilibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogInfoTest {

	/**
	 * Uses one string for id, name and number, so a failing entry can be recognised by any of
	 * them; time is milliseconds since the epoch.
	 */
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
		// The natural order is newest first, so sorting 2000, 1000, 3000 gives 3000, 2000, 1000.
		Collections.sort(list);
		assertEquals(Arrays.asList(latest, mid, old), list);
	}

	@Test
	public void sortsEntriesWithoutTimeLast() {
		CallLogInfo old = entry("old", 1000, CallLogInfo.PLACED);
		CallLogInfo latest = entry("new", 3000, CallLogInfo.RECEIVED);
		CallLogInfo untimed = entry("untimed", 0, CallLogInfo.MISSED);
		// Clearing the time the helper set leaves an entry with a null time, which must sort after
		// every timed entry.
		untimed.setTime(null);
		ArrayList<CallLogInfo> list = new ArrayList<CallLogInfo>(Arrays.asList(old, latest, untimed));
		Collections.sort(list);
		assertEquals(Arrays.asList(latest, old, untimed), list);
	}

	@Test
	public void entriesWithoutTimeCompareEqualOrNot() {
		CallLogInfo untimed = entry("a", 0, CallLogInfo.MISSED);
		untimed.setTime(null);
		CallLogInfo same = entry("a", 0, CallLogInfo.MISSED);
		same.setTime(null);
		// An entry with no time is not equal to one at time 0, even though every other field
		// matches; two untimed entries with the same fields are equal.
		assertFalse(untimed.equals(entry("a", 0, CallLogInfo.MISSED)));
		assertTrue(untimed.equals(same));
	}

	@Test
	public void entriesWithUnsetFieldsHashAsTheyCompare() {
		CallLogInfo unnamed = new CallLogInfo();
		unnamed.setTime(new Date(1000));
		CallLogInfo emptyName = new CallLogInfo();
		emptyName.setTime(new Date(1000));
		emptyName.setName("");
		HashSet<CallLogInfo> set = new HashSet<CallLogInfo>();
		set.add(unnamed);
		// An unset name and an empty name must give the same hash, not only compare equal, or this
		// set lookup would miss.
		assertTrue(set.contains(emptyName));
	}

	@Test
	public void numberIsShownWithoutUriSchemeAndDomain() {
		CallLogInfo info = new CallLogInfo();
		// A new entry reports an empty string for its number, not null.
		assertEquals("", info.getNumber());
		// The "sip:" or "tel:" scheme and any "@domain" part are stripped; a bare number passes
		// through unchanged.
		info.setNumber("sip:+15551234@example.com");
		assertEquals("+15551234", info.getNumber());
		info.setNumber("tel:5551234");
		assertEquals("5551234", info.getNumber());
		info.setNumber("1001");
		assertEquals("1001", info.getNumber());
	}
}
