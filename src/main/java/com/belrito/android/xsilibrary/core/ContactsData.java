package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import java.util.ArrayList;

/**
 * One page of an enterprise directory search; the parser adds to the list.
 */
public class ContactsData {

	private ArrayList<ContactInfo> mEnterpriseContacts = new ArrayList<ContactInfo>();
	private int mTotalAvailableRecords;

	public ArrayList<ContactInfo> getEnterpriseContacts() {
		return mEnterpriseContacts;
	}

	/**
	 * The server's total for the whole search, which may exceed the contacts on this page. It is 0
	 * when absent or unreadable.
	 */
	public int getTotalAvailableRecords() {
		return mTotalAvailableRecords;
	}

	public void setTotalAvailableRecords(int totalAvailableRecords) {
		mTotalAvailableRecords = totalAvailableRecords;
	}
}
