/*
 * Maintains one placeholder contact in the device address book, stored under this module's own
 * account type, whose display name is the app name and which carries a custom-labelled phone
 * number and a photo. updateTempContact is the entry point: it removes an existing placeholder
 * through deleteTempContact and then calls createTempContact, which refuses to insert while any
 * contact name contains the app name. Inserts and deletes go through ContentResolver.applyBatch,
 * and a default photo, once encoded, is kept in a static stream for later calls.
 */
package org.belrito.mobilelinkcore.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.hkbn.mobileoffice.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.belrito.mobilelinkcore.manager.XSIManager;

public class ContactHelper
{

    private static final String TAG = "ContactHelper";
    public static final String ACCOUNT_TYPE = "com.belrito.mobilelink.contactmanager.ContactsAdder.ACCOUNT_TYPE";
    public static final String ACCOUNT_NAME = "com.belrito.mobilelink.contactmanager.ContactsAdder.ACCOUNT_NAME";
    /**
     * PNG bytes of the default photo, encoded by the first call that has no bitmap and reused by
     * later ones for the life of the process.
     */
    private static ByteArrayOutputStream streamDefault = null;

    /**
     * Inserts a raw contact whose structured name is the app name, a phone entry labelled with
     * label, and a photo. It returns without inserting when an existing contact's display name
     * contains the app name, so a caller replacing the placeholder must delete it first. Batch
     * failures are only printed, and the closing log line runs either way.
     */
    private static void createTempContact(XSIManager xsiManager, String label, String phone, Bitmap bm)
    {
        ContentResolver cr = XSIManager.getInstance().getContentResolver();
        String appName = xsiManager.getAppName();
        // see if already created
        Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, null);

        // The query has no selection, so every contact is scanned; the substring test also matches
        // other contacts whose names merely include the app name.
        if (cur != null && cur.getCount() > 0)
        {
            while (cur.moveToNext())
            {
                String display = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
                if (display != null)
                {
                    if (display.contains(appName))
                    {
                        Log.i(TAG, "The contact name: " + appName + " already exists");
                        // Closed here because the early return skips the close further down.
                        cur.close();
                        return;
                    }
                }
            }
        }
        if (cur != null)
        {
            cur.close();
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Operation 0 creates the raw contact and each later insert back-references its result, so
        // the data rows attach to the new raw contact; this operation must stay first in the list.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME).build());

        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, appName).build());

        // With TYPE_CUSTOM the provider uses LABEL as the number's type, so label becomes the
        // visible tag on the number.
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label).build());

        // Photo source order: the given bitmap, else the default encoded now and cached, else the
        // cached default bytes.
        ByteArrayOutputStream stream = null;
        if (bm != null)
        {
            stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        else if (streamDefault == null)
        {
            Bitmap bmDefault = null;
            stream = new ByteArrayOutputStream();
            // The smaller drawable is chosen when the memory class reported by XSIManager is at or
            // below this fixed threshold.
            if (xsiManager.getMemoryClass() <= 2131296258)
            {
                bmDefault = BitmapFactory.decodeResource(XSIManager.getInstance().getResources(),
                        R.drawable.callthrough_contact_mini);
            }
            else
            {
                bmDefault = BitmapFactory.decodeResource(XSIManager.getInstance().getResources(),
                        R.drawable.callthrough_contact);

            }
            bmDefault.compress(Bitmap.CompressFormat.PNG, 100, stream);
            streamDefault = stream;
        }
        else
        {
            stream = streamDefault;
        }
        if (stream != null)
        {
            // IS_SUPER_PRIMARY set to 1 makes this the contact's default photo.
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray()).build());

        }
        // Both provider exceptions are printed and not rethrown, so callers get no signal of
        // whether the contact was created.
        try
        {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (OperationApplicationException e)
        {
            e.printStackTrace();
        }
        Log.i(TAG, "Created a new contact with label: " + label + " and Phone No: " + phone);
    }

    /**
     * Replaces the placeholder: _name, or the app name when it is null, becomes the phone label
     * and phone its number. The query result only decides whether the delete runs; its rows are
     * never read.
     */
    public static void updateTempContact(XSIManager c, String _name, String phone, Bitmap bm)
    {
        String name;
        if (_name == null)
        {
            name = c.getAppName();
        }
        else
        {
            name = _name;
        }
        // Matches custom-type phone rows of this account whose contact display name is the app
        // name, not _name.
        String where = ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND "
                + ContactsContract.CommonDataKinds.Phone.TYPE + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? ";
        String[] params = new String[] { c.getAppName(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM), ACCOUNT_TYPE };

        ContentResolver cr = XSIManager.getInstance().getContentResolver();
        Cursor phoneCur = cr.query(ContactsContract.Data.CONTENT_URI, // Uri
                null, // projection
                where, // where clause
                params, null);

        // Any non-null cursor, empty or not, triggers the delete; with no matching contact the
        // delete removes nothing.
        if (phoneCur != null)
        {
            deleteTempContact(c.getAppName());
        }
        // Must come after the delete, because createTempContact skips insertion while a contact
        // whose name contains the app name still exists.
        createTempContact(c, name, phone, bm);
        if (phoneCur != null)
        {
            phoneCur.close();
        }
        Log.i(TAG, "Updated the phone number of '" + name + "' to: " + phone);
    }

    /**
     * Deletes, in one batch, every raw contact of ACCOUNT_TYPE whose primary display name equals
     * name exactly, together with its data rows.
     */
    public static void deleteTempContact(String name)
    {
        ContentResolver cr = XSIManager.getInstance().getContentResolver();
        String where = RawContacts.DISPLAY_NAME_PRIMARY + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? ";
        String[] params = new String[] { name, ACCOUNT_TYPE };
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(where, params)
                .build());
        try
        {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (OperationApplicationException e)
        {
            e.printStackTrace();
        }
        // Log here resolves to this package's Log, whose i does nothing, so this and the other
        // info lines in this class produce no output.
        Log.i("DialerActivity", "Deleted the contact with name '" + name + "'");
    }
}
