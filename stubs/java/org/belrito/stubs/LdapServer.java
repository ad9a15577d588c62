package org.belrito.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;

/**
 * Runs UnboundID's InMemoryDirectoryServer (the served LDAP SDK itself), not part of the app, on
 * 127.0.0.1 with the people of stubs/ldap/people.ldif under base DN "o=My Company,c=US". Anonymous
 * search is allowed; people with a userPassword (jsmith, jdoe: "secret") can bind with the bind
 * pattern "uid=%s,ou=people,o=My Company,c=US".
 */
public class LdapServer {
	public static final String BASE_DN = "o=My Company,c=US";
	public static final String BIND_PATTERN = "uid=%s,ou=people,o=My Company,c=US";

	private InMemoryDirectoryServer mServer;

	/** Listens on 127.0.0.1 (port 0: a free one) and returns the port. */
	public int start(int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName("127.0.0.1"), port, null));
		mServer = new InMemoryDirectoryServer(config);
		mServer.importFromLDIF(true, new LDIFReader(LdapServer.class.getResourceAsStream("/stubs/ldap/people.ldif")));
		mServer.startListening();
		return mServer.getListenPort();
	}

	public void stop() {
		if (mServer != null) {
			mServer.shutDown(true);
		}
	}

	/** Argument: [port]. */
	public static void main(String[] args) throws Exception {
		int port = new LdapServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("LDAP server on 127.0.0.1:" + port + ", base " + BASE_DN + ", bind " + BIND_PATTERN);
	}
}
