/*
 * One further location of sequential ring: the address to ring, how many rings it gets and whether
 * the answer must be confirmed. The builder writes these three fields into one locationN slot per
 * entry.
 */
package com.belrito.android.xsilibrary.core;

public class SequentialRingLocationData {

	private boolean bAnswerConfirmationRequired;
	private int mNumberOfRings;
	private String mAddress;

	public boolean isAnswerConfirmationRequired() {
		return bAnswerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		bAnswerConfirmationRequired = answerConfirmationRequired;
	}

	public int getNumberOfRings() {
		return mNumberOfRings;
	}

	public void setNumberOfRings(int numberOfRings) {
		mNumberOfRings = numberOfRings;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}
}
