/*
 * Holds one call-center queue as read from the server: its service user id, phone number, whether
 * the agent is available in it and whether logging off is allowed. When XsiParser builds a request
 * body, only the id and availability are written back.
 */
package com.belrito.android.xsilibrary.core;

public class CallCenterQueueData {

	private String mServiceUserId;
	private String mPhoneNumber;
	private boolean bAvailable;
	private boolean bLogOffAllowed;

	public String getServiceUserId() {
		return mServiceUserId;
	}

	public void setServiceUserId(String serviceUserId) {
		mServiceUserId = serviceUserId;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public boolean isAvailable() {
		return bAvailable;
	}

	public void setAvailable(boolean available) {
		bAvailable = available;
	}

	public boolean isLogOffAllowed() {
		return bLogOffAllowed;
	}

	public void setLogOffAllowed(boolean logOffAllowed) {
		bLogOffAllowed = logOffAllowed;
	}
}
