package com.belrito.android.xsilibrary.core;

/**
 * An XSI ErrorInfo document: errorCode and the (localized) summary.
 */
public class XsiError {

	private int mErrorCode;
	private String mErrorMessage;

	/**
	 * The message is the summary, falling back to summaryEnglish. The code is 0 when absent.
	 */
	public XsiError(int errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
