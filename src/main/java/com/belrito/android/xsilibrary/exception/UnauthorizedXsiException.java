package com.belrito.android.xsilibrary.exception;

/**
 * HTTP 401: the server rejected the user name or password.
 */
public class UnauthorizedXsiException extends HttpXsiException {

	private static final long serialVersionUID = 1L;

	/**
	 * This message replaces the generic "Server error 401 Unauthorized" text.
	 */
	public UnauthorizedXsiException() {
		super(401, "Unauthorized", "Invalid user name or password");
	}
}
