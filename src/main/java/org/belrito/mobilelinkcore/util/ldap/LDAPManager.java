package org.belrito.mobilelinkcore.util.ldap;

import android.telephony.PhoneNumberUtils;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.unboundid.ldap.sdk.ANONYMOUSBindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.UnsolicitedNotificationHandler;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.belrito.mobilelinkcore.ui.DirectoryFragment;
import org.belrito.mobilelinkcore.util.Log;

/**
 * Class to control LDAP communication and initiate a search when requested.
 *
 */
public class LDAPManager {

    /**
     * All settings and the connection are static, so every instance shares one configuration and
     * one connection, and each constructor overwrites what earlier instances set.
     */
    static String mBaseDN;
    static String mBindDN;
    static String mHost;
    static String mPassword;
    static int mPort;
    static boolean mUseSSL;
    static String mUsername;
    static LDAPConnection connection = null;

    ArrayList<ContactInfo> llResult = null;

    public LDAPManager() {
        mHost = null;
        mPort = 0;
        mUseSSL = false;
        mUsername = null;
        mPassword = null;
        mBindDN = null;
        mBaseDN = null;
    }

    /**
     * Constructor.
     * 
     * @param host
     *            Host name of LDAP server
     * @param port
     *            Port of the LDAP server
     * @param useSSL
     *            SSL used for connecting to LDAP server
     * @param username
     *            User name for authenticating to LDAP server
     * @param password
     *            Password for the user.
     * @param bindDN
     *            Bind DN
     * @param baseDN
     *            Base DN
     */
    public LDAPManager(String host, int port, boolean useSSL,
                       String username, String password,
                       String bindDN, String baseDN) {
        mHost = host;
        mBaseDN = baseDN;
        mPort = port;
        mUseSSL = useSSL;
        mUsername = username;
        mPassword = password;
        mBindDN = bindDN;
    }

    /**
     * Initializer.
     * 
     * @return TRUE if successful in initialization
     */
    public boolean Initialize() {
        // Clearing the shared connection forces the next Connect or Search to open a new one with
        // the current settings.
        Close();
        connection = null;
        return true;
    }

    /**
     * Closes the LDAP connection
     */
    public void Close() {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Connects to the LDAP server.
     * 
     * @param errMsg
     *            An error message will be appended here if connection was not
     *            successful.
     * @return The status code from the connection. A zero denotes a successful
     *         connection.
     */
    public int Connect(StringBuilder errMsg) {
        LDAPConnectionOptions options;

        int Result = 0;

        // An existing live connection is reused as is, so changed host, port or credentials take
        // effect only after Initialize.
        if ((connection == null) || !connection.isConnected()) {
            try {
                options = new LDAPConnectionOptions();
                // On an unsolicited notice from the server the connection is closed, so the next
                // Search sees it as disconnected and reconnects.
                options.setUnsolicitedNotificationHandler(new UnsolicitedNotificationHandler() {

                    @Override
                    public void handleUnsolicitedNotification(LDAPConnection connection,
                            ExtendedResult notification) {
                        Log.e("LDAP", notification.getDiagnosticMessage());
                        connection.close();
                    }

                });

                if (mUseSSL) {
                    // Uses the platform's default trust store to validate the server certificate,
                    // which must also name the configured host
                    SSLUtil sslUtil = new SSLUtil();
                    options.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
                    // The socket factory is built before connecting, so a trust store problem
                    // surfaces as GeneralSecurityException rather than LDAPException.
                    connection = new LDAPConnection(sslUtil.createSSLSocketFactory(), options);

                } else {
                    connection = new LDAPConnection(options);
                }

                connection.connect(mHost, mPort);
                // A bind happens only when both user name and password are non-empty; otherwise
                // the connection stays unauthenticated.
                if ((mUsername != null) && (mUsername.length() > 0) && (mPassword != null)
                    && (mPassword.length() > 0)) {
                    // The bind DN is a format pattern with one %s for the user name, for example
                    // "uid=%s,ou=people" with "alice" gives "uid=alice,ou=people".
                    String bindParam = String.format(mBindDN, mUsername);
                    SimpleBindRequest bindRequest = new SimpleBindRequest(bindParam, mPassword);

                    BindResult bindResult;
                    bindResult = connection.bind(bindRequest);
                    if (bindResult.getResultCode() != ResultCode.SUCCESS) {
                        errMsg.append(bindResult.getDiagnosticMessage());
                        // A failed bind closes the connection, so a later Connect or Search
                        // connects and binds again.
                        Close();
                        Result = bindResult.getResultCode().intValue();
                    }
                } else {
                    new ANONYMOUSBindRequest();
                }

            } catch (LDAPException e) {

                Close();
                errMsg.append(e.getMessage());
                Result = e.getResultCode().intValue();
            }

            catch (GeneralSecurityException e) {
                errMsg.append(e.getMessage());
                // -1 marks an SSL setup failure, distinct from LDAP result codes.
                Result = -1;
            }
        }

        return Result;
    }

    /**
     * Performs a search on the LDAP server, connecting first if not connected.
     * 
     * @param searchText
     *            Text to use for search
     * @param sb
     *            Error details are appended into this string buffer
     * @return The number of entries found in the LDAP search, or -1 on error.
     */
    public int Search(String searchText, StringBuffer sb) {

        int nbResult;
        llResult = null;
        // With no host configured, the method reports zero hits instead of an error.
        if ((mHost == null) || (mHost.length() == 0))
            return 0;

        if ((connection == null) || !connection.isConnected()) {
            StringBuilder errMsg = new StringBuilder();
            int Result = Connect(errMsg);
            if (Result != 0) {
                sb.append(errMsg.toString());
                return -1;
            }
        }

        // Matches entries whose cn, surname or given name contains the search text anywhere.
        Filter filter = Filter.createORFilter(Filter.createSubstringFilter("cn", searchText, null, null),
                                              Filter.createSubstringFilter("sn", searchText, null, null),
                                              Filter.createSubstringFilter("givenName", searchText, null, null));
        String[] attributesToReturn = { "cn", "displayName", "name", "description",
                                        "title", "telephoneNumber", "psOfficePhone", "mail"
        };

        int maxNbResult = 10;
        SearchResult searchResult;
        try {
            SearchRequest searchRequest;
            searchRequest = new SearchRequest(mBaseDN, SearchScope.SUB, filter, attributesToReturn);

            SimplePagedResultsControl pageControl;
            // Asks the server for at most 10 entries in one page; true marks the control critical,
            // so a server without paging support fails the search.
            pageControl = new SimplePagedResultsControl(maxNbResult, true);
            searchRequest.setControls(pageControl);
            searchResult = connection.search(searchRequest);

        } catch (LDAPException ldapE) {
            // Error text lists host, search text and base DN, each on its own line, before the
            // server message.
            sb.append(mHost);
            sb.append('\n');
            sb.append(searchText);
            sb.append('\n');
            sb.append(mBaseDN);

            sb.append("\n ERROR: ");
            sb.append(ldapE.getDiagnosticMessage());
            sb.append('\n');
            sb.append(ldapE.getMessage());

            return -1;
        }

        if (searchResult.getResultCode() != ResultCode.SUCCESS) {
            sb.append(mHost);
            sb.append('\n');
            sb.append(searchText);
            sb.append('\n');
            sb.append(mBaseDN);

            sb.append("\n ERROR: ");
            sb.append(searchResult.getDiagnosticMessage());
            return -1;
        } else {

            // The list is replaced only on success; on any earlier return it stays null.
            llResult = new ArrayList<ContactInfo>();

            for (SearchResultEntry e : searchResult.getSearchEntries()) {
                ContactInfo temp = new ContactInfo();

                // Display name prefers displayName, then name, then cn; with none, it stays unset.
                if (e.getAttributeValue("displayName") != null) {
                    temp.setDisplayName(e.getAttributeValue("displayName"));
                } else if (e.getAttributeValue("name") != null) {
                    temp.setDisplayName(e.getAttributeValue("name"));
                } else if (e.getAttributeValue("cn") != null) {
                    temp.setDisplayName(e.getAttributeValue("cn"));
                }

                // number
                String tn = null;
                if (e.getAttributeValue("telephoneNumber") != null) {
                    tn = e.getAttributeValue("telephoneNumber");
                } else if (e.getAttributeValue("psOfficePhone") != null) {
                    tn = e.getAttributeValue("psOfficePhone");
                }
                // When neither phone attribute exists, null is passed to stripSeparators.
                temp.setNumber(PhoneNumberUtils.stripSeparators(tn));

                // mail
                if (e.getAttributeValue("mail") != null) {
                    temp.setEmailAddress(e.getAttributeValue("mail"));
                }

                // type will be ldap
                temp.setType(DirectoryFragment.CONTACTS_LDAP);
                llResult.add(temp);
            }

            // Counts entries reported by the server, which should equal the size of the returned
            // list.
            nbResult = searchResult.getEntryCount();

        }

        return nbResult;
    }

    /**
     * Setter to set the host address
     * 
     * @param host
     *            The IP address or name of the LDAP server
     */
    public void setServer(String host) {
        mHost = host;
    }

    /**
     * Setter to set the port of LDAP server
     * 
     * @param port
     *            The port of the LDAP server
     */
    public void setServerPort(String port) {
        // Throws NumberFormatException for non-numeric or null text.
        mPort = Integer.valueOf(port);
    }

    /**
     * Setter to set the SSL for the request
     * 
     * @param useSSL
     *            TRUE or FALSE to specify SSL for server
     */
    public void useSSL(String useSSL) {
        // Any text other than "true", ignoring case, gives false.
        mUseSSL = Boolean.parseBoolean(useSSL);
    }

    /**
     * Setter to set the user name for the request
     * 
     * @param name
     *            The user name to be authenticated with LDAP server
     */
    public void setUserName(String name) {
        mUsername = name;
    }

    /**
     * Setter to set the password for the request
     * 
     * @param pass
     *            The password used to authenticate user with LDAP server
     */
    public void setUserPass(String pass) {
        mPassword = pass;
    }

    /**
     * Setter to set the DN for the request
     * 
     * @param dn
     *            The DN for the request to LDAP server
     */
    public void setBind(String dn) {
        mBindDN = dn;
    }

    /**
     * Setter to set the base for the request
     * 
     * @param dn
     *            The Base DN for the request to LDAP server
     */
    public void setBase(String dn) {
        mBaseDN = dn;
    }

    /**
     * A search result from the LDAP server.
     * 
     * @return ArrayList of ContactInfo entries from the LDAP server
     */
    public ArrayList<ContactInfo> returnSearchResult() {
        // Null before any search and after a failed one.
        return llResult;
    }
}
