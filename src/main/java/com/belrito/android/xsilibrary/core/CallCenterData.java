/*
 * Call center agent state from the CallCenter service. XsiRequestManager attaches the group's
 * unavailable codes only when the profile names both a group and a service provider. The queue
 * list starts empty rather than null.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * agentACDState is "Sign-In", "Available", "Unavailable", "Wrap-Up" or "Sign-Out".
 */
public class CallCenterData {

	private String mAgentACDState;
	/**
	 * The server's raw code string; it is not checked against mUnavailableCodesData.
	 */
	private String mAgentUnavailableCode;
	private ArrayList<CallCenterQueueData> mCallCenterQueues = new ArrayList<CallCenterQueueData>();
	/**
	 * Is null unless the request manager made the second unavailable-codes request, so check it
	 * before use.
	 */
	private CallCenterUnavailableCodesData mUnavailableCodesData;

	public String getAgentACDState() {
		return mAgentACDState;
	}

	public void setAgentACDState(String agentACDState) {
		mAgentACDState = agentACDState;
	}

	public String getAgentUnavailableCode() {
		return mAgentUnavailableCode;
	}

	public void setAgentUnavailableCode(String agentUnavailableCode) {
		mAgentUnavailableCode = agentUnavailableCode;
	}

	public ArrayList<CallCenterQueueData> getCallCenterQueues() {
		return mCallCenterQueues;
	}

	public void setCallCenterQueues(ArrayList<CallCenterQueueData> callCenterQueues) {
		mCallCenterQueues = callCenterQueues;
	}

	public CallCenterUnavailableCodesData getUnavailableCodesData() {
		return mUnavailableCodesData;
	}

	public void setUnavailableCodesData(CallCenterUnavailableCodesData unavailableCodesData) {
		mUnavailableCodesData = unavailableCodesData;
	}

	/**
	 * Used when the server gives no ACD state: enabled while the agent is joined to any queue.
	 */
	public boolean isEnabled() {
		// setCallCenterQueues may store null, so this check is needed. A null or empty list, or
		// one with no available queue, gives false.
		if (mCallCenterQueues != null) {
			for (CallCenterQueueData queue : mCallCenterQueues) {
				if (queue.isAvailable()) {
					return true;
				}
			}
		}
		return false;
	}
}
