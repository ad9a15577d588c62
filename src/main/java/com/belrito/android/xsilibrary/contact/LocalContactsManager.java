/*
 * Reads the device phone book through the content resolver and turns it into ContactInfo entries,
 * one per distinct number of each named contact, and maps a phone number back to a contact name.
 * Three maps keyed by contact ID (numbers, names, emails) live on the single shared instance and
 * are rebuilt together. Listing all contacts reloads them first, while a name search reads them as
 * they stand and reloads them only when its first result is null or empty. Number-to-name lookups
 * skip the maps and query the provider directly, first through PhoneLookup and then through the
 * Phone filter, retrying with rewritten prefixes.
 */
package com.belrito.android.xsilibrary.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class LocalContactsManager {

	private static final String TAG = Log.getTagClient(LocalContactsManager.class);

	/**
	 * volatile is what makes the double-checked locking in getInstance work: another thread cannot
	 * see a non-null reference to a half-built instance.
	 */
	private static volatile LocalContactsManager instance;

	private ContentResolver resolver;

	private static final String[] PEOPLE_PROJECTION = new String[] { Contacts._ID, Contacts.DISPLAY_NAME,
			Contacts.HAS_PHONE_NUMBER };
	/**
	 * Keeps only contacts that have a phone number; both the full contact query and the name
	 * search use it.
	 */
	private static final String PEOPLE_SELECTION = Contacts.HAS_PHONE_NUMBER + " = 1";

	private static final String[] PHONE_LOOKUP_PROJECTION = new String[] { PhoneLookup.NUMBER, PhoneLookup.TYPE,
			PhoneLookup.DISPLAY_NAME };

	/**
	 * Serves both the number filter lookup, which reads NUMBER and DISPLAY_NAME, and
	 * populatePhonesMap, which also needs CONTACT_ID, TYPE and LABEL.
	 */
	private static final String[] PHONE_PROJECTION = new String[] { CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.NUMBER,
			CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL, CommonDataKinds.Phone.DISPLAY_NAME };

	/**
	 * A contact ID gets a key only once it has at least one non-blank number, so this map decides
	 * which contacts createAllLocalContactsList can emit.
	 */
	private HashMap<Long, ArrayList<UCPhoneNumber>> localNumbersMap = new HashMap<Long, ArrayList<UCPhoneNumber>>();
	private HashMap<Long, String> localContactNamesMap = new HashMap<Long, String>();

	/**
	 * Holds one address per contact; when a contact has several, the last non-empty one read wins.
	 */
	private HashMap<Long, String> localContactEmailsMap = new HashMap<Long, String>();

	/**
	 * Only the context from the first call is used, and only to obtain the resolver; later
	 * contexts are ignored.
	 */
	public static LocalContactsManager getInstance(Context context) {
		if (instance == null) {
			synchronized (LocalContactsManager.class) {
				if (instance == null) {
					instance = new LocalContactsManager(context);
				}
			}
		}
		return instance;
	}

	private LocalContactsManager(Context context) {
		this.resolver = context.getContentResolver();
	}

	/**
	 * A null or empty search lists every contact after reloading all maps. A non-empty search
	 * filters by name and returns an empty list, not null, when the cursor is null, an exception
	 * occurs, or the retry still yields null.
	 */
	public ArrayList<ContactInfo> populateLocalContacts(String search) {
		ArrayList<ContactInfo> localContactList = null;
		if (TextUtils.isEmpty(search)) {
			localContactList = createAllLocalContactsList();
		} else {
			try {
				Cursor cursor = searchInLocalContactsByName(search);
				if (cursor != null) {
					// Returns null when a matched ID has no cached name, for example before the
					// maps were ever loaded, which triggers the reload below.
					localContactList = createFilteredContactsList(cursor, search);
					// The cached maps may be stale, so reload them and try again.
					if (localContactList == null || localContactList.isEmpty()) {
						populatePhonesMap();
						populateContactNamesMap();
						populateContactEmailsMap();
						// The same cursor is reused; createFilteredContactsList rewinds it, so the
						// second pass reads every row again.
						localContactList = createFilteredContactsList(cursor, search);
					}
					cursor.close();
					if (localContactList != null) {
						return localContactList;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Caught exception in populateLocalContacts: ", e);
			}
			localContactList = new ArrayList<ContactInfo>();
		}
		return localContactList;
	}

	/**
	 * Returns "" for empty input; otherwise the PhoneLookup result, falling back to the Phone
	 * filter, which can leave null when neither finds a name.
	 */
	public String getContactNameByPhone(String tn) {
		String result = "";
		if (TextUtils.isEmpty(tn)) {
			return result;
		}

		result = searchWithPhoneLookupQuery(tn);
		if (TextUtils.isEmpty(result)) {
			result = searchWithPhoneQuery(tn);
		}
		return result;
	}

	/**
	 * Search the given telephone number in the phone book. Query through the
	 * {@link ContactsContract.PhoneLookup} data object.
	 * 
	 * @param tn
	 *            the phone number to be searched.
	 * @return local contact name. If not found then null or empty string.
	 */
	private String searchWithPhoneLookupQuery(String tn) {
		String result = getContactFromDBByPhoneLookup(tn);
		if (TextUtils.isEmpty(result)) {
			// Example: "0044201234567" is tried as is, then as "+44201234567", then as national
			// number 201234567, then as "0201234567".
			if (tn.startsWith("00")) {
				try {
					String temp = tn.replaceFirst("00", "+");
					result = getContactFromDBByPhoneLookup(temp);
					if (TextUtils.isEmpty(result)) {
						// Parsing uses the "+" form because the region is empty; the national
						// number is a long, so leading zeros are not kept and the next step adds a
						// single "0".
						temp = PhoneNumberUtil.getInstance().parse(temp, "").getNationalNumber() + "";
						result = getContactFromDBByPhoneLookup(temp);
						if (TextUtils.isEmpty(result)) {
							temp = "0" + temp;
							result = getContactFromDBByPhoneLookup(temp);
						}
					}

				} catch (NumberParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			} else if (tn.startsWith("+")) {
				try {
					// The input already starts with "+", so it is parsed as given after the "00"
					// form fails.
					String temp = tn.replaceFirst("\\+", "00");
					result = getContactFromDBByPhoneLookup(temp);
					if (TextUtils.isEmpty(result)) {
						temp = PhoneNumberUtil.getInstance().parse(tn, "").getNationalNumber() + "";
						result = getContactFromDBByPhoneLookup(temp);
						if (TextUtils.isEmpty(result)) {
							temp = "0" + temp;
							result = getContactFromDBByPhoneLookup(temp);
						}
					}
				} catch (NumberParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			} else if (tn.startsWith("0")) {
				// Since "00" is handled above, this removes a single leading zero, e.g.
				// "0201234567" becomes "201234567".
				String temp = tn.replaceFirst("0", "");
				result = getContactFromDBByPhoneLookup(temp);
			} else {
				// For a bare number only one alternate is tried, e.g. "201234567" becomes
				// "0201234567".
				String temp = "0" + tn;
				result = getContactFromDBByPhoneLookup(temp);
			}
		}
		return result;
	}

	/**
	 * Search the given telephone number in the phone book. Query through the
	 * {@link ContactsContract.CommonDataKinds.Phone#CONTENT_FILTER_URI}.
	 * 
	 * @param tn
	 *            the phone number to be searched.
	 * @return local contact name. If not found then null or empty string.
	 */
	private String searchWithPhoneQuery(String tn) {
		String result = getContactFromDBByPhone(tn);
		if (TextUtils.isEmpty(result)) {
			if (tn.startsWith("00")) {
				try {
					String temp = tn.replaceFirst("00", "+");
					result = getContactFromDBByPhone(temp);
					if (TextUtils.isEmpty(result)) {
						temp = PhoneNumberUtil.getInstance().parse(temp, "").getNationalNumber() + "";
						result = getContactFromDBByPhone(temp);
						if (TextUtils.isEmpty(result)) {
							temp = "0" + temp;
							result = getContactFromDBByPhone(temp);
						}
					}
				} catch (NumberParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			} else if (tn.startsWith("+")) {
				try {
					String temp = tn.replaceFirst("\\+", "00");
					result = getContactFromDBByPhone(temp);
					if (TextUtils.isEmpty(result)) {
						temp = PhoneNumberUtil.getInstance().parse(tn, "").getNationalNumber() + "";
						result = getContactFromDBByPhone(temp);
						if (TextUtils.isEmpty(result)) {
							temp = "0" + temp;
							result = getContactFromDBByPhone(temp);
						}
					}
				} catch (NumberParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			} else if (tn.startsWith("0")) {
				String temp = tn.replaceFirst("0", "");
				result = getContactFromDBByPhone(temp);
			} else {
				String temp = "0" + tn;
				result = getContactFromDBByPhone(temp);
			}
		}
		return result;
	}

	/**
	 * Returns null when the cursor is null or empty, no row qualifies, or any exception is thrown
	 * (logged).
	 */
	private String getContactFromDBByPhoneLookup(String search) {
		String result = null;
		try {
			Cursor cursor = searchInLocalContactsByPhoneLookup(search);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// The length counts the whole string, so "+12345" already takes the first
						// row.
						if (search.length() >= 6) {
							// Numbers of six or more digits take the first
							// match; shorter ones must match exactly.
							result = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
							break;
						}

						String number = cursor.getString(cursor.getColumnIndex(PhoneLookup.NUMBER));
						// Separators are stripped from the stored number, so a stored "12-34"
						// matches a search of "1234".
						if (number != null && search.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(number))) {
							result = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
							break;
						}
						result = null;
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Caught exception in getContactByPhone: ", e);
		}
		return result;
	}

	/**
	 * Mirrors getContactFromDBByPhoneLookup, but reads the Phone columns from the Phone filter
	 * query.
	 */
	private String getContactFromDBByPhone(String search) {
		String result = null;
		try {
			Cursor cursor = searchInLocalContactsByPhone(search);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (search.length() >= 6) {
							// Numbers of six or more digits take the first
							// match; shorter ones must match exactly.
							result = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
							break;
						}

						String number = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));

						if (number != null && search.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(number))) {
							result = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
							break;
						}
						result = null;
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Caught exception in getContactByPhone: ", e);
		}
		return result;
	}

	/**
	 * Rebuilds localNumbersMap from every phone data row. Null or whitespace-only numbers are
	 * skipped, and whether two entries count as duplicates depends on UCPhoneNumber's equals.
	 */
	private void populatePhonesMap() {
		localNumbersMap.clear();

		Cursor phonesCursor = getNumbersDB();

		if (phonesCursor != null) {
			int phoneNumberIndex = phonesCursor.getColumnIndex(Phone.NUMBER);
			int phoneContactIDIndex = phonesCursor.getColumnIndex(Phone.CONTACT_ID);
			int phoneTypeIndex = phonesCursor.getColumnIndex(Phone.TYPE);
			int phoneLabelIndex = phonesCursor.getColumnIndex(Phone.LABEL);

			// Rewinding before the loop makes the first moveToNext land on the first row.
			phonesCursor.moveToPosition(-1);

			while (phonesCursor.moveToNext()) {
				long idPhone = phonesCursor.getLong(phoneContactIDIndex);
				String tn = phonesCursor.getString(phoneNumberIndex);
				if (TextUtils.isEmpty(tn) || TextUtils.isEmpty(tn.trim())) {
					continue;
				}
				int phoneType = phonesCursor.getInt(phoneTypeIndex);
				String phoneLabel = phonesCursor.getString(phoneLabelIndex);

				ArrayList<UCPhoneNumber> userPhones = localNumbersMap.get(idPhone);
				UCPhoneNumber number = new UCPhoneNumber(tn, phoneType, phoneLabel);

				// If the current contact has no saved numbers, then create
				// new ArrayList and add the current number to it.
				if (userPhones == null) {
					userPhones = new ArrayList<UCPhoneNumber>();
				}

				// If the current number hasn't been added - add it, otherwise
				// move to the next.
				if (!userPhones.contains(number)) {
					userPhones.add(number);
					/*
					 * The user phones list is updated and changes need to be
					 * saved into the hash map.
					 */
					localNumbersMap.put(idPhone, userPhones);
				}
			}
			phonesCursor.close();
		}
	}

	/**
	 * Rebuilds the name map from contacts with a phone number; a null name is stored as is and
	 * later treated as missing.
	 */
	private void populateContactNamesMap() {
		localContactNamesMap.clear();

		Cursor contactCursor = getAllLocalContacts();
		if (contactCursor != null) {
			int nameColIndex = contactCursor.getColumnIndex(Contacts.DISPLAY_NAME);
			int contactIDColIndex = contactCursor.getColumnIndex(Contacts._ID);
			contactCursor.moveToPosition(-1);
			// Iterate trough the cursor and build the hash map with all the
			// local contacts that have a phone number.
			while (contactCursor.moveToNext()) {

				String name = contactCursor.getString(nameColIndex);
				long contactID = contactCursor.getLong(contactIDColIndex);
				localContactNamesMap.put(contactID, name);

			}
			contactCursor.close();
		}
	}

	/**
	 * Runs one email query per contact, including contacts without numbers. A failure for one
	 * contact is logged and that contact's cursor closed before moving to the next.
	 */
	private void populateContactEmailsMap() {
		localContactEmailsMap.clear();
		Cursor email = null;
		Cursor cur = null;
		try {
			cur = resolver.query(Contacts.CONTENT_URI, null, null, null, null);
			if (cur.getCount() > 0)
				while (cur.moveToNext()) {
					try {
						String id = cur.getString(cur.getColumnIndex(android.provider.ContactsContract.Contacts._ID));
						email = resolver.query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + " = ?",
								new String[] { id }, null);
						while (email.moveToNext()) {
							String emailStr = email.getString(email.getColumnIndex(CommonDataKinds.Email.DATA));
							if (emailStr != null && !emailStr.equals("")) {
								// Each non-empty address overwrites the previous one stored for
								// this ID.
								localContactEmailsMap.put(Long.parseLong(id), emailStr);
							}

						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					} finally {
						if (email != null) {
							email.close();
						}
					}
				}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Reloads all three maps, then emits one entry per number. A contact with two numbers yields
	 * two entries sharing name and email. Contacts without a name, or without any number in
	 * localNumbersMap, produce nothing.
	 */
	private ArrayList<ContactInfo> createAllLocalContactsList() {
		populateContactNamesMap();
		populatePhonesMap();
		populateContactEmailsMap();
		ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
		// Get all the contact IDs from the phones map.
		Set<Long> keySet = localNumbersMap.keySet();
		// For every contact get its name and numbers and contruct a contact
		// object.
		for (Long key : keySet) {
			String email = localContactEmailsMap.get(key);
			String name = localContactNamesMap.get(key);

			// If the current contact has no name, then move to the next one.
			if (TextUtils.isEmpty(name)) {
				continue;
			}

			// Get all numbers for the current contacts
			ArrayList<UCPhoneNumber> numbers = localNumbersMap.get(key);
			// Create contact object for one of the contact's numbers.
			for (UCPhoneNumber number : numbers) {
				ContactInfo temp = new ContactInfo();
				temp.setDisplayName(name);
				temp.setLocalNumber(number);
				temp.setType(2);
				temp.setEmailAddress(email);
				contactList.add(temp);
			}
		}
		return contactList;
	}

	/**
	 * Rewinds the cursor so it can be walked twice. If any row's ID has no cached name, the
	 * entries built so far are dropped and null is returned to signal stale maps.
	 */
	private ArrayList<ContactInfo> createFilteredContactsList(Cursor cursor, String search) {
		ArrayList<ContactInfo> localContactList = new ArrayList<ContactInfo>();
		cursor.moveToPosition(-1);
		int contactIDIndex = cursor.getColumnIndex(Contacts._ID);
		// Both sides are lowercased with the default locale, so "ann" matches "Joanna"; rows
		// failing this check or without numbers are skipped.
		String searchLC = search.toLowerCase();
		while (cursor.moveToNext()) {
			long id = cursor.getLong(contactIDIndex);
			String displayName = localContactNamesMap.get(id);

			if (TextUtils.isEmpty(displayName)) {
				localContactList = null;
				break;
			}

			// Get the numbers of the current contact.
			ArrayList<UCPhoneNumber> numbers = localNumbersMap.get(id);
			// Get only numbers, which display name contains the given search
			// string.
			if (numbers != null && displayName.toLowerCase().contains(searchLC)) {
				String email = localContactEmailsMap.get(id);
				// Now get only the set up numbers for the current contact.
				for (UCPhoneNumber number : numbers) {
					ContactInfo temp = new ContactInfo();
					temp.setDisplayName(displayName);
					temp.setLocalNumber(number);
					temp.setType(2);
					temp.setEmailAddress(email);
					localContactList.add(temp);
				}
			}
		}
		return localContactList;
	}

	private Cursor getAllLocalContacts() {
		return resolver.query(Contacts.CONTENT_URI, PEOPLE_PROJECTION, PEOPLE_SELECTION, null, null);
	}

	private Cursor searchInLocalContactsByPhoneLookup(String search) {
		// Uri.encode escapes characters such as "+" and spaces so the number is a single path
		// segment.
		Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(search));
		return resolver.query(contactUri, PHONE_LOOKUP_PROJECTION, null, null, null);
	}

	private Cursor searchInLocalContactsByPhone(String number) {
		Uri contactUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(number));
		return resolver.query(contactUri, PHONE_PROJECTION, null, null, null);
	}

	/**
	 * Returns only the _ID column, which is the one createFilteredContactsList reads.
	 */
	private Cursor searchInLocalContactsByName(String name) {
		Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(name));
		return resolver.query(contactUri, new String[] { Contacts._ID }, PEOPLE_SELECTION, null, null);
	}

	/**
	 * No selection is applied, so every phone data row is returned.
	 */
	private Cursor getNumbersDB() {
		return resolver.query(Phone.CONTENT_URI, PHONE_PROJECTION, null, null, null);
	}
}
