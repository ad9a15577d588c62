/*
 * Wraps the error code and summary the server sent, and uses that summary as the exception
 * message.
 */
package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.XsiError;

/**
 * The server answered with an XSI ErrorInfo document.
 */
public class XsiRequestException extends XsiException {

	private static final long serialVersionUID = 1L;

	private XsiError mXsiError;

	public XsiRequestException(XsiError xsiError) {
		// The error must not be null, because its message is read in the super call, which would
		// then throw NullPointerException.
		super(xsiError.getErrorMessage());
		mXsiError = xsiError;
	}

	public XsiError getXsiError() {
		return mXsiError;
	}
}
