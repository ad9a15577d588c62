/*
 * Time subclass whose toString renders a moment as a two-line label measured from the local start
 * of today: the today or yesterday string with the time, the weekday name within six days, or a
 * medium date followed by the time. The year is stripped from that date when it is the current
 * year. Strings come from the application context taken from XSIManager when each instance is
 * created.
 */
package org.belrito.mobilelinkcore.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.hkbn.mobileoffice.R;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.mobilelinkcore.manager.XSIManager;

public class CustomTime extends Time
{
    /**
     * Read at construction, so XSIManager must be set up before any CustomTime is created.
     */
    Context mContext = XSIManager.getInstance().getApplicationContext();

    public CustomTime()
    {
    }
    /**
     * Sets this time from the Date's epoch milliseconds.
     */
    public CustomTime(Date d)
    {
        set(d.getTime());
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        // reference point: start of today in the local timezone
        Time refTime = new Time();
        refTime.set(System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        refTime.switchTimezone(cal.getTimeZone().getID());
        refTime.normalize(false);

        // Zeroing the clock fields without normalizing makes refTime.toMillis return midnight
        // today, the base for the differences below.
        refTime.hour = 0;
        refTime.minute = 0;
        refTime.second = 0;

        Date d = new Date();
        d.setTime(toMillis(false));
        // This field check must come before the millisecond checks, since times after midnight
        // today give a negative difference that would otherwise pass as yesterday.
        if (this.year == refTime.year && this.month == refTime.month && this.monthDay == refTime.monthDay)
        {
            result.append(mContext.getString(R.string.today));
            result.append('\n');
            result.append(DateFormat.getTimeFormat(mContext).format(d));
        }
        else if ((refTime.toMillis(true) - this.toMillis(true)) < DateUtils.DAY_IN_MILLIS)
        {
            result.append(mContext.getString(R.string.yesterday));
            result.append('\n');
            result.append(DateFormat.getTimeFormat(mContext).format(d));
        }
        else if ((refTime.toMillis(true) - this.toMillis(true)) < DateUtils.DAY_IN_MILLIS * 6)
        {
            // %A is the full weekday name; the newline is part of the format string.
            result.append(this.format("%A\n"));
            result.append(DateFormat.getTimeFormat(mContext).format(d));
        }
        else
        {
            // omit the year for dates within the current year
            String temp = DateFormat.getMediumDateFormat(mContext).format(d);

            if (year == refTime.year)
            {
                temp = stripYear(temp, Integer.toString(year));
            }
            result.append(temp);

            result.append('\n');
            result.append(DateFormat.getTimeFormat(mContext).format(d));
        }
        return result.toString();
    }

    /**
     * Removes the year together with the run of separators (whitespace, comma, dot, slash, hyphen)
     * on one side of it; the first match is found and that exact text is then replaced wherever it
     * occurs. Returns the input unchanged when the year does not appear next to a separator.
     */
    private static String stripYear(String dateString, String yearStr)
    {
        String result = dateString;
        String pattern;
        Pattern r;
        Matcher m;

        pattern = "[\\s\\,./-]+" + yearStr + "|" + yearStr + "[\\s\\,./-]+";
        r = Pattern.compile(pattern);
        m = r.matcher(dateString);
        if (m.find())
        {
            result = result.replaceAll(m.group(0), "");
        }
        return result;
    }

}
