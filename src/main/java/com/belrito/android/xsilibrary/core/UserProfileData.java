/*
 * Holds the user's profile details read from the server: own number, group id, service provider
 * and whether that provider is an enterprise. The enterprise flag is true only when the provider
 * element carries isEnterprise="true".
 */
package com.belrito.android.xsilibrary.core;

public class UserProfileData {

	private String mOwnPhoneNumber;
	private String mGroupId;
	private String mServiceProvider;
	private boolean bEnterprise;

	public String getOwnPhoneNumber() {
		return mOwnPhoneNumber;
	}

	public void setOwnPhoneNumber(String ownPhoneNumber) {
		mOwnPhoneNumber = ownPhoneNumber;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}

	public String getServiceProvider() {
		return mServiceProvider;
	}

	public void setServiceProvider(String serviceProvider) {
		mServiceProvider = serviceProvider;
	}

	public boolean isEnterprise() {
		return bEnterprise;
	}

	public void setEnterprise(boolean enterprise) {
		bEnterprise = enterprise;
	}
}
