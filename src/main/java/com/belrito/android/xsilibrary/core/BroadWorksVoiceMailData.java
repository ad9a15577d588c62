/*
 * Settings of the voice messaging service, which XsiRequestManager fetches and sends as a whole.
 * Most flags are paired with the address or number they use: the notify email, the carbon-copy
 * email and the transfer number. The delivery address goes with the processing mode. The class
 * stores every value as given and keeps no rule between a flag and its value.
 */
package com.belrito.android.xsilibrary.core;

/**
 * processing is "Unified Voice and Email Messaging" or "Deliver To Email Address Only".
 */
public class BroadWorksVoiceMailData {

	private boolean bActive;
	/**
	 * Compared as a raw string; there is no enum or check here.
	 */
	private String mProcessing;
	private String mVoiceMessageDeliveryEmailAddress;
	private boolean bUsePhoneMessageWaitingIndicator;
	private boolean bSendVoiceMessageNotifyEmail;
	/**
	 * The target of bSendVoiceMessageNotifyEmail; it is kept even while that flag is off.
	 */
	private String mNotifyMeEmail;
	private boolean bSendCarbonCopyVoiceMessage;
	/**
	 * The target of bSendCarbonCopyVoiceMessage; it is stored independently of that flag.
	 */
	private String mCarbonCopyEmail;
	private boolean bTransferOnZeroToPhoneNumber;
	/**
	 * The number a caller reaches by pressing zero, used with bTransferOnZeroToPhoneNumber.
	 */
	private String mTransferPhoneNumber;
	/**
	 * The all, busy and unanswered flags are stored independently, so more than one can be true at
	 * once.
	 */
	private boolean bSendAllCalls;
	private boolean bSendBusyCalls;
	private boolean bSendUnansweredCalls;
	private boolean bRedirectOutOfPrimaryZoneToVoiceMail;

	public boolean isActive() {
		return bActive;
	}

	public void setActive(boolean active) {
		bActive = active;
	}

	public String getProcessing() {
		return mProcessing;
	}

	public void setProcessing(String processing) {
		mProcessing = processing;
	}

	public String getVoiceMessageDeliveryEmailAddress() {
		return mVoiceMessageDeliveryEmailAddress;
	}

	public void setVoiceMessageDeliveryEmailAddress(String voiceMessageDeliveryEmailAddress) {
		mVoiceMessageDeliveryEmailAddress = voiceMessageDeliveryEmailAddress;
	}

	public boolean toUsePhoneMessageWaitingIndicator() {
		return bUsePhoneMessageWaitingIndicator;
	}

	public void setUsePhoneMessageWaitingIndicator(boolean usePhoneMessageWaitingIndicator) {
		bUsePhoneMessageWaitingIndicator = usePhoneMessageWaitingIndicator;
	}

	public boolean toSendVoiceMessageNotifyEmail() {
		return bSendVoiceMessageNotifyEmail;
	}

	public void setToSendVoiceMessageNotifyEmail(boolean sendVoiceMessageNotifyEmail) {
		bSendVoiceMessageNotifyEmail = sendVoiceMessageNotifyEmail;
	}

	public String getNotifyMeEmail() {
		return mNotifyMeEmail;
	}

	public void setNotifyMeEmail(String notifyMeEmail) {
		mNotifyMeEmail = notifyMeEmail;
	}

	public boolean toSendCarbonCopyVoiceMessage() {
		return bSendCarbonCopyVoiceMessage;
	}

	public void setToSendCarbonCopyVoiceMessage(boolean sendCarbonCopyVoiceMessage) {
		bSendCarbonCopyVoiceMessage = sendCarbonCopyVoiceMessage;
	}

	public String getCarbonCopyEmail() {
		return mCarbonCopyEmail;
	}

	public void setCarbonCopyEmail(String carbonCopyEmail) {
		mCarbonCopyEmail = carbonCopyEmail;
	}

	public boolean toTransferOnZeroToPhoneNumber() {
		return bTransferOnZeroToPhoneNumber;
	}

	public void setToTransferOnZeroToPhoneNumber(boolean transferOnZeroToPhoneNumber) {
		bTransferOnZeroToPhoneNumber = transferOnZeroToPhoneNumber;
	}

	public String getTransferPhoneNumber() {
		return mTransferPhoneNumber;
	}

	public void setTransferPhoneNumber(String transferPhoneNumber) {
		mTransferPhoneNumber = transferPhoneNumber;
	}

	public boolean toSendAllCalls() {
		return bSendAllCalls;
	}

	public void setToSendAllCalls(boolean sendAllCalls) {
		bSendAllCalls = sendAllCalls;
	}

	public boolean toSendBusyCalls() {
		return bSendBusyCalls;
	}

	public void setToSendBusyCalls(boolean sendBusyCalls) {
		bSendBusyCalls = sendBusyCalls;
	}

	public boolean isToSendUnansweredCalls() {
		return bSendUnansweredCalls;
	}

	public void setSendUnansweredCalls(boolean sendUnansweredCalls) {
		bSendUnansweredCalls = sendUnansweredCalls;
	}

	public boolean toRedirectOutOfPrimaryZoneToVoiceMail() {
		return bRedirectOutOfPrimaryZoneToVoiceMail;
	}

	public void setToRedirectOutOfPrimaryZoneToVoiceMail(boolean redirectOutOfPrimaryZoneToVoiceMail) {
		bRedirectOutOfPrimaryZoneToVoiceMail = redirectOutOfPrimaryZoneToVoiceMail;
	}
}
