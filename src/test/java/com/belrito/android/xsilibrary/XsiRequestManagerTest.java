/*
 * Robolectric tests that drive XsiRequestManager against a local XsiServer. Each test starts the
 * server on a fresh copy of the shipped data, so changes made by one test do not reach the next.
 * Most tests read a setting, change it through the matching put, post or delete call, and read it
 * back. The listener counts authentication failures, so a test can tell which errors reach it. The
 * tests that edit server files or stop the server start it again before further use.
 */
package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SequentialRingLocationData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.belrito.stubs.XsiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class XsiRequestManagerTest {

	/**
	 * The user whose folder in the copied data is addressed by every request and by the file paths
	 * the tests read or edit.
	 */
	private static final String ALICE = "alice@example.com";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data;
	private XsiServer server;
	private XsiRequestManager xsi;
	/**
	 * Incremented by the listener. JUnit 4 builds a new test instance per test, so it starts at 0
	 * each time.
	 */
	private int authFailures;

	@Before
	public void setUp() throws Exception {
		// A new temporary copy per test keeps server-side edits isolated, and the TemporaryFolder
		// rule deletes it afterwards.
		data = XsiServer.copyShippedData(tmp.newFolder("xsi"));
		server = new XsiServer(data);
		server.start(0);
		// Built after start because manager reads server.getServerUrl().
		xsi = manager("Alice-1234");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Each call builds a separate manager, so a test can try another password without touching
	 * xsi.
	 */
	private XsiRequestManager manager(String password) {
		return new XsiRequestManager(RuntimeEnvironment.getApplication(),
				new XsiCredentials(ALICE, password, server.getServerUrl(), "/com.broadsoft.xsi-actions/v2.0", false),
				new XsiListener() {
					@Override
					public void onAuthenticationFailed() {
						// Every manager built in one test shares this counter.
						authFailures++;
					}
				}, "test-agent");
	}

	@Test
	public void profileVersionAndServicesWithTheLicenceAssignedByTheTest() throws Exception {
		// The profile fields are checked against the values the shipped data gives for the test
		// user.
		UserProfileData profile = xsi.getProfileRequest();
		assertEquals("+12025550101", profile.getOwnPhoneNumber());
		assertEquals("Acme_Sales", profile.getGroupId());
		assertEquals("AcmeCorp", profile.getServiceProvider());
		assertTrue(profile.isEnterprise());
		assertEquals(21, xsi.getVersion().getMajorVersion());
		// With the shipped services list, feature 216 is expected to be supported and 210 not.
		assertTrue(xsi.getCallSettingsSupportedServicesRequest().isFeatureSupported(216));
		assertFalse(xsi.getCallSettingsSupportedServicesRequest().isFeatureSupported(210));

		File services = new File(data, ALICE + "/services.xml");
		String xml = new String(Files.readAllBytes(services.toPath()), StandardCharsets.UTF_8);
		// Appends a Client License 19 service entry to the user's services file, which the final
		// assertion expects to turn on feature 210.
		Files.write(services.toPath(), xml.replace("</Services>", "<service><name>Client License 19</name></service></Services>")
				.getBytes(StandardCharsets.UTF_8));
		// The server is restarted and a new manager asks again, so the check runs against the
		// edited services list.
		server.stop();
		server.start(0);
		assertTrue(manager("Alice-1234").getCallSettingsSupportedServicesRequest().isFeatureSupported(210));
	}

	@Test
	public void failuresReachTheCallerAsTheirExceptions() throws Exception {
		try {
			// A wrong password must throw UnauthorizedXsiException and call the listener exactly
			// once.
			manager("wrong").getProfileRequest();
			fail();
		} catch (UnauthorizedXsiException e) {
			assertEquals(1, authFailures);
		}
		try {
			// An unknown call id must surface as XsiRequestException carrying the server's error
			// code 4008.
			xsi.getCallDetailsRequest("callhalf-99:0");
			fail();
		} catch (XsiRequestException e) {
			assertEquals(4008, e.getXsiError().getErrorCode());
		}
		try {
			// An empty password must fail with MissingCredentialsException without calling the
			// listener, so the count stays at 1.
			manager("").getProfileRequest();
			fail();
		} catch (MissingCredentialsException e) {
			assertEquals(1, authFailures);
		}
		// With the server stopped there is no reply at all, and that must surface as
		// NetworkProblemException.
		server.stop();
		try {
			xsi.getProfileRequest();
			fail();
		} catch (NetworkProblemException e) {
			// no reply at all
		}
		// Started again so the server is running when tearDown stops it.
		server.start(0);
	}

	@Test
	public void forwardingServicesKeepTheirOwnElements() throws Exception {
		// Each forwarding service gets its own values. The reads below check that writing one
		// service does not change another.
		xsi.putCallForwardServicesRequest(202, new CallForwardData(true, "+12025550140", false, 6));
		xsi.putCallForwardServicesRequest(205, new CallForwardData(true, "+12025550141", false, 0));
		// For service 200 only ring splash is checked later, and its empty number is sent as
		// given.
		xsi.putCallForwardServicesRequest(200, new CallForwardData(true, "", true, 0));
		xsi.putCallForwardServicesRequest(201, new CallForwardData(false, "", true, 0));

		CallForwardData noAnswer = xsi.getCallForwardServicesRequest(202);
		assertTrue(noAnswer.isActive());
		assertEquals("+12025550140", noAnswer.getForwardNumber());
		assertEquals(6, noAnswer.getNbRings());
		assertEquals("+12025550141", xsi.getCallForwardServicesRequest(205).getForwardNumber());
		assertTrue(xsi.getCallForwardServicesRequest(200).isRingSplashEnabled());
		CallForwardData always = xsi.getCallForwardServicesRequest(201);
		assertFalse(always.isActive());
		// A number written as empty text reads back as null.
		assertNull(always.getForwardNumber());
		// Service 217 was never written, and the manager is expected to return null for it rather
		// than throw.
		assertNull(xsi.getCallForwardServicesRequest(217));
	}

	@Test
	public void anywhereLocationAddedChangedRemovedAndDuplicateRefused() throws Exception {
		BroadWorksAnywhereLocData loc = new BroadWorksAnywhereLocData();
		// The location is keyed by this number, which later calls use to read, replace and delete
		// it.
		loc.setTelephoneNumber("2025550150");
		loc.setDescription("Desk");
		loc.setActive(true);
		loc.setCallControl(true);
		xsi.postBroadWorksAnywhereLocServicesRequest(loc);
		BroadWorksAnywhereLocData read = xsi.getBroadWorksAnywhereLocServicesRequest("2025550150");
		assertEquals("Desk", read.getDescription());
		// The diversion inhibitor was never set, so it must read back false.
		assertTrue(read.isActive() && read.hasCallControl() && !read.useDiversionInhibitor());
		try {
			// Posting the same number a second time must fail with error code 8251.
			xsi.postBroadWorksAnywhereLocServicesRequest(loc);
			fail();
		} catch (XsiRequestException e) {
			assertEquals(8251, e.getXsiError().getErrorCode());
		}

		loc.setTelephoneNumber("2025550151");
		loc.setDescription("Home");
		// The put is addressed by the old number and replaces both the number and the description.
		xsi.putBroadWorksAnywhereLocServicesRequest("2025550150", loc);
		BroadWorksAnywhereData bwa = new BroadWorksAnywhereData();
		bwa.setAlertAllLocations(true);
		xsi.putBroadWorksAnywhereServicesRequest(bwa);
		bwa = xsi.getBroadWorksAnywhereServicesRequest();
		assertTrue(bwa.shouldAlertAllLocations());
		// 2025550191 was never posted by this test, so it comes from the shipped data; the edited
		// location is expected first.
		assertEquals("[2025550151, 2025550191]", numbers(bwa));
		assertEquals("Home", bwa.getLocations().get(0).getDescription());

		// Deleting by the new number leaves only the shipped location.
		xsi.deleteBroadWorksAnywhereLocServicesRequest("2025550151");
		assertEquals("[2025550191]", numbers(xsi.getBroadWorksAnywhereServicesRequest()));
	}

	private static String numbers(BroadWorksAnywhereData bwa) {
		ArrayList<String> list = new ArrayList<String>();
		for (BroadWorksAnywhereLocData l : bwa.getLocations()) {
			list.add(l.getTelephoneNumber());
		}
		return list.toString();
	}

	@Test
	public void mobilityInBothVersionForms() throws Exception {
		// The boolean picks one of the two request forms: true here, false for the second half of
		// the test.
		BroadWorksMobilityData r21 = xsi.getBroadWorksMobilityServicesRequest(true);
		assertEquals("2025550181", r21.getMobilePhoneNumber());
		assertEquals("Both", r21.getPhonesToRing());
		assertTrue(r21.isActive() && r21.toAlertClickToDialCalls() && !r21.toAlertGroupPagingCalls());
		r21.setPhonesToRing("Mobile");
		r21.setToAlertGroupPagingCalls(true);
		r21.setHasCallControl(true);
		xsi.putBroadWorksMobilityServicesRequest(r21, true);
		r21 = xsi.getBroadWorksMobilityServicesRequest(true);
		assertEquals("Mobile", r21.getPhonesToRing());
		// Click-to-dial alerting was not changed before the put, so it must survive it.
		assertTrue(r21.toAlertGroupPagingCalls() && r21.hasCallControl() && r21.toAlertClickToDialCalls());

		BroadWorksMobilityData old = new BroadWorksMobilityData();
		old.setActive(true);
		old.setPhonesToRing("Fixed");
		old.setMobilePhoneNumber("+12025550188");
		old.setHasAnswerConfirmation(true);
		old.setToUseDiversionInhibitor(true);
		// The false form is written from a fresh object. Call control was never set on it, so it
		// must read back false.
		xsi.putBroadWorksMobilityServicesRequest(old, false);
		old = xsi.getBroadWorksMobilityServicesRequest(false);
		assertEquals("+12025550188", old.getMobilePhoneNumber());
		assertEquals("Fixed", old.getPhonesToRing());
		assertTrue(old.isActive() && old.hasAnswerConfirmation() && old.toUseDiversionInhibitor() && !old.hasCallControl());
	}

	@Test
	public void simultaneousAndSequentialRing() throws Exception {
		SimRingData sim = xsi.getSimRingServicesRequest();
		// The shipped data starts with do-not-ring set and one entry, so adding one entry gives
		// two.
		assertTrue(sim.isDoNotRing());
		sim.setEnabled(true);
		sim.setDoNotRing(false);
		SimRingLocData extra = new SimRingLocData();
		extra.setAddress("+12025550142");
		extra.setAnswerConfirmationRequired(true);
		sim.getSimRingItems().add(extra);
		xsi.putSimRingServicesRequest(sim);
		sim = xsi.getSimRingServicesRequest();
		assertTrue(sim.isEnabled() && !sim.isDoNotRing());
		assertEquals(2, sim.getSimRingItems().size());
		assertTrue(sim.getSimRingItems().get(1).isAnswerConfirmationRequired());
		// Clearing the list and writing it back must leave no entries.
		sim.getSimRingItems().clear();
		xsi.putSimRingServicesRequest(sim);
		assertTrue(xsi.getSimRingServicesRequest().getSimRingItems().isEmpty());

		SequentialRingData seq = xsi.getSequentialRingServicesRequest();
		// Sequential ring starts with one location and an Always criterion.
		assertEquals(1, seq.getSeqRingLocations().size());
		assertEquals("Always", seq.getSeqRingCriterias().get(0).getCriteriaName());
		seq.setBaseLocationNumberOfRings(5);
		seq.setMayCallerStopSearch(false);
		seq.getSeqRingCriterias().get(0).setActive(false);
		SequentialRingLocationData second = new SequentialRingLocationData();
		second.setAddress("+12025550143");
		second.setNumberOfRings(4);
		seq.getSeqRingLocations().add(second);
		// The base ring count, the caller-stop flag, the criterion state and a second location all
		// change in one put, and each is checked after.
		xsi.putSequentialRingServicesRequest(seq);
		seq = xsi.getSequentialRingServicesRequest();
		assertEquals(5, seq.getBaseLocationNumberOfRings());
		assertFalse(seq.mayCallerStopSearch() || seq.getSeqRingCriterias().get(0).isActive());
		assertEquals(4, seq.getSeqRingLocations().get(1).getNumberOfRings());
		// Removing the first location and writing again must leave only the one added above.
		seq.getSeqRingLocations().remove(0);
		xsi.putSequentialRingServicesRequest(seq);
		seq = xsi.getSequentialRingServicesRequest();
		assertEquals(1, seq.getSeqRingLocations().size());
		assertEquals("+12025550143", seq.getSeqRingLocations().get(0).getAddress());
	}

	@Test
	public void callCenterWithTheGroupsUnavailableCodes() throws Exception {
		UserProfileData profile = xsi.getProfileRequest();
		// Takes the profile read just above. The unavailable codes and their descriptions are
		// parallel lists, and index 1 holds MEETING with the description Meeting.
		CallCenterData cc = xsi.getCallCenterServicesRequest(profile);
		assertEquals("Available", cc.getAgentACDState());
		assertEquals("[LUNCH, MEETING, TRAINING]", cc.getUnavailableCodesData().getUnavailableCodes().toString());
		assertEquals("Meeting", cc.getUnavailableCodesData().getUnavailableDesc().get(1));
		assertTrue(cc.getCallCenterQueues().get(0).isLogOffAllowed());
		cc.setAgentACDState("Unavailable");
		cc.setAgentUnavailableCode("LUNCH");
		cc.getCallCenterQueues().get(0).setAvailable(false);
		// Agent state, unavailable code and the first queue's availability are written in one put
		// and each checked after.
		xsi.putCallCenterServicesRequest(cc);
		cc = xsi.getCallCenterServicesRequest(profile);
		assertEquals("Unavailable", cc.getAgentACDState());
		assertEquals("LUNCH", cc.getAgentUnavailableCode());
		assertFalse(cc.getCallCenterQueues().get(0).isAvailable());
		cc.setAgentACDState("Available");
		cc.setAgentUnavailableCode(null);
		xsi.putCallCenterServicesRequest(cc);
		// Read with an empty profile. The code cleared by writing null is expected to read back as
		// null.
		assertNull(xsi.getCallCenterServicesRequest(new UserProfileData()).getAgentUnavailableCode());
	}

	@Test
	public void voiceMessagingAndGreetings() throws Exception {
		BroadWorksVoiceMailData vm = xsi.getVoiceMessagingServiceRequest();
		vm.setProcessing("Deliver To Email Address Only");
		vm.setVoiceMessageDeliveryEmailAddress("alice.vm@example.com");
		vm.setSendUnansweredCalls(false);
		vm.setToTransferOnZeroToPhoneNumber(true);
		vm.setTransferPhoneNumber("+12025550144");
		// Processing mode, delivery address, two flags and the transfer number are written
		// together and read back.
		xsi.putVoiceMessagingServiceRequest(vm);
		vm = xsi.getVoiceMessagingServiceRequest();
		assertEquals("Deliver To Email Address Only", vm.getProcessing());
		assertEquals("alice.vm@example.com", vm.getVoiceMessageDeliveryEmailAddress());
		assertEquals("+12025550144", vm.getTransferPhoneNumber());
		// Both booleans are checked because one was set true and the other false.
		assertTrue(vm.toTransferOnZeroToPhoneNumber() && !vm.isToSendUnansweredCalls());

		// The greetings are written from a new object. The disconnect flag was never set on it and
		// must read back false.
		BroadWorksVoiceGreetingsData greetings = new BroadWorksVoiceGreetingsData();
		greetings.setDisableMessageDeposit(true);
		greetings.setForwardAfterGreeting(true);
		greetings.setForwardAfterGreetingTelephone("+12025550145");
		greetings.setNbRingsBeforeGreetings(4);
		xsi.putVoiceGreetingsServiceRequest(greetings);
		greetings = xsi.getVoiceGreetingsServiceRequest();
		assertTrue(greetings.getDisableMessageDeposit() && greetings.getForwardAfterGreeting());
		assertFalse(greetings.getDisconnectAfterCallGreetings());
		assertEquals("+12025550145", greetings.getForwardAfterGreetingTelephone());
		assertEquals(4, greetings.getNbRingsBeforeGreetings());
	}

	@Test
	public void callLogsReadAndCleared() throws Exception {
		CallLogData logs = xsi.getCallLogServiceRequest();
		// The shipped data holds four call logs in all; the first missed one is checked for its id
		// and its time in epoch milliseconds.
		assertEquals(4, logs.getAllCallLogs().size());
		CallLogInfo missed = logs.getMissedCallLogs().get(0);
		assertEquals("41014:0", missed.getId());
		assertEquals(1749040200000L, missed.getTime().getTime());
		assertEquals("Bob Roe", logs.getReceivedCallLogs().get(0).getName());
		// The enhanced log is read separately and holds three entries in the shipped data.
		assertEquals(3, xsi.getEnhancedCallLogRequest().getAllCallLogs().size());
		xsi.deleteCallLogRequest();
		xsi.deleteEnhancedCallLogRequest(0);
		// After both deletes, the plain log and the enhanced log must each be empty.
		assertTrue(xsi.getCallLogServiceRequest().getAllCallLogs().isEmpty());
		assertTrue(xsi.getEnhancedCallLogRequest().getAllCallLogs().isEmpty());
	}

	@Test
	public void voiceMessageListedFetchedMarkedAndDeleted() throws Exception {
		ArrayList<CallLogInfo> messages = xsi.getVoiceMessagesRequest();
		// Two shipped messages: the first has audio and is unread, the second is read.
		assertEquals(2, messages.size());
		CallLogInfo bob = messages.get(0);
		String id = "3f6b2c1e-8d4a-4e27-9b15-7a0c5d9e2f41";
		assertEquals(id, bob.getId());
		assertEquals("Bob Roe", bob.getName());
		assertTrue(bob.isAudio() && !bob.isRead() && messages.get(1).isRead());
		// Fetching by id must return the stored .wav file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(data, ALICE + "/voicemessages/" + id + ".wav").toPath()),
				xsi.getVoiceMessagesRequest(id));

		xsi.markAsReadVoiceMessagesRequest(id);
		assertTrue(xsi.getVoiceMessagesRequest().get(0).isRead());
		// Mark-as-unread is given the full resource path rather than the bare id, and the test
		// expects both forms to work.
		xsi.markAsUnreadVoiceMessagesRequest("/v2.0/user/" + ALICE + "/voicemessagingmessages/" + id);
		assertFalse(xsi.getVoiceMessagesRequest().get(0).isRead());
		// After deleting by id, only the other message remains.
		xsi.deleteVoiceMessagesRequest(id);
		messages = xsi.getVoiceMessagesRequest();
		assertEquals(1, messages.size());
		assertEquals("+12025550199", messages.get(0).getNumber());
	}

	@Test
	public void directorySearchAndBridgeNumber() throws Exception {
		// A partial query containing a space must find exactly one record.
		ContactsData found = xsi.getDirRequest("ob r");
		assertEquals(1, found.getTotalAvailableRecords());
		ContactInfo bob = found.getEnterpriseContacts().get(0);
		assertEquals("Bob Roe", bob.getDisplayName());
		assertEquals("+12025550102", bob.getNumber());
		assertEquals("4102", bob.getRoomId());
		assertTrue(bob.isDirectory());
		// A search by 4103 must return a contact whose extension is 4103.
		assertEquals("4103", xsi.getDirRequest("4103").getEnterpriseContacts().get(0).getExtension());
		// The bridge id of the found contact must lead to exactly one entry, and a null id must
		// give null.
		ContactsData bridge = xsi.getBridgeNumberFromDefaultId(bob.getBridgeId());
		assertEquals(1, bridge.getEnterpriseContacts().size());
		assertEquals("bridge@example.com", bridge.getEnterpriseContacts().get(0).getId());
		assertNull(xsi.getBridgeNumberFromDefaultId(null));
	}

	@Test
	public void callBackCallAndImrn() throws Exception {
		xsi.startNewCallbackServiceRequest("+12025550102");
		// The second form takes more arguments, passed as given. Two calls must then be listed, in
		// the order they were started.
		xsi.startNewCallbackServiceRequest("+12025550170", "4102", null, true);
		CallsCallData calls = xsi.getAllCallsRequest();
		assertEquals(2, calls.getCallIdList().size());
		assertEquals("+12025550102", xsi.getCallDetailsRequest(calls.getCallIdList().get(0)).getNumber());
		assertEquals("Bob Roe", xsi.getCallDetailsRequest(calls.getCallIdList().get(0)).getName());
		assertEquals("+12025550170", xsi.getCallDetailsRequest(calls.getCallIdList().get(1)).getNumber());
		// The expected result is neither argument: it equals the number of the second callback
		// started above.
		assertEquals("+12025550170", xsi.getCallingPartyNumberRequest("+12025550181", "+12025550102"));
	}
}
