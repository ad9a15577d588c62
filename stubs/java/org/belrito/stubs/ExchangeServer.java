/*
 * Runs one synchronized handler that answers OPTIONS, then a Provision exchange that gives each
 * device a temporary key and then a final policy key, then a GAL Search that requires that final
 * key; unlike Exchange, which also handles commands such as Sync and FolderSync, this stub answers
 * any other command with HTTP 501.
 */
package org.belrito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for a Microsoft Exchange ActiveSync server, not part of the app. Speaks EAS over HTTP on
 * 127.0.0.1: OPTIONS, Provision (temporary key, acknowledgement, final key) and Search of the GAL
 * store over a tab-separated contacts file whose first line names the GAL fields. One user with
 * Basic authentication ("DOMAIN\\user" is accepted, the domain is not checked). A search without
 * the device's final policy key is refused: HTTP 449 for protocol 12.x, Search Status 142 for 14.x.
 */
public class ExchangeServer {
	private static final int PROVISION = 14;
	private static final int SEARCH = 15;
	private static final int GAL = 16;
	private static final String[][] TAGS = new String[GAL + 1][];
	static {
		TAGS[PROVISION] = "Provision Policies Policy PolicyType PolicyKey Data Status RemoteWipe EASProvisionDoc DevicePasswordEnabled".split(" ");
		TAGS[SEARCH] = "Search - Store Name Query Options Range Status Response Result Properties Total".split(" ");
		TAGS[GAL] = "DisplayName Phone Office Title Company Alias FirstName LastName HomePhone MobilePhone EmailAddress".split(" ");
	}
	private static final List<String> VERSIONS = Arrays.asList("12.0", "12.1", "14.0", "14.1");
	private static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";

	private final File mContactsFile;
	private final String mUser;
	private final String mPassword;
	private final Map<String, String> mTemporaryKeys = new HashMap<String, String>();
	private final Map<String, String> mPolicyKeys = new HashMap<String, String>();
	private final Random mRandom = new Random();
	private HttpServer mServer;

	public ExchangeServer(File contactsFile, String user, String password) {
		mContactsFile = contactsFile;
		mUser = user;
		mPassword = password;
	}

	/** Listens on 127.0.0.1 (port 0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/Microsoft-Server-ActiveSync", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (RuntimeException e) {
					send(exchange, 400, null);
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	/** Arguments: [port [user password [contacts file]]]; defaults: a free port, jsmith/secret, stubs/exchange/contacts.txt on the classpath. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		String user = args.length > 2 ? args[1] : "jsmith";
		String password = args.length > 2 ? args[2] : "secret";
		File file = args.length > 3 ? new File(args[3])
				: new File(ExchangeServer.class.getResource("/stubs/exchange/contacts.txt").toURI());
		port = new ExchangeServer(file, user, password).start(port);
		System.out.println("Exchange stand-in on 127.0.0.1:" + port + " (no SSL), user " + user + ", contacts " + file);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		if ("OPTIONS".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().add("MS-ASProtocolVersions", String.join(",", VERSIONS));
			exchange.getResponseHeaders().add("MS-ASProtocolCommands", "Provision,Search");
			send(exchange, 200, null);
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, null);
			return;
		}
		if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ActiveSync\"");
			send(exchange, 401, null);
			return;
		}
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String command = query.get("Cmd");
		String device = query.get("DeviceId");
		String version = exchange.getRequestHeaders().getFirst("MS-ASProtocolVersion");
		Map<String, String> body = decode(exchange.getRequestBody().readAllBytes());
		if (device == null || !device.matches("[A-Za-z0-9]{1,32}") || query.get("DeviceType") == null
				|| query.get("User") == null || !VERSIONS.contains(version) || !body.containsKey(command)) {
			send(exchange, 400, null);
		} else if (command.equals("Provision")) {
			provision(exchange, device, body);
		} else if (command.equals("Search")) {
			String key = exchange.getRequestHeaders().getFirst("X-MS-PolicyKey");
			if (key == null || !key.equals(mPolicyKeys.get(device))) {
				if (version.startsWith("12")) {
					send(exchange, 449, null);
				} else {
					send(exchange, 200, new Writer().start(SEARCH, "Search").text(SEARCH, "Status", "142").end().bytes());
				}
			} else {
				search(exchange, body);
			}
		} else {
			send(exchange, 501, null);
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		String user = colon < 0 ? "" : pair.substring(pair.lastIndexOf('\\', colon) + 1, colon);
		return colon > 0 && user.equals(mUser) && pair.substring(colon + 1).equals(mPassword);
	}

	private void provision(HttpExchange exchange, String device, Map<String, String> body) throws IOException {
		String type = body.get("Provision/Policies/Policy/PolicyType");
		String acknowledged = body.get("Provision/Policies/Policy/PolicyKey");
		Writer reply = new Writer().start(PROVISION, "Provision");
		if (type == null) {
			reply.text(PROVISION, "Status", "2");
		} else {
			reply.text(PROVISION, "Status", "1").start(PROVISION, "Policies").start(PROVISION, "Policy")
					.text(PROVISION, "PolicyType", type);
			if (!POLICY_TYPE.equals(type)) {
				reply.text(PROVISION, "Status", "3");
			} else if (acknowledged == null) {
				String key = String.valueOf(1 + mRandom.nextInt(Integer.MAX_VALUE - 1));
				mTemporaryKeys.put(device, key);
				// The policy document sent with the temporary key holds only DevicePasswordEnabled
				// set to 0, whereas Exchange sends a full EASProvisionDoc with many policy
				// settings.
				reply.text(PROVISION, "Status", "1").text(PROVISION, "PolicyKey", key).start(PROVISION, "Data")
						.start(PROVISION, "EASProvisionDoc").text(PROVISION, "DevicePasswordEnabled", "0").end().end();
			} else if (acknowledged.equals(mTemporaryKeys.remove(device))
					&& "1".equals(body.get("Provision/Policies/Policy/Status"))) {
				String key = String.valueOf(1 + mRandom.nextInt(Integer.MAX_VALUE - 1));
				mPolicyKeys.put(device, key);
				reply.text(PROVISION, "Status", "1").text(PROVISION, "PolicyKey", key);
			} else {
				reply.text(PROVISION, "Status", "5");
			}
			reply.end().end();
		}
		send(exchange, 200, reply.end().bytes());
	}

	private void search(HttpExchange exchange, Map<String, String> body) throws IOException {
		String store = body.get("Search/Store/Name");
		String text = body.get("Search/Store/Query");
		Writer reply = new Writer().start(SEARCH, "Search").text(SEARCH, "Status", "1").start(SEARCH, "Response")
				.start(SEARCH, "Store");
		if (!"GAL".equalsIgnoreCase(store) || text == null || text.isEmpty()) {
			reply.text(SEARCH, "Status", "2");
		} else {
			String[] range = body.getOrDefault("Search/Store/Options/Range", "0-99").split("-");
			int first = Integer.parseInt(range[0]);
			int last = Math.min(Integer.parseInt(range[1]), first + 99);
			List<String> lines = Files.readAllLines(mContactsFile.toPath(), StandardCharsets.UTF_8);
			String[] fields = lines.get(0).split("\t");
			List<String[]> found = new ArrayList<String[]>();
			for (String line : lines.subList(1, lines.size())) {
				String[] values = line.split("\t", -1);
				if (!line.isEmpty() && matches(fields, values, text.toLowerCase())) {
					found.add(values);
				}
			}
			reply.text(SEARCH, "Status", "1");
			for (int i = first; i <= last && i < found.size(); i++) {
				reply.start(SEARCH, "Result").start(SEARCH, "Properties");
				for (int f = 0; f < fields.length && f < found.get(i).length; f++) {
					if (!found.get(i)[f].isEmpty()) {
						reply.text(GAL, fields[f], found.get(i)[f]);
					}
				}
				reply.end().end();
			}
			if (first < found.size()) {
				reply.text(SEARCH, "Range", first + "-" + Math.min(last, found.size() - 1));
			}
			reply.text(SEARCH, "Total", String.valueOf(found.size()));
		}
		send(exchange, 200, reply.end().end().end().bytes());
	}

	// a name, alias or address matches when it, or one of its words, starts with the text
	private static boolean matches(String[] fields, String[] values, String text) {
		for (int f = 0; f < fields.length && f < values.length; f++) {
			if (Arrays.asList("DisplayName", "FirstName", "LastName", "Alias", "EmailAddress").contains(fields[f])) {
				String value = values[f].toLowerCase();
				if (value.startsWith(text) || value.contains(" " + text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Reads a WBXML request into element paths ("Search/Store/Query") and their text. */
	static Map<String, String> decode(byte[] data) throws IOException {
		InputStream in = new ByteArrayInputStream(data);
		if (in.read() != 0x03 || readInt(in) != 0x01 || readInt(in) != 0x6A || readInt(in) != 0) {
			throw new IllegalArgumentException("not EAS WBXML");
		}
		Map<String, String> result = new HashMap<String, String>();
		List<String> path = new ArrayList<String>();
		int page = 0;
		int t;
		while ((t = in.read()) != -1) {
			if (t == 0x00) {
				page = in.read();
			} else if (t == 0x01) {
				path.remove(path.size() - 1);
			} else if (t == 0x03) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				for (int c = in.read(); c > 0; c = in.read()) {
					text.write(c);
				}
				result.put(String.join("/", path), text.toString("UTF-8"));
			} else {
				int token = (t & 0x3F) - 5;
				String name = TAGS[page] != null && token >= 0 && token < TAGS[page].length ? TAGS[page][token] : "?" + t;
				path.add(name);
				result.putIfAbsent(String.join("/", path), "");
				if ((t & 0x40) == 0) {
					path.remove(path.size() - 1);
				}
			}
		}
		return result;
	}

	private static int readInt(InputStream in) throws IOException {
		int value = 0;
		int c;
		do {
			c = in.read();
			value = (value << 7) | (c & 0x7F);
		} while (c != -1 && (c & 0x80) != 0);
		return value;
	}

	/** Writes WBXML: tags on code pages and inline strings. */
	static class Writer {
		private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
		private int mPage = 0;

		Writer() {
			mOut.writeBytes(new byte[] { 0x03, 0x01, 0x6A, 0x00 });
		}

		Writer start(int page, String tag) {
			if (page != mPage) {
				mOut.write(0x00);
				mOut.write(page);
				mPage = page;
			}
			int token = Arrays.asList(TAGS[page]).indexOf(tag);
			if (token < 0) {
				throw new IllegalArgumentException("no WBXML tag " + tag);
			}
			mOut.write((token + 5) | 0x40);
			return this;
		}

		Writer text(int page, String tag, String value) {
			start(page, tag);
			mOut.write(0x03);
			mOut.writeBytes(value.getBytes(StandardCharsets.UTF_8));
			mOut.write(0x00);
			return end();
		}

		Writer end() {
			mOut.write(0x01);
			return this;
		}

		byte[] bytes() {
			return mOut.toByteArray();
		}
	}
}
