/*
 * Holds the voice mail greeting settings that XsiRequestManager reads and writes under
 * VoiceMessaging/Greetings. Each field has one getter and one setter, with no checks.
 */
package com.belrito.android.xsilibrary.core;

public class BroadWorksVoiceGreetingsData {

	private boolean bDisableMessageDeposit;
	private boolean bDisconnectAfterCallGreetings;
	private boolean bForwardAfterGreeting;
	/**
	 * Stored as given; nothing here ties it to bForwardAfterGreeting being set.
	 */
	private String mForwardAfterGreetingTelephone;
	/**
	 * Is 0 until set, and no range is enforced here.
	 */
	private int mNbRingsBeforeGreetings;

	public boolean getDisableMessageDeposit() {
		return bDisableMessageDeposit;
	}

	public void setDisableMessageDeposit(boolean disableMessageDeposit) {
		bDisableMessageDeposit = disableMessageDeposit;
	}

	public boolean getDisconnectAfterCallGreetings() {
		return bDisconnectAfterCallGreetings;
	}

	public void setDisconnectAfterCallGreetings(boolean disconnectAfterCallGreetings) {
		bDisconnectAfterCallGreetings = disconnectAfterCallGreetings;
	}

	public boolean getForwardAfterGreeting() {
		return bForwardAfterGreeting;
	}

	public void setForwardAfterGreeting(boolean forwardAfterGreeting) {
		bForwardAfterGreeting = forwardAfterGreeting;
	}

	public String getForwardAfterGreetingTelephone() {
		return mForwardAfterGreetingTelephone;
	}

	public void setForwardAfterGreetingTelephone(String forwardAfterGreetingTelephone) {
		mForwardAfterGreetingTelephone = forwardAfterGreetingTelephone;
	}

	public int getNbRingsBeforeGreetings() {
		return mNbRingsBeforeGreetings;
	}

	public void setNbRingsBeforeGreetings(int nbRingsBeforeGreetings) {
		mNbRingsBeforeGreetings = nbRingsBeforeGreetings;
	}
}
