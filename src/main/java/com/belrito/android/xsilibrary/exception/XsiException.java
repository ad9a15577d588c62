/*
 * Checked base exception with only a message; catching it also catches the HTTP, request and
 * credential failures.
 */
package com.belrito.android.xsilibrary.exception;

public class XsiException extends Exception {

	private static final long serialVersionUID = 1L;

	public XsiException(String message) {
		super(message);
	}
}
