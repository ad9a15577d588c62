/*
 * Holds the name and number of a call's remote party; XsiParser stores the number with any tel: or
 * sip: scheme and domain removed.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The remote party of one call.
 */
public class CallsCallDetailsData {

	private String mNumber;
	private String mName;

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
