/*
 * Runs LDAPManager against a local LDAP server shared by the class and, for the certificate test,
 * a second LDAPS server built inside that test. One test checks that a failed bind keeps failing
 * searches. The other checks that a trusted certificate issued for another host name is refused.
 */
package org.belrito.mobilelinkcore.util.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;

import org.belrito.stubs.LdapServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
// the JDK's TLS, which takes the device's trusted certificates from the javax.net.ssl properties
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LDAPManagerTest {
	private static LdapServer sServer;
	private static int sPort;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new LdapServer();
		sPort = sServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	// as DirectoryFragment.loadPreferences sets it up from the saved settings
	private LDAPManager manager(int port, boolean useSSL, String password) {
		LDAPManager manager = new LDAPManager();
		manager.setServer("127.0.0.1");
		manager.setServerPort(String.valueOf(port));
		manager.setUserName("jsmith");
		manager.setUserPass(password);
		manager.setBind(LdapServer.BIND_PATTERN);
		manager.setBase(LdapServer.BASE_DN);
		manager.useSSL(String.valueOf(useSSL));
		manager.Initialize();
		return manager;
	}

	@Test
	public void failedBindFailsTheNextSearchToo() {
		// anonymous search is allowed, so a search on the connection left by the failed bind succeeds
		LDAPManager manager = manager(sPort, false, "wrong");
		// -1 on the second search too shows the failed bind is not forgotten after the first
		// failure.
		assertEquals(-1, manager.Search("Smith", new StringBuffer()));
		assertEquals(-1, manager.Search("Smith", new StringBuffer()));
	}

	@Test
	public void sslCertificateForAnotherHostIsRefused() throws Exception {
		// a server certificate that the device trusts, issued for another host than localhost (the
		// host check lets any numeric loopback address pass)
		File keystore = new File(mFolder.getRoot(), "server.p12");
		// Makes a self-signed certificate for ldap.example.com only, stored as PKCS12 with alias
		// server in the test's temporary folder.
		assertEquals(ResultCode.SUCCESS, ManageCertificates.main((InputStream) null, null, null,
				"generate-self-signed-certificate", "--keystore", keystore.getPath(),
				"--keystore-password", "secret", "--keystore-type", "PKCS12", "--alias", "server",
				"--subject-dn", "CN=ldap.example.com", "--subject-alternative-name-dns", "ldap.example.com"));
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(LdapServer.BASE_DN);
		// The LDAPS listener binds to localhost on a free port and serves that certificate, while
		// trusting any client.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps",
				InetAddress.getByName("localhost"), 0,
				new SSLUtil(new KeyStoreKeyManager(keystore, "secret".toCharArray(), "PKCS12", "server"),
						new TrustAllTrustManager()).createSSLServerSocketFactory(), null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.startListening();
		// Pointing the JDK's trust store at the same keystore makes the certificate trusted, so
		// only the host name can cause the refusal.
		String[] keys = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
		String[] values = { keystore.getPath(), "secret", "PKCS12" };
		String[] saved = new String[keys.length];
		try {
			for (int i = 0; i < keys.length; i++) {
				// The old values are kept so the finally block can restore them for later tests.
				saved[i] = System.getProperty(keys[i]);
				System.setProperty(keys[i], values[i]);
			}
			LDAPManager manager = manager(server.getListenPort(), true, "");
			manager.setServer("localhost");
			// Any nonzero result counts as a refused connection.
			assertNotEquals(0, manager.Connect(new StringBuilder()));
		} finally {
			for (int i = 0; i < keys.length; i++) {
				// A property that was unset is cleared again, since System.setProperty refuses a
				// null value.
				if (saved[i] == null)
					System.clearProperty(keys[i]);
				else
					System.setProperty(keys[i], saved[i]);
			}
			// shutDown(true) also closes the open client connections.
			server.shutDown(true);
		}
	}
}
