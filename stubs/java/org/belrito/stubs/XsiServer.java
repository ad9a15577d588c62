/*
 * Stand-in for a BroadWorks Xsi-Actions server (XSI REST interface), not part of the app.
 * Tests start it in-process; main() runs it by hand. HTTP on 127.0.0.1 only, Basic authentication with
 * full user ids (user@domain); paths under /com.broadsoft.xsi-actions/v2.0, segments matched case-insensitively.
 * State is read from a data folder at start(), kept in memory and written back on each change. Folder layout:
 * versions.xml, directory.xml, groups/<groupId>/UnavailableCodes.xml, and per user <userId>/: password,
 * profile.xml, services.xml, services/<Name>.xml (+ services/<Name>/<Sub>.xml), services/BroadWorksAnywhere/
 * Location/<number>.xml, services/BroadWorksMobility/MobileIdentity/<number>.xml, calllogs.xml,
 * enhancedcalllogs.xml, voicemessages/<uuid>.xml (messageInfo) + <uuid>.wav (media), calls.xml, imrn (one a line).
 * errorCode values (own choice): 1113 no handler, 1108 no IMRN, 8251 Anywhere location exists, 4001 bad
 * request, 4003 not allowed, 4008 no such item.
 */
package org.belrito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XsiServer implements HttpHandler {

	public static final String ACTIONS = "/com.broadsoft.xsi-actions/v2.0";
	private static final String NS = "http://schema.broadsoft.com/xsi";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	// query parameter -> element of a directory entry
	private static final String[][] DIR_FIELDS = { { "firstName", "firstName" }, { "lastName", "lastName" },
			{ "userId", "userId" }, { "groupId", "groupId" }, { "number", "number" }, { "extension", "extension" },
			{ "yahooId", "yahooId" }, { "mobileNo", "mobile" }, { "department", "department" },
			{ "emailAddress", "emailAddress" }, { "impId", "impId" }, { "locationDialingCode", "locationDialingCode" } };

	private final File mDataDir;
	private final Map<String, String> mNames = new TreeMap<String, String>();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private final Map<String, Integer> mImrnNext = new HashMap<String, Integer>();
	private HttpServer mServer;
	private int mNextCall;

	private static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int mStatus;
		final int mCode;

		Fail(int status, int code, String message) {
			super(message);
			mStatus = status;
			mCode = code;
		}
	}

	public XsiServer(File dataDir) {
		mDataDir = dataDir;
	}

	public synchronized int start(int port) throws IOException {
		mNames.clear();
		mFiles.clear();
		if (!mDataDir.isDirectory()) {
			throw new IOException("no data folder " + mDataDir);
		}
		load(mDataDir, "");
		mNextCall = 1;
		Matcher m = Pattern.compile("callhalf-(\\d+)").matcher("");
		for (String k : mNames.keySet()) {
			if (k.endsWith("/calls.xml")) {
				m.reset(new String(mFiles.get(k), StandardCharsets.UTF_8));
				while (m.find()) {
					mNextCall = Math.max(mNextCall, Integer.parseInt(m.group(1)) + 1);
				}
			}
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext("/", this);
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public String getServerUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** Copies the shipped data folder (test classpath /stubs/xsi/, else stubs/data/xsi) into dest. */
	public static File copyShippedData(File dest) throws IOException {
		Path src = new File("stubs/data/xsi").toPath();
		URL u = XsiServer.class.getResource("/stubs/xsi/versions.xml");
		if (u != null && "file".equals(u.getProtocol())) {
			try {
				src = new File(u.toURI()).getParentFile().toPath();
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		try (Stream<Path> paths = Files.walk(src)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path t = dest.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return dest;
	}

	/** Arguments: [data folder, or "-" for a temporary copy of the shipped data] [port, 0 = any]. */
	public static void main(String[] args) throws Exception {
		File dir = args.length > 0 && !"-".equals(args[0]) ? new File(args[0])
				: copyShippedData(Files.createTempDirectory("xsi-data").toFile());
		XsiServer server = new XsiServer(dir);
		server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("XSI stand-in: " + server.getServerUrl() + ACTIONS + " data " + dir.getAbsolutePath());
	}

	private void load(File dir, String rel) throws IOException {
		for (File f : dir.listFiles()) {
			String r = rel + f.getName();
			if (f.isDirectory()) {
				load(f, r + "/");
			} else {
				mNames.put(r.toLowerCase(Locale.ROOT), r);
				mFiles.put(r.toLowerCase(Locale.ROOT), Files.readAllBytes(f.toPath()));
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				route(ex);
			}
		} catch (Fail f) {
			reply(ex, f.mStatus, errorInfo(f.mCode, f.getMessage()), null);
		} catch (Exception e) {
			reply(ex, 500, errorInfo(4000, String.valueOf(e)), null);
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (!path.toLowerCase(Locale.ROOT).startsWith(ACTIONS + "/")) {
			throw new Fail(404, 1113, "No handler for " + path);
		}
		String user = authenticate(ex);
		if (user == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"BroadWorks\"");
			reply(ex, 401, null, null);
			return;
		}
		List<String> s = new ArrayList<String>();
		for (String p : path.substring(ACTIONS.length()).split("/")) {
			if (p.length() > 0) {
				s.add(p);
			}
		}
		List<String> l = new ArrayList<String>();
		for (String p : s) {
			l.add(p.toLowerCase(Locale.ROOT));
		}
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		int n = l.size();
		String head = n > 2 && "user".equals(l.get(0)) ? l.get(2) : "";
		if (n == 1 && "versions".equals(l.get(0)) && "GET".equals(method)) {
			reply(ex, 200, doc("versions.xml"), null);
		} else if (n == 5 && "group".equals(l.get(0)) && "services/callcenter/unavailablecodes".equals(l.get(2) + "/" + l.get(3) + "/" + l.get(4))
				&& "GET".equals(method)) {
			reply(ex, 200, unavailableCodes(user, l.get(1), q), null);
		} else if (n < 3 || !"user".equals(l.get(0))) {
			throw new Fail(404, 1113, "No handler for " + path);
		} else if (!l.get(1).equals(user)) {
			throw new Fail(403, 4003, "Not allowed to access user " + s.get(1));
		} else if (n == 3 && "profile".equals(head) && "GET".equals(method)) {
			reply(ex, 200, doc(user + "/profile.xml"), null);
		} else if (n == 3 && "services".equals(head) && "GET".equals(method)) {
			reply(ex, 200, doc(user + "/services.xml"), null);
		} else if ("services".equals(head)) {
			services(ex, method, user, l.subList(3, n), s.subList(3, n));
		} else if (n >= 4 && "directories".equals(head) && ("calllogs".equals(l.get(3)) || "enhancedcalllogs".equals(l.get(3)))) {
			callLogs(ex, method, user + "/" + l.get(3) + ".xml", l.subList(4, n));
		} else if (n == 4 && "directories".equals(head) && "enterprise".equals(l.get(3)) && "GET".equals(method)) {
			reply(ex, 200, directory(q), null);
		} else if ("voicemessagingmessages".equals(head)) {
			voiceMessages(ex, method, user, l.subList(3, n));
		} else if ("calls".equals(head)) {
			calls(ex, method, user, l.subList(3, n), q);
		} else {
			throw new Fail(404, 1113, "No handler for " + method + " " + path);
		}
	}

	private String authenticate(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
			int i = s.indexOf(':');
			String user = s.substring(0, Math.max(i, 0)).toLowerCase(Locale.ROOT);
			byte[] pw = i > 0 && user.indexOf('/') < 0 ? mFiles.get(user + "/password") : null;
			return pw != null && new String(pw, StandardCharsets.UTF_8).trim().equals(s.substring(i + 1)) ? user : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8");
				String v = i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8");
				if (!q.containsKey(k)) {
					q.put(k, v);
				}
			}
		}
		return q;
	}

	// ---- services ----

	private void services(HttpExchange ex, String method, String user, List<String> l, List<String> s) throws Exception {
		String bwa = user + "/services/broadworksanywhere";
		String key = user + "/services/" + String.join("/", l) + ".xml";
		if (l.size() == 1 && "broadworksanywhere".equals(l.get(0))) {
			if ("GET".equals(method)) {
				Document d = doc(bwa + ".xml");
				Element loc = el(d.getDocumentElement(), "locations", null);
				summaries(loc, bwa + "/location/", "location", "/v2.0/user/" + user + "/services/broadworksanywhere/location/",
						"locationUri", "phoneNumber", "active", "description");
				reply(ex, 200, d, null);
				return;
			} else if ("PUT".equals(method)) {
				Document d = doc(bwa + ".xml");
				Element body = body(ex, d);
				Map<String, Document> changed = new HashMap<String, Document>();
				for (Element locs : kids(body, "locations")) {
					for (Element loc : kids(locs, "location")) {
						String k = bwa + "/location/" + number(text(loc, "phoneNumber")) + ".xml";
						Document ld = changed.containsKey(k) ? changed.get(k) : doc(k);
						merge(ld.getDocumentElement(), loc, "phoneNumber", "locationUri");
						changed.put(k, ld);
					}
				}
				merge(d.getDocumentElement(), body, "locations");
				save(bwa + ".xml", d);
				for (Map.Entry<String, Document> e : changed.entrySet()) {
					save(e.getKey(), e.getValue());
				}
				reply(ex, 200, null, null);
				return;
			}
		} else if (l.size() == 2 && "broadworksanywhere/location".equals(l.get(0) + "/" + l.get(1)) && "POST".equals(method)) {
			doc(bwa + ".xml");
			Document d = parse(read(ex));
			if (!"BroadWorksAnywhereLocation".equals(d.getDocumentElement().getLocalName())) {
				throw new Fail(400, 4001, "BroadWorksAnywhereLocation expected");
			}
			String num = number(text(d.getDocumentElement(), "phoneNumber"));
			String k = bwa + "/location/" + num.toLowerCase(Locale.ROOT) + ".xml";
			if (mFiles.containsKey(k)) {
				throw new Fail(400, 8251, "A BroadWorks Anywhere location with number " + num + " already exists");
			}
			save(real(bwa + ".xml").replaceFirst("\\.xml$", "") + "/Location/" + num + ".xml", d);
			reply(ex, 201, null, ACTIONS + "/user/" + user + "/services/BroadWorksAnywhere/Location/" + num);
			return;
		} else if (l.size() == 3 && "broadworksanywhere/location".equals(l.get(0) + "/" + l.get(1))
				&& ("PUT".equals(method) || "DELETE".equals(method))) {
			Document d = doc(key);
			if ("DELETE".equals(method)) {
				remove(key);
			} else {
				merge(d.getDocumentElement(), body(ex, d));
				String num = number(text(d.getDocumentElement(), "phoneNumber"));
				String k = bwa + "/location/" + num.toLowerCase(Locale.ROOT) + ".xml";
				if (!k.equals(key)) {
					if (mFiles.containsKey(k)) {
						throw new Fail(400, 8251, "A BroadWorks Anywhere location with number " + num + " already exists");
					}
					String r = real(key);
					remove(key);
					key = r.substring(0, r.lastIndexOf('/') + 1) + num + ".xml";
				}
				save(key, d);
			}
			reply(ex, 200, null, null);
			return;
		} else if (l.size() == 1 && "broadworksmobility".equals(l.get(0)) && "GET".equals(method)) {
			Document d = doc(key);
			for (Element e : kids(d.getDocumentElement(), "mobileIdentity")) {
				d.getDocumentElement().removeChild(e);
			}
			summaries(d.getDocumentElement(), user + "/services/broadworksmobility/mobileidentity/", "mobileIdentity",
					"/v2.0/user/" + user + "/services/broadworksmobility/mobileidentity/", "mobileNumber", "description",
					"enableAlerting", "primary", "identityUri");
			reply(ex, 200, d, null);
			return;
		}
		if ("GET".equals(method)) {
			reply(ex, 200, doc(key), null);
		} else if ("PUT".equals(method)) {
			Document d = doc(key);
			Element body = body(ex, d);
			// the mobile identities are their own resources (read-only in the service document)
			merge(d.getDocumentElement(), body, "mobileIdentity", "callCenterList");
			// each sent queue updates the stored one with its serviceUserId (unknown ones are ignored)
			for (Element sent : kids(body, "callCenterList")) {
				for (Element q : kids(sent, "callCenterDetails")) {
					for (Element list : kids(d.getDocumentElement(), "callCenterList")) {
						for (Element stored : kids(list, "callCenterDetails")) {
							if (String.valueOf(text(q, "serviceUserId")).equals(text(stored, "serviceUserId"))) {
								merge(stored, q);
							}
						}
					}
				}
			}
			save(key, d);
			reply(ex, 200, null, null);
		} else {
			throw new Fail(405, 1113, "No handler for " + method + " services/" + String.join("/", s));
		}
	}

	/** Adds one item per file under dir (key prefix) to parent: the named fields, and the uri field built from uriBase. */
	private void summaries(Element parent, String dir, String item, String uriBase, String... fields) throws Fail {
		for (String k : new ArrayList<String>(mNames.keySet())) {
			if (k.startsWith(dir) && k.endsWith(".xml") && k.indexOf('/', dir.length()) < 0) {
				String real = real(k);
				String num = real.substring(real.lastIndexOf('/') + 1, real.length() - 4);
				Element src = doc(k).getDocumentElement();
				Element e = el(parent, item, null);
				for (String f : fields) {
					Element v = kid(src, f);
					if (f.endsWith("Uri")) {
						el(e, f, uriBase + num);
					} else if (v != null) {
						e.appendChild(parent.getOwnerDocument().importNode(v, true));
					}
				}
			}
		}
	}

	private static String number(String num) throws Fail {
		if (num == null || num.length() == 0 || num.contains("/") || num.contains("\\") || num.startsWith(".")) {
			throw new Fail(400, 4001, "A valid phoneNumber is required");
		}
		return num;
	}

	/** Partial update: each top-level element of from replaces the same-named elements of to; xsi:nil removes them. */
	private static void merge(Element to, Element from, String... skip) {
		Set<String> skipped = new HashSet<String>(Arrays.asList(skip));
		Map<String, Node> anchors = new HashMap<String, Node>();
		for (Element c : kids(from, null)) {
			String n = c.getLocalName();
			if (skipped.contains(n)) {
				continue;
			}
			if (!anchors.containsKey(n)) {
				List<Element> old = kids(to, n);
				Node anchor = old.isEmpty() ? null : old.get(old.size() - 1).getNextSibling();
				for (Element o : old) {
					to.removeChild(o);
				}
				anchors.put(n, anchor);
			}
			if (!"true".equals(c.getAttributeNS(XSI_NS, "nil"))) {
				to.insertBefore(to.getOwnerDocument().importNode(c, true), anchors.get(n));
			}
		}
	}

	private static Element body(HttpExchange ex, Document stored) throws Fail, IOException {
		Element b = parse(read(ex)).getDocumentElement();
		String want = stored.getDocumentElement().getLocalName();
		if (!want.equals(b.getLocalName())) {
			throw new Fail(400, 4001, want + " expected, got " + b.getLocalName());
		}
		return b;
	}

	private Document unavailableCodes(String user, String group, Map<String, String> q) throws Fail {
		String owner = q.containsKey("enterpriseId") ? q.get("enterpriseId") : q.get("serviceProviderId");
		if (owner == null) {
			throw new Fail(400, 4001, "serviceProviderId or enterpriseId is required");
		}
		Element p = doc(user + "/profile.xml").getDocumentElement();
		if (!group.equalsIgnoreCase(text(p, "groupId")) || !owner.equals(text(p, "serviceProvider"))) {
			throw new Fail(403, 4003, "Not allowed to access group " + group);
		}
		return doc("groups/" + group + "/unavailablecodes.xml");
	}

	// ---- call logs, directory ----

	/** GET the logs (numberOfRecords counted), DELETE all of them or one list (Placed, Received, Missed). */
	private void callLogs(HttpExchange ex, String method, String key, List<String> l) throws Exception {
		Document d = doc(key);
		Element root = d.getDocumentElement();
		List<Element> lists = new ArrayList<Element>();
		int count = 0;
		for (Element e : kids(root, null)) {
			if (Arrays.asList("placed", "received", "missed").contains(e.getLocalName())
					&& (l.isEmpty() || l.get(0).equals(e.getLocalName()))) {
				lists.add(e);
				count += kids(e, null).size();
			}
		}
		if (l.isEmpty() && "GET".equals(method)) {
			if (kid(root, "numberOfRecords") != null) {
				kid(root, "numberOfRecords").setTextContent(String.valueOf(count));
			}
			reply(ex, 200, d, null);
		} else if (l.size() < 2 && !lists.isEmpty() && "DELETE".equals(method)) {
			for (Element list : lists) {
				for (Element e : kids(list, null)) {
					list.removeChild(e);
				}
			}
			save(key, d);
			reply(ex, 200, null, null);
		} else {
			throw new Fail(405, 1113, "No handler for " + method + " " + key.replaceFirst("\\.xml$", "/") + String.join("/", l));
		}
	}

	private Document directory(Map<String, String> q) throws Fail {
		Document src = doc("directory.xml");
		boolean or = "true".equalsIgnoreCase(q.get("searchCriteriaModeOr"));
		List<Element> hits = new ArrayList<Element>();
		for (Element e : kids(kid(src.getDocumentElement(), "enterpriseDirectory"), "directoryDetails")) {
			Boolean ok = null;
			String name = q.get("name");
			if (name != null) {
				String f = text(e, "firstName"), s = text(e, "lastName");
				ok = matches(f + " " + s, name) || matches(s + " " + f, name);
			}
			for (String[] p : DIR_FIELDS) {
				if (q.containsKey(p[0])) {
					boolean m = matches(text(e, p[1]), q.get(p[0]));
					ok = ok == null ? m : or ? ok || m : ok && m;
				}
			}
			if (ok == null || ok) {
				hits.add(e);
			}
		}
		final String col = Arrays.asList("firstName", "department").contains(q.get("sortColumn")) ? q.get("sortColumn") : "lastName";
		Collections.sort(hits, new Comparator<Element>() {
			@Override
			public int compare(Element a, Element b) {
				int c = String.valueOf(text(a, col)).compareToIgnoreCase(String.valueOf(text(b, col)));
				return c != 0 ? c : String.valueOf(text(a, "firstName")).compareToIgnoreCase(String.valueOf(text(b, "firstName")));
			}
		});
		int start = Math.max(1, toInt(q.get("start"), 1));
		int results = Math.min(1000, Math.max(1, toInt(q.get("results"), 1000)));
		List<Element> page = hits.subList(Math.min(start - 1, hits.size()), Math.min(start - 1 + results, hits.size()));
		Document d = newDoc("Enterprise");
		Element root = d.getDocumentElement();
		el(root, "startIndex", String.valueOf(start));
		el(root, "numberOfRecords", String.valueOf(page.size()));
		el(root, "totalAvailableRecords", String.valueOf(hits.size()));
		Element list = el(root, "enterpriseDirectory", null);
		for (Element e : page) {
			list.appendChild(d.importNode(e, true));
		}
		return d;
	}

	/** XSI search syntax: x* starts with, *x* contains, *x ends with, else equals; trailing /i ignores case; \/ is a slash. */
	static boolean matches(String value, String pattern) {
		if (value == null) {
			return false;
		}
		boolean ci = pattern.endsWith("/i") && !pattern.endsWith("\\/i");
		String p = (ci ? pattern.substring(0, pattern.length() - 2) : pattern).replace("\\/", "/");
		boolean head = p.startsWith("*");
		boolean tail = p.endsWith("*") && p.length() > (head ? 1 : 0);
		String core = p.substring(head ? 1 : 0, p.length() - (tail ? 1 : 0));
		if (ci) {
			value = value.toLowerCase(Locale.ROOT);
			core = core.toLowerCase(Locale.ROOT);
		}
		return head && tail ? value.contains(core) : tail ? value.startsWith(core) : head ? value.endsWith(core) : value.equals(core);
	}

	// ---- voice messages ----

	private void voiceMessages(HttpExchange ex, String method, String user, List<String> l) throws Exception {
		String dir = user + "/voicemessages/";
		String uri = "/v2.0/user/" + user + "/voicemessagingmessages/";
		if (l.isEmpty() && "GET".equals(method)) {
			List<Document> msgs = new ArrayList<Document>();
			for (String k : new ArrayList<String>(mNames.keySet())) {
				if (k.startsWith(dir) && k.endsWith(".xml")) {
					Document m = doc(k);
					String real = real(k);
					el(m.getDocumentElement(), "messageId", uri + real.substring(dir.length(), real.length() - 4));
					msgs.add(m);
				}
			}
			Collections.sort(msgs, new Comparator<Document>() {
				@Override
				public int compare(Document a, Document b) {
					return Long.compare(toLong(text(b.getDocumentElement(), "time")), toLong(text(a.getDocumentElement(), "time")));
				}
			});
			Document d = newDoc("VoiceMessagingMessages");
			Element list = el(d.getDocumentElement(), "messageInfoList", null);
			for (Document m : msgs) {
				list.appendChild(d.importNode(m.getDocumentElement(), true));
			}
			reply(ex, 200, d, null);
			return;
		}
		if (l.isEmpty()) {
			throw new Fail(405, 1113, "No handler for " + method + " VoiceMessagingMessages");
		}
		String key = dir + l.get(0) + ".xml";
		Document m = doc(key);
		String id = real(key).substring(dir.length(), real(key).length() - 4);
		String media = null;
		for (String k : mNames.keySet()) {
			if (k.startsWith(dir + l.get(0) + ".") && !k.equals(key)) {
				media = k;
			}
		}
		Element info = m.getDocumentElement();
		if (l.size() == 1 && "GET".equals(method)) {
			Document d = newDoc("VoiceMessage");
			Element root = d.getDocumentElement();
			el(info, "messageId", uri + id);
			root.appendChild(d.importNode(info, true));
			if (media != null) {
				Element c = el(root, "messageMediaContent", null);
				el(c, "description", null);
				el(c, "mediaType", media.substring(media.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT));
				el(c, "content", Base64.getEncoder().encodeToString(mFiles.get(media)));
			}
			reply(ex, 200, d, null);
		} else if (l.size() == 1 && "DELETE".equals(method)) {
			remove(key);
			if (media != null) {
				remove(media);
			}
			reply(ex, 200, null, null);
		} else if (l.size() == 2 && "PUT".equals(method) && ("markasread".equals(l.get(1)) || "markasunread".equals(l.get(1)))) {
			Element read = kid(info, "read");
			if ("markasread".equals(l.get(1)) && read == null) {
				Element after = kid(info, "callingPartyInfo") != null ? kid(info, "callingPartyInfo") : kid(info, "duration");
				info.insertBefore(m.createElementNS(NS, "read"), after == null ? info.getFirstChild() : after.getNextSibling());
			} else if ("markasunread".equals(l.get(1)) && read != null) {
				info.removeChild(read);
			}
			save(key, m);
			reply(ex, 200, null, null);
		} else {
			throw new Fail(405, 1113, "No handler for " + method + " VoiceMessagingMessages/" + String.join("/", l));
		}
	}

	// ---- calls ----

	private void calls(HttpExchange ex, String method, String user, List<String> l, Map<String, String> q) throws Exception {
		String key = user + "/calls.xml";
		Document d = mFiles.containsKey(key) ? doc(key) : newDoc("Calls");
		if (l.isEmpty() && "GET".equals(method)) {
			Document out = newDoc("Calls");
			for (Element c : kids(d.getDocumentElement(), "Call")) {
				Element e = el(out.getDocumentElement(), "call", null);
				// Every call in this listing gets inConference "false", whereas a real Xsi-Actions
				// server reports true for calls that are part of a conference. This class keeps no
				// conference state at all.
				e.setAttribute("inConference", "false");
				el(e, "callId", text(c, "callId"));
				el(e, "uri", "/v2.0/user/" + user + "/calls/" + text(c, "callId"));
			}
			reply(ex, 200, out, null);
		} else if (l.size() == 1 && "new".equals(l.get(0)) && "POST".equals(method)) {
			String address = q.get("address");
			if (address == null || address.trim().length() == 0) {
				throw new Fail(400, 4001, "address is required");
			}
			Element me = doc(user + "/profile.xml").getDocumentElement();
			String callee = findUser(address);
			String tracking = mNextCall + ":1";
			String callId;
			if (callee != null) {
				Element other = doc(callee + "/profile.xml").getDocumentElement();
				callId = addCall(user, tracking, "Originator", fullName(other), "tel:" + text(other, "number"), callee);
				if (!callee.equals(user)) {
					addCall(callee, tracking, "Terminator", fullName(me), "tel:" + text(me, "number"), user);
				}
			} else {
				callId = addCall(user, tracking, "Originator", null, address.contains(":") ? address : "tel:" + address, null);
			}
			Document out = newDoc("CallStartInfo");
			el(out.getDocumentElement(), "callId", callId);
			el(out.getDocumentElement(), "externalTrackingId", tracking);
			reply(ex, 201, out, ACTIONS + "/user/" + user + "/calls/" + callId);
		} else if (l.size() == 1 && "imrn".equals(l.get(0)) && "POST".equals(method)) {
			if (empty(q.get("callingPartyAddress")) || empty(q.get("calledPartyAddress"))) {
				throw new Fail(400, 4001, "callingPartyAddress and calledPartyAddress are required");
			}
			List<String> pool = new ArrayList<String>();
			byte[] b = mFiles.get(user + "/imrn");
			for (String s : b == null ? new String[0] : new String(b, StandardCharsets.UTF_8).split("\\s+")) {
				if (s.length() > 0) {
					pool.add(s);
				}
			}
			if (pool.isEmpty()) {
				throw new Fail(400, 1108, "No IMRN is available for " + user);
			}
			int i = mImrnNext.containsKey(user) ? mImrnNext.get(user) : 0;
			mImrnNext.put(user, i + 1);
			Document out = newDoc("IMRNInfo");
			el(out.getDocumentElement(), "imrn", pool.get(i % pool.size()));
			reply(ex, 201, out, null);
		} else if (l.size() == 1 && "GET".equals(method)) {
			for (Element c : kids(d.getDocumentElement(), "Call")) {
				if (l.get(0).equalsIgnoreCase(text(c, "callId"))) {
					Document out = newDoc(null);
					out.appendChild(out.importNode(c, true));
					reply(ex, 200, out, null);
					return;
				}
			}
			throw new Fail(404, 4008, "No call " + l.get(0));
		} else {
			// No method other than those handled above reaches a call here, so DELETE on a call
			// URI gets 405 and the stored call remains. A real Xsi-Actions server releases the
			// call on such a DELETE.
			throw new Fail(405, 1113, "No handler for " + method + " calls/" + String.join("/", l));
		}
	}

	private String addCall(String owner, String tracking, String personality, String name, String address, String userId)
			throws Exception {
		String key = owner + "/calls.xml";
		Document d = mFiles.containsKey(key) ? doc(key) : newDoc("Calls");
		String callId = "callhalf-" + (mNextCall++) + ":0";
		Element c = el(d.getDocumentElement(), "Call", null);
		el(c, "callId", callId);
		el(c, "extTrackingId", tracking);
		el(c, "personality", personality);
		// Each new call half is stored as Alerting, and no code in this class changes that state
		// or removes the call later. On a real BroadWorks system the state follows the call, and a
		// released call drops out of the user's calls.
		el(c, "state", "Alerting");
		Element rp = el(c, "remoteParty", null);
		if (name != null) {
			el(rp, "name", name);
		}
		el(rp, "address", address);
		if (userId != null) {
			el(rp, "userId", userId);
		}
		el(rp, "callType", userId != null ? "Group" : "Network");
		el(c, "startTime", String.valueOf(System.currentTimeMillis()));
		save(mFiles.containsKey(key) ? key : real(owner + "/password").replaceFirst("password$", "calls.xml"), d);
		return callId;
	}

	/** The user whose number or extension the address dials, or null. */
	private String findUser(String address) throws Fail {
		String a = address.replaceFirst("^(tel|sip):", "");
		String digits = a.replaceAll("[^0-9]", "");
		for (String k : new ArrayList<String>(mNames.keySet())) {
			if (k.endsWith("/profile.xml") && k.indexOf('/') == k.length() - 12) {
				Element p = doc(k).getDocumentElement();
				String num = String.valueOf(text(p, "number")).replaceAll("[^0-9]", "");
				if (a.equalsIgnoreCase(text(p, "userId")) || a.equals(text(p, "extension"))
						|| (digits.length() >= 7 && num.endsWith(digits))) {
					return k.substring(0, k.length() - 12);
				}
			}
		}
		return null;
	}

	private static String fullName(Element profile) {
		return text(profile, "firstName") + " " + text(profile, "lastName");
	}

	// ---- storage and XML helpers ----

	private String real(String key) {
		String r = mNames.get(key.toLowerCase(Locale.ROOT));
		return r != null ? r : key;
	}

	private Document doc(String key) throws Fail {
		byte[] b = mFiles.get(key.toLowerCase(Locale.ROOT));
		if (b == null) {
			throw new Fail(404, 4008, "Not found: " + key.replaceFirst("\\.xml$", ""));
		}
		return parse(b);
	}

	private void save(String rel, Document d) throws Exception {
		String k = rel.toLowerCase(Locale.ROOT);
		String r = real(rel);
		byte[] b = bytes(d);
		mNames.put(k, r);
		mFiles.put(k, b);
		File f = new File(mDataDir, r);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
	}

	private void remove(String key) {
		String r = mNames.remove(key.toLowerCase(Locale.ROOT));
		mFiles.remove(key.toLowerCase(Locale.ROOT));
		if (r != null) {
			new File(mDataDir, r).delete();
		}
	}

	private static byte[] read(HttpExchange ex) throws IOException, Fail {
		byte[] b = ex.getRequestBody().readAllBytes();
		if (b.length == 0) {
			throw new Fail(400, 4001, "A request body is required");
		}
		return b;
	}

	private static Document parse(byte[] b) throws Fail {
		try {
			Document d = builder().parse(new ByteArrayInputStream(b));
			strip(d.getDocumentElement());
			return d;
		} catch (Exception e) {
			throw new Fail(400, 4001, "Invalid XML: " + e.getMessage());
		}
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder();
	}

	private static void strip(Node n) {
		for (Node c = n.getFirstChild(); c != null;) {
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0) {
				n.removeChild(c);
			} else {
				strip(c);
			}
			c = next;
		}
	}

	private static byte[] bytes(Document d) throws Exception {
		d.setXmlStandalone(true);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		t.transform(new DOMSource(d), new StreamResult(o));
		return o.toByteArray();
	}

	private static Document newDoc(String root) {
		try {
			Document d = builder().newDocument();
			if (root != null) {
				d.appendChild(d.createElementNS(NS, root));
			}
			return d;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Element el(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(NS, name);
		if (text != null) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
		return e;
	}

	/** Child elements of e with the given local name (all when name is null). */
	private static List<Element> kids(Element e, String name) {
		List<Element> r = new ArrayList<Element>();
		for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && (name == null || name.equals(c.getLocalName()))) {
				r.add((Element) c);
			}
		}
		return r;
	}

	private static Element kid(Element e, String name) {
		List<Element> k = kids(e, name);
		return k.isEmpty() ? null : k.get(0);
	}

	/** Trimmed text of the first descendant with that local name, or null. */
	private static String text(Element e, String name) {
		Node n = e.getElementsByTagNameNS("*", name).item(0);
		return n == null ? null : n.getTextContent().trim();
	}

	private static Document errorInfo(int code, String message) {
		Document d = newDoc("ErrorInfo");
		el(d.getDocumentElement(), "summary", "[Error " + code + "] " + message);
		el(d.getDocumentElement(), "summaryEnglish", "[Error " + code + "] " + message);
		el(d.getDocumentElement(), "errorCode", String.valueOf(code));
		return d;
	}

	private static void reply(HttpExchange ex, int status, Document d, String location) throws IOException {
		byte[] b = null;
		try {
			b = d == null ? null : bytes(d);
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (location != null) {
			ex.getResponseHeaders().set("Location", location);
		}
		if (b != null) {
			ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		}
		ex.sendResponseHeaders(status, b == null ? -1 : b.length);
		if (b != null) {
			ex.getResponseBody().write(b);
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
