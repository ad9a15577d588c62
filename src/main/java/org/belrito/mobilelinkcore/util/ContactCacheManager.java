/*
 * Process-wide static cache of phone-lookup results keyed by number string. addContactEntry
 * creates the list and its map on first use, getContactEntry reads from them, and setList(null)
 * discards everything, after which the next add starts a fresh map. isEmpty reports only whether a
 * list object exists, so a list whose map is empty still counts as not empty.
 */
package org.belrito.mobilelinkcore.util;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ContactCacheManager
{

    private static ContactCacheList contactCacheList = null;

    public static ContactCacheList getList()
    {
        return contactCacheList;
    }

    public static void setList(ContactCacheList list)
    {
        contactCacheList = list;
    }
    public static boolean isEmpty()
    {
        return (contactCacheList == null);
    }

    /**
     * Returns null for a null number, when no list exists, or when the number has no entry; keys
     * must match exactly, so differently formatted forms of one number are separate entries.
     */
    public static ContactCacheEntry getContactEntry(String tnE164)
    {
        ContactCacheEntry result = null;

        if((tnE164 != null)&&(contactCacheList != null))
            result = contactCacheList.ContactCacheMap.get(tnE164);

        return result;
    }
    private static void initList()
    {
        contactCacheList = new ContactCacheList();
        contactCacheList.ContactCacheMap = new HashMap<String, ContactCacheEntry>();
    }

    public static boolean addContactEntry(String tnE164, String name, Long id, Bitmap bm)
    {
        boolean result = false;

        // Creating the list here lets the first add after a reset through setList(null) succeed.
        if(contactCacheList == null)
            initList();

        if((tnE164 != null)&&(contactCacheList != null))
        {
            ContactCacheEntry temp = new ContactCacheEntry();
            temp.name = name;
            temp.id = id;
            temp.bm = bm;
            // Adding a number again replaces its earlier entry.
            contactCacheList.ContactCacheMap.put(tnE164, temp);
            result = true;
        }

        return result;
    }
}
