package org.belrito.mobilelinkcore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.belrito.mobilelinkcore.manager.XSIManager;
import org.belrito.mobilelinkcore.manager.XSIProvider;
import org.belrito.stubs.XsiServer;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared test helper: the XSI stand-in on a temp copy of its data, and a logged-in app against it.
 */
public final class TestSupport {

	public static final String ALICE = "alice@example.com";
	public static final String ALICE_PASSWORD = "Alice-1234";
	public static final String ALICE_MOBILE = "+12025550181";
	public static final String BOB = "bob@example.com";
	public static final String BOB_PASSWORD = "Bob-5678";
	public static final String LICENSE = "Client License 19";

	private TestSupport() {
	}

	/**
	 * Copies the shipped data into dir, assigns the extra services (e.g. LICENSE) to user, and
	 * starts the stand-in on a free port of 127.0.0.1.
	 */
	public static XsiServer startXsi(File dir, String user, String... extraServices) throws Exception {
		XsiServer.copyShippedData(dir);
		// Extra services are spliced in before the closing Services tag, so services.xml must
		// contain that exact tag.
		File services = new File(dir, user + "/services.xml");
		String xml = new String(Files.readAllBytes(services.toPath()), StandardCharsets.UTF_8);
		StringBuilder add = new StringBuilder();
		for (String s : extraServices)
			add.append("<service><name>").append(s).append("</name></service>");
		Files.write(services.toPath(), xml.replace("</Services>", add + "</Services>").getBytes(StandardCharsets.UTF_8));
		XsiServer server = new XsiServer(dir);
		// Port 0 lets the system pick a free port. The chosen port is visible through
		// getServerUrl.
		server.start(0);
		return server;
	}

	public static XSIManager xsiManager() {
		// The test application must implement XSIProvider, or this cast fails.
		return ((XSIProvider) RuntimeEnvironment.getApplication()).getXSIManager();
	}

	/**
	 * Puts the app in the state a good login leaves (credentials, server, this mobile number) with
	 * the EULA agreed, so launching MobileLinkActivity shows the main screen.
	 */
	public static XSIManager login(XsiServer server, String user, String password, String mobile) {
		XSIManager xm = xsiManager();
		xm.setUsername(user);
		xm.setPassword(password);
		xm.setServerUrl(server.getServerUrl());
		xm.setXSIUrl(XsiServer.ACTIONS);
		xm.setThisMobileNumber(mobile);
		xm.setEulaKeyAgreed(true);
		return xm;
	}

	public static XSIManager loginAlice(XsiServer server) {
		return login(server, ALICE, ALICE_PASSWORD, ALICE_MOBILE);
	}

	/**
	 * Runs the main looper (and lets background tasks work) until cond holds; fails after 10 s.
	 */
	public static void idleUntil(Callable<Boolean> cond) throws Exception {
		// The deadline is wall-clock time because background tasks run on real threads, not on the
		// idled looper.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not reached in 10 s");
			// The pause lets background threads post results to the main looper before the next
			// idle pass.
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the main looper for about ms milliseconds of real time (background work settles).
	 */
	public static void idleFor(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// A do-while loop, so an ms of 0 still runs one idle pass.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}
}
