/*
 * Holds the agent unavailable-code settings, which are two flags plus the codes and their
 * descriptions. XsiParser fills the lists with active codes only, and it puts the code itself in
 * the description list when a code has no description, so both lists keep the same length.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The codes and their descriptions are parallel lists, matched by index.
 */
public class CallCenterUnavailableCodesData {

	private boolean bEnableAgentUnavailableCodes;
	private boolean bForceUseOfAgentUnavailableCodes;
	/**
	 * Both lists start empty rather than null, so the fresh object that XsiParser attaches to
	 * call-center data can be iterated before the codes are read.
	 */
	private ArrayList<String> mUnavailableCodes = new ArrayList<String>();
	private ArrayList<String> mUnavailableDesc = new ArrayList<String>();

	public boolean isEnableAgentUnavailableCodes() {
		return bEnableAgentUnavailableCodes;
	}

	public void setEnableAgentUnavailableCodes(boolean enableAgentUnavailableCodes) {
		bEnableAgentUnavailableCodes = enableAgentUnavailableCodes;
	}

	public boolean isForceUseOfAgentUnavailableCodes() {
		return bForceUseOfAgentUnavailableCodes;
	}

	public void setForceUseOfAgentUnavailableCodes(boolean forceUseOfAgentUnavailableCodes) {
		bForceUseOfAgentUnavailableCodes = forceUseOfAgentUnavailableCodes;
	}

	public ArrayList<String> getUnavailableCodes() {
		return mUnavailableCodes;
	}

	/**
	 * This replaces the list reference, so the description list must be replaced with one of the
	 * same length, since entries are paired by index.
	 */
	public void setUnavailableCodes(ArrayList<String> unavailableCodes) {
		mUnavailableCodes = unavailableCodes;
	}

	public ArrayList<String> getUnavailableDesc() {
		return mUnavailableDesc;
	}

	public void setUnavailableDesc(ArrayList<String> unavailableDesc) {
		mUnavailableDesc = unavailableDesc;
	}
}
