/*
 * Holds one search result's display name, three phone numbers and email address. Every field
 * starts null and stays null unless the reply had that element, which the parser maps to the
 * matching setter.
 */
package org.belrito.mobilelinkcore.util.activesync;

/**
 * One entry of the global address list found by an ActiveSync search.
 */
public class Contact {
	private String mDisplayName;
	private String mWorkPhone;
	private String mMobilePhone;
	private String mHomePhone;
	private String mEmail;

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getWorkPhone() {
		return mWorkPhone;
	}

	public void setWorkPhone(String workPhone) {
		mWorkPhone = workPhone;
	}

	public String getMobilePhone() {
		return mMobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		mMobilePhone = mobilePhone;
	}

	public String getHomePhone() {
		return mHomePhone;
	}

	public void setHomePhone(String homePhone) {
		mHomePhone = homePhone;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}
}
