/*
 * One simultaneous ring location: its address and whether the answer there must be confirmed, read
 * from and written as one simRingLocation element.
 */
package com.belrito.android.xsilibrary.core;

public class SimRingLocData {

	private boolean bAnswerConfirmationRequired;
	private String mAddress;

	public boolean isAnswerConfirmationRequired() {
		return bAnswerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		bAnswerConfirmationRequired = answerConfirmationRequired;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}
}
