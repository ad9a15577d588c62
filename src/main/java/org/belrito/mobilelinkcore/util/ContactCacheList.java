/*
 * Wraps the map from number string to cached entry; the map starts null and ContactCacheManager
 * creates it.
 */
package org.belrito.mobilelinkcore.util;

import java.util.HashMap;

public class ContactCacheList
{
    public HashMap<String, ContactCacheEntry> ContactCacheMap;

    public ContactCacheList()
    {
        ContactCacheMap = null;
    }
}
