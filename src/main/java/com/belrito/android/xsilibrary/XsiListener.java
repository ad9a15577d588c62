/*
 * Callback handed to the HttpRetriever, told when authentication fails.
 */
package com.belrito.android.xsilibrary;

public interface XsiListener {

	void onAuthenticationFailed();
}
