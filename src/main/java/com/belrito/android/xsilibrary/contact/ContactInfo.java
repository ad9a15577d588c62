/*
 * A contact from any source, tagged by a type code, with the numbers it may be called at.
 * getDefaultNumber picks one number by a fixed priority, and the is* checks compare the code
 * stored by setType.
 */
package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

/**
 * A directory entry. Type codes: 1 enterprise directory, 2 device contact, 3 Exchange account
 * contact, 4 ActiveSync GAL, 5 LDAP.
 */
public class ContactInfo {

	/**
	 * Stays 0 until setType is called, so none of the is* checks is true before then.
	 */
	private int mType;
	private String mId;
	private String mDisplayName;
	private String mNumber;
	/**
	 * A device contact's number, tried only after mNumber.
	 */
	private UCPhoneNumber mLocalNumber;
	private String mExtension;
	private String mMobile;
	private String mEmailAddress;
	private String mImpId;
	private String mRoomId;
	private String mBridgeId;

	/**
	 * The number to call: the number, else the device contact's number, else the extension,
	 * else the mobile; null when there is none.
	 */
	public String getDefaultNumber() {
		// Example: with no number or device number, extension 1234 and mobile 5550100, the result
		// is 1234. Empty strings are skipped at each step before the last.
		if (!TextUtils.isEmpty(mNumber)) {
			return mNumber;
		}
		if (mLocalNumber != null && !TextUtils.isEmpty(mLocalNumber.getNumber())) {
			return mLocalNumber.getNumber();
		}
		if (!TextUtils.isEmpty(mExtension)) {
			return mExtension;
		}
		// Returned as is, so the result is empty or null when the mobile is.
		return mMobile;
	}

	public boolean isDirectory() {
		return mType == 1;
	}

	public boolean isLocal() {
		return mType == 2;
	}

	public boolean isExchange() {
		return mType == 3;
	}

	public boolean isActiveSync() {
		return mType == 4;
	}

	public boolean isLDAP() {
		return mType == 5;
	}

	public void setType(int type) {
		mType = type;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public void setLocalNumber(UCPhoneNumber localNumber) {
		mLocalNumber = localNumber;
	}

	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	public String getMobile() {
		return mMobile;
	}

	public void setMobile(String mobile) {
		mMobile = mobile;
	}

	public void setEmailAddress(String emailAddress) {
		mEmailAddress = emailAddress;
	}

	public String getImpId() {
		return mImpId;
	}

	public void setImpId(String impId) {
		mImpId = impId;
	}

	public String getRoomId() {
		return mRoomId;
	}

	public void setRoomId(String roomId) {
		mRoomId = roomId;
	}

	public String getBridgeId() {
		return mBridgeId;
	}

	public void setBridgeId(String bridgeId) {
		mBridgeId = bridgeId;
	}
}
