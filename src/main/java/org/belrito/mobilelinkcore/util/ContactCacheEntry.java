/*
 * Holds one cached phone-lookup result, a display name, contact id and photo, all null until set.
 */
package org.belrito.mobilelinkcore.util;

import android.graphics.Bitmap;

public class ContactCacheEntry
{
    public String name;
    /**
     * ContactLookup treats a null id as a number it looked up without finding a contact.
     */
    public Long id;
    public Bitmap bm;

    public ContactCacheEntry()
    {
        this.name = null;
        this.id = null;
        this.bm = null;
    }
}
