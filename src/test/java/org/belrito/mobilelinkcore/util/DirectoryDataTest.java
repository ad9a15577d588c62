/*
 * Checks how DirectoryData merges its enterprise and LDAP contact lists into allContacts.
 */
package org.belrito.mobilelinkcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;

import org.junit.Test;

public class DirectoryDataTest {

	private static ContactInfo contact(String name) {
		ContactInfo contact = new ContactInfo();
		contact.setDisplayName(name);
		return contact;
	}

	@Test
	public void contactsWithoutNameSortFirst() {
		DirectoryData data = new DirectoryData();
		data.entDirectories = new ArrayList<ContactInfo>();
		data.entDirectories.add(contact("Bob"));
		data.entDirectories.add(contact(null));
		data.entDirectories.add(contact("alice"));
		data.ldapContacts = new ArrayList<ContactInfo>();
		data.ldapContacts.add(contact(null));
		data.rebuildAllContacts();

		// All four contacts from both lists are kept and nameless ones come first. alice precedes
		// Bob although a plain string compare would put the capital B first, so names are ordered
		// ignoring case.
		assertEquals(4, data.allContacts.size());
		assertNull(data.allContacts.get(0).getDisplayName());
		assertNull(data.allContacts.get(1).getDisplayName());
		assertEquals("alice", data.allContacts.get(2).getDisplayName());
		assertEquals("Bob", data.allContacts.get(3).getDisplayName());
	}
}
