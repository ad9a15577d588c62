/*
 * One row of a call-log or directory list: name, number, account, a UTC time string, an IMP id and
 * a type. The label getters turn these into display text, substituting the unavailable string
 * resource (or "Unknown" for a directory number) when a field is null, and getCallLogLabel3 uses
 * CustomTime for the relative time. equals and hashCode agree on name, number and type compared
 * ignoring case, so entries can be deduplicated in hashed collections.
 */
package org.belrito.mobilelinkcore.util;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;

import com.hkbn.mobileoffice.R;

import java.util.Calendar;

import org.belrito.mobilelinkcore.manager.XSIManager;

public class ListDataEntry
{
	/**
	 * Values for type; the field defaults to 1, which is CALLLOG_MISSED.
	 */
	public static final int CALLLOG_ALL       = 0;
	public static final int CALLLOG_MISSED    = 1;
	public static final int CALLLOG_RECEIVED  = 2;
	public static final int CALLLOG_PLACED    = 3;

	public String name = null;
	public String tn = null;
	public String account = null;
	/**
	 * Expected as a UTC date and hours:minutes separated by a space, since getCallLogLabel3 turns
	 * it into RFC 3339 by inserting T and appending seconds and Z.
	 */
	public String time = null;	
    public String impId = null;
	public int type = 1;

    /**
     * The comparison is reversed, so a later-sorting time comes first, which means newest first
     * for times in that fixed-width form. Both times must be non-null and o must be a
     * ListDataEntry.
     */
    public int compareToTime(Object o)
    {
    	final ListDataEntry otherEntry = (ListDataEntry) o;
    	final String thisTime = this.time;
    	final String otherTime = otherEntry.time;

    	return otherTime.compareToIgnoreCase(thisTime);
    }

	/**
	 * Ascending case-insensitive name order; both names must be non-null and o must be a
	 * ListDataEntry.
	 */
	public int compareToName(Object o)
	{
		final ListDataEntry otherEntry = (ListDataEntry) o;
		final String thisName = this.name;
		final String otherName = otherEntry.name;

		return thisName.compareToIgnoreCase(otherName);
	}

	/**
	 * Names and numbers compare case-insensitively, two null names or numbers are equal, and the
	 * account is ignored.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean bEqual = false;

		if(this == o)
			bEqual = true;
		else if(o != null)
		{
			// Name test: both null, or both non-null and equal ignoring case; type and number are
			// compared only when it passes.
			if((this.name == null) ? (((ListDataEntry)o).name == null)
					: ((((ListDataEntry)o).name != null) && (this.name.compareToIgnoreCase(((ListDataEntry)o).name)==0)))
			{
				if(this.type == ((ListDataEntry)o).type)
				{
					if((this.tn == null)&&(((ListDataEntry)o).tn == null))
					{
						bEqual = true;
					}
					else if((this.tn == null)||(((ListDataEntry)o).tn == null))
					{
						bEqual = false;
					}
					else
						bEqual = this.tn.compareToIgnoreCase(((ListDataEntry)o).tn)==0;
				}
			}
		}

		return bEqual;
	}
	/**
	 * Uses what equals compares: name and number case-insensitively (null as 0), and the type.
	 */
	@Override
	public int hashCode()
	{
		int result = 17;

		result = 37 * result + hashIgnoreCase(name);
		result = 37 * result + hashIgnoreCase(tn);
		// Example: null name and number with type 2 give ((17*37)*37)*37 + 2 = 861101 + 2 =
		// 861103.
		result = 37 * result + type;

		return result;
	}

	// Equal for strings that compareToIgnoreCase finds equal: it compares each char mapped alike.
	private static int hashIgnoreCase(String s)
	{
		int h = 0;
		if(s != null)
			for(int i = 0; i < s.length(); i++)
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		return h;
	}

	/**
	 * Returns name, or the unavailable string resource when it is null.
	 */
	public String getCallLogLabel1()
	{
		StringBuilder builder = new StringBuilder();
		if(name != null)
			builder.append(name);
		else
			builder.append(XSIManager.getInstance().getApplicationContext().getString(R.string.unavailable));
		return builder.toString();
	}

	public String getCallLogLabel2()
	{
		StringBuilder builder = new StringBuilder();
		if(tn != null)
		{
        	String prefix = "";
	        String _tn = tn;
			// The leading '+' is taken off so the formatter sees only digits, then put back in
			// front of the result of formatNanpNumber, which formats in place.
			if(tn.length() > 0 && tn.charAt(0)=='+')
            {
                prefix="+";
                _tn = tn.substring(1);
            }

            Editable et = Editable.Factory.getInstance().newEditable(_tn);
            PhoneNumberUtils.formatNanpNumber(et);

            builder.append(prefix+et.toString());
		}
		else
			builder.append(XSIManager.getInstance().getApplicationContext().getString(R.string.unavailable));
		return builder.toString();
	}

	public String getCallLogLabel3()
	{
		final StringBuilder builder = new StringBuilder();

		// The tab is always written, so a null time yields a string holding only the tab.
		builder.append('\t');
		if(time != null)
		{
			String time2 = new String(time);

			// Example: a time made of a date, a space and hours:minutes becomes the date, T,
			// hours:minutes and :00.000Z, which parse3339 reads as UTC.
			time2 = time2.replace(' ', 'T');
			time2 = time2.concat(":00.000Z");

			CustomTime t = new CustomTime();
			t.parse3339(time2);
			//Convert to local timezone
			Calendar cal = Calendar.getInstance();
			// switchTimezone keeps the instant but moves the clock fields to local time, which
			// CustomTime.toString compares with local midnight.
			t.switchTimezone(cal.getTimeZone().getID());
			t.normalize(false);
			builder.append(t.toString());
		}
		return builder.toString();
	}

	/**
	 * Same as getCallLogLabel1: name, or the unavailable string resource.
	 */
	public String getDirectoryLabel1()
	{
		StringBuilder builder = new StringBuilder();
		if(name != null)
			builder.append(name);
		else
			builder.append(XSIManager.getInstance().getApplicationContext().getString(R.string.unavailable));
		return builder.toString();
	}

	/**
	 * Formats like getCallLogLabel2, but a null number shows the literal "Unknown" instead of the
	 * string resource.
	 */
	public String getDirectoryLabel2()
	{		
		StringBuilder builder = new StringBuilder();
		if(tn != null)
		{
	        	String prefix = "";
		        String _tn = tn;
			if(tn.length() > 0 && tn.charAt(0)=='+')
		        {
		                prefix="+";
		                _tn = tn.substring(1);
		        }

		        Editable et = Editable.Factory.getInstance().newEditable(_tn);
		        PhoneNumberUtils.formatNanpNumber(et);

		        builder.append(prefix+et.toString());
		}
		else
			builder.append("Unknown");
		return builder.toString();
	}

	public String getDirectoryLabel3()
	{
		StringBuilder builder = new StringBuilder();
		// No account gives an empty string.
		if(account != null)
			builder.append(account);
		return builder.toString();
	}
	
	/**
	 * Returns impId, or the unavailable string resource when it is null.
	 */
	public String getImpId()
	{
		StringBuilder builder = new StringBuilder();
		if(impId != null)
			builder.append(impId);
		else
			builder.append(XSIManager.getInstance().getApplicationContext().getString(R.string.unavailable));
		return builder.toString();
	}
}
