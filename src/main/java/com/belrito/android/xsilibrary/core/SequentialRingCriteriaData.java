/*
 * One named criterion of sequential ring and whether it is active; SequentialRingData counts the
 * service as enabled while any of these is active.
 */
package com.belrito.android.xsilibrary.core;

public class SequentialRingCriteriaData {

	private boolean bActive;
	private String mCriteriaName;

	public boolean isActive() {
		return bActive;
	}

	public void setActive(boolean active) {
		bActive = active;
	}

	public String getCriteriaName() {
		return mCriteriaName;
	}

	public void setCriteriaName(String criteriaName) {
		mCriteriaName = criteriaName;
	}
}
