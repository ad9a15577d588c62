/*
 * BroadWorks Mobility settings as XsiRequestManager reads and writes them. In the release 20 or
 * later form, the request manager also gets or puts a mobile identity addressed by
 * mMobilePhoneNumber. The reply to that second request fills in more fields of this same object,
 * so it must follow the service request.
 */
package com.belrito.android.xsilibrary.core;

/**
 * phonesToRing is "Fixed", "Mobile" or "Both".
 */
public class BroadWorksMobilityData {

	private boolean bActive;
	/**
	 * When this is empty, the mobile identity request is skipped on both get and put, and only the
	 * service-level settings are exchanged.
	 */
	private String mMobilePhoneNumber;
	/**
	 * Kept as the raw string from the server; nothing here checks it against the three values.
	 */
	private String mPhonesToRing;
	private boolean bAlertClickToDialCalls;
	private boolean bAlertGroupPagingCalls;
	private boolean bCallControl;
	private boolean bUseDiversionInhibitor;
	private boolean bAnswerConfirmation;

	public boolean isActive() {
		return bActive;
	}

	public void setActive(boolean active) {
		bActive = active;
	}

	public String getMobilePhoneNumber() {
		return mMobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		mMobilePhoneNumber = mobilePhoneNumber;
	}

	public String getPhonesToRing() {
		return mPhonesToRing;
	}

	public void setPhonesToRing(String phonesToRing) {
		mPhonesToRing = phonesToRing;
	}

	public boolean toAlertClickToDialCalls() {
		return bAlertClickToDialCalls;
	}

	public void setToAlertClickToDialCalls(boolean alertClickToDialCalls) {
		bAlertClickToDialCalls = alertClickToDialCalls;
	}

	public boolean toAlertGroupPagingCalls() {
		return bAlertGroupPagingCalls;
	}

	public void setToAlertGroupPagingCalls(boolean alertGroupPagingCalls) {
		bAlertGroupPagingCalls = alertGroupPagingCalls;
	}

	public boolean hasCallControl() {
		return bCallControl;
	}

	public void setHasCallControl(boolean callControl) {
		bCallControl = callControl;
	}

	public boolean toUseDiversionInhibitor() {
		return bUseDiversionInhibitor;
	}

	public void setToUseDiversionInhibitor(boolean useDiversionInhibitor) {
		bUseDiversionInhibitor = useDiversionInhibitor;
	}

	public boolean hasAnswerConfirmation() {
		return bAnswerConfirmation;
	}

	public void setHasAnswerConfirmation(boolean answerConfirmation) {
		bAnswerConfirmation = answerConfirmation;
	}
}
