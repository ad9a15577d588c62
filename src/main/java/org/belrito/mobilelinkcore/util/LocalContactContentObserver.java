/*
 * ContentObserver that discards the whole contact lookup cache on any change it is notified of, so
 * later ContactLookup instances query the provider again.
 */
package org.belrito.mobilelinkcore.util;

import android.database.ContentObserver;

public class LocalContactContentObserver extends ContentObserver
{

    public LocalContactContentObserver()
    {
        super(null);
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);

        if(!ContactCacheManager.isEmpty())
        {
            ContactCacheManager.setList(null);
        }
    }
}
