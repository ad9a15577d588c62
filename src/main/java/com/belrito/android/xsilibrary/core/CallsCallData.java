package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The call ids of GET /calls; the parser adds to the list.
 */
public class CallsCallData {

	private ArrayList<String> mCallIdList = new ArrayList<String>();

	/**
	 * Returns the list itself, not a copy. An entry is null when a call has no callId.
	 */
	public ArrayList<String> getCallIdList() {
		return mCallIdList;
	}
}
