package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Call history: the calls by type, the voice messages, and the All list holding both, each
 * newest first.
 */
public class CallLogData {

	private ArrayList<CallLogInfo> mCallLogs = new ArrayList<CallLogInfo>();
	private ArrayList<CallLogInfo> mMissedCallLogs = new ArrayList<CallLogInfo>();
	private ArrayList<CallLogInfo> mReceivedCallLogs = new ArrayList<CallLogInfo>();
	private ArrayList<CallLogInfo> mPlacedCallLogs = new ArrayList<CallLogInfo>();
	private ArrayList<CallLogInfo> mMessageLogs = new ArrayList<CallLogInfo>();
	private ArrayList<CallLogInfo> mAllCallLogs = new ArrayList<CallLogInfo>();

	/**
	 * Adds a call to its type's list (missed, received or placed) and to the All list.
	 */
	public void addCallLog(CallLogInfo info) {
		// This list stays unsorted, in arrival order, so replaceMessageLog can rebuild the All
		// list from the calls alone.
		mCallLogs.add(info);
		if (info.isMissed()) {
			addSorted(mMissedCallLogs, info);
		} else if (info.isReceived()) {
			addSorted(mReceivedCallLogs, info);
		} else if (info.isPlaced()) {
			addSorted(mPlacedCallLogs, info);
		}
		// A call that is none of missed, received or placed still lands in the All list.
		addSorted(mAllCallLogs, info);
	}

	/**
	 * Puts the voice messages in place of the current ones; null keeps the current ones.
	 */
	public void replaceMessageLog(ArrayList<CallLogInfo> messages) {
		if (messages == null) {
			return;
		}
		// The given list is kept and sorted in place, so the caller sees it reordered.
		mMessageLogs = messages;
		Collections.sort(mMessageLogs);
		// The All list is rebuilt from the calls rather than appended to, so an earlier set of
		// messages does not stay in it after a replace.
		mAllCallLogs = new ArrayList<CallLogInfo>(mCallLogs);
		mAllCallLogs.addAll(mMessageLogs);
		Collections.sort(mAllCallLogs);
	}

	/**
	 * Inserts from the end. An entry equal to ones already there goes after them, so equal entries
	 * keep their arrival order.
	 */
	private static void addSorted(ArrayList<CallLogInfo> list, CallLogInfo info) {
		int i = list.size();
		while (i > 0 && info.compareTo(list.get(i - 1)) < 0) {
			i--;
		}
		list.add(i, info);
	}

	public ArrayList<CallLogInfo> getAllCallLogs() {
		return mAllCallLogs;
	}

	public ArrayList<CallLogInfo> getMissedCallLogs() {
		return mMissedCallLogs;
	}

	public ArrayList<CallLogInfo> getReceivedCallLogs() {
		return mReceivedCallLogs;
	}

	public ArrayList<CallLogInfo> getPlacedCallLogs() {
		return mPlacedCallLogs;
	}

	public ArrayList<CallLogInfo> getMessageLogs() {
		return mMessageLogs;
	}
}
