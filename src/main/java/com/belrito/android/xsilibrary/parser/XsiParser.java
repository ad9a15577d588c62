/*
 * Turns the server's XML replies into the core data objects and builds request bodies from them.
 * Each parse method hands its reader to parse, which reads the whole document into a
 * namespace-aware DOM and closes the reader. The tree is then walked with child, children and
 * text, which return null or an empty list at any missing step, so absent sections read as null,
 * false or 0 instead of failing. Build methods go the other way through the nested Xml writer,
 * which keeps a stack of open elements and closes what is left in end(). The parser holds no
 * per-call state.
 */
package com.belrito.android.xsilibrary.parser;

import android.util.Base64;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallCenterUnavailableCodesData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.PatchedCommand;
import com.belrito.android.xsilibrary.core.SequentialRingCriteriaData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SequentialRingLocationData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the XSI documents into the core data classes (closing the reader) and writes the PUT/POST
 * bodies. Elements are matched by local name; an element marked xsi:nil="true" reads as absent.
 */
public class XsiParser {

	/**
	 * Written as the default namespace of each built root; reading ignores namespaces and matches
	 * local names only.
	 */
	public static final String NS = "http://schema.broadsoft.com/xsi";
	/**
	 * Used both to read the nil attribute and to declare the xsi prefix on built documents.
	 */
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Reads the body of a failed reply. It always throws: XsiRequestException with the XsiError of
	 * an ErrorInfo document, XsiException for anything else.
	 */
	public void checkXsiResponse(Reader reader) throws XsiException {
		// An unreadable body already fails here with XsiException, which keeps the rule that this
		// method always throws.
		Element root = parse(reader);
		if ("ErrorInfo".equals(root.getLocalName())) {
			// The localized summary is preferred, with summaryEnglish as the fallback; if neither
			// is present, the message is null.
			String summary = text(root, "summary");
			// A missing or non-numeric errorCode becomes 0.
			throw new XsiRequestException(new XsiError(integer(root, "errorCode"),
					summary != null ? summary : text(root, "summaryEnglish")));
		}
		throw new XsiException("Not an XSI error: " + root.getLocalName());
	}

	public UserProfileData parseProfile(Reader reader) throws XsiException {
		// Without a details element, every text below reads null and the enterprise flag reads
		// false.
		Element details = child(parse(reader), "details");
		UserProfileData data = new UserProfileData();
		data.setOwnPhoneNumber(text(details, "number"));
		data.setGroupId(text(details, "groupId"));
		data.setServiceProvider(text(details, "serviceProvider"));
		Element sp = child(details, "serviceProvider");
		// getAttribute returns an empty string for a missing attribute, so only an explicit "true"
		// sets the flag.
		data.setEnterprise(sp != null && "true".equals(sp.getAttribute("isEnterprise")));
		return data;
	}

	public CallSettingsData parseServices(Reader reader) throws XsiException {
		CallSettingsData data = new CallSettingsData();
		// Services without a name are skipped; names are stored exactly as given, for
		// CallSettingsData to match.
		for (Element service : children(parse(reader), "service")) {
			String name = text(service, "name");
			if (name != null) {
				data.addService(name);
			}
		}
		return data;
	}

	public BroadWorksVersion parseVersion(Reader reader) throws XsiException {
		Element commands = child(parse(reader), "commands");
		ArrayList<PatchedCommand> patched = new ArrayList<PatchedCommand>();
		for (Element command : children(commands, "patchedCommand")) {
			// Each uri and version/value may be null when the entry lacks them.
			patched.add(new PatchedCommand(text(command, "uri"), text(command, "version/value")));
		}
		String baseline = text(commands, "baseline");
		// A missing baseline becomes an empty string rather than null.
		return new BroadWorksVersion(baseline != null ? baseline : "", patched);
	}

	/**
	 * DoNotDisturb, the CallForwarding services, RemoteOffice and CallingLineIDDeliveryBlocking.
	 */
	public CallForwardData parseCallForward(Reader reader) throws XsiException {
		Element root = parse(reader);
		// The forward number is tried first and the remote office number second, so one method
		// serves both layouts; for Do Not Disturb both are absent and the number stays null.
		String number = text(root, "forwardToPhoneNumber");
		return new CallForwardData(bool(root, "active"), number != null ? number : text(root, "remoteOfficeNumber"),
				bool(root, "ringSplash"), integer(root, "numberOfRings"));
	}

	/**
	 * @param root the service name, which is also the document's root element
	 */
	public String buildCallForward(String root, CallForwardData data) {
		// Each root gets only its own elements. CallForwardingNoAnswer gets active,
		// forwardToPhoneNumber and numberOfRings; DoNotDisturb gets active and ringSplash;
		// CallingLineIDDeliveryBlocking gets active alone.
		Xml xml = new Xml(root).el("active", data.isActive());
		// startsWith covers every root that begins with CallForwarding, including
		// CallForwardingBusy and CallForwardingNotReachable.
		if (root.startsWith("CallForwarding")) {
			xml.el("forwardToPhoneNumber", data.getForwardNumber());
		} else if (root.equals("RemoteOffice")) {
			xml.el("remoteOfficeNumber", data.getForwardNumber());
		}
		if (root.equals("DoNotDisturb") || root.equals("CallForwardingAlways")) {
			xml.el("ringSplash", data.isRingSplashEnabled());
		} else if (root.equals("CallForwardingNoAnswer")) {
			xml.el("numberOfRings", data.getNbRings());
		}
		return xml.end();
	}

	public BroadWorksAnywhereData parseBroadWorksAnywhere(Reader reader) throws XsiException {
		Element root = parse(reader);
		BroadWorksAnywhereData data = new BroadWorksAnywhereData();
		data.setAlertAllLocations(bool(root, "alertAllLocationsForClickToDialCalls"));
		ArrayList<BroadWorksAnywhereLocData> locations = new ArrayList<BroadWorksAnywhereLocData>();
		// A reply without a locations element gives an empty list, not null.
		for (Element location : children(child(root, "locations"), "location")) {
			locations.add(readLocation(location));
		}
		data.setLocations(locations);
		return data;
	}

	public String buildBroadWorksAnywhere(BroadWorksAnywhereData data) {
		// Only the alert flag is sent here; locations go one at a time through
		// buildBroadWorksAnywhereLoc.
		return new Xml("BroadWorksAnywhere").el("alertAllLocationsForClickToDialCalls", data.shouldAlertAllLocations()).end();
	}

	public BroadWorksAnywhereLocData parseBroadWorksAnywhereLoc(Reader reader) throws XsiException {
		return readLocation(parse(reader));
	}

	/**
	 * Shared by the list entries and the single-location reply, because both use the same element
	 * names.
	 */
	private static BroadWorksAnywhereLocData readLocation(Element e) {
		BroadWorksAnywhereLocData loc = new BroadWorksAnywhereLocData();
		loc.setTelephoneNumber(text(e, "phoneNumber"));
		loc.setDescription(text(e, "description"));
		loc.setActive(bool(e, "active"));
		loc.setCallControl(bool(e, "broadworksCallControl"));
		loc.setUseDiversionInhibitor(bool(e, "useDiversionInhibitor"));
		loc.setAnswerConfirmation(bool(e, "answerConfirmationRequired"));
		return loc;
	}

	public String buildBroadWorksAnywhereLoc(BroadWorksAnywhereLocData loc) {
		return new Xml("BroadWorksAnywhereLocation").el("phoneNumber", loc.getTelephoneNumber())
				.el("description", loc.getDescription()).el("active", loc.isActive())
				.el("broadworksCallControl", loc.hasCallControl())
				.el("useDiversionInhibitor", loc.useDiversionInhibitor())
				.el("answerConfirmationRequired", loc.hasAnswerConfirmation()).end();
	}

	/**
	 * R21 and later: active, the profile's devicesToRing and the primary (else first) mobile
	 * identity's number; its flags come from {@link #parseMobileIdentity}. Earlier: the flat
	 * element set.
	 */
	public BroadWorksMobilityData parseBroadWorksMobility(Reader reader, boolean bw20OrLater) throws XsiException {
		Element root = parse(reader);
		BroadWorksMobilityData data = new BroadWorksMobilityData();
		// True selects the nested layout and false the flat one.
		if (bw20OrLater) {
			// In the nested layout, the alerting flags are not set here and stay false until
			// parseMobileIdentity fills them from a second reply.
			data.setActive(bool(root, "active"));
			data.setPhonesToRing(text(root, "profileIdentity/profileAlertingPolicy/devicesToRing"));
			for (Element identity : children(root, "mobileIdentity")) {
				// The first identity sets the number, and a later one replaces it only when it is
				// primary. For identities A, B (primary) and C, the loop sets A, then B, and keeps
				// B at C; with two primaries, the last one wins.
				if (data.getMobilePhoneNumber() == null || bool(identity, "primary")) {
					data.setMobilePhoneNumber(text(identity, "mobileNumber"));
				}
			}
		} else {
			data.setActive(bool(root, "isActive"));
			data.setPhonesToRing(text(root, "phonesToRing"));
			data.setMobilePhoneNumber(text(root, "mobilePhoneNumber"));
			data.setToAlertClickToDialCalls(bool(root, "alertClickToDialCalls"));
			data.setToAlertGroupPagingCalls(bool(root, "alertGroupPagingCalls"));
			data.setToUseDiversionInhibitor(bool(root, "enableDiversionInhibitor"));
			data.setHasAnswerConfirmation(bool(root, "requireAnswerConfirmation"));
			data.setHasCallControl(bool(root, "broadworksCallControl"));
		}
		return data;
	}

	/**
	 * Writes into the object made by parseBroadWorksMobility rather than creating a new one, so
	 * that call must come first. The element names differ from the flat layout, for example
	 * useDiversionInhibitor instead of enableDiversionInhibitor.
	 */
	public void parseMobileIdentity(Reader reader, BroadWorksMobilityData data) throws XsiException {
		Element root = parse(reader);
		data.setToAlertClickToDialCalls(bool(root, "alertClickToDialCalls"));
		data.setToAlertGroupPagingCalls(bool(root, "alertGroupPagingCalls"));
		data.setToUseDiversionInhibitor(bool(root, "useDiversionInhibitor"));
		data.setHasAnswerConfirmation(bool(root, "answerConfirmationRequired"));
		data.setHasCallControl(bool(root, "broadworksCallControl"));
	}

	public String buildBroadWorksMobility(BroadWorksMobilityData data, boolean bw20OrLater) {
		if (!bw20OrLater) {
			// The flat layout writes the same element names that parseBroadWorksMobility reads, so
			// every field read can be sent back.
			return new Xml("BroadWorksMobility").el("isActive", data.isActive())
					.el("phonesToRing", data.getPhonesToRing())
					.el("mobilePhoneNumber", data.getMobilePhoneNumber())
					.el("alertClickToDialCalls", data.toAlertClickToDialCalls())
					.el("alertGroupPagingCalls", data.toAlertGroupPagingCalls())
					.el("enableDiversionInhibitor", data.toUseDiversionInhibitor())
					.el("requireAnswerConfirmation", data.hasAnswerConfirmation())
					.el("broadworksCallControl", data.hasCallControl()).end();
		}
		// profileIdentity and profileAlertingPolicy are left open, so the alert list below lands
		// inside the policy, and end() closes both. The alerting flags are not part of this body;
		// buildMobileIdentity sends them.
		Xml xml = new Xml("BroadWorksMobility").el("active", data.isActive())
				.open("profileIdentity").open("profileAlertingPolicy").el("devicesToRing", data.getPhonesToRing());
		// Ringing the mobile needs the number in the alert list.
		String number = data.getMobilePhoneNumber();
		// With devicesToRing set to "Fixed", or with no number, the list is left out; any other
		// value together with a number writes it.
		if (number != null && number.length() > 0 && !"Fixed".equals(data.getPhonesToRing())) {
			xml.open("mobileNumbersAlertList").el("mobileNumber", number).close();
		}
		return xml.end();
	}

	public String buildMobileIdentity(BroadWorksMobilityData data) {
		return new Xml("BroadWorksMobilityMobileIdentity")
				.el("alertClickToDialCalls", data.toAlertClickToDialCalls())
				.el("alertGroupPagingCalls", data.toAlertGroupPagingCalls())
				.el("useDiversionInhibitor", data.toUseDiversionInhibitor())
				.el("answerConfirmationRequired", data.hasAnswerConfirmation())
				.el("broadworksCallControl", data.hasCallControl()).end();
	}

	public SimRingData parseSimRing(Reader reader) throws XsiException {
		Element root = parse(reader);
		SimRingData data = new SimRingData();
		data.setEnabled(bool(root, "active"));
		// Only the exact DO_NOT_RING text sets the flag; a missing or different value reads as
		// ringing for all calls.
		data.setDoNotRing(DO_NOT_RING.equals(text(root, "incomingCalls")));
		ArrayList<SimRingLocData> items = new ArrayList<SimRingLocData>();
		// A missing location list gives an empty list.
		for (Element e : children(child(root, "simRingLocations"), "simRingLocation")) {
			SimRingLocData loc = new SimRingLocData();
			loc.setAddress(text(e, "address"));
			loc.setAnswerConfirmationRequired(bool(e, "answerConfirmationRequired"));
			items.add(loc);
		}
		data.setSimRingItems(items);
		return data;
	}

	/**
	 * Shared by parse and build, so both compare and write the same text.
	 */
	private static final String DO_NOT_RING = "Do not Ring if on a Call";

	public String buildSimRing(SimRingData data) {
		Xml xml = new Xml("SimultaneousRingPersonal").el("active", data.isEnabled())
				.el("incomingCalls", data.isDoNotRing() ? DO_NOT_RING : "Ring for all Incoming Calls");
		if (data.getSimRingItems() == null || data.getSimRingItems().isEmpty()) {
			// An empty or null list is sent as a single nil simRingLocations element rather than
			// as an empty list element.
			return xml.el("simRingLocations", (String) null).end();
		}
		// The list element stays open after the loop, and end() closes it together with the root.
		xml.open("simRingLocations");
		for (SimRingLocData loc : data.getSimRingItems()) {
			xml.open("simRingLocation").el("address", loc.getAddress())
					.el("answerConfirmationRequired", loc.isAnswerConfirmationRequired()).close();
		}
		return xml.end();
	}

	public SequentialRingData parseSequentialRing(Reader reader) throws XsiException {
		Element root = parse(reader);
		SequentialRingData data = new SequentialRingData();
		data.setToRingBaseLocationFirst(bool(root, "ringBaseLocationFirst"));
		data.setBaseLocationNumberOfRings(integer(root, "baseLocationNumberOfRings"));
		data.setToContinueIfBaseLocationIsBusy(bool(root, "continueIfBaseLocationIsBusy"));
		data.setMayCallerStopSearch(bool(root, "callerMayStopSearch"));
		ArrayList<SequentialRingLocationData> locations = new ArrayList<SequentialRingLocationData>();
		// Slots location1 to location5 are read in order, and only those with an address are kept,
		// so gaps close up. For example, addresses in location1 and location3 give a two-entry
		// list whose second entry came from location3. A missing slot element reads as having no
		// address.
		for (int i = 1; i <= SEQ_RING_LOCATIONS; i++) {
			Element e = child(root, "location" + i);
			if (text(e, "address") != null) {
				SequentialRingLocationData loc = new SequentialRingLocationData();
				loc.setAddress(text(e, "address"));
				loc.setNumberOfRings(integer(e, "numberOfRings"));
				loc.setAnswerConfirmationRequired(bool(e, "answerConfirmationRequired"));
				locations.add(loc);
			}
		}
		data.setSeqRingLocations(locations);
		ArrayList<SequentialRingCriteriaData> criterias = new ArrayList<SequentialRingCriteriaData>();
		// A missing criteria list gives an empty list, and isEnabled then returns false.
		for (Element e : children(child(root, "criteriaActivationList"), "criteriaActivation")) {
			SequentialRingCriteriaData criteria = new SequentialRingCriteriaData();
			criteria.setCriteriaName(text(e, "criteriaName"));
			criteria.setActive(bool(e, "active"));
			criterias.add(criteria);
		}
		data.setSeqRingCriterias(criterias);
		return data;
	}

	/**
	 * The number of fixed location slots, shared by parse and build.
	 */
	private static final int SEQ_RING_LOCATIONS = 5;

	/**
	 * The locations fill location1 onwards; the remaining ones up to location5 are cleared.
	 */
	public String buildSequentialRing(SequentialRingData data) {
		Xml xml = new Xml("SequentialRing").el("ringBaseLocationFirst", data.toRingBaseLocationFirst())
				.el("baseLocationNumberOfRings", data.getBaseLocationNumberOfRings())
				.el("continueIfBaseLocationIsBusy", data.toContinueIfBaseLocationIsBusy())
				.el("callerMayStopSearch", data.mayCallerStopSearch());
		ArrayList<SequentialRingLocationData> locations = data.getSeqRingLocations();
		// All five slots are always written. With two locations, location1 and location2 get their
		// fields, and location3 to location5 get only a nil address.
		for (int i = 0; i < SEQ_RING_LOCATIONS; i++) {
			xml.open("location" + (i + 1));
			// A null list clears all five slots.
			if (locations != null && i < locations.size()) {
				xml.el("address", locations.get(i).getAddress())
						.el("numberOfRings", locations.get(i).getNumberOfRings())
						.el("answerConfirmationRequired", locations.get(i).isAnswerConfirmationRequired());
			} else {
				xml.el("address", (String) null);
			}
			xml.close();
		}
		// With no criteria, the list element is left out entirely, unlike the locations, which are
		// always sent; otherwise the list stays open until end().
		if (data.getSeqRingCriterias() != null && !data.getSeqRingCriterias().isEmpty()) {
			xml.open("criteriaActivationList");
			for (SequentialRingCriteriaData criteria : data.getSeqRingCriterias()) {
				xml.open("criteriaActivation").el("criteriaName", criteria.getCriteriaName())
						.el("active", criteria.isActive()).close();
			}
		}
		return xml.end();
	}

	/**
	 * The unavailable codes are left empty; see {@link #parseUnavailableCodes}.
	 */
	public CallCenterData parseCallCenter(Reader reader) throws XsiException {
		Element root = parse(reader);
		CallCenterData data = new CallCenterData();
		data.setAgentACDState(text(root, "agentACDState"));
		data.setAgentUnavailableCode(text(root, "agentUnavailableCode"));
		ArrayList<CallCenterQueueData> queues = new ArrayList<CallCenterQueueData>();
		for (Element e : children(child(root, "callCenterList"), "callCenterDetails")) {
			CallCenterQueueData queue = new CallCenterQueueData();
			queue.setServiceUserId(text(e, "serviceUserId"));
			queue.setPhoneNumber(text(e, "phoneNumber"));
			queue.setAvailable(bool(e, "available"));
			queue.setLogOffAllowed(bool(e, "isLogOffAllowed"));
			queues.add(queue);
		}
		data.setCallCenterQueues(queues);
		// An empty codes object is attached so the reference is not null before
		// parseUnavailableCodes supplies the real one.
		data.setUnavailableCodesData(new CallCenterUnavailableCodesData());
		return data;
	}

	/**
	 * Only the active codes are listed, codes and descriptions paired by position.
	 */
	public CallCenterUnavailableCodesData parseUnavailableCodes(Reader reader) throws XsiException {
		Element root = parse(reader);
		CallCenterUnavailableCodesData data = new CallCenterUnavailableCodesData();
		data.setEnableAgentUnavailableCodes(bool(root, "enableAgentUnavailableCodes"));
		data.setForceUseOfAgentUnavailableCodes(bool(root, "forceUseOfAgentUnavailableCodes"));
		ArrayList<String> codes = new ArrayList<String>();
		ArrayList<String> desc = new ArrayList<String>();
		for (Element e : children(child(root, "unavailableCodes"), "unavailableCodeDetail")) {
			// Suppose code A is active with a description, B is inactive, and C is active without
			// one. The result is codes [A, C] and descriptions [A's description, C], because the
			// code stands in for a missing description so both lists keep equal length.
			if (bool(e, "active")) {
				codes.add(text(e, "code"));
				String description = text(e, "description");
				desc.add(description != null ? description : text(e, "code"));
			}
		}
		data.setUnavailableCodes(codes);
		data.setUnavailableDesc(desc);
		return data;
	}

	/**
	 * A null unavailable code is sent as cleared.
	 */
	public String buildCallCenter(CallCenterData data) {
		// The ACD state and unavailable code are always written, each as nil when null or empty.
		Xml xml = new Xml("CallCenter").el("agentACDState", data.getAgentACDState())
				.el("agentUnavailableCode", data.getAgentUnavailableCode());
		// The queue list is omitted when empty. Each queue sends only its id and availability, not
		// its phone number or log-off flag.
		if (data.getCallCenterQueues() != null && !data.getCallCenterQueues().isEmpty()) {
			xml.open("callCenterList");
			for (CallCenterQueueData queue : data.getCallCenterQueues()) {
				xml.open("callCenterDetails").el("serviceUserId", queue.getServiceUserId())
						.el("available", queue.isAvailable()).close();
			}
		}
		return xml.end();
	}

	public BroadWorksVoiceMailData parseVoiceMessaging(Reader reader) throws XsiException {
		// Each of the 14 fields maps to one element; missing booleans read false and missing texts
		// read null.
		Element root = parse(reader);
		BroadWorksVoiceMailData data = new BroadWorksVoiceMailData();
		data.setActive(bool(root, "active"));
		data.setProcessing(text(root, "processing"));
		data.setVoiceMessageDeliveryEmailAddress(text(root, "voiceMessageDeliveryEmailAddress"));
		data.setUsePhoneMessageWaitingIndicator(bool(root, "usePhoneMessageWaitingIndicator"));
		data.setToSendVoiceMessageNotifyEmail(bool(root, "sendVoiceMessageNotifyEmail"));
		data.setNotifyMeEmail(text(root, "voiceMessageNotifyEmailAddress"));
		data.setToSendCarbonCopyVoiceMessage(bool(root, "sendCarbonCopyVoiceMessage"));
		data.setCarbonCopyEmail(text(root, "voiceMessageCarbonCopyEmailAddress"));
		data.setToTransferOnZeroToPhoneNumber(bool(root, "transferOnZeroToPhoneNumber"));
		data.setTransferPhoneNumber(text(root, "transferPhoneNumber"));
		data.setToSendAllCalls(bool(root, "alwaysRedirectToVoiceMail"));
		data.setToSendBusyCalls(bool(root, "busyRedirectToVoiceMail"));
		data.setSendUnansweredCalls(bool(root, "noAnswerRedirectToVoiceMail"));
		data.setToRedirectOutOfPrimaryZoneToVoiceMail(bool(root, "outOfPrimaryZoneRedirectToVoiceMail"));
		return data;
	}

	public String buildVoiceMessaging(BroadWorksVoiceMailData data) {
		// Writes the same 14 elements that parseVoiceMessaging reads, so every field read can be
		// sent back; null or empty texts go out as nil.
		return new Xml("VoiceMessaging").el("active", data.isActive())
				.el("processing", data.getProcessing())
				.el("voiceMessageDeliveryEmailAddress", data.getVoiceMessageDeliveryEmailAddress())
				.el("usePhoneMessageWaitingIndicator", data.toUsePhoneMessageWaitingIndicator())
				.el("sendVoiceMessageNotifyEmail", data.toSendVoiceMessageNotifyEmail())
				.el("voiceMessageNotifyEmailAddress", data.getNotifyMeEmail())
				.el("sendCarbonCopyVoiceMessage", data.toSendCarbonCopyVoiceMessage())
				.el("voiceMessageCarbonCopyEmailAddress", data.getCarbonCopyEmail())
				.el("transferOnZeroToPhoneNumber", data.toTransferOnZeroToPhoneNumber())
				.el("transferPhoneNumber", data.getTransferPhoneNumber())
				.el("alwaysRedirectToVoiceMail", data.toSendAllCalls())
				.el("busyRedirectToVoiceMail", data.toSendBusyCalls())
				.el("noAnswerRedirectToVoiceMail", data.isToSendUnansweredCalls())
				.el("outOfPrimaryZoneRedirectToVoiceMail", data.toRedirectOutOfPrimaryZoneToVoiceMail()).end();
	}

	public BroadWorksVoiceGreetingsData parseVoiceGreetings(Reader reader) throws XsiException {
		Element root = parse(reader);
		BroadWorksVoiceGreetingsData data = new BroadWorksVoiceGreetingsData();
		data.setNbRingsBeforeGreetings(integer(root, "noAnswerNumberOfRings"));
		data.setDisableMessageDeposit(bool(root, "disableMessageDeposit"));
		// The two flags are complements: any action other than "Forward", including a missing one,
		// counts as disconnect.
		String action = text(root, "disableMessageDepositAction");
		data.setForwardAfterGreeting("Forward".equals(action));
		data.setDisconnectAfterCallGreetings(!"Forward".equals(action));
		data.setForwardAfterGreetingTelephone(text(root, "greetingOnlyForwardDestination"));
		return data;
	}

	public String buildVoiceGreetings(BroadWorksVoiceGreetingsData data) {
		// The action is chosen from the forward flag alone; the disconnect flag is not consulted.
		return new Xml("VoiceMessagingGreetings").el("noAnswerNumberOfRings", data.getNbRingsBeforeGreetings())
				.el("disableMessageDeposit", data.getDisableMessageDeposit())
				.el("disableMessageDepositAction", data.getForwardAfterGreeting() ? "Forward" : "Disconnect")
				.el("greetingOnlyForwardDestination", data.getForwardAfterGreetingTelephone()).end();
	}

	/**
	 * CallLogs and EnhancedCallLogs: the entries of placed, received and missed.
	 */
	public CallLogData parseCallLogs(Reader reader) throws XsiException {
		Element root = parse(reader);
		CallLogData data = new CallLogData();
		// List names and call types are paired by index.
		String[] lists = { "placed", "received", "missed" };
		int[] types = { CallLogInfo.PLACED, CallLogInfo.RECEIVED, CallLogInfo.MISSED };
		for (int i = 0; i < lists.length; i++) {
			Element list = child(root, lists[i]);
			// Every element child of a list is taken as an entry whatever its name, and a missing
			// list is skipped.
			for (Node n = list != null ? list.getFirstChild() : null; n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					Element e = (Element) n;
					CallLogInfo info = new CallLogInfo();
					info.setType(types[i]);
					info.setId(text(e, "callLogId"));
					// For example, a basic entry with name gives that name, while an enhanced
					// entry with only callingPresentationName gives that instead.
					info.setName(first(e, "name", "callingPresentationName", "calledDirectoryName", "connectedName"));
					info.setNumber(first(e, "phoneNumber", "callingPresentationNumber", "calledNumber", "dialedNumber"));
					// A missing time gives a null date; a malformed one throws and aborts the
					// whole parse.
					info.setTime(dateTime(text(e, "time")));
					// addCallLog files the entry into its type list and the All list in sorted
					// order.
					data.addCallLog(info);
				}
			}
		}
		return data;
	}

	/**
	 * Each message's id is the last segment of its messageId path, which is file-name safe.
	 */
	public ArrayList<CallLogInfo> parseVoiceMessages(Reader reader) throws XsiException {
		ArrayList<CallLogInfo> messages = new ArrayList<CallLogInfo>();
		for (Element e : children(child(parse(reader), "messageInfoList"), "messageInfo")) {
			CallLogInfo info = new CallLogInfo();
			String messageId = text(e, "messageId");
			// For example, a messageId ending in "/x/m42" gives "m42"; with no slash, lastIndexOf
			// returns -1 and the whole id is kept.
			info.setId(messageId != null ? messageId.substring(messageId.lastIndexOf('/') + 1) : null);
			info.setName(text(e, "callingPartyInfo/name"));
			info.setNumber(address(text(e, "callingPartyInfo/address")));
			// time is read as milliseconds for Date, so a missing or non-numeric value gives 0,
			// the epoch.
			info.setTime(new Date(number(e, "time")));
			// A message counts as read when a read element is present, whatever its content.
			info.setRead(child(e, "read") != null);
			// video is checked before fax, and audio is the default when neither is present.
			info.setType(child(e, "video") != null ? CallLogInfo.MESSAGE_VIDEO
					: child(e, "fax") != null ? CallLogInfo.MESSAGE_IMAGE : CallLogInfo.MESSAGE_AUDIO);
			messages.add(info);
		}
		return messages;
	}

	/**
	 * @return the decoded media content of a VoiceMessage, or null when it has none
	 */
	public byte[] parseVoiceMessageContent(Reader reader) throws XsiException {
		String content = text(parse(reader), "messageMediaContent/content");
		// A present but empty content element trims to "" and decodes to an empty array rather
		// than null.
		return content != null ? Base64.decode(content, Base64.DEFAULT) : null;
	}

	public ContactsData parseDirectory(Reader reader) throws XsiException {
		Element root = parse(reader);
		ContactsData data = new ContactsData();
		// The total may exceed the number of entries in this reply.
		data.setTotalAvailableRecords(integer(root, "totalAvailableRecords"));
		// Each direct child of the root is searched for directoryDetails entries, so entries are
		// found under whatever list element holds them; non-element nodes pass null and yield
		// nothing.
		for (Node list = root.getFirstChild(); list != null; list = list.getNextSibling()) {
			for (Element e : children(list instanceof Element ? (Element) list : null, "directoryDetails")) {
				ContactInfo contact = new ContactInfo();
				contact.setType(1);
				contact.setId(text(e, "userId"));
				String first = text(e, "firstName");
				String last = text(e, "lastName");
				// For example, first "F" and last "L" give "F L"; only one of them gives that one
				// alone; neither gives an empty string.
				contact.setDisplayName(first == null ? (last == null ? "" : last) : (last == null ? first : first + " " + last));
				contact.setNumber(text(e, "number"));
				contact.setExtension(text(e, "extension"));
				contact.setMobile(text(e, "additionalDetails/mobile"));
				contact.setEmailAddress(text(e, "additionalDetails/emailAddress"));
				contact.setImpId(text(e, "additionalDetails/impId"));
				contact.setBridgeId(text(e, "additionalDetails/bridgeId"));
				contact.setRoomId(text(e, "additionalDetails/roomId"));
				data.getEnterpriseContacts().add(contact);
			}
		}
		return data;
	}

	public CallsCallData parseCalls(Reader reader) throws XsiException {
		CallsCallData data = new CallsCallData();
		for (Element call : children(parse(reader), "call")) {
			// A call without a callId still adds a null entry, keeping one entry per call.
			data.getCallIdList().add(text(call, "callId"));
		}
		return data;
	}

	public CallsCallDetailsData parseCallDetails(Reader reader) throws XsiException {
		// Without remoteParty, both name and number read null.
		Element remote = child(parse(reader), "remoteParty");
		CallsCallDetailsData data = new CallsCallDetailsData();
		data.setName(text(remote, "name"));
		data.setNumber(address(text(remote, "address")));
		return data;
	}

	public String parseImrn(Reader reader) throws XsiException {
		// Returns null when the reply has no imrn element or it is nil.
		return text(parse(reader), "imrn");
	}

	/**
	 * "tel:+15551234" gives "+15551234", "sip:1000@example.com" gives "1000".
	 */
	private static String address(String address) {
		if (address == null) {
			return null;
		}
		// Only tel: and sip: are stripped, and both are 4 characters long.
		if (address.startsWith("tel:") || address.startsWith("sip:")) {
			address = address.substring(4);
		}
		// The cut is at '@' when one is present and otherwise at ';', so "tel:+1555;ext=2" gives
		// "+1555".
		int end = address.indexOf('@');
		if (end < 0) {
			end = address.indexOf(';');
		}
		return end >= 0 ? address.substring(0, end) : address;
	}

	/**
	 * Reads the whole document and closes the reader.
	 */
	private static Element parse(Reader reader) throws XsiException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed because children matches on getLocalName, which DOM
			// leaves null for nodes built by a parser that is not namespace aware.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
		} catch (Exception e) {
			// Any failure, whether I/O, malformed XML or parser setup, becomes one XsiException
			// carrying only the cause's message.
			throw new XsiException("Unreadable XSI document: " + e.getMessage());
		} finally {
			try {
				// Runs on success and on failure alike, so the caller need not close the reader.
				reader.close();
			} catch (IOException e) {
				// Everything needed was read.
			}
		}
	}

	private static Date dateTime(String value) throws XsiException {
		try {
			// Reads an xsd:dateTime lexical value; null passes through as null.
			return value == null ? null : DatatypeFactory.newInstance().newXMLGregorianCalendar(value).toGregorianCalendar().getTime();
		} catch (Exception e) {
			// Any failure, including a bad value or a factory setup error, is reported with the
			// offending text.
			throw new XsiException("Unreadable time: " + value);
		}
	}

	private static ArrayList<Element> children(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		// Only direct children are scanned, in document order; a null parent yields an empty list.
		for (Node n = parent != null ? parent.getFirstChild() : null; n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * @param path child names separated by '/'
	 */
	private static Element child(Element parent, String path) {
		// Each step takes the first matching child, and once a step misses, parent stays null
		// through the remaining steps. For example, "version/value" finds the first version and
		// then its first value.
		for (String name : path.split("/")) {
			ArrayList<Element> list = children(parent, name);
			parent = list.isEmpty() ? null : list.get(0);
		}
		return parent;
	}

	/** Basic entries carry name and phoneNumber; enhanced extended entries carry the other party's fields. */
	private static String first(Element parent, String... paths) {
		// Paths are tried in order and the first non-null text wins; an element that is present
		// but empty gives "" and stops the search.
		for (String path : paths) {
			String value = text(parent, path);
			if (value != null)
				return value;
		}
		return null;
	}

	private static String text(Element parent, String path) {
		Element e = child(parent, path);
		// A missing element, a nil element, and anything below a missing parent all read as null.
		if (e == null || "true".equals(e.getAttributeNS(XSI_NS, "nil"))) {
			return null;
		}
		// getTextContent joins the text of all descendants, and the trim makes a whitespace-only
		// element read as "".
		return e.getTextContent().trim();
	}

	private static boolean bool(Element parent, String path) {
		// Only the exact text "true" is true; anything else, including absence, is false.
		return "true".equals(text(parent, path));
	}

	private static int integer(Element parent, String path) {
		// Narrowing keeps the low 32 bits, so 4294967297 becomes 1.
		return (int) number(parent, path);
	}

	private static long number(Element parent, String path) {
		String value = text(parent, path);
		try {
			// Missing, empty or non-integer text such as "1.5" gives 0.
			return value != null ? Long.parseLong(value) : 0L;
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * Writes one document in the XSI namespace. A null or empty string value is written as
	 * xsi:nil="true", which clears the element on the server.
	 */
	private static class Xml {
		private StringBuilder mSb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		/**
		 * The stack of elements still open, with the root first.
		 */
		private ArrayList<String> mOpen = new ArrayList<String>();

		Xml(String root) {
			// The root declares the xsi prefix so the nil attributes of its descendants are valid.
			mSb.append('<').append(root).append(" xmlns=\"").append(NS).append("\" xmlns:xsi=\"").append(XSI_NS).append("\">");
			mOpen.add(root);
		}

		Xml open(String name) {
			mSb.append('<').append(name).append('>');
			mOpen.add(name);
			return this;
		}

		Xml close() {
			// Pops the innermost open element. Each close needs a prior open, because on an empty
			// stack remove(-1) throws.
			mSb.append("</").append(mOpen.remove(mOpen.size() - 1)).append('>');
			return this;
		}

		Xml el(String name, String value) {
			if (value == null || value.length() == 0) {
				mSb.append('<').append(name).append(" xsi:nil=\"true\"/>");
			} else {
				// & is replaced first so the entities made for < and > are not escaped again;
				// "a<b&c" becomes "a&lt;b&amp;c".
				mSb.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
						.append("</").append(name).append('>');
			}
			return this;
		}

		Xml el(String name, boolean value) {
			// Booleans become "true" or "false", so they are never written as nil.
			return el(name, String.valueOf(value));
		}

		Xml el(String name, int value) {
			// 0 is written as "0", not as nil.
			return el(name, String.valueOf(value));
		}

		String end() {
			// Closes the innermost element first so the root closes last, which leaves the stack
			// empty.
			while (!mOpen.isEmpty()) {
				close();
			}
			return mSb.toString();
		}
	}
}
