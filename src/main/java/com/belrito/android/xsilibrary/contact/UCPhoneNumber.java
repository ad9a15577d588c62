package com.belrito.android.xsilibrary.contact;

/**
 * One number of a device contact. Two are equal when their numbers are, so a contact holding the
 * same number twice (e.g. as mobile and as work) lists it once.
 */
public class UCPhoneNumber {

	private String mNumber;
	private int mPhoneType;
	private String mLabel;

	public UCPhoneNumber(String number, int phoneType, String label) {
		mNumber = number;
		mPhoneType = phoneType;
		mLabel = label;
	}

	public String getNumber() {
		return mNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UCPhoneNumber)) {
			return false;
		}
		String other = ((UCPhoneNumber) o).mNumber;
		// Only the number counts; type and label are ignored, so "555" as mobile equals "555" as
		// work.
		return mNumber == null ? other == null : mNumber.equals(other);
	}

	@Override
	public int hashCode() {
		// Matches equals: a null number hashes to 0, as does every other null number.
		return mNumber == null ? 0 : mNumber.hashCode();
	}
}
