/*
 * Sends ActiveSync commands as HTTP POSTs with WBXML bodies built by WbXml, and turns each reply
 * back into XML text with WbXml.toXml. The caller sets credentials, server, protocol version,
 * device id and policy key as fields before any request. Initialize must run when no device id was
 * restored, because post puts mDeviceId into every URL. searchGAL sends the stored policy key and
 * reports the provisioning statuses as 142. The caller can then run provisionDevice, whose
 * two-step Provision exchange stores the key used by later searches.
 */
package org.belrito.mobilelinkcore.util.activesync;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.belrito.mobilelinkcore.util.Log;

/**
 * Exchange ActiveSync client for the global address list: Search of the GAL store and the
 * Provision exchange that gives the policy key every other command carries.
 */
public class ActiveSyncManager {
	private static final String TAG = "ActiveSyncManager";
	private static final String DEVICE_TYPE = "Android";
	private static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";
	/**
	 * Connect and read timeout in milliseconds, so 20 seconds each.
	 */
	private static final int TIMEOUT = 20000;

	private String mUsername = "";
	private String mPassword = "";
	private String mDomain = "";
	private String mServerName = "";
	/**
	 * Sent as MS-ASProtocolVersion on every request.
	 */
	private String mActiveSyncVersion = "12.1";
	/**
	 * Empty means not provisioned, and searchGAL then sends "0" as the key header.
	 */
	private String mPolicyKey = "";
	private boolean bAcceptAllCerts = false;
	private boolean bUseSSL = true;
	/**
	 * Zero means no id yet; Initialize replaces any value of zero or below.
	 */
	private int mDeviceId = 0;

	public void setmUsername(String username) {
		mUsername = username;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	public void setServerName(String serverName) {
		mServerName = serverName;
	}

	public String getActiveSyncVersion() {
		return mActiveSyncVersion;
	}

	public void setActiveSyncVersion(String version) {
		mActiveSyncVersion = version;
	}

	public String getPolicyKey() {
		return mPolicyKey;
	}

	public void setPolicyKey(String policyKey) {
		mPolicyKey = policyKey;
	}

	public void setAcceptAllCerts(boolean acceptAllCerts) {
		bAcceptAllCerts = acceptAllCerts;
	}

	public void setUseSSL(boolean useSSL) {
		bUseSSL = useSSL;
	}

	public int getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(int deviceId) {
		mDeviceId = deviceId;
	}

	/**
	 * Gives the device its id the first time; the caller keeps it across runs.
	 */
	public void Initialize() {
		if (mDeviceId <= 0) {
			// nextInt(Integer.MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so the id lies in 1 to
			// MAX_VALUE - 1 and is never zero or negative.
			mDeviceId = 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
		}
	}

	/**
	 * Searches the global address list.
	 *
	 * @param query
	 *            text the entries start with
	 * @param sb
	 *            cleared, then given the reply as XML text when the server answered 200
	 * @return the HTTP status, or 142 when the server asks for (renewed) provisioning
	 */
	public int searchGAL(String query, StringBuffer sb) throws IOException {
		// Cleared first so that a non-200 reply, or a failure before the append, leaves sb empty.
		sb.setLength(0);
		// Builds Search > Store > {Name=GAL, Query, Options > Range=0-99}. The three end() calls
		// close Options, Store and Search in that order, and each text() closes its own element.
		byte[] body = new WbXml().start(WbXml.SEARCH, "Search").start(WbXml.SEARCH, "Store")
				.text(WbXml.SEARCH, "Name", "GAL").text(WbXml.SEARCH, "Query", query)
				.start(WbXml.SEARCH, "Options").text(WbXml.SEARCH, "Range", "0-99")
				.end().end().end().toByteArray();
		// Until provisioning has stored a key, the X-MS-PolicyKey header carries "0".
		HttpURLConnection connection = post("Search", body, mPolicyKey.length() > 0 ? mPolicyKey : "0");
		try {
			int status = connection.getResponseCode();
			if (status == 200) {
				String xml = WbXml.toXml(read(connection));
				sb.append(xml);
				// 142 not provisioned, 143 policy refresh, 144 invalid policy key (protocol 14.0 and later)
				String searchStatus = valueOf(xml, "Status");
				if ("142".equals(searchStatus) || "143".equals(searchStatus) || "144".equals(searchStatus)) {
					return 142;
				}
			}
			// Every other status is returned unchanged, including 200 with any other Search
			// status.
			return status;
		} finally {
			// Runs on every path, so the connection is closed even when reading or converting the
			// reply throws.
			connection.disconnect();
		}
	}

	/**
	 * Asks the server for its policy, acknowledges it and keeps the final policy key.
	 */
	public void provisionDevice() throws IOException {
		// Cleared first, so if either step throws, the old key is not kept and the next searchGAL
		// sends "0".
		mPolicyKey = "";
		// Step one sends no key header and no PolicyKey element; the reply's PolicyKey is the
		// temporary key.
		String temporaryKey = provision(null);
		// Step two echoes the temporary key with Status 1, and only the key from that second reply
		// is stored.
		mPolicyKey = provision(temporaryKey);
	}

	private String provision(String temporaryKey) throws IOException {
		WbXml request = new WbXml().start(WbXml.PROVISION, "Provision").start(WbXml.PROVISION, "Policies")
				.start(WbXml.PROVISION, "Policy").text(WbXml.PROVISION, "PolicyType", POLICY_TYPE);
		// Only the acknowledgement carries PolicyKey and Status inside Policy.
		if (temporaryKey != null) {
			request.text(WbXml.PROVISION, "PolicyKey", temporaryKey).text(WbXml.PROVISION, "Status", "1");
		}
		// The three end() calls close Policy, Policies and Provision. temporaryKey is also the
		// header value, so step one sends no X-MS-PolicyKey header.
		HttpURLConnection connection = post("Provision", request.end().end().end().toByteArray(), temporaryKey);
		try {
			int status = connection.getResponseCode();
			if (status != 200) {
				throw new IOException("Provision: HTTP " + status);
			}
			String xml = WbXml.toXml(read(connection));
			String key = valueOf(xml, "PolicyKey");
			// The reply needs both a Status of exactly "1" and a PolicyKey; anything else is
			// logged with the full reply and raised as an IOException.
			if (!"1".equals(valueOf(xml, "Status")) || key == null) {
				Log.e(TAG, "Provision refused: " + xml);
				throw new IOException("Provision refused");
			}
			return key;
		} finally {
			connection.disconnect();
		}
	}

	private HttpURLConnection post(String command, byte[] body, String policyKey) throws IOException {
		// Checked before the URL is built, so a missing server fails with an IOException instead
		// of producing a URL with no host.
		if (mServerName == null || mServerName.length() == 0) {
			throw new IOException("ActiveSync server not set");
		}
		// Only the user name is URL-encoded. The server name is inserted as given, so it may carry
		// a port, and the command and device id go in the query string.
		URL url = new URL((bUseSSL ? "https://" : "http://") + mServerName + "/Microsoft-Server-ActiveSync?Cmd="
				+ command + "&User=" + URLEncoder.encode(mUsername, "UTF-8") + "&DeviceId=" + mDeviceId
				+ "&DeviceType=" + DEVICE_TYPE);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (bAcceptAllCerts && connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(trustAll().getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}
		String user = (mDomain != null && mDomain.length() > 0) ? mDomain + "\\" + mUsername : mUsername;
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.encodeToString((user + ":" + mPassword).getBytes("UTF-8"), Base64.NO_WRAP));
		connection.setRequestProperty("MS-ASProtocolVersion", mActiveSyncVersion);
		connection.setRequestProperty("Content-Type", "application/vnd.ms-sync.wbxml");
		// A null key sends no X-MS-PolicyKey header at all, which differs from sending "0".
		if (policyKey != null) {
			connection.setRequestProperty("X-MS-PolicyKey", policyKey);
		}
		// Must be set before getOutputStream; the body then streams with a Content-Length equal to
		// the WBXML size.
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		// The request has already been written. The caller reads the status and reply and must
		// disconnect.
		return connection;
	}

	private static SSLContext trustAll() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads until end of stream. For error statuses getInputStream throws, and both callers call
	 * this only after a 200.
	 */
	private static byte[] read(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// text of the first element with this name
	private static String valueOf(String xml, String tag) {
		// Only an opening tag with no attributes matches, so an element that toXml wrote with an
		// xmlns attribute is not found.
		int start = xml.indexOf("<" + tag + ">");
		if (start < 0) {
			return null;
		}
		// Skips '<', the name and '>' to reach the text; for Status that is 6 + 2 = 8 characters.
		start += tag.length() + 2;
		int end = xml.indexOf("</" + tag + ">", start);
		// Returns null when no closing tag follows the opening one.
		return end < 0 ? null : xml.substring(start, end);
	}
}
