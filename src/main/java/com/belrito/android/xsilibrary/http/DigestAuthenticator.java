/*
 * Lets OkHttp retry a challenged request by adding a Digest Authorization header built from the
 * stored user name and password. authenticate picks the first Digest challenge, parse splits its
 * parameters into a map, and answer hashes the credentials, method and request URI through md5 and
 * hex. Proxy challenges are never answered.
 */
package com.belrito.android.xsilibrary.http;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers an HTTP Digest challenge (RFC 2617, MD5, qop=auth). A challenge that follows a digest
 * answer of its own means the credentials were refused, and then no further answer is given.
 */
public class DigestAuthenticator implements Authenticator {

	/**
	 * Captures name=value pairs. Group 3 holds a quoted value without its quotes, and group 2
	 * holds an unquoted value up to a comma or space. For example, realm="a b", qop=auth maps
	 * realm to "a b" and qop to "auth".
	 */
	private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)");

	private String mUsername;
	private String mPassword;

	public DigestAuthenticator(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	@Override
	public Request authenticate(Proxy proxy, Response response) throws IOException {
		String sent = response.request().header("Authorization");
		if (sent != null && sent.startsWith("Digest ")) {
			return null;
		}
		for (String challenge : response.headers("WWW-Authenticate")) {
			// The scheme is compared case-insensitively over its 7 characters; Basic and other
			// schemes are skipped.
			if (challenge.regionMatches(true, 0, "Digest ", 0, 7)) {
				Request request = response.request();
				// The digest URI is the encoded path plus any encoded query, for example
				// "/a/b?x=1"; without a query it is the path alone.
				String auth = answer(parse(challenge.substring(7)), request.method(),
						request.httpUrl().encodedPath()
								+ (request.httpUrl().encodedQuery() != null ? "?" + request.httpUrl().encodedQuery() : ""));
				return request.newBuilder().header("Authorization", auth).build();
			}
		}
		return null;
	}

	@Override
	public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
		return null;
	}

	private static Map<String, String> parse(String params) {
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = PARAM.matcher(params);
		while (m.find()) {
			// Keys are lower-cased, so Realm and realm land under the same key; a repeated key
			// keeps its last value.
			map.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
		}
		return map;
	}

	private String answer(Map<String, String> c, String method, String uri) throws IOException {
		String realm = c.get("realm");
		String nonce = c.get("nonce");
		String ha1 = md5(mUsername + ":" + realm + ":" + mPassword);
		String ha2 = md5(method + ":" + uri);
		StringBuilder sb = new StringBuilder("Digest username=\"").append(mUsername)
				.append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append('"');
		String qop = c.get("qop");
		// Accepts auth as one item of a comma list. "auth" and "auth-int, auth" match, but
		// "auth-int" alone does not and falls to the form without qop.
		if (qop != null && qop.matches("(?i)(.*,\\s*)?auth(\\s*,.*)?")) {
			// Every challenge brings a fresh nonce, so this is always its first use.
			String nc = "00000001";
			byte[] random = new byte[8];
			new SecureRandom().nextBytes(random);
			// Eight random bytes give a 16-character hex client nonce.
			String cnonce = hex(random);
			sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
					.append("\", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		} else {
			sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if (c.get("opaque") != null) {
			sb.append(", opaque=\"").append(c.get("opaque")).append('"');
		}
		return sb.append(", algorithm=MD5").toString();
	}

	private static String md5(String s) throws IOException {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			// The failure is wrapped so that it leaves through the IOException that authenticate
			// may throw.
			throw new IOException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes positive, so -1 prints as "ff" rather than a
			// sign-extended "ffffffff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
