/*
 * Runs ActiveSyncManager against a local Exchange server fed from contacts.txt. search repeats
 * searchGAL until the parser also reports 200, provisioning the device on status 142 or 449 and
 * parsing the XML on 200. It returns the contacts keyed by display name, and the tests count
 * provisioning rounds through mProvisions and check refusals.
 */
package org.belrito.mobilelinkcore.util.activesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.belrito.stubs.ExchangeServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ActiveSyncManagerTest {
	private ExchangeServer mServer;
	private int mPort;
	/**
	 * Counts provisioning calls made by search within the current test; JUnit builds a new
	 * instance per test, so the count starts at 0.
	 */
	private int mProvisions;

	@Before
	public void setUp() throws Exception {
		mServer = new ExchangeServer(new File(getClass().getResource("/stubs/exchange/contacts.txt").toURI()),
				"jsmith", "secret");
		mPort = mServer.start(0);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	// as DirectoryFragment.loadPreferences sets it up from the saved settings
	private ActiveSyncManager manager(String password, String version) {
		ActiveSyncManager manager = new ActiveSyncManager();
		manager.setmUsername("jsmith");
		manager.setPassword(password);
		manager.setDomain("CORP");
		manager.setServerName("127.0.0.1:" + mPort);
		manager.setActiveSyncVersion(version);
		// With an empty policy key, the first search is refused until provisioning supplies a key.
		manager.setPolicyKey("");
		manager.setAcceptAllCerts(false);
		manager.setUseSSL(false);
		manager.setDeviceId(0);
		manager.Initialize();
		return manager;
	}

	// DirectoryFragment.ActiveSyncSearch's loop and parse
	private Map<String, Contact> search(ActiveSyncManager manager, String query) throws Exception {
		StringBuffer sb = new StringBuffer();
		int status;
		ActiveSyncXMLParser parser = null;
		do {
			status = manager.searchGAL(query, sb);
			// 142 and 449 ask for provisioning; after it, the loop searches again with the new
			// policy key.
			if (status == 142 || status == 449) {
				manager.provisionDevice();
				mProvisions++;
			} else if (status == 200) {
				XMLReader reader = XMLReaderFactory.createXMLReader();
				parser = new ActiveSyncXMLParser();
				reader.setContentHandler(parser);
				// Every & is escaped before parsing, so a raw ampersand, as in Joan Miller & Co,
				// does not stop the SAX parser.
				reader.parse(new InputSource(new ByteArrayInputStream(sb.toString().replaceAll("&", "&amp;").getBytes())));
				status = parser.getStatus();
			} else {
				fail("status " + status);
			}
		} while (status != 200);
		Map<String, Contact> byName = new HashMap<String, Contact>();
		for (Contact contact : parser.getContacts().values()) {
			byName.put(contact.getDisplayName(), contact);
		}
		return byName;
	}

	@Test
	public void provisionsOnceThenFindsContacts() throws Exception {
		ActiveSyncManager manager = manager("secret", "12.1");
		Map<String, Contact> found = search(manager, "jo");
		// One provisioning round, after which the device has a policy key and a device id above
		// the 0 it was given.
		assertEquals(1, mProvisions);
		assertTrue(manager.getPolicyKey().length() > 0);
		assertTrue(manager.getDeviceId() > 0);
		assertEquals(found.keySet().toString(), 4, found.size());
		Contact jo = found.get("Jo Smith");
		assertEquals("+1 212 555 0101", jo.getWorkPhone());
		assertEquals("+1 917 555 0102", jo.getMobilePhone());
		assertEquals("jo.smith@example.test", jo.getEmail());
		assertEquals("+1 718 555 0113", found.get("John Doe").getHomePhone());
		assertNull(found.get("Joan Miller & Co").getWorkPhone());

		// Later searches reuse that key, so the count stays at 1, and a query with no hits gives
		// an empty map rather than a failure.
		assertEquals(1, search(manager, "pet").size());
		assertEquals(0, search(manager, "zz").size());
		assertEquals(1, mProvisions);
	}

	@Test
	public void refusalsAndProtocol14() throws Exception {
		StringBuffer sb = new StringBuffer("stale");
		// A wrong password gives 401 and empties the buffer, dropping the stale text.
		assertEquals(401, manager("wrong", "12.1").searchGAL("jo", sb));
		assertEquals("", sb.toString());

		ActiveSyncManager manager = manager("secret", "14.0");
		// Under protocol 14.0, both no key and a made-up key are refused with 142; search then
		// provisions once.
		assertEquals(142, manager.searchGAL("jo", sb));
		manager.setPolicyKey("12345");
		assertEquals(142, manager.searchGAL("jo", sb));
		assertEquals(4, search(manager, "jo").size());
		assertEquals(1, mProvisions);

		// nothing configured: no status code (the directory would report a network error on every search)
		manager.setServerName("");
		try {
			manager.searchGAL("jo", sb);
			fail();
		} catch (IOException expected) {
		}
	}
}
