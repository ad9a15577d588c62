/*
 * Splits a dotted baseline string into an integer major part, an integer minor part and a text
 * suffix, and holds the list of patched commands handed in with it; toString joins the three parts
 * back with dots.
 */
package com.belrito.android.xsilibrary.core;

import com.belrito.android.utils.Log;

import java.util.ArrayList;

public class BroadWorksVersion {

    public static final String TAG = BroadWorksVersion.class.getSimpleName();

    private int majorVersion;
    private int minorVersion;
    private String suffix;
    private ArrayList<PatchedCommand> patchedCommands;

    public BroadWorksVersion(String baselineString, ArrayList<PatchedCommand> thePatchedCommands) {
        patchedCommands = new ArrayList<PatchedCommand>();
        String[] splittedVersion = baselineString.split("\\.");
        if (splittedVersion.length > 0) {
            // The major part is parsed without a catch, so a non-numeric first part ends the
            // constructor with NumberFormatException, while a bad minor part is only logged and
            // leaves minorVersion at 0.
            majorVersion = Integer.parseInt(splittedVersion[0]);
        }
        if (splittedVersion.length > 1) {
            try {
                minorVersion = Integer.parseInt(splittedVersion[1]);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        if (splittedVersion.length > 2) {
            suffix = splittedVersion[2];
        }
        else {
            suffix = "";
        }
        patchedCommands = thePatchedCommands;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public String getSuffix() {
        return suffix;
    }

    public ArrayList<PatchedCommand> getPatchedCommands() {
        return patchedCommands;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Example: "20" gives major 20, minor 0 and suffix "", so this prints "20.0." with a
        // trailing dot.
        sb.append(majorVersion).append('.').append(minorVersion).append('.').append(suffix);
        return sb.toString();
    }

}
