/*
 * Serves the contacts URIs from SQLite tables and views built in onCreate. Queries go through
 * select, or through matching for phone filters and lookups, and each insert or delete notifies
 * Contacts.CONTENT_URI.
 */
package org.belrito.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), not part of the app:
 * Robolectric has none. Raw contacts and their data rows live in an in-memory SQLite database; each
 * raw contact is its own contact (same _id). Answers the URIs the app uses: contacts (+ /#/photo,
 * /filter/NAME), raw_contacts, data, data/phones (+ /filter/X), data/emails, phone_lookup/NUMBER.
 */
public class ContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT_PHOTO = 2, CONTACTS_FILTER = 3, RAW = 4, DATA = 5, PHONES = 6,
			PHONES_FILTER = 7, EMAILS = 8, LOOKUP = 9;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		sMatcher.addURI(a, "contacts", CONTACTS);
		sMatcher.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		sMatcher.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
		sMatcher.addURI(a, "raw_contacts", RAW);
		sMatcher.addURI(a, "data", DATA);
		sMatcher.addURI(a, "data/phones", PHONES);
		sMatcher.addURI(a, "data/phones/filter/*", PHONES_FILTER);
		sMatcher.addURI(a, "data/emails", EMAILS);
		sMatcher.addURI(a, "phone_lookup/*", LOOKUP);
	}
	private static final String NAME_OF = "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
			+ StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1)";
	private static final String[] SCHEMA = {
			"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
					+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
					+ " data15 BLOB)",
			"CREATE VIEW contacts AS SELECT r._id AS _id, " + NAME_OF + " AS display_name, EXISTS (SELECT 1 FROM data"
					+ " WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
					+ " (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Photo.CONTENT_ITEM_TYPE
					+ "' LIMIT 1) AS photo_id FROM raw_contacts r",
			"CREATE VIEW view_raw AS SELECT r._id AS _id, r._id AS contact_id, account_type, account_name, " + NAME_OF
					+ " AS display_name FROM raw_contacts r",
			"CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name AS display_name,"
					+ " c.has_phone_number AS has_phone_number, r.account_type AS account_type, r.account_name AS account_name"
					+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN contacts c ON c._id = r._id" };

	private SQLiteOpenHelper mHelper;

	/** Registers a fresh provider for com.android.contacts in the running Robolectric app. */
	public static ContactsProvider register() {
		return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with its mobile numbers through the ContentResolver; returns its id. */
	public static long addContact(String name, String... phones) {
		return addAccountContact(null, name, phones);
	}

	/** The same, its raw contact in an account of this type (null: none). */
	public static long addAccountContact(String accountType, String name, String... phones) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put(RawContacts.ACCOUNT_TYPE, accountType);
		long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
		v = new ContentValues();
		v.put(StructuredName.RAW_CONTACT_ID, id);
		v.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		for (String phone : phones) {
			v = new ContentValues();
			v.put(Phone.RAW_CONTACT_ID, id);
			v.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			v.put(Phone.NUMBER, phone);
			v.put(Phone.TYPE, Phone.TYPE_MOBILE);
			cr.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		return id;
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String filter = uri.getLastPathSegment();
		switch (sMatcher.match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACT_PHOTO:
			return select(db, "data", projection, "raw_contact_id = ? AND mimetype = ?",
					new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE }, selection, selectionArgs, sortOrder);
		case CONTACTS_FILTER:
			return select(db, "contacts", projection, "display_name LIKE ?", new String[] { "%" + filter + "%" }, selection,
					selectionArgs, sortOrder);
		case RAW:
			return db.query("view_raw", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA:
			return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES:
		case EMAILS:
			return select(db, "view_data", projection, "mimetype = ?", new String[] {
					sMatcher.match(uri) == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE }, selection,
					selectionArgs, sortOrder);
		case PHONES_FILTER:
			return matching(select(db, "view_data", null, "mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE }, selection,
					selectionArgs, sortOrder), projection, filter, false);
		case LOOKUP:
			// PhoneLookup rows: _id is the contact's id, the number columns are named number/type/label.
			return matching(db.rawQuery("SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label"
					+ " FROM view_data WHERE mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE }), projection, filter, true);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static Cursor select(SQLiteDatabase db, String table, String[] projection, String where, String[] whereArgs,
			String selection, String[] selectionArgs, String sortOrder) {
		ArrayList<String> args = new ArrayList<String>();
		for (String s : whereArgs) {
			args.add(s);
		}
		if (selection != null) {
			where = "(" + where + ") AND (" + selection + ")";
			for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
				args.add(selectionArgs[i]);
			}
		}
		return db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
	}

	/**
	 * Keeps the phone rows whose number equals the filter (PhoneNumberUtils' loose compare) or, for
	 * the Phone filter, whose number starts with its digits or whose name starts with it.
	 */
	private static Cursor matching(Cursor c, String[] projection, String filter, boolean lookup) {
		String[] cols = projection != null ? projection : c.getColumnNames();
		MatrixCursor out = new MatrixCursor(cols);
		String digits = PhoneNumberUtils.stripSeparators(filter);
		String lower = filter.toLowerCase(Locale.ROOT);
		int num = c.getColumnIndex(lookup ? "number" : Phone.NUMBER);
		int name = c.getColumnIndex("display_name");
		while (c.moveToNext()) {
			String n = c.getString(num);
			String d = c.getString(name);
			boolean hit = n != null && PhoneNumberUtils.compare(n, filter);
			if (!lookup && !hit) {
				hit = (n != null && digits.length() > 0 && PhoneNumberUtils.stripSeparators(n).startsWith(digits))
						|| (d != null && d.toLowerCase(Locale.ROOT).startsWith(lower));
			}
			if (hit) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					int k = c.getColumnIndex(cols[i]);
					row[i] = k < 0 ? null : c.getType(k) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(k) : c.getString(k);
				}
				out.addRow(row);
			}
		}
		c.close();
		return out;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sMatcher.match(uri);
		// Only raw_contacts and data take inserts here, while Android's contacts provider also
		// inserts through other URIs, such as groups.
		if (match != RAW && match != DATA) {
			throw new IllegalArgumentException("Insert not supported on " + uri);
		}
		long id = mHelper.getWritableDatabase().insertOrThrow(match == RAW ? "raw_contacts" : "data", null, values);
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes are taken only on raw_contacts here, whereas Android's contacts provider also
		// deletes through the contacts and data URIs.
		if (sMatcher.match(uri) != RAW) {
			throw new IllegalArgumentException("Delete not supported on " + uri);
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String where = "_id IN (SELECT _id FROM view_raw" + (selection != null ? " WHERE " + selection : "") + ")";
		int n = db.delete("raw_contacts", where, selectionArgs);
		db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
		changed();
		return n;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, where Android's contacts provider returns the MIME type of the rows,
		// such as Contacts.CONTENT_TYPE.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws here, while Android's contacts provider updates contacts, raw
		// contacts and data rows.
		throw new UnsupportedOperationException("update " + uri);
	}
}
