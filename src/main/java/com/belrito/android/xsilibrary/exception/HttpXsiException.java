/*
 * Carries the status code and reason phrase of a failed reply; subclasses such as
 * UnauthorizedXsiException use the protected constructor to set their own message.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * The server answered with an HTTP error status and no XSI error document.
 */
public class HttpXsiException extends XsiException {

	private static final long serialVersionUID = 1L;

	private int mStatusCode;
	private String mReasonPhrase;

	public HttpXsiException(int statusCode, String reasonPhrase) {
		// The message is built from the status. For example, 503 with "Service Unavailable" gives
		// "Server error 503 Service Unavailable", and a null or empty phrase gives "Server error
		// 503".
		this(statusCode, reasonPhrase, "Server error " + statusCode
				+ (reasonPhrase == null || reasonPhrase.length() == 0 ? "" : " " + reasonPhrase));
	}

	protected HttpXsiException(int statusCode, String reasonPhrase, String message) {
		super(message);
		mStatusCode = statusCode;
		mReasonPhrase = reasonPhrase;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getReasonPhrase() {
		return mReasonPhrase;
	}
}
