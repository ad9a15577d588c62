/*
 * A SAX handler that buffers the text of each element. Between the start and end of a Properties
 * element, it copies the name, phone and email fields into a new Contact. Each Contact is stored
 * when its Properties element closes, under the keys "0", "1" and so on, in the order the blocks
 * end.
 */
package org.belrito.mobilelinkcore.util.activesync;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an ActiveSync Search reply (as XML text) into Contacts, one per Result/Properties.
 */
public class ActiveSyncXMLParser extends DefaultHandler {
	private final Hashtable<String, Contact> mContacts = new Hashtable<String, Contact>();
	private final StringBuilder mText = new StringBuilder();
	private Contact mContact;
	private int mStatus = 0;

	public Hashtable<String, Contact> getContacts() {
		return mContacts;
	}

	/**
	 * @return 200 once the whole reply was read, whatever it held
	 */
	public int getStatus() {
		return mStatus;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		mText.setLength(0);
		// Namespace-aware parsers fill localName and others may leave it empty with only qName
		// set, so the name falls back to qName.
		if ("Properties".equals(localName.length() > 0 ? localName : qName)) {
			mContact = new Contact();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		String value = mText.toString();
		mText.setLength(0);
		// Text outside a Properties block is dropped.
		if (mContact == null) {
			return;
		}
		if ("DisplayName".equals(name)) {
			mContact.setDisplayName(value);
		} else if ("Phone".equals(name)) {
			// The Phone element is stored as the work phone.
			mContact.setWorkPhone(value);
		} else if ("MobilePhone".equals(name)) {
			mContact.setMobilePhone(value);
		} else if ("HomePhone".equals(name)) {
			mContact.setHomePhone(value);
		} else if ("EmailAddress".equals(name)) {
			mContact.setEmail(value);
		} else if ("Properties".equals(name)) {
			// The key is the count before insertion. A Contact is stored even when none of its
			// fields appeared.
			mContacts.put(String.valueOf(mContacts.size()), mContact);
			mContact = null;
		}
	}

	@Override
	public void endDocument() {
		// Set only when parsing reaches the end of the document, so 0 means the parse stopped
		// early.
		mStatus = 200;
	}
}
