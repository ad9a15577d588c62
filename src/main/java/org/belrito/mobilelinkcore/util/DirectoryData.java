/*
 * Holds contact lists per source (entDirectories, nativeContacts, exchangeContacts,
 * activesyncContacts, ldapContacts) and a merged allContacts built from them. Callers fill the
 * source lists and then call rebuildAllContacts, which concatenates them and sorts by display
 * name; clearAllContacts drops every list and resets the user count.
 */
package org.belrito.mobilelinkcore.util;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DirectoryData
{
    private final String TAG = getClass().getSimpleName();

    public ArrayList<ContactInfo> allContacts;
    public ArrayList<ContactInfo> entDirectories;
    public ArrayList<ContactInfo> nativeContacts;
    public ArrayList<ContactInfo> exchangeContacts;
    public ArrayList<ContactInfo> activesyncContacts;
    public ArrayList<ContactInfo> ldapContacts;
    /**
     * Left unchanged by rebuildAllContacts; only clearAllContacts resets it.
     */
    public int numOfEntUsers;

    public void clearAllContacts()
    {
        allContacts = null;
        entDirectories = null;
        nativeContacts = null;
        exchangeContacts = null;
        activesyncContacts = null;
        ldapContacts = null;
        numOfEntUsers = 0;
    }

    /**
     * A null source list is skipped. Each call builds a new list, so references taken to the
     * previous allContacts keep the old contents.
     */
    public void rebuildAllContacts()
    {
        int allTotal = 0;

        if (entDirectories != null)
            allTotal += entDirectories.size();

        if (nativeContacts != null)
            allTotal += nativeContacts.size();
        if (exchangeContacts != null)
            allTotal += exchangeContacts.size();
        if (activesyncContacts != null)
            allTotal += activesyncContacts.size();

        if (ldapContacts != null)
            allTotal += ldapContacts.size();
        // Presizing to the summed sizes avoids growth during addAll; for example lists of 3 and 4
        // entries plus three null lists give capacity 7.
        allContacts = new ArrayList<ContactInfo>(allTotal);
        if (entDirectories != null)
            allContacts.addAll(entDirectories);
        if (nativeContacts != null)
            allContacts.addAll(nativeContacts);

        if (exchangeContacts != null)
            allContacts.addAll(exchangeContacts);
        if (activesyncContacts != null)
            allContacts.addAll(activesyncContacts);
        if (ldapContacts != null)
            allContacts.addAll(ldapContacts);

        //Now sort the array with entries in alphabetical order
        Collections.sort(allContacts, new Comparator<ContactInfo>()
        {
            @Override
            public int compare(ContactInfo lhs, ContactInfo rhs)
            {
                // Entries without a name come before all named ones and compare equal to each
                // other.
                if (lhs == null || lhs.getDisplayName() == null || rhs == null || rhs.getDisplayName() == null)
                    return (rhs == null || rhs.getDisplayName() == null ? 1 : 0)
                            - (lhs == null || lhs.getDisplayName() == null ? 1 : 0);
                else
                    return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
            }

        });
    }
}
