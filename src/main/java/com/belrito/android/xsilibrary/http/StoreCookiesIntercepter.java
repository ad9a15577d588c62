/*
 * Records cookies from the Set-Cookie headers of every reply into a per-host map, which
 * AddCookiesIntercepter reads through getCookieHeader. Both sides lock the same map, so writes
 * from replies and reads for requests on different threads do not interleave.
 */
package com.belrito.android.xsilibrary.http;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the cookies set by replies (name=value, per host) so AddCookiesIntercepter can send them
 * back.
 */
public class StoreCookiesIntercepter implements Interceptor {

	private final Map<String, Map<String, String>> mCookies = new HashMap<String, Map<String, String>>();

	@Override
	public Response intercept(Chain chain) throws IOException {
		Response response = chain.proceed(chain.request());
		// Cookies are filed under the host of the request that produced this reply.
		String host = response.request().httpUrl().host();
		for (String header : response.headers("Set-Cookie")) {
			// Only the name=value part before the first semicolon is kept, so attributes such as
			// Path or Expires are dropped; for example, "sid=abc; Path=/" stores sid as "abc".
			String pair = header.split(";", 2)[0];
			int eq = pair.indexOf('=');
			// Skips headers that have no '=' or an empty name.
			if (eq > 0) {
				synchronized (mCookies) {
					Map<String, String> hostCookies = mCookies.get(host);
					if (hostCookies == null) {
						// LinkedHashMap keeps first-seen order for the header; a later cookie of
						// the same name replaces the value in its old place.
						hostCookies = new LinkedHashMap<String, String>();
						mCookies.put(host, hostCookies);
					}
					hostCookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
		return response;
	}

	/**
	 * @return the Cookie header value for the host, or null when none is kept
	 */
	String getCookieHeader(String host) {
		synchronized (mCookies) {
			Map<String, String> hostCookies = mCookies.get(host);
			if (hostCookies == null || hostCookies.isEmpty()) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> cookie : hostCookies.entrySet()) {
				// Entries are joined with "; ", giving for example "a=1; b=2".
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(cookie.getKey()).append('=').append(cookie.getValue());
			}
			return sb.toString();
		}
	}
}
