/*
 * One BroadWorks Anywhere location: its number, description and per-location flags.
 * BroadWorksAnywhereData counts the whole service as enabled while any location's active flag is
 * set.
 */
package com.belrito.android.xsilibrary.core;

public class BroadWorksAnywhereLocData {

	private boolean bActive;
	private boolean bAnswerConfirmation;
	private boolean bCallControl;
	private boolean bUseDiversionInhibitor;
	private String mDescription;
	/**
	 * Used as the last segment of the location URL. To change it, the update request takes the old
	 * number separately, so keep the old value until that request is done.
	 */
	private String mTelephoneNumber;

	public boolean isActive() {
		return bActive;
	}

	public void setActive(boolean active) {
		bActive = active;
	}

	public boolean hasAnswerConfirmation() {
		return bAnswerConfirmation;
	}

	public void setAnswerConfirmation(boolean answerConfirmation) {
		bAnswerConfirmation = answerConfirmation;
	}

	public boolean hasCallControl() {
		return bCallControl;
	}

	public void setCallControl(boolean callControl) {
		bCallControl = callControl;
	}

	public boolean useDiversionInhibitor() {
		return bUseDiversionInhibitor;
	}

	public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
		bUseDiversionInhibitor = useDiversionInhibitor;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getTelephoneNumber() {
		return mTelephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		mTelephoneNumber = telephoneNumber;
	}
}
