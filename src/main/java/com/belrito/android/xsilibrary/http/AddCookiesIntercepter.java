/*
 * Adds a Cookie header to each outgoing request, using the StoreCookiesIntercepter passed in.
 * Cookies are therefore sent only after that store has seen a reply from the same host.
 */
package com.belrito.android.xsilibrary.http;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Sends the cookies kept by the given StoreCookiesIntercepter for the request's host.
 */
public class AddCookiesIntercepter implements Interceptor {

	private final StoreCookiesIntercepter mStore;

	public AddCookiesIntercepter(StoreCookiesIntercepter store) {
		mStore = store;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		String cookies = mStore.getCookieHeader(request.httpUrl().host());
		if (cookies != null) {
			// header() replaces any Cookie header already on the request; when nothing is stored,
			// the request passes through unchanged.
			request = request.newBuilder().header("Cookie", cookies).build();
		}
		return chain.proceed(request);
	}
}
