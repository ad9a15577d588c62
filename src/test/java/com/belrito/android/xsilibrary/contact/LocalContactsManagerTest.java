/*
 * Checks, with a test contacts provider registered and filled, that the local contacts manager
 * filters contacts by a case-insensitive name search, lists one entry per phone number, leaves out
 * a contact with no number, and resolves a caller name from a number.
 */
package com.belrito.android.xsilibrary.contact;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.TreeSet;

import org.belrito.stubs.ContactsProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalContactsManagerTest {

	/**
	 * Builds a sorted set of "name number" strings, so the assertions do not depend on the order
	 * the manager returns; an exact duplicate would collapse into one.
	 */
	private static String names(ArrayList<ContactInfo> list) {
		TreeSet<String> s = new TreeSet<String>();
		for (ContactInfo c : list)
			s.add(c.getDisplayName() + " " + c.getDefaultNumber());
		return s.toString();
	}

	@Test
	public void listsSearchesAndNamesLocalContacts() {
		ContactsProvider.register();
		ContactsProvider.addContact("Ann Archer", "+442071234567");
		ContactsProvider.addContact("Ben Baker", "2025550122", "2025550123");
		ContactsProvider.addContact("No Phone");
		LocalContactsManager m = LocalContactsManager.getInstance(RuntimeEnvironment.getApplication());

		// a search before any listing reloads the caches and still finds the contact
		assertEquals("[Ben Baker 2025550122, Ben Baker 2025550123]", names(m.populateLocalContacts("BAK")));
		// An empty query matches every contact that has a number; the contact with no phone does
		// not appear.
		assertEquals("[Ann Archer +442071234567, Ben Baker 2025550122, Ben Baker 2025550123]",
				names(m.populateLocalContacts("")));
		assertEquals("[]", names(m.populateLocalContacts("zed")));

		assertEquals("Ben Baker", m.getContactNameByPhone("2025550123"));
		// the 00 form of a stored + number
		assertEquals("Ann Archer", m.getContactNameByPhone("00442071234567"));
		// An empty number gives an empty name, not null.
		assertEquals("", m.getContactNameByPhone(""));
	}
}
