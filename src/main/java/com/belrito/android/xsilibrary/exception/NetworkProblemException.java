/*
 * Carries a fixed message with no cause or status code, so callers can tell it apart only by its
 * type.
 */
package com.belrito.android.xsilibrary.exception;

public class NetworkProblemException extends XsiException {

	private static final long serialVersionUID = 1L;

	public NetworkProblemException() {
		super("Server not reachable, check the network connection");
	}
}
