package com.belrito.android.xsilibrary;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.http.HttpRetriever;
import com.belrito.android.xsilibrary.parser.XsiParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The XSI requests of the app. URLs are the server URL, the XSI path (default_actions_path when
 * none is given) and the default_* templates; every request sends the credentials with it.
 * Failures: an ErrorInfo reply gives XsiRequestException, another HTTP error HttpXsiException
 * (401: UnauthorizedXsiException, after the listener is told), no reply NetworkProblemException,
 * an empty user name or password MissingCredentialsException.
 */
public class XsiRequestManager {

	/** Feature ids of the services kept as CallForwardData, and their service names. */
	private static final int[] FORWARD_FEATURES = { 200, 201, 202, 203, 204, 205, 206 };
	/**
	 * Index i here belongs to index i of FORWARD_FEATURES, so both arrays must keep the same
	 * length and order: 202 maps to "CallForwardingNoAnswer".
	 */
	private static final String[] FORWARD_SERVICES = { "DoNotDisturb", "CallForwardingAlways",
			"CallForwardingNoAnswer", "CallForwardingBusy", "CallForwardingNotReachable", "RemoteOffice",
			"CallingLineIDDeliveryBlocking" };

	/**
	 * Appended to the user URL, not to the services URL.
	 */
	private static final String VOICE_MESSAGES = "/VoiceMessagingMessages";

	private Context mContext;
	private XsiCredentials mCredentials;
	private HttpRetriever mHttp;
	/**
	 * One parser serves every reply of this manager.
	 */
	private XsiParser mParser = new XsiParser();

	public XsiRequestManager(Context context, XsiCredentials credentials, XsiListener listener, String userAgent) {
		mContext = context;
		mCredentials = credentials;
		// The listener only reaches HttpRetriever, which sees the 401; this class never calls it.
		// New credentials need a new manager.
		mHttp = new HttpRetriever(userAgent, credentials.isAllowAllHttpsCertificates(), listener);
	}

	public BroadWorksVersion getVersion() throws XsiException {
		// Read from the actions root, with no user segment.
		return mParser.parseVersion(get(actionsUrl() + string(R.string.default_xsi_version)));
	}

	public CallSettingsData getCallSettingsSupportedServicesRequest() throws XsiException {
		return mParser.parseServices(get(userUrl() + string(R.string.default_services_url)));
	}

	public UserProfileData getProfileRequest() throws XsiException {
		return mParser.parseProfile(get(userUrl() + string(R.string.default_profile_url)));
	}

	/**
	 * @return null for a feature id that is not one of the CallForwardData services 200-206
	 */
	public CallForwardData getCallForwardServicesRequest(int featureId) throws XsiException {
		String service = forwardService(featureId);
		// An unknown feature id sends no request at all.
		return service == null ? null : mParser.parseCallForward(get(serviceUrl(service)));
	}

	public void putCallForwardServicesRequest(int featureId, CallForwardData data) throws XsiException {
		String service = forwardService(featureId);
		if (service != null) {
			// The reply body is closed unread; only a failure thrown by put reaches the caller.
			close(put(serviceUrl(service), mParser.buildCallForward(service, data)));
		}
	}

	public SimRingData getSimRingServicesRequest() throws XsiException {
		return mParser.parseSimRing(get(serviceUrl("SimultaneousRingPersonal")));
	}

	public void putSimRingServicesRequest(SimRingData data) throws XsiException {
		close(put(serviceUrl("SimultaneousRingPersonal"), mParser.buildSimRing(data)));
	}

	public SequentialRingData getSequentialRingServicesRequest() throws XsiException {
		return mParser.parseSequentialRing(get(serviceUrl("SequentialRing")));
	}

	public void putSequentialRingServicesRequest(SequentialRingData data) throws XsiException {
		close(put(serviceUrl("SequentialRing"), mParser.buildSequentialRing(data)));
	}

	public BroadWorksAnywhereData getBroadWorksAnywhereServicesRequest() throws XsiException {
		return mParser.parseBroadWorksAnywhere(get(serviceUrl("BroadWorksAnywhere")));
	}

	/**
	 * Sends the alert-all-locations flag; locations change through the location requests.
	 */
	public void putBroadWorksAnywhereServicesRequest(BroadWorksAnywhereData data) throws XsiException {
		close(put(serviceUrl("BroadWorksAnywhere"), mParser.buildBroadWorksAnywhere(data)));
	}

	public BroadWorksAnywhereLocData getBroadWorksAnywhereLocServicesRequest(String telephoneNumber) throws XsiException {
		return mParser.parseBroadWorksAnywhereLoc(get(locationUrl(telephoneNumber)));
	}

	public void postBroadWorksAnywhereLocServicesRequest(BroadWorksAnywhereLocData data) throws XsiException {
		// A new location is posted to the collection URL; its number travels in the body, not the
		// path.
		close(post(serviceUrl("BroadWorksAnywhere/Location"), mParser.buildBroadWorksAnywhereLoc(data)));
	}

	/**
	 * @param telephoneNumber the location's number as the server knows it; data may carry a new one
	 */
	public void putBroadWorksAnywhereLocServicesRequest(String telephoneNumber, BroadWorksAnywhereLocData data)
			throws XsiException {
		// The path names the old number, so a number changed in data updates that location rather
		// than adding one.
		close(put(locationUrl(telephoneNumber), mParser.buildBroadWorksAnywhereLoc(data)));
	}

	public void deleteBroadWorksAnywhereLocServicesRequest(String telephoneNumber) throws XsiException {
		// A false result from HttpRetriever is thrown as NetworkProblemException.
		delete(locationUrl(telephoneNumber));
	}

	/**
	 * @param bw20OrLater true: the R21 form, whose per-number flags are read from the mobile
	 *            identity; false: the earlier flat form
	 */
	public BroadWorksMobilityData getBroadWorksMobilityServicesRequest(boolean bw20OrLater) throws XsiException {
		BroadWorksMobilityData data = mParser.parseBroadWorksMobility(get(serviceUrl("BroadWorksMobility")), bw20OrLater);
		// The identity URL needs the number from the first reply; with no number, the first reply
		// alone fills data.
		if (bw20OrLater && !TextUtils.isEmpty(data.getMobilePhoneNumber())) {
			// The second reply is parsed into the same data object.
			mParser.parseMobileIdentity(get(mobileIdentityUrl(data.getMobilePhoneNumber())), data);
		}
		return data;
	}

	public void putBroadWorksMobilityServicesRequest(BroadWorksMobilityData data, boolean bw20OrLater) throws XsiException {
		// The service is put first; if that fails, the mobile identity is never sent.
		close(put(serviceUrl("BroadWorksMobility"), mParser.buildBroadWorksMobility(data, bw20OrLater)));
		if (bw20OrLater && !TextUtils.isEmpty(data.getMobilePhoneNumber())) {
			close(put(mobileIdentityUrl(data.getMobilePhoneNumber()), mParser.buildMobileIdentity(data)));
		}
	}

	/**
	 * The agent's settings, plus the group's unavailable codes when the profile names a group and
	 * its service provider (or enterprise).
	 */
	public CallCenterData getCallCenterServicesRequest(UserProfileData profile) throws XsiException {
		CallCenterData data = mParser.parseCallCenter(get(serviceUrl("CallCenter")));
		// Without both ids no second request is made and the codes are not set here.
		if (profile != null && !TextUtils.isEmpty(profile.getGroupId()) && !TextUtils.isEmpty(profile.getServiceProvider())) {
			String url = actionsUrl() + string(R.string.default_group_path) + profile.getGroupId()
					+ string(R.string.default_services_url) + "/CallCenter/UnavailableCodes?"
					+ (profile.isEnterprise() ? "enterpriseId=" : "serviceProviderId=") + encode(profile.getServiceProvider());
			// This replaces any codes data already on the object.
			data.setUnavailableCodesData(mParser.parseUnavailableCodes(get(url)));
		}
		return data;
	}

	public void putCallCenterServicesRequest(CallCenterData data) throws XsiException {
		close(put(serviceUrl("CallCenter"), mParser.buildCallCenter(data)));
	}

	public BroadWorksVoiceMailData getVoiceMessagingServiceRequest() throws XsiException {
		return mParser.parseVoiceMessaging(get(serviceUrl("VoiceMessaging")));
	}

	public void putVoiceMessagingServiceRequest(BroadWorksVoiceMailData data) throws XsiException {
		close(put(serviceUrl("VoiceMessaging"), mParser.buildVoiceMessaging(data)));
	}

	public BroadWorksVoiceGreetingsData getVoiceGreetingsServiceRequest() throws XsiException {
		return mParser.parseVoiceGreetings(get(serviceUrl("VoiceMessaging/Greetings")));
	}

	public void putVoiceGreetingsServiceRequest(BroadWorksVoiceGreetingsData data) throws XsiException {
		close(put(serviceUrl("VoiceMessaging/Greetings"), mParser.buildVoiceGreetings(data)));
	}

	public CallsCallData getAllCallsRequest() throws XsiException {
		return mParser.parseCalls(get(userUrl() + string(R.string.default_calls_url)));
	}

	public CallsCallDetailsData getCallDetailsRequest(String callId) throws XsiException {
		return mParser.parseCallDetails(get(userUrl() + string(R.string.default_calls_url) + "/" + callId));
	}

	public CallLogData getCallLogServiceRequest() throws XsiException {
		return mParser.parseCallLogs(get(userUrl() + string(R.string.default_basic_calllog_url)));
	}

	public CallLogData getEnhancedCallLogRequest() throws XsiException {
		return mParser.parseCallLogs(get(userUrl() + string(R.string.default_enhanced_calllog_url)));
	}

	public void deleteCallLogRequest() throws XsiException {
		delete(userUrl() + string(R.string.default_basic_calllog_url));
	}

	/**
	 * @param type CallLogInfo.PLACED, RECEIVED or MISSED clears that list; any other value (0)
	 *            clears them all
	 */
	public void deleteEnhancedCallLogRequest(int type) throws XsiException {
		// MISSED gives ".../Missed"; 0 gives the enhanced call-log URL itself, which clears all
		// lists.
		String list = type == CallLogInfo.PLACED ? "/Placed" : type == CallLogInfo.RECEIVED ? "/Received"
				: type == CallLogInfo.MISSED ? "/Missed" : "";
		delete(userUrl() + string(R.string.default_enhanced_calllog_url) + list);
	}

	public ArrayList<CallLogInfo> getVoiceMessagesRequest() throws XsiException {
		return mParser.parseVoiceMessages(get(userUrl() + VOICE_MESSAGES));
	}

	/**
	 * @return the message's media, or null when the message has none
	 */
	public byte[] getVoiceMessagesRequest(String messageId) throws XsiException {
		return mParser.parseVoiceMessageContent(get(voiceMessageUrl(messageId)));
	}

	public void deleteVoiceMessagesRequest(String messageId) throws XsiException {
		delete(voiceMessageUrl(messageId));
	}

	public void markAsReadVoiceMessagesRequest(String messageId) throws XsiException {
		// PUT with no body: the action is the last path segment.
		close(put(voiceMessageUrl(messageId) + "/MarkAsRead", null));
	}

	public void markAsUnreadVoiceMessagesRequest(String messageId) throws XsiException {
		close(put(voiceMessageUrl(messageId) + "/MarkAsUnread", null));
	}

	/**
	 * Searches the enterprise directory for entries whose name, number or extension contains the
	 * text (case-insensitive name); a text holding '*' is taken as the pattern itself.
	 */
	public ContactsData getDirRequest(String search) throws XsiException {
		// search must not be null. Slashes become "\/" before wildcards are added: "a/b" becomes
		// "*a\/b*".
		String pattern = search.replace("/", "\\/");
		// A text already holding '*' keeps its own wildcards; otherwise it is wrapped for a
		// contains match.
		if (pattern.indexOf('*') < 0) {
			pattern = "*" + pattern + "*";
		}
		// searchCriteriaModeOr lets any one criterion match; only the name gets the "/i" suffix.
		return mParser.parseDirectory(get(userUrl() + string(R.string.default_directories_url)
				+ "?searchCriteriaModeOr=true&name=" + encode(pattern + "/i") + "&number=" + encode(pattern)
				+ "&extension=" + encode(pattern)));
	}

	/**
	 * @return the directory entry of the bridge user (its number is the bridge number), or null
	 *         when no bridge user id is given
	 */
	public ContactsData getBridgeNumberFromDefaultId(String bridgeUserId) throws XsiException {
		// A null or empty id sends no request.
		if (TextUtils.isEmpty(bridgeUserId)) {
			return null;
		}
		return mParser.parseDirectory(get(userUrl() + string(R.string.default_directories_url) + "?userId="
				+ encode(bridgeUserId.replace("/", "\\/"))));
	}

	/**
	 * Click-to-dial: the server calls the user's devices, then the number.
	 */
	public void startNewCallbackServiceRequest(String number) throws XsiException {
		// A null number is sent as an empty address.
		close(post(userUrl() + string(R.string.default_newcall_url) + "?address=" + encode(number), null));
	}

	/**
	 * Click-to-dial into a conference bridge room.
	 *
	 * @param bConference true sends the room id (and the pin, if any) as the conference to join;
	 *            false calls the number alone
	 */
	public void startNewCallbackServiceRequest(String number, String roomId, String pin, boolean bConference)
			throws XsiException {
		String url = userUrl() + string(R.string.default_newcall_url) + "?address=" + encode(number);
		// roomId is dropped when bConference is false or roomId is empty; pin is only sent with a
		// room.
		if (bConference && !TextUtils.isEmpty(roomId)) {
			url += "&conferenceId=" + encode(roomId) + (TextUtils.isEmpty(pin) ? "" : "&pin=" + encode(pin));
		}
		close(post(url, null));
	}

	/**
	 * @return the IMRN to dial from the mobile so that the call goes out through the server to the
	 *         called number
	 */
	public String getCallingPartyNumberRequest(String callingNumber, String calledNumber) throws XsiException {
		// Unlike the other POSTs, the reply is parsed, not closed.
		return mParser.parseImrn(post(userUrl() + string(R.string.default_imrn_url) + "?callingPartyAddress="
				+ encode(callingNumber) + "&calledPartyAddress=" + encode(calledNumber), null));
	}

	private String string(int id) {
		return mContext.getString(id);
	}

	private String actionsUrl() {
		String path = mCredentials.getXsiPath();
		// An empty or null XSI path falls back to default_actions_path.
		return mCredentials.getServerUrl() + (TextUtils.isEmpty(path) ? string(R.string.default_actions_path) : path);
	}

	private String userUrl() {
		// The user name is appended as given, not URL-encoded.
		return actionsUrl() + string(R.string.default_user_path) + mCredentials.getUsername();
	}

	private String serviceUrl(String service) {
		return userUrl() + string(R.string.default_services_url) + "/" + service;
	}

	private String locationUrl(String telephoneNumber) {
		// The trailing slash in the service name puts the number in its own segment:
		// ".../BroadWorksAnywhere/Location/" plus the number.
		return serviceUrl("BroadWorksAnywhere/Location/") + telephoneNumber;
	}

	private String mobileIdentityUrl(String mobileNumber) {
		return serviceUrl("BroadWorksMobility/MobileIdentity/") + mobileNumber;
	}

	/**
	 * @param messageId the message's id, or the messageId path the server gives (its last segment
	 *            is the id)
	 */
	private String voiceMessageUrl(String messageId) {
		// messageId must not be null. "x/VoiceMessagingMessages/abc" and "abc" both end in "/abc";
		// with no '/', lastIndexOf gives -1 and the whole id is kept.
		return userUrl() + VOICE_MESSAGES + "/" + messageId.substring(messageId.lastIndexOf('/') + 1);
	}

	private static String forwardService(int featureId) {
		// Linear search; there are only seven entries.
		for (int i = 0; i < FORWARD_FEATURES.length; i++) {
			if (FORWARD_FEATURES[i] == featureId) {
				return FORWARD_SERVICES[i];
			}
		}
		return null;
	}

	private static String encode(String value) {
		try {
			// A null value goes out as an empty parameter, not "null". Form encoding keeps '*', so
			// "*a\/b*" becomes "*a%5C%2Fb*".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this never happens.
			throw new IllegalStateException(e);
		}
	}

	private void checkCredentials() throws MissingCredentialsException {
		// TextUtils.isEmpty counts null as empty, so a missing user name or password fails before
		// any network call.
		if (TextUtils.isEmpty(mCredentials.getUsername()) || TextUtils.isEmpty(mCredentials.getPassword())) {
			throw new MissingCredentialsException();
		}
	}

	private static Reader received(Reader reader) throws NetworkProblemException {
		// HttpRetriever gives null when no reply came.
		if (reader == null) {
			throw new NetworkProblemException();
		}
		return reader;
	}

	private Reader get(String url) throws XsiException {
		// The check comes first so no request goes out without both credentials.
		checkCredentials();
		return received(mHttp.get(url, mCredentials.getUsername(), mCredentials.getPassword(), null));
	}

	private Reader put(String url, String xml) throws XsiException {
		checkCredentials();
		return received(mHttp.put(url, mCredentials.getUsername(), mCredentials.getPassword(), xml, null));
	}

	private Reader post(String url, String xml) throws XsiException {
		checkCredentials();
		return received(mHttp.post(url, mCredentials.getUsername(), mCredentials.getPassword(), xml, null));
	}

	private void delete(String url) throws XsiException {
		checkCredentials();
		// Delete returns a flag, not a body, so false stands for no reply.
		if (!mHttp.delete(url, mCredentials.getUsername(), mCredentials.getPassword(), null)) {
			throw new NetworkProblemException();
		}
	}

	private static void close(Reader reader) {
		try {
			reader.close();
		} catch (IOException e) {
			// The reply body is not needed.
		}
	}
}
