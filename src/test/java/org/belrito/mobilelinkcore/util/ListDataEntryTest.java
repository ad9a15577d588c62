/*
 * Checks the equality of ListDataEntry as a HashSet sees it.
 */
package org.belrito.mobilelinkcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

public class ListDataEntryTest {

	private static ListDataEntry entry(String name, String tn, String account) {
		ListDataEntry entry = new ListDataEntry();
		entry.name = name;
		entry.tn = tn;
		entry.account = account;
		return entry;
	}

	@Test
	public void equalEntriesFromOtherAccountsAreOneInASet() {
		HashSet<ListDataEntry> set = new HashSet<ListDataEntry>();
		set.add(entry("Jo Smith", "+12125550101", "Outlook"));
		// A name differing only in case, from another account, still finds the stored entry, so
		// equals and hashCode ignore the account and the name's case.
		assertTrue(set.contains(entry("jo smith", "+12125550101", "Google")));
	}

	@Test
	public void entriesWithoutNumberAccountOrNameGoInASet() {
		HashSet<ListDataEntry> set = new HashSet<ListDataEntry>();
		set.add(entry("Jo Smith", null, null));
		set.add(entry("Jo Smith", null, null));
		// an unknown caller: no name either
		set.add(entry(null, null, null));
		set.add(entry(null, null, null));
		// Four adds of two distinct entries give two members, so a null number, account and name
		// are compared without failing.
		assertEquals(2, set.size());
	}
}
