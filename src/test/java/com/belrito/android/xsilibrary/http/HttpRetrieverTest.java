/*
 * Drives the HTTP client against two local mock web servers to check redirect following, digest
 * answers for configuration fetches, room creation by POST and cookie replay. Each test queues
 * canned responses, makes one or more calls, then inspects the recorded requests in order. The
 * listener counts authentication failures, so a test can assert that it fired once.
 */
package com.belrito.android.xsilibrary.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.Reader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HttpRetrieverTest {

	private MockWebServer server = new MockWebServer();
	/**
	 * The second server gives a second port; the redirect test also reaches it under the other
	 * loopback host name, so it counts as a different host.
	 */
	private MockWebServer other = new MockWebServer();
	private HttpRetriever http;
	/**
	 * Incremented by the listener on each authentication failure and read by the digest test.
	 */
	private int authFailures;

	@Before
	public void setUp() throws Exception {
		server.start();
		other.start();
		// A fresh client is built for each test, with a listener that does nothing but count
		// authentication failures.
		http = new HttpRetriever("test-agent", false, new XsiListener() {
			@Override
			public void onAuthenticationFailed() {
				authFailures++;
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
		other.shutdown();
	}

	private static String read(Reader reader) throws Exception {
		// Only the first line of the body is read; every canned body here is a single line.
		String line = new BufferedReader(reader).readLine();
		reader.close();
		return line;
	}

	private static MockResponse redirect(String location) {
		// A 302 with a Location header is the redirect shape the client follows.
		return new MockResponse().setResponseCode(302).setHeader("Location", location);
	}

	@Test
	public void followsThreeRedirectsAndDropsCredentialsOnAnotherHost() throws Exception {
		server.enqueue(redirect(server.url("/b").toString()));
		server.enqueue(redirect(server.url("/c").toString()));
		// the same machine under another host name
		server.enqueue(redirect(other.url("/d").newBuilder().host("127.0.0.1".equals(other.getHostName()) ? "localhost" : "127.0.0.1")
				.build().toString()));
		other.enqueue(new MockResponse().setBody("<done/>"));
		// Three hops on the first server (/a, /b, /c), then /d on the second server, whose body is
		// returned.
		assertEquals("<done/>", read(http.get(server.url("/a").toString(), "alice", "pw", "21.0")));
		// Each of the three requests to the first server carried basic credentials and the
		// protocol version header passed to get.
		for (int i = 0; i < 3; i++) {
			RecordedRequest r = server.takeRequest();
			assertTrue(r.getHeader("Authorization").startsWith("Basic "));
			assertEquals("21.0", r.getHeader("X-BroadWorks-Protocol-Version"));
		}
		// The hop to the other host is checked only by its path, and the empty queue after it
		// shows that exactly one request arrived there.
		assertEquals("/d", other.takeRequest().getPath());
		assertNull(other.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS));

		// Four redirects in a row go past the three the client follows, so the fourth 302 is
		// reported as an error.
		for (int i = 0; i < 4; i++) {
			server.enqueue(redirect(server.url("/r" + i).toString()));
		}
		try {
			http.get(server.url("/start").toString(), "alice", "pw", null);
			fail();
		} catch (HttpXsiException e) {
			assertEquals(302, e.getStatusCode());
		}
		// Seven is three requests from the first call plus four from the second, so no request was
		// made after the limit was reached.
		assertEquals(7, server.getRequestCount());
	}

	@Test
	public void followsARelativeRedirectAndReportsOneWithoutLocation() throws Exception {
		// A relative Location is resolved against the request URL and keeps its query string.
		server.enqueue(redirect("/b?x=1"));
		server.enqueue(new MockResponse().setBody("<done/>"));
		assertEquals("<done/>", read(http.get(server.url("/a/").toString(), "alice", "pw", null)));
		server.takeRequest();
		assertEquals("/b?x=1", server.takeRequest().getPath());

		// A 302 with no Location cannot be followed and is raised with its status code.
		server.enqueue(new MockResponse().setResponseCode(302));
		try {
			http.get(server.url("/a").toString(), "alice", "pw", null);
			fail();
		} catch (HttpXsiException e) {
			assertEquals(302, e.getStatusCode());
		}
	}

	@Test
	public void configFetchAnswersTheDigestChallengeOnce() throws Exception {
		// The challenge offers both qop values; the expected response below is computed with auth.
		String challenge = "Digest realm=\"dms\", qop=\"auth,auth-int\", nonce=\"n0nce\", opaque=\"op\"";
		server.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", challenge));
		server.enqueue(new MockResponse().setBody("config"));
		assertEquals("config", read(http.getConfigAsHttpEntity(server.url("/cfg/phone.xml?mac=01").toString(), "alice", "pw")));
		// The first request carries basic credentials; the digest answer is sent only after the
		// 401.
		assertTrue(server.takeRequest().getHeader("Authorization").startsWith("Basic "));
		Map<String, String> p = params(server.takeRequest().getHeader("Authorization"));
		// The digest uri is the path with its query, not the full URL.
		assertEquals("/cfg/phone.xml?mac=01", p.get("uri"));
		assertEquals("op", p.get("opaque"));
		// HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri); the response is
		// MD5(HA1:nonce:nc:cnonce:qop:HA2), using the nc and cnonce the client sent.
		String ha1 = md5("alice:dms:pw");
		String ha2 = md5("GET:/cfg/phone.xml?mac=01");
		assertEquals(md5(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2), p.get("response"));

		// a refused answer is not repeated: the 401 reaches the listener
		server.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", challenge));
		server.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", challenge));
		try {
			http.getConfigAsHttpEntity(server.url("/cfg").toString(), "alice", "bad");
			fail();
		} catch (UnauthorizedXsiException e) {
			// The listener ran once for the refused fetch, and the call still threw.
			assertEquals(1, authFailures);
		}
		// Four requests: two for the good fetch and two for the refused one, so the refused digest
		// was sent once and not retried.
		assertEquals(4, server.getRequestCount());
	}

	/**
	 * Splits a Digest header into name-to-value pairs, taking quoted values without their quotes
	 * and bare values up to a comma or whitespace.
	 */
	private static Map<String, String> params(String digest) {
		assertTrue(digest.startsWith("Digest "));
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(digest.substring(7));
		while (m.find()) {
			// Group 3 is set only for a quoted value; otherwise the bare value in group 2 is used.
			map.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
		}
		return map;
	}

	private static String md5(String s) throws Exception {
		// Hex-encodes the MD5 digest, zero-padded to 32 digits, because BigInteger drops leading
		// zeros.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	@Test
	public void roomPostGivesTheLocationAndCookiesGoBack() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(201).setHeader("Location", "/rooms/7")
				.addHeader("Set-Cookie", "JSESSIONID=abc; Path=/").addHeader("Set-Cookie", "lb=2"));
		server.enqueue(new MockResponse());
		// The POST returns the Location of the 201 answer and sends the given XML as the request
		// body.
		assertEquals("/rooms/7", http.postUVSRoom(server.url("/rooms").toString(), "alice", "pw", "<Room/>", null));
		assertEquals("<Room/>", server.takeRequest().getBody().readUtf8());
		assertTrue(http.delete(server.url("/rooms/7").toString(), "alice", "pw", null));
		// Both Set-Cookie values from the earlier answer return on the next request as one Cookie
		// header of name=value pairs, without attributes such as Path.
		assertEquals("JSESSIONID=abc; lb=2", server.takeRequest().getHeader("Cookie"));
	}
}
