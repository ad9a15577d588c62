/*
 * Raised with a fixed message when a credential is absent; it has no cause attached.
 */
package com.belrito.android.xsilibrary.exception;

public class MissingCredentialsException extends XsiException {

	private static final long serialVersionUID = 1L;

	public MissingCredentialsException() {
		super("User name or password missing");
	}
}
