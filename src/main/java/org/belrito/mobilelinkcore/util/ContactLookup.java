/*
 * Resolves a phone number to a contact's display name, id and photo when constructed, checking
 * ContactCacheManager before the contacts provider. On a cache miss it queries PhoneLookup, loads
 * the contact photo and then stores the outcome in the cache whether or not a contact was found,
 * so repeated lookups of an unknown number skip the provider until the cache is cleared. Fields
 * other than tnE164 stay null when nothing matches.
 */
package org.belrito.mobilelinkcore.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

public class ContactLookup
{
    public String tnE164;
    public String name;
    public Bitmap bitmap;
    public Long contactid;

    public ContactLookup(Context c, String _tn)
    {
        boolean bFoundInNative = false;
    	String nameFromNative = null;
        this.name = null;
        this.bitmap = null;
        this.contactid = null;
        this.tnE164 = _tn;

        ContactCacheEntry cacheEntry  = ContactCacheManager.getContactEntry(this.tnE164);
        // A cached entry with a null id records an earlier miss: no query runs, and name, bitmap
        // and contactid stay null.
        if(cacheEntry != null)
        {
            if(cacheEntry.id != null)
            {
                nameFromNative = cacheEntry.name;
                this.bitmap = cacheEntry.bm;
                this.contactid = cacheEntry.id;
                bFoundInNative = true;
            }

        }

        else
        {
            Uri lookupUri = null;
            Uri contactUri = null;
            
            ContentResolver cr = c.getContentResolver();
            Cursor contact = null;


            // A null or empty number leaves lookupUri null, so no query runs; an empty number is
            // then cached as a miss, while addContactEntry drops a null key.
            if (_tn != null && _tn.length() > 0)
            {
                lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(_tn));
            }

            if (cr != null && lookupUri != null)
            {
                contact = cr.query(lookupUri, new String[] {ContactsContract.Data._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null , null, null);
            }

            // Only the first matching row is used when several contacts share the number.
            if (contact != null && contact.moveToFirst())
            {
                this.contactid = contact.getLong(contact.getColumnIndex(ContactsContract.Data._ID));
                contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, this.contactid);
                nameFromNative = contact.getString(contact.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                bFoundInNative = true;
            }

            if (contactUri != null)
            {
                InputStream input =  ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
                if (input != null)
                {
                    this.bitmap = BitmapFactory.decodeStream(input);
                    try
                    {
                        input.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }

            if(contact != null)
                contact.close();

            // A miss is cached too, with null id and name, which the cache branch above then
            // recognises without querying again.
            ContactCacheManager.addContactEntry(this.tnE164, nameFromNative, this.contactid, bitmap);
        }
        if(bFoundInNative)
        {
        	this.name = nameFromNative;
        }
    }
    
}
