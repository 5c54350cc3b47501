package com.motorola.adds;

import com.motorola.aaa.AAAConfig;
import com.motorola.aaa.AAAException;
import com.motorola.aaa.AAALogger;
import com.motorola.aaa.AAAPrincipal;
import com.motorola.aaa.AAARealmInformation;
import com.motorola.aaa.AAASession;
import com.motorola.aaa.DCInfo;
import com.motorola.aaa.RealmDCs;
import com.motorola.adsac.AAAAccFileFormat;
import com.motorola.adsac.AAAAccount;
import com.motorola.adsac.AbstractAAAFileFormat;

import java.io.UnsupportedEncodingException;
import java.security.PrivilegedAction;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.security.auth.Subject;

import org.apache.log4j.Level;

/**
 * Holds one LDAP context for the local realm and, for a principal from another realm, a second one
 * for that realm. run() is the PrivilegedAction that open() executes under the principal's
 * Subject.
 */
public class ActiveDirectorySession extends AAASession implements PrivilegedAction<Object> {

    protected AAALogger      log         = new AAALogger(getClass().getName());
    private LdapContext      localCtx    = null;
    private LdapContext      remoteCtx   = null;

    /**
     * This is the caller's own table, not a copy, so the SSL setting written in openNewSession
     * ends up in it.
     */
    private Hashtable<String, Object> localEnv;
    /**
     * This is a private copy, so settings written for the remote realm do not reach the caller's
     * table.
     */
    private Hashtable<String, Object> remoteEnv = new Hashtable<String, Object>();
    /**
     * Each openNewSession call sets the flag of the context it opened from the realm's decision,
     * and ldapSearch applies the flag of the context it searches.
     */
    private boolean          usePagedSearch = false;
    private boolean          remoteUsePagedSearch = false;
    /**
     * Holds remote users found as direct members during getRemoteGroupsFromLocalSID, keyed by DN.
     * getUsersInGroups consumes and clears it.
     */
    private Hashtable<String, AAAUser>        tmpRemoteUsers = new Hashtable<String, AAAUser>();

    // syntaxes of the queried user attributes
    private enum attrSyn {
        /**
         * These constant names are matched case-sensitively through valueOf against the syntax
         * strings in the query-attribute and ATTR configuration, so renaming one changes which
         * configured values parse.
         */
        Integer, LargeInteger, UnicodeString, objectIdentifier, octetString, distinguishedName, Interval, Sid, Guid
    }
    /**
     * Keys are the attribute names copied into AAAUser objects. Each value names an attrSyn
     * constant that tells toString how to render that attribute.
     */
    private static  Properties       userQueryAttribs = AAAConfig.getLDAPQueriedUserAttribs();
    private static final String      DEBUG_TAG   = "ADSession";
    /**
     * Serves three purposes: the page size for paged searches, the maximum number of names OR-ed
     * into one filter, and the entry count from which paged search counts as needed.
     */
    private static final int         maxFilterSize = 1000;
    /**
     * Base attributes requested by most helpers. objectSid and distinguishedName build the SID
     * tables, and sAMAccountName, distinguishedName and userAccountControl are read by the account
     * methods.
     */
    private static String[]          attFilter   ={ "objectSid",
                                                    "member",
                                                    "sAMAccountName",
                                                    "distinguishedName",
                                                    "userAccountControl",
                                                    "sAMAccountType",
                                                    "objectClass",
                                                    "primaryGroupID"};
    /**
     * Static fields initialise in textual order, so userQueryAttribs and attFilter must stay
     * declared above this line. Moved below it, flexAttributeFilter would read null and the class
     * would fail to load.
     */
    private static String[]          attFilterEx = flexAttributeFilter();

    /**
     * ActiveDirectorySession constructor
     *
     * @param p
     *            principal of the session
     * @param environment
     *            JNDI connection settings
     * @exception AAAException
     *                If the environment is invalid
     */
    public ActiveDirectorySession(AAAPrincipal p, Hashtable<String, Object> environment) throws AAAException {
        principal = p;
        localEnv = environment;

        // A null environment makes putAll throw, which is reported as AAAException code 1.
        // localEnv has already been assigned by then.
        try {
            // copy the local environment to the remote - will need to reset later if principal is remote.
            remoteEnv.putAll(environment);
        } catch (Exception e) {
            throw new AAAException(AAAException.GENERAL_ERROR, "An environment that specifies the connection settings for JNDI uninitialized.");
        }
    }

    /** *************************************************************************
     * Purpose : Calling this when the object is no longer needed. This method closes
     * down the underlying operating system resources used by this object Pre-conditions :
     * Post-conditions : Close down resources
     *
     * @exception NamingException
     ************************************************************************* 
     */
    public void close() throws NamingException {
        // Names the connections that failed to close; the text is appended to the rethrown remote
        // exception.
        String errorClosing = "";
        try {
            AAASession.closeSession(this);

            if (localCtx != null) {
                localCtx.close();
                localCtx = null;
            }
        } catch (NamingException ne) {
            log.warn("Caught NamingException in close(): " + ne.getMessage() + "\n\t\t" + ne.getExplanation());
            errorClosing = "Local connection";
        } catch (ConcurrentModificationException ce) {
            log.warn("Caught ConcurrentModificationException in close(): " + ce.getMessage());
            errorClosing = "Local connection";
        } finally {
            // The remote context is closed even when closing the local one failed. Only a failure
            // here propagates, with the failing connections appended. A local failure is only
            // logged and leaves localCtx set.
            if (remoteCtx != null) {
                try {
                    remoteCtx.close();
                    remoteCtx = null;
                } catch (NamingException ne) {
                    log.warn("Caught NamingException in close() finally block: " + ne.getMessage() + "\n\t\t" + ne.getExplanation());
                    errorClosing += " Remote connection";
                    ne.appendRemainingComponent(errorClosing);
                    throw (ne);
                }
            }
        }
    }

    /** *************************************************************************
     * Purpose : Opens the session using java delegation.
     *
     * @return : Returns a boolean value that specifies if the session is open or not.
     ************************************************************************* 
     */
    public boolean open() throws AAAException {
        log.debug("opening new ActiveDirectorySession");
        // run() executes inside Subject.doAs, so the binds use the principal's Subject. Its
        // Boolean result is unboxed here.
        return (Boolean) Subject.doAs(this.principal.getSubject(), this);
    }

    /**
     * Purpose: Binds to the principal's realm, and for a remote principal also to the local realm.
     * @return true if all needed contexts were bound
     ****************************************************************************
     */

    public Object run() {
        boolean isBindSuccess = false;

        try {
            // Closes contexts from an earlier open, so reopening the same session does not leave
            // them bound. A first open skips it, as close() also takes the session out of the
            // registry that closeAllSessions walks.
            if (localCtx != null || remoteCtx != null)
                close();
            if (this.principal.isLocalUser()) {
                localCtx = openNewSession(this.principal.getRealm());

                if (localCtx != null) {
                    isBindSuccess = true;
                }
            } else {
                // A remote principal needs both contexts. The remote one is opened first and the
                // local one only if that succeeded, so a remote failure leaves localCtx null.
                remoteCtx = openNewSession(this.principal.getRealm());

                if (remoteCtx != null) {
                    log.debug("remoteCtx: bound successful");
                    localCtx = openNewSession(AAARealmInformation.getLocalHostRealm());

                    if (localCtx != null) {
                        log.debug("localCtx: bound successful");
                        isBindSuccess = true;
                    }
                }
            }
        } catch (NamingException ae) {
            log.fatal("Error opening connection.");
            log.error(ae.getExplanation());
            log.error(ae.getMessage());
        } catch (AAAException ae) {
            // Error code 12 is logged as a certificate problem; any other code is logged as a
            // plain connection failure.
            if (ae.errCode == AAAException.CERTIFICATE_ERROR) {
                log.error("Certificate ERROR! Make sure ROOT CA Certificate was properly imported to the Java KeyStore in use.");

                if (!this.principal.isLocalUser())
                    log.error("NOTE - for remote User it ROOT CA Certificate of the remote realm ("
                            + this.principal.getRealm() + ") is required as well");
            } else {
                log.error("Failed to Connect to LDAP");
            }

            Throwable innerEx = ae.getCause();

            if (null != innerEx) {
                log.debug(innerEx.getMessage());
            }
        }

        // Exceptions are logged here and turn into false, so open() never sees them.
        return isBindSuccess;
    }

    /** *************************************************************************
     * Purpose : Establish an connection to the directory.
     * @param realm
     *            specifies that realm we wish to connect to
     * @return established connection , if fail return null
     * @throws AAAException if passed realm is null/empty
     ************************************************************************* 
     */

    private LdapContext openNewSession(String realm) throws AAAException {

        // Check passed in parameters
        if (null == realm || realm.trim().equalsIgnoreCase("")) {
            throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, "null/empty realm passed to openNewSession");
        }

        // Trimmed and lower-cased before use, so a realm compares the same however the caller
        // writes it.
        realm = realm.trim().toLowerCase();

        if (log.isLoudEnough(Level.DEBUG)) {
            log.debug("openNewSession()");
            log.debug("realm passed in:" + realm);
            try {
                log.debug("local realm: " + AAARealmInformation.getLocalHostRealm());
            } catch (AAAException ae) {
                log.debug("exception retrieving local realm, not set.");
            }
        }

        LdapContext context;
        // Local and remote connections use separate environment tables. This choice also decides
        // which of localCtx and remoteCtx is written below.
        boolean localConnection = isLocalRealm(realm);
        Hashtable<String, Object> connEnv;

        if (localConnection) {
            connEnv = localEnv;
        } else {
            connEnv = remoteEnv;
        }

        try {
            String portSuffix = "";

            // Any value other than FALSE, ignoring case, selects SSL on port 636. With SSL off, a
            // protocol entry that an earlier call put into connEnv stays there.
            if (AAAConfig.getConfigValue(AAAConfig.LDAP_SSL).equalsIgnoreCase("FALSE")) {
                portSuffix = ":389";
                log.security("SSL has been disabled, using clear port for LDAP connection.");
            } else {
                portSuffix = ":636";
                connEnv.put(Context.SECURITY_PROTOCOL, "ssl");
                log.security("SSL is enabled for the connection, using secure port for LDAP connection.");
            }

            RealmDCs rDCs  = AAARealmInformation.getDomainControllers(realm);
            DCInfo dc = rDCs.getCurrentDC();
            // With no current DC, a vote with expiry 0 is forced and the lookup is retried once.
            // If the result is still null, the loop below is skipped and null is returned.
            if (null == dc)
            {
                log.warn("current DC for realm " + realm + " Still returns null. need to vote for new current DC with no expiration");
                // call to make vote for one valid
                rDCs.voteNewCurrentDC(0L);

                // And try again
                dc = rDCs.getCurrentDC();
            }
            // Each pass tries the realm's current DC. A DC whose bind fails is marked bad and the
            // next current DC is requested, until RealmDCs returns null.
            while (dc != null)
            {
                String dcAddress = "ldap://" + dc.hostName() + portSuffix;
                if (localConnection) {
                    context = wrapInitDirCtx(connEnv, dcAddress);
                    // localCtx is assigned even when the bind returned null, so a failed attempt
                    // leaves it null.
                    localCtx = context;
                    if (null != context)
                    {
                        // step inside for init of paged search information for this realm (IF has not been yet set)
                        if (false == rDCs.isPagedSearchUsageAlreadyDecided())
                        {
                            try
                            {
                                boolean ps = false;

                                // get config item value (protected by issupported)
                                AAAConfig.flagState forcePS = AAAConfig.flagState.AUTO;
                                // valueOf is case-sensitive, hence the upper-casing. An unknown
                                // value logs a warning and leaves AUTO in place.
                                try {  forcePS = AAAConfig.flagState.valueOf(AAAConfig.getConfigValue(AAAConfig.LDAP_FORCE_PAGED_SEARCH).toUpperCase());
                                } catch (IllegalArgumentException ill) {
                                    log.warn("Value " + AAAConfig.getConfigValue(AAAConfig.LDAP_FORCE_PAGED_SEARCH) + " is not supported for configuration item " + AAAConfig.LDAP_FORCE_PAGED_SEARCH);
                                }

                                // Decision table: FALSE never pages. TRUE pages only if the server
                                // lists the control. AUTO pages only if the control is listed and
                                // the realm holds at least maxFilterSize entries.
                                if (AAAConfig.flagState.FALSE == forcePS)
                                {
                                    log.info("Usage of Paged Search for realm " + realm + " was explicitly configured to " + forcePS.toString());
                                }
                                else
                                {
                                    // if forcing to true or auto, need to check if even supported
                                    ps = isPagedSearchSupported(localCtx);

                                    if (false == ps)
                                    {
                                        log.warn("Paged LDAP Search are not supported for domain " + realm + "\n" +
                                                 "Only 1000 records can be read from LDAP in this mode.\n" +
                                                 "This can affect queries results on big systems");
                                    }
                                    else
                                    {
                                        if (AAAConfig.flagState.AUTO == forcePS)
                                        {
                                            // auto: use paged search only if the directory is big enough
                                            ps = isPagedSearchNeeded(localCtx);
                                            log.info("Paged Search is supported and needed for realm " + realm);
                                        }
                                        else
                                        {
                                            // simply using the forced information anyway
                                            ps = AAAConfig.flagState.TRUE == forcePS;
                                            log.info("Paged Search is supported for realm " + realm + " and was explicitly configured to " + forcePS.toString());
                                        }
                                    }
                                }

                                rDCs.SetSupportPagedSearch(ps);
                                log.info("Paged LDAP Searches " + (ps?"WILL":"will NOT") + " be used for realm " + realm);
                            }
                            catch (NamingException e)
                            {
                                log.debug(e.getMessage());
                                log.debug(AAAException.StackTrace(e));
                            }
                        }
                        // Copied on every successful open, including when an earlier session made
                        // the decision.
                        usePagedSearch = rDCs.requirePagedSearch();
                        return localCtx;
                    }
                }
                else
                {
                    context = wrapInitDirCtx(connEnv, dcAddress);
                    remoteCtx = context;
                    if (null != context)
                    {
                        // step inside for init of paged search information for this realm (IF has not been yet set)
                        if (false == rDCs.isPagedSearchUsageAlreadyDecided())
                        {
                            try
                            {
                                // For a remote realm only server support is checked;
                                // adds.force.paged.search and the size check do not apply.
                                rDCs.SetSupportPagedSearch(isPagedSearchSupported(remoteCtx));
                            }
                            catch (NamingException e)
                            {
                                log.debug(e.getMessage());
                                log.debug(AAAException.StackTrace(e));
                            }
                        }
                        remoteUsePagedSearch = rDCs.requirePagedSearch();
                        return remoteCtx;
                    }
                }
                // the context failed to open: mark this DC as bad and try the next current one
                dc.markDCasBad();
                dc = rDCs.getCurrentDC();
            }

            log.error("No domain controllers available for realm : " + realm);
            return null;
        } catch (NullPointerException ne) {
            log.fatal("No domain controllers available for realm : " + realm);
            return null;
        }
    }
    
    /** *************************************************************************
     *Purpose : check if the context is established or not
     *
     * @param realm
     *            specifies that realm we wish to check connection for 
     * @return true if the needed connections are established
     * @throws AAAException if the local realm is unknown
     ************************************************************************* 
    */
    
    private boolean isConnectionEstablish(String realm) throws AAAException {
        // The local context is required for every realm. A remote realm additionally needs
        // remoteCtx.
        boolean isConnectionEstablish = false;
        if (localCtx != null) {
            if (isLocalRealm(realm)) {
                isConnectionEstablish = true;
            } else {
                if (remoteCtx != null) {
                    isConnectionEstablish = true;
                } else {
                    log.debug("There is no connection with remote realm");
                }
            }
        } else {
            log.debug("There is no connection with local realm");
        }
        return isConnectionEstablish;
    }

    /** *************************************************************************
     * Purpose : Search in the directory with the given filter
     * and return the results found
     *
     * @param attributeFilter
     *            list of requested attributes that needed to be returned
     * @param realm
     *            realm in which the search is been performed
     * @return result of the search
     * @exception AAAException
     *                if there is no connection or on LDAP error
     ************************************************************************* 
     */
    public NamingEnumeration<SearchResult> search(String realm, String[] attributeFilter, String filter)
            throws AAAException {
        // Check we have a valid connection
        boolean isConnectionEstablish = false;
        // Unlike isConnectionEstablish, this checks only the context of the requested realm.
        if (isLocalRealm(realm)) {
            if (localCtx != null) {
                isConnectionEstablish = true;
            }
        } else {
            if (remoteCtx != null) {
                isConnectionEstablish = true;
            }
        }
        if (isConnectionEstablish) {
            return ldapSearch(realm, attributeFilter, filter);
        } else {
            throw new AAAException(AAAException.CONNECTION_ERROR, "There is no connection with LDAP");
        }
    }
    
    /**
     * Purpose: Perform the actual ldap search, after the realm and filter are determined.
     * @param realm
     * @param attributeFilter
     * @param filter
     * @return result of the search
     * @throws AAAException
     */
    private NamingEnumeration<SearchResult> ldapSearch(String realm, String[] attributeFilter, String filter) throws AAAException
    {
        try
        {
            String baseDN = AAARealmInformation.getBaseDN(realm);
            
            SearchControls ctls = new SearchControls();
            ctls.setReturningAttributes(attributeFilter);
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // 0 removes the client-side count limit. Any limit the server enforces still applies,
            // and that limit is what paged search works around.
            ctls.setCountLimit(0);
            LdapContext ldapCtx = null;
            if (isLocalRealm(realm))
               ldapCtx = localCtx;
            else
               ldapCtx = remoteCtx;
            
            // All pages are read into memory before returning, so the caller gets every match at
            // once. The non-paged branch returns the live enumeration instead.
            if (isLocalRealm(realm) ? usePagedSearch : remoteUsePagedSearch) 
            {
                // paged search is supported
                // 1. create container to collect results
                NamingEnumeratingVector<SearchResult> resultsCollector = new NamingEnumeratingVector<SearchResult>();
                // 2. set the paged search parameters
                int pageSize = maxFilterSize;
                byte[] cookie = null;
                // 3. Request Controls Data and
                // 4. Loop on cookie (null at end)
                int size = 0;
                int totalsizes = 0;
                // Request controls set on a context stay on it for later operations. Two searches
                // must therefore not run on the same context at the same time.
                ldapCtx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, true) });
                int count = 0;
                do
                {
                    count ++;
                    NamingEnumeration<SearchResult> results = ldapCtx.search(baseDN, filter, ctls);
                    // Add results to collector
                    while (results.hasMoreElements()) {
                       resultsCollector.add(results.nextElement());
                    }
                  
                    //    Examine the paged results control response
                    Control[] controlBlocks = ldapCtx.getResponseControls();
                    // Only the paged-results response control is examined, because its cookie
                    // drives the next request.
                    if (controlBlocks != null)
                    {
                        for (int i = 0 ; i < controlBlocks.length ; i++)
                        {
                            if (controlBlocks[i] instanceof PagedResultsResponseControl)
                            {
                                PagedResultsResponseControl controlBlock = (PagedResultsResponseControl) controlBlocks[i];
                                    
                                // Size may be -1 in this implementation
                                size = controlBlock.getResultSize();
                                // totalsizes is only logged; nothing depends on it.
                                totalsizes += size;
                            
                                // Read the current cookie here
                                cookie = controlBlock.getCookie();
                            }
                        }
                    }
                    
                    // Re-activate paged results
                    if (null != cookie)
                    {
                        log.debug("Search loop count = " + count + " Sizes: " + size + "," + totalsizes + " cookie:" + (cookie == null ? "NULL" : cookie.toString()));
                        // Sending the cookie back with the same page size asks for the next page.
                        // The JDK control returns a null cookie once the server has no more
                        // entries, which ends the loop.
                        ldapCtx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, true) });
                    }
                } while (cookie != null); // done or not
                // The paged control would otherwise go with every later request on this context,
                // and a server refuses it as a critical control on adds and modifications.
                ldapCtx.setRequestControls(null);
                return resultsCollector;
            }
            return ldapCtx.search(baseDN, filter, ctls);
        } catch (NamingException e) {
            log.error("Caught NamingException in ldapSearch(): " + e.getMessage());
            log.debug(AAAException.StackTrace(e));
            // NamingException and any runtime error, including a null context, both end as
            // AAAException code 5 with the cause attached.
            throw new AAAException(AAAException.LDAP_ERROR, e);
        } catch (Exception e) {
            log.error("Caught Exception in ldapSearch(): " + e.getMessage());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR, e);
        }
    }

    /** ******************************************************************************************************************* 
     * Purpose : Find all the groups that the current user is a member of 
     * 
     * @param userName
     *            the user we want to find all his groups
     * @param realm
     *            realm in which the user is been performed
     * @return all the user's group's 
     * @exception AAAException if query fails 
     * *********************************************************************************************************************
     */
    public Vector<String> getUserGroups(String userName, String realm) throws AAAException {

        boolean isConnectionEstablish;
        Hashtable<String, Object> groupSIDS = new Hashtable<String, Object>();
        Vector<String> groups = new Vector<String>();
        // The user name is escaped, so characters such as * or ( in it cannot change the filter.
        String filter = "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(userName) + "))";

        log.debug("in getUserGroups");
        log.debug("username: " + userName);
        log.debug("realm: " + realm);

        // Check passed in parameters
        if (null == realm || realm.trim().equalsIgnoreCase("")) {
            throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, "null/empty realm passed to getUserGroups");
        }

        // Let's be nice and be insensitive to case
        realm = realm.trim().toLowerCase();

        // Check we have a valid connection
        isConnectionEstablish = isConnectionEstablish(realm);
        if (isConnectionEstablish) {
            // searching a user
            groupSIDS = expandGroupSID(realm, groupSIDS, filter);
            
            String userDnName = null;
            Enumeration<String> uEn = groupSIDS.keys();
            if (uEn.hasMoreElements()) {
                // Hashtable order is arbitrary, so this relies on the table holding only the
                // user's entry at this point.
                userDnName = uEn.nextElement();
                // Keeps the text between CN= (in any letter case, as in any DN) and the first comma:
                // CN=svc01,CN=Users,DC=example,DC=com gives svc01.
                userDnName = userDnName.substring(userDnName.toUpperCase().indexOf("CN=")+3,userDnName.indexOf(","));
            } else {
                log.debug("Failed to find user DN name! ");
            }
            groupSIDS = getGroupSIDBySpanUp(realm, groupSIDS);
            // if the user is not in the local machine I need to extract from the remote machine the groups that are also in the local machine

            if (!isLocalRealm(realm))
            {
                // For a remote principal, the remote DNs are replaced by the local groups that
                // match their SIDs, and span-up runs again in the local realm. Only local groups
                // reach the result.
                groupSIDS = getLocalGroupsFromRemoteSID(groupSIDS);
                groupSIDS = getGroupSIDBySpanUp(AAARealmInformation.getLocalHostRealm(), groupSIDS);
            }
            if (!groupSIDS.isEmpty()) {
                Enumeration<String> e = groupSIDS.keys();
                while (e.hasMoreElements()) {
                    String DN = e.nextElement();
                    // Only the CN part of each DN is kept. Two groups with the same CN in
                    // different containers both add that same name.
                    DN = DN.substring(DN.toUpperCase().indexOf("CN=")+3, DN.indexOf(","));
                    groups.add(DN);
                }
            }

            // ADLDS super groups are added until no more appear. This throws if no ADLDS group
            // information could be read.
            groups = expandAuthGroups(groups);
            // Should not be an authGroup of itself, thus remove userDnName (which can come if AD returns it)
            if (null != userDnName && groups.contains(userDnName)) {
                groups.remove(userDnName);
                log.debug("REMOVED " + userDnName+ " From " + userName + "'s the group list!");
            }
            
            log.debug("groups vec before prunning " + groups.size());
            // Non-AD names are removed last, after the ADLDS expansion could have added them.
            groups = stripNonADGroups(groups);
            log.debug("groups vec AFTER prunning " + groups.size());

            return groups;
        } else {
            throw new AAAException(AAAException.CONNECTION_ERROR, "There is no connection with LDAP");
        }
    }

    
    /** *************************************************************************
     * Purpose : Find all the user objects in the given user groups
     *
     * @param igroups
     *            a list of user groups
     * @param realm
     *            realm in which the user is been performed
     * @return a list user objects that subscribed to the given user groups
     * @exception AAAException
     *                 exception if we cannot query for the list of users
     ************************************************************************* 
     */

    public Vector<AAAUser> getUsersInGroups(Vector<String> igroups, String realm) throws AAAException {
        boolean isConnectionEstablish;
        Hashtable<String, Object> groupSIDS = new Hashtable<String, Object>();
        Vector<AAAUser> users = new Vector<AAAUser>();
        Vector<String> groups = new Vector<String>(igroups); // work on a copy here

        log.debug("ActiveDirectorySession() getUsersInGroups()");

        // Check passed in parameters
        if (null == realm || realm.trim().equalsIgnoreCase("")) {
            throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, "null/empty realm passed to getUsersInGroups");
        }

        // Let's be nice and be insensitive to case
        realm = realm.trim().toLowerCase();

        // Check we have a valid connection
        isConnectionEstablish = isConnectionEstablish(realm);
        // The backwards expansion below extends the local copy in place, so the caller's vector
        // stays unchanged.
        if (isConnectionEstablish) {

            // Expand groups according to backward pointers
            groups = expandAuthGroupsBackwards(groups);
        
            // Split the filter into batches of maxFilterSize group names
            ListIterator<String> li = groups.listIterator();
            // Names go into filters of at most maxFilterSize alternatives: 2500 groups give three
            // searches of 1000, 1000 and 500 names.
            while (li.hasNext()) {
                String filter = "(&(objectClass=group)(|";
                for (int i=0; i<maxFilterSize && li.hasNext(); i++) {
                    String gname = li.next();
                    filter += "(name=" + escapeFilterValue(gname) + ")";
                }
                filter += "))";
                groupSIDS = expandGroupSIDByMembers(realm, groupSIDS, filter);
            } // while - for each group
            
            // Propagate down to all nested groups, then query the users that are members of any of them
            groupSIDS = getGroupSIDBySpanDown(realm, groupSIDS); 
            if (groupSIDS.size() > 0) {
                // get all the users in the group/groups
                Enumeration<String> enumeration = groupSIDS.keys();
                String filter;
                // One group needs no OR: (&(objectCategory=user)(memberOf=DN)). Several give
                // (&(objectCategory=user)(|(memberOf=A)(memberOf=B))). Unlike the group searches
                // above, all DNs go into this one filter.
                if (groupSIDS.size() == 1)
                    filter = "(&(objectCategory=user)";
                else
                    filter = "(&(objectCategory=user)(|";
                while (enumeration.hasMoreElements()) {
                    String groupName = enumeration.nextElement();
                    filter += "(memberOf=" + escapeFilterValue(groupName) + ")";
                }
                if (groupSIDS.size() == 1)
                    filter += ")";
                else
                    filter += "))";
                
                log.debug("Filter is: " + filter);
                // get all the users that are in the userGroups
                NamingEnumeration<?> ae = ldapSearch(realm, attFilterEx, filter);
                loadSearchToUsersList(users,ae);
            } // if - groupSIDS non empty
            
            // Only a remote principal working on the local realm has remoteCtx, so only then are
            // the matching remote groups and their users added.
            if (isLocalRealm(realm) && remoteCtx != null) {
                // Clearing here lets expandGroupSID collect direct users again, since it only does
                // so when tmpRemoteUsers starts empty. getRemoteGroupsFromLocalSID then prunes the
                // table to the matched users, which are appended below.
                tmpRemoteUsers.clear();
                groupSIDS = getRemoteGroupsFromLocalSID(groupSIDS);
                groupSIDS = getGroupSIDBySpanDown(this.principal.getRealm(), groupSIDS);
                Enumeration<String> enumeration = groupSIDS.keys();

                if (groupSIDS.size() > 0) {
                    enumeration = groupSIDS.keys();
                    String filter;
                    if (groupSIDS.size() == 1)
                        filter = "(&(objectCategory=user)";
                    else
                        filter = "(&(objectCategory=user)(|";
                    while (enumeration.hasMoreElements()) {
                        String groupName = enumeration.nextElement();
                        filter += "(memberOf=" + escapeFilterValue(groupName) + ")";
                    }
                    if (groupSIDS.size() == 1)
                        filter += ")";
                    else
                        filter += "))";
                    
                    log.debug("Filter is: " + filter);
                    NamingEnumeration<?> ae = ldapSearch(this.principal.getRealm(), attFilterEx, filter);
                    loadSearchToUsersList(users,ae);
                    
                    // in the following stage: gather the users from the directory that we found when we looked for remote direct members.
                    // remember: if we look for "users" in a remote group and we found that the user is a direct member, then it is in tmpRemoteUsers and not in the groupSID Vector.
                    // so, when we look in the remote LDAP for this group name - we don't get ths user as he is not found directly under this group
                    
                    if (null != tmpRemoteUsers && !tmpRemoteUsers.isEmpty()) 
                    {
                        Enumeration<String> remoteUsers = tmpRemoteUsers.keys();
                        while (remoteUsers.hasMoreElements()) {
                            String remUserName = remoteUsers.nextElement();
                            AAAUser ne = tmpRemoteUsers.get(remUserName);
                            log.debug("Adding " + ne.getUserPrincipalName() + " to the final users list");
                            // These contains checks use AAAUser.equals, which decides whether a
                            // user found both ways appears twice.
                            if (!users.contains(ne))
                                users.add(ne);
                        }
                        tmpRemoteUsers.clear(); //not needed anymore
                    }
                }
            }
            return users;
        } else {
            throw new AAAException(AAAException.CONNECTION_ERROR, "There is no connection with LDAP");
        }
    }

    /**
     * Purpose: loads the users of the search results into the users vector
     * @param users
     * @param ae
     * @throws AAAException
     */
    private void loadSearchToUsersList(Vector<AAAUser> users, NamingEnumeration<?> ae)
	    						throws AAAException 
	{	
	    // A null enumeration adds nothing. A NamingException while reading stops the load, and
	    // users read so far stay in the vector.
	    if (ae != null) {
                try {
                    while (ae.hasMoreElements()) {
                        SearchResult sr = (SearchResult) ae.next();
                        Attributes attrs = sr.getAttributes();
                        AAAUser userObj = createUserFromAttributes(attrs);
                        if (!users.contains(userObj))
                            users.add(userObj);
                    }
                } catch (NamingException ne) {
                    log.error("Caught NamingException in getUsersInGroups(): " + ne.getMessage() + "\n\t\t"
                                    + ne.getExplanation());
                    log.debug(AAAException.StackTrace(ne));
                    throw new AAAException(AAAException.LDAP_ERROR, ne);
                }
          }
    }

    
    /**
     * Purpose: Create a user object by the attributes given
     * @param attrs
     * @return the user
     * @throws NamingException
     */
    private AAAUser createUserFromAttributes(Attributes attrs) throws NamingException  
    {
    		// Only attributes listed in userQueryAttribs are copied. Attributes missing from the
    		// entry are left out rather than stored empty.
    		Hashtable<String, String> UserEntryHT = new Hashtable<String,String>();
    		Enumeration<?> keys = userQueryAttribs.keys();
    		while (keys.hasMoreElements()) {
    			String attrName = (String) keys.nextElement();
    			Attribute attr = attrs.get(attrName);
    			if (null != attr)
    				UserEntryHT.put(attrName, toString(attr));
    		}
    		return new AAAUser(UserEntryHT);
    }
    
    private String toString(Attribute attr) throws NamingException
    {
    	if (null == attr)
    			return null;
    	// The syntax defaults to UnicodeString. A name that is not an attrSyn constant makes
    	// valueOf throw, and the catch below then falls back to the plain first value.
    	String syntax = userQueryAttribs.getProperty(attr.getID(), "UnicodeString");
    	String attrStringFormatValue = "";
    	// parse depending on syntax
    	try {
    		switch (attrSyn.valueOf(syntax)) {
    		default:
    				attrStringFormatValue = attr.get().toString();
    				break;
    		case Interval:
    				// Interval values arrive as decimal strings of 100 ns ticks since 1601; a
    				// value of 0 is stored as Never.
    				long LongDate = Long.valueOf((String) attr.get()); 
                    // Dividing by 10000 gives milliseconds, and the offset moves the origin to
                    // 1970. For example, 116444736000000000 ticks become 11644473600000 ms, which
                    // maps to the start of 1970.
                    if (0 == LongDate)
                    {
                        attrStringFormatValue = "Never";
                    }
                    else
                    {
                        // Convert long date in 100 ns till now from 1601 to long date in msec till now
                        Date date = new Date((LongDate / 10000) - 11644473600000L);
                        attrStringFormatValue = date.toString();
                    }
                    break;
               case Sid:
                attrStringFormatValue = this.getObjectSIDasString((byte[])attr.get());
                break;
               case Guid:
                attrStringFormatValue = this.getObjectGUIDasString((byte[])attr.get());
                break;
    		case objectIdentifier:
                       // All values are joined with "; ", for example top; person; user. The other
                       // syntaxes keep only the first value.
                       for (int i = 0; i < attr.size(); i++)
                       {
                    	   attrStringFormatValue = attrStringFormatValue + (String)attr.get(i);
                    	   if ((i+1) < attr.size())
                    		   attrStringFormatValue = attrStringFormatValue + "; ";
                       }
                       break;
    		case Integer:
    		case UnicodeString:
    		case distinguishedName:
    		case LargeInteger:
    		case octetString:
			attrStringFormatValue = attr.get().toString();
			break;
		} 
    	} catch (Exception e) {
    		log.debug("failed to convert attr " + attr.getID() + ":" + syntax);
    		log.debug(AAAException.StackTrace(e));
    		// The fallback can itself throw NamingException, which then leaves this method as
    		// declared.
    		attrStringFormatValue = attr.get().toString();
    	}
          return attrStringFormatValue;
    }
     
       
    /**
     * Purpose: creation of an attribute filter containing some basic Attribute (objectSid, DN, name, objectClass) and the queried user attributes
     */
    private static String[] flexAttributeFilter()
    {
    	// start with the basic attributes
    	Vector<String> attributeNames = new Vector<String>();
    	// Base attributes stay at the front. Query attributes follow in Properties key order with
    	// duplicates dropped, so an attribute listed in both appears once.
    	for (int i = 0 ; i < attFilter.length ; i ++)
    		attributeNames.add(attFilter[i]);
 
    	// In case we retrieve other attributes, add them to the string
		Enumeration<?> attrsInfile = userQueryAttribs.keys();
		while (attrsInfile.hasMoreElements())
		{
			String attrNew = (String) attrsInfile.nextElement();
			if (!attributeNames.contains(attrNew))
				attributeNames.add(attrNew);
		}
		
		String[] attributeFilter = new String[attributeNames.size()]; 
		for (int i = 0 ; i < attributeFilter.length ; i ++)
			attributeFilter[i] = attributeNames.get(i);	
		return attributeFilter;
    }

    /**
     * Purpose: Adds to the given groups every ADLDS group that points to one of them
     * @param groups
     * @return the given vector, extended with the pointing ADLDS groups
     * @throws AAAException: on ADLDS query failure / no principal associated with class
     */
    
    Vector<String> expandAuthGroupsBackwards(Vector<String> groups)  throws AAAException {

        // Not a copy: found groups are added to the caller's vector. Because the outer loop
        // re-reads groups.size(), they are themselves checked for further super groups.
        Vector<String> expandedGroupList = groups;
        Hashtable<String, Vector<String>> superGroups = getADLDSAuthGroups();
        
        // A null table, meaning the ADLDS session could not be opened, is only logged and the
        // groups are returned unchanged. expandAuthGroups throws in the same case.
        if (null != superGroups) 
    	{
        	// loop on all queried groups
        	for (int j = 0 ; j < groups.size(); j++)
        	{
        		String queriedGroup = groups.get(j);
        		log.debug("Checking if group " + queriedGroup + " is pointed in ADLDS");
        		
        		// for each group - repeat the loop until no new group was added
        		int addedGroups = 0;
        		int totalAddedGroups = 0;
        		int loopCount  = 0;
        		// Repeats until a full pass over the ADLDS groups adds nothing. It ends because a
        		// name is only added when not yet present, ignoring case.
        		do
        		{
        			addedGroups = 0;
        			log.debug("expandAuthGroupsBackwards cycle " + ++loopCount);
        	    	//Do for each group in ADLDS - check indirection
        			Enumeration<String> sGroupNames = superGroups.keys();
        			while (sGroupNames.hasMoreElements())
        			{
        				String superGroup = sGroupNames.nextElement();
        				// check if this group is pointed from the ADLDS Group
        				log.debug("  --> Checking if group " + queriedGroup + " is pointed ADLDS Group " + superGroup);
        				Vector<String> sGroupMembers = superGroups.get(superGroup);
        				if (AAAPrincipal.containsIgnoreCase(sGroupMembers, queriedGroup))
        				{
        					// this group is in the list of queriedGroup - add to the list if not yet inside
        					log.debug("  -----> Group " + queriedGroup + " pointed by ADLDS group " + superGroup);
        					// but if it has been added by a previous iteration - no need to add it again
        					if (!AAAPrincipal.containsIgnoreCase(expandedGroupList, superGroup))
        					{
        						log.debug("  -----> Group " + superGroup + " is not yet in the expanded group list");
        						// but the group is not In the list - So add to external groups
        						expandedGroupList.add(superGroup);
                        	 	log.security("Adding " + superGroup + " to " + "expandedGroupList");
        						addedGroups ++;
        					}
        					else
        					{
        						log.debug("  -----> Group " + superGroup + " is already in the expanded group list. no need to add it.");
        					}
        				}
        			}
        			totalAddedGroups += addedGroups;
        		} while (addedGroups > 0); // once nothing was added - we have done expanding.
        		log.debug("added total of " + String.valueOf(totalAddedGroups) + " groups in " + loopCount + " cycles");
        	}
    	}
        else 
        {
            log.error("No Groups information collected from ADLDS");
            
        }
        
        return expandedGroupList;
    	
    }
    
    
    /**
     * Adds every ADLDS member implied by a super group already in the list, repeated until nothing
     * changes. The caller's vector is extended in place and returned.
     */
    Vector<String> expandAuthGroups(Vector<String> groups)  throws AAAException {

        Vector<String> expandedGroupList = groups;
        Hashtable<String, Vector<String>> superGroups = getADLDSAuthGroups();
        
    	int addedGroups = 0;
    	int totalAddedGroups = 0;
    	int loopCount = 0;
        if (null != superGroups) 
    	{
    		do
    		{
    			addedGroups = 0;
    			log.debug("expandAuthGroups cycle " + ++loopCount);
    	    	//Do for each group in ADLDS - check indirection
    			Enumeration<String> sGroupNames = superGroups.keys();
				while (sGroupNames.hasMoreElements())
				{
					String superGroup = sGroupNames.nextElement();
					log.debug("Checking ADLDS Super Group: " + superGroup);
					// If user is in this group - add the group members to the current user
	           		 // Substitute case insensitive
	           		 if (AAAPrincipal.containsIgnoreCase(expandedGroupList, superGroup))
					{
	           			log.debug("User " + this.principal.getUsername() + " is a member of group " + superGroup);
						Vector<String> sGroupMembers = superGroups.get(superGroup);
						for (int i = 0 ; i < sGroupMembers.size() ; i++)
						 {
	           				 // Substitute case insensitive
	           				 if (!AAAPrincipal.containsIgnoreCase(expandedGroupList, sGroupMembers.get(i)))
	           				 {
	           					 log.debug("Adding implied group " + superGroup + "-->" + sGroupMembers.get(i) + " to user " + this.principal.getUsername());
	           					 expandedGroupList.add(sGroupMembers.get(i));
	           					 addedGroups ++ ;
	           				 }
	           				 else
	           				 {
	           					 log.debug("Implied group " + superGroup + "-->" + sGroupMembers.get(i) + " Already added to user " + this.principal.getUsername());
	           				 }
						 }
					}
				}
    			totalAddedGroups += addedGroups;
    			log.debug("added total of " + String.valueOf(totalAddedGroups) + " groups in " + loopCount + " cycles");
    		} while (addedGroups > 0); // once nothing was added - we have done expanding.
    	} 
        else 
	{
            log.error("No Groups information collected from ADLDS");
            // Unlike the backwards expansion, missing ADLDS information is an error here.
            throw new AAAException(AAAException.LDAP_ERROR, "No Groups information collected from ADLDS");
            
	}
    	
		return expandedGroupList;
    }
    
    /**
     * Purpose: This method returns the authorization groups for ADLDS object
     * @return authGroups Hashtable where key is group name, value is Vector of Names of each group member
     * @throws AAAException: on ADLDS query failure / no principal associated with class, ADLDS inconsistency
     */
    private Hashtable<String, Vector<String>> getADLDSAuthGroups() throws AAAException {
    	
        // check that support for ADLDS has been enabled.
        if (!AAAConfig.getConfigValue(AAAConfig.ADLDS_SUPPORT).equalsIgnoreCase("false"))
        {	
        
			//  The AAAPrincipal of the ADDS object is used to query the ADLDS session for groups
			AAAPrincipal prin = this.principal;
			if (null == prin)
				throw new AAAException(AAAException.PRINCIPAL_ERROR, "Null principal in ADDS object.");
			prin.getUsername();
			if (!prin.isLocalUser()) {} // working with a not local user is tolerated here
	
			// get ADLDS session object via factory. For security, we do not know yet if user is authorized to do the operation.
			// but given the low risk from the expected response and assuming that the performance is not crucial at this stage it is not a problem.
			log.security("Attempting to Authenticate with ADLDS using principal : " + prin.getUsername() + "@" + prin.getRealm());
			// Every call opens and closes its own ADLDS session, so each expansion and the non-AD
			// group lookup pays a full connect.
			ADLDSSession adldsSession = (ADLDSSession)getNewSession(prin,AAASession.SESSION_TYPE_ADLDS);
			
			if (null== adldsSession) {
				String msg = "Failed to create ADLDS session, thus unable to get auth groups information."; 
				log.security(msg);
				throw new AAAException(AAAException.CONNECTION_ERROR, msg); //throw an exception and propogate it back to caller 
			}
	
			log.debug("adldsSession creation completed.");
	
			//  open connection to adldsSession. If success get the auth groups, else return null
			if (adldsSession.open()) {
				log.debug("adldsSession open completed successfully.");
	
				log.security("Getting authGroups for user : " + prin.getUsername());
				Hashtable<String, Vector<String>> authGroups;
				try {
					authGroups = adldsSession.getAuthGroups();
				} finally {
					//  we close the adldsSession connection, also when reading the groups throws
					try {
						// A failing close is only logged; the groups already read are still returned.
						adldsSession.close();
					} catch (NamingException ne){
						log.warn("Error closing connection after authenticating principal : " + prin.getUsername());
						log.warn(ne.getMessage()+"\n\t\t"+ne.getExplanation());
					}
				}
				return authGroups;
	
			}
			else {
				log.security("ADLDS Session failed to establish for principal : " + prin.getUsername() + "@" + prin.getRealm());
				// Null means the session could not be opened. Callers treat that differently from
				// the empty table returned when support is off.
				return null;
			}
        }
        else
        {
        	log.error("DEBUG BUILD w/p ADLDS SUPPORT!!");
        	// ADLDS support is disabled by configuration: no external groups.
        	return new Hashtable<String, Vector<String>>();
        }
    }

    /** *************************************************************************
     * Purpose : get Group Type
     * 
     * @param groupName
     *            groupName
     * @return group type, or null if the group is not found
     * @exception AAAException
     * *************************************************************************
     */

    public GroupType getGroupType(String groupName) throws AAAException {

        try {
            // Always searches the local realm. Only the first result is used, and null is returned
            // when there is none.
            String[] attributeFilter = { "groupType" };
            String filter = "(&(objectClass=group)(sAMAccountName=" + escapeFilterValue(groupName) + "))";
            NamingEnumeration<?> answer = ldapSearch(AAARealmInformation.getLocalHostRealm(), attributeFilter, filter);
            if (answer.hasMoreElements()) {
                while (answer.hasMoreElements()) {
                    SearchResult sr = (SearchResult) answer.next();
                    Attributes attrs = sr.getAttributes();
                    Attribute attr   = attrs.get("groupType");
                    // Group type attribute returns a numeric value
                    long groupType = Long.parseLong((String)attr.get());
                    return new GroupType(groupType);
                }
            }
        } catch (NamingException e) {
            log.error("Exception in getGroupType(): " + e.getMessage() + "\n\t\t" + e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }

        return null;
    }

    


    /** *************************************************************************
     * Purpose : Search with the given filter and store the SID of each object found, keyed by its DN.
     * 
     * @param realm
     *            realm in which we perform the search
     * @param items
     *            collection to add the results to
     * @param filter
     *            search query
     * @return the items collection, where each value is an Attribute holding the object SID string
     ************************************************************************* 
     */

    private Hashtable<String, Object> expandGroupSID(String realm, Hashtable<String, Object> items, String filter) 
                                        throws AAAException {
    	
        log.debug("calling expandGroupSID");
        String objectSid = null;
        boolean lookForUsersToo = false;
        try {
            // Users are collected only for this exact filter text, which
            // getRemoteGroupsFromLocalSID builds, and only while tmpRemoteUsers starts empty. Any
            // other spelling of that filter silently stops the collection.
            if (filter.contains("(|(objectClass=group)(objectClass=user))") && null != tmpRemoteUsers && tmpRemoteUsers.size() == 0)
                lookForUsersToo = true;
            // attFilterEx is requested so that a collected direct user can be built from the same
            // entry.
            NamingEnumeration<SearchResult> ae = ldapSearch(realm, attFilterEx, filter);
            if (ae == null)
                throw new AAAException(AAAException.LDAP_SEARCH_ERROR);

            while (ae.hasMoreElements()) 
            {
                SearchResult sr = ae.next();
                Attributes attrs = sr.getAttributes();

                Attribute attrDN = attrs.get("distinguishedName");
                boolean isUser = attrs.get("objectClass").contains("user");
                byte[] SID = (byte[]) attrs.get("objectSid").get();
                if (SID != null) {
                    objectSid = getObjectSIDasString(SID);
                } else {
                    objectSid = "NoSIDFound"; // arbitrary string - exception handling
                }
                // The SID is stored as an Attribute so the SID matching methods can read its
                // values through getAll().
                Attribute attrSid = new BasicAttribute("objectSid");
                attrSid.add(objectSid);
                
                if (attrDN != null && attrSid != null)  
                {
                    // Keys are full DNs, and an entry found again only replaces its value.
                    // Repeated searches therefore do not grow the table, which is what lets the
                    // span loops stop.
                    items.put((String)attrDN.get(), attrSid);  // PDC format DN with attributes
                    if (lookForUsersToo && isUser)
                    {
                        log.debug("Adding " + (String)attrDN.get() + " to the remote Direct Users List");
                        AAAUser userObj = createUserFromAttributes(attrs);
                        tmpRemoteUsers.put((String)attrDN.get(), userObj);
                    }
                }
            }
        } catch (NamingException e) {
            log.error("Exception in expandGroupSID() " + e.getMessage() 
                            + "\n\t\t" + e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }

        return items;
    }

    /** *************************************************************************
     * Purpose :  Walk up the groups hierarchy (groups having the items as member, and primary groups)
     * and add the SID of each group found.
     *
     * @param realm
     *            realm in which we perform the serch
     * @param groupSID
     *            Collection of DNs to start from.
     * @return the collection, extended with the parent groups
     * @exception AAAException
     *                if the realm is null/empty or on LDAP error
     ************************************************************************* 
     */

    private Hashtable<String, Object> getGroupSIDBySpanUp(String realm, Hashtable<String, Object> groupSID) throws AAAException {

        int groupSize = 0;
        // Check passed in parameters
        if (null == realm || realm.trim().equalsIgnoreCase("")) {
            throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, "realm null/empty");
        }

        // Repeats until a whole pass adds no new DN. It terminates because putting an already
        // known DN does not grow the table.
        do {
            // Keep those already included in the analysis
            Vector<String> groupsBeenQueried = new Vector<String>();
            // The queried list is reset on each pass, so every known DN is queried again on every
            // pass. It only prevents repeats within one pass.
            groupSize = groupSID.size();
            // Hashtable key enumerations are not fail-fast, so expandGroupSID may add keys while
            // this pass is still enumerating them. Keys missed in this pass are picked up by the
            // next one.
            Enumeration<String> e = groupSID.keys();
            while (e.hasMoreElements()) 
            {
                // Split the filter into batches of maxFilterSize names
                String filter = "(&(objectClass=group)(|";
                for (int i=0; (i<maxFilterSize && e.hasMoreElements()); i++) {
                    String groupName = e.nextElement();
                    if (!groupsBeenQueried.contains(groupName)) {
                        filter += "(member=" + escapeFilterValue(groupName) + ")";
                        groupsBeenQueried.add(groupName);

                    }
                    // This costs two searches per DN on every pass, and the second one reads every
                    // group of the realm. For a group DN the first search finds no user and an
                    // empty string comes back.
                    String primaryGroupDN = getUserPrimaryGroupDN(realm,groupName);
                    if (!primaryGroupDN.isEmpty()) {
                        filter += "(distinguishedName=" + escapeFilterValue(primaryGroupDN) + ")";
                    }

                }
                filter += "))";
                groupSID = expandGroupSID(realm, groupSID, filter);
            }
        } while (groupSize < groupSID.size()); // repeat if more groups were found

        return groupSID;
    }

    /** *************************************************************************
     * Purpose :  Find the DN of the primary group of the user by LDAP.
     * 
     * @param realm
     *            realm in which we perform the search
     * @param userDN
     *            User's DN
     * @return DN of the primary group, or an empty string if not found
     ************************************************************************* 
     */
    
    private String getUserPrimaryGroupDN(String realm, String userDN) throws AAAException{
        // primaryGroupToken is requested so the group search can compare it with the user's
        // primaryGroupID.
        String[] attrFilter = new String[5];
        attrFilter[0] = "objectSid";
        attrFilter[1] = "distinguishedName";
        attrFilter[2] = "objectClass";
        attrFilter[3] = "primaryGroupID";
        attrFilter[4] = "primaryGroupToken";
        String primaryGroupID = "";
        String filter;
        String groupDN = "";

        try {
                filter = "(&(objectClass=user)(distinguishedName=" + escapeFilterValue(userDN) + "))";
                NamingEnumeration<SearchResult> ne = ldapSearch(realm, attrFilter, filter);
                if (ne == null)
                    throw new AAAException(AAAException.LDAP_SEARCH_ERROR);

                boolean found = false;
                while (ne.hasMoreElements() && !found) {
                    SearchResult sr = ne.next();
                    Attributes attrs = sr.getAttributes();

                    primaryGroupID = attrs.get("primaryGroupID").get().toString();
                } 
                if (!primaryGroupID.isEmpty()) {
                    // Every group of the realm is read, and the first whose primaryGroupToken
                    // holds the user's primaryGroupID wins. For example, primaryGroupID 1105 maps
                    // to the group whose token is 1105. The token is the group's RID, and AD
                    // constructs it only for a base-object read, so where this subtree search
                    // returns none it is taken from the end of the group's objectSid.
                    filter = "(&(objectClass=group))";
                    ne = ldapSearch(realm, attrFilter, filter);
                    if (ne == null)
                        throw new AAAException(AAAException.LDAP_SEARCH_ERROR);

                    found = false;
                    while (ne.hasMoreElements() && !found) {
                        SearchResult sr = ne.next();
                        Attributes attrs = sr.getAttributes();
                        Attribute token = attrs.get("primaryGroupToken");
                        Attribute sid = attrs.get("objectSid");
                        if (null != token)
                            found = token.contains(primaryGroupID);
                        else
                            found = null != sid && getSIDAsString((byte[]) sid.get()).endsWith("-" + primaryGroupID);
                        if (found)
                            groupDN = attrs.get("distinguishedName").get().toString();
                    } 
                }
        }
        catch (NamingException e) {
                log.error("Exception in getUserPrimaryGroupSID() " + e.getMessage() + "\n\t\t" + e.getExplanation());
                log.debug(AAAException.StackTrace(e));
                throw new AAAException(AAAException.LDAP_ERROR);
        }
        // An empty string, never null, means no such user or no matching group; callers test
        // isEmpty().
        return  groupDN;
    }


    /** *************************************************************************
     * Purpose :  Set the given group as the primary group of the user.
     * 
     * @param userName
     *            User's sAMAccountName
     * @param groupName
     *            name of the group
     ************************************************************************* 
     */
    
    private void setUserPrimaryGroupDN(String userName, String groupName) throws AAAException{
        String userDN = null;        
        String filter = "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(userName) + "))";
        Attribute attr = null;
        try 
        {
            NamingEnumeration<?> answer =  ldapSearch(AAARealmInformation.getLocalHostRealm(), attFilter, filter);
            if (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult)answer.next();
                Attributes attrs = sr.getAttributes();
                attr = attrs.get("distinguishedName");
                userDN = (String) attr.get();
 
                // The RID string from getGroupObjectSid is written as primaryGroupID. With no
                // matching group it is null and nothing changes.
                String groupSid = getGroupObjectSid(groupName);
                if (groupSid != null) 
                {
                    ModificationItem[] mod = new ModificationItem[1];
                    mod[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("primaryGroupID", groupSid));
                    try {
                        localCtx.modifyAttributes(userDN, mod);
                        log.security("Group: " + groupName + " set as a primary group for user " + userName);
                    } catch (NamingException ex) {
                        // A rejected change is only logged; the caller is not told.
                        log.error("Exception in setUserPrimaryGroupDN() " + ex.getMessage() + "\n\t\t" + ex.getExplanation());
                    }    
                }
                
            } 
        } catch (NamingException e) {
            log.error("Exception in setUserPrimaryGroupDN() " + e.getMessage() + "\n\t\t" + e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }
    }
    
    /** *************************************************************************
     * Purpose : 
     * 
     * goes to the local system, extract all the groups that have SIDs.
     * For each group it checks if it present in the remote machine sids. If it is there, add to final Vector - do not check that is a group or user from remote system, that's with the caller 
     * 
     * @param remoteSIDs
     *            of the remote machine groups
     * @return the local groups that are also in the SIDs list
     ************************************************************************* 
     */

    private Hashtable<String, Object> getLocalGroupsFromRemoteSID(Hashtable<String, Object> remoteSIDs) throws AAAException {
        Hashtable<String, Object> allLocalGroups = new Hashtable<String, Object>();
        Hashtable<String, Object> groups = new Hashtable<String, Object>();
        try {
            // Only local groups with at least one member are candidates. Their values are the
            // attributes stored by expandGroupSIDByMembers.
            String filter = "(&(objectClass=group)(member=*))";
            allLocalGroups = expandGroupSIDByMembers(AAARealmInformation.getLocalHostRealm(), allLocalGroups, filter);
            if (!allLocalGroups.isEmpty()) {
                Enumeration<String> allLocalGroupsItems = allLocalGroups.keys();
                while (allLocalGroupsItems.hasMoreElements()) {
                        String localGroupName = allLocalGroupsItems.nextElement();
                        Attribute localAttrSid = (Attribute) allLocalGroups.get(localGroupName);

                        // each SID attribute has one or more SID values. If ANY of the remote SID values is contained in the local SID values, it is a match.
                       Enumeration<String> remoteSIDsItems = remoteSIDs.keys();
                       while (remoteSIDsItems.hasMoreElements()) {
                               String remoteGroupName = remoteSIDsItems.nextElement();
                               Attribute remoteAttrSid = (Attribute) remoteSIDs.get(remoteGroupName);
                               if (remoteAttrSid != null && localAttrSid != null){
                                       NamingEnumeration<?> vals = remoteAttrSid.getAll();
                                       while (vals.hasMoreElements()) {
                                               String remoteSidNumber = (String) vals.nextElement();
                                               NamingEnumeration<?> values = localAttrSid.getAll();
                                               while (values.hasMoreElements()) {
                                                       String localSidNumber = (String) values.nextElement();
                                                       // A match is a local member DN whose CN is the whole
                                                       // remote SID (a foreign security principal).
                                                       // The break leaves only the inner loop, and putting
                                                       // the same key again changes nothing.
                                                       if (localSidNumber.toUpperCase().startsWith("CN=" + remoteSidNumber + ",") && remoteSidNumber.length() != 0){
                                                                   groups.put(localGroupName, localAttrSid);
                                                                   break;
                                                           }
                                                    }
                                               }                            
                                       }
                       } // while
                } // while
            }
            return groups;
        } catch (NamingException e) {
            log.error("Caught Exception in getLocalGroupsFromRemoteSID(): " + e.getMessage()+ "\n\t\t"+e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }
    }

    /** *************************************************************************
     * Purpose :  Expand the group property - its members : by member Attribute (For example User Groups). 
     * 
     * @param realm
     *            realm in which we perform the serch
     * @param items
     *            Collection of groups search.
     * @param filter
     *            search query.
     * @return the items collection, keyed by DN, where each value is the memberOf Attribute
     * @exception AAAException
     *                on LDAP error
     ************************************************************************* 
     */

    private Hashtable<String, Object> expandGroupSIDByMembers(String realm, Hashtable<String, Object> items, String filter) throws AAAException  {
    	
        String objectSid = null;
        try {
            // attFilter is enough here, since only the DN and the attribute below are stored.
            NamingEnumeration<SearchResult> ae = ldapSearch(realm, attFilter, filter);

            if (ae == null)
                throw new AAAException(AAAException.LDAP_SEARCH_ERROR, "ADSession:expandGroupSID");

            while (ae.hasMoreElements()) 
            {
                SearchResult sr = ae.next();
                Attributes attrs = sr.getAttributes();

                Attribute attr = attrs.get("distinguishedName");
                Attribute attrSid = attrs.get(AAAAccFileFormat.MEMBER_OF);

                // Entries without that attribute still get a one-value placeholder, so every DN
                // found is recorded and the span loops see the table grow.
                if (attrSid == null) {
                    objectSid = "NoSIDFoundInMembers"; // arbitrary string - exception handling
                    attrSid = new BasicAttribute("objectSid");
                    attrSid.add(objectSid);
                }

                if (attr != null && attrSid != null) items.put((String)attr.get(), attrSid);
            }
        } catch (NamingException e) {
            log.error("Exception in expandGroupSIDByMembers() " + e.getMessage() + "\n\t\t" + e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }

        return items;
    }

    /** *************************************************************************
     * Purpose : Walk down the groups hierarchy: add all the groups that are members of the given groups
     *
     * @param realm
     *            realm in which the search is performed
     * @param groupSID
     *            collection of group DNs to start from
     * @return the collection, extended with the nested groups
     * @exception AAAException if the realm is null/empty or on LDAP error
     ************************************************************************* 
     */

    private Hashtable<String, Object> getGroupSIDBySpanDown(String realm, Hashtable<String, Object> groupSID)
                                                           throws AAAException {
            
            int groupSize = 0;

            // Check passed in parameters
            if (null == realm || realm.trim().equalsIgnoreCase("")) {
                throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, "realm null/empty");
            }

            // Same pattern as getGroupSIDBySpanUp in the other direction: memberOf=DN finds groups
            // nested inside a known group.
            do {
                    // Keep those already included in the analysis
                Vector<String> groupsBeenQueried = new Vector<String>();
                groupSize = groupSID.size();
                Enumeration<String> e = groupSID.keys();
                while (e.hasMoreElements()) {
                // Split the filter into batches of maxFilterSize names
                    String filter = "(&(objectClass=group)(|";
                    for (int i=0; (i<maxFilterSize && e.hasMoreElements()); i++) {
                        String groupName = e.nextElement();
                        if (!groupsBeenQueried.contains(groupName)) {
                            filter += "(memberOf=" + escapeFilterValue(groupName) + ")";
                            groupsBeenQueried.add(groupName);
                        }
                    }
                    filter += "))";
                    groupSID = expandGroupSIDByMembers(realm, groupSID, filter);
                }
            } while (groupSize < groupSID.size()); // repeat if more groups were found

            return groupSID;
    }

    /** *************************************************************************
     * Purpose : 
     * goes to the remote system, extract all the groups and users that have SIDs.
     * For each one it checks if it present in the local machine sids. If it is there, add to final Vector
     * 
     * @param localSIDs
     *            of the local machine
     * @return the remote groups that are also in the SIDs list
     ************************************************************************* 
     */

    private Hashtable<String, Object> getRemoteGroupsFromLocalSID(Hashtable<String, Object> localSIDs) throws AAAException {
        Hashtable<String, Object> allRemoteGroups = new Hashtable<String, Object>();
        Hashtable<String, Object> groups = new Hashtable<String, Object>();
        try {
            // This exact filter text is what makes expandGroupSID also collect direct users into
            // tmpRemoteUsers, so it must stay identical to the string checked there.
            String filter = "(|(objectClass=group)(objectClass=user))";
            // Reads every group and user of the principal's realm, which is the remote realm when
            // reached from getUsersInGroups.
            allRemoteGroups = expandGroupSID(this.principal.getRealm(), allRemoteGroups, filter);
            if (!allRemoteGroups.isEmpty())
            {
                Enumeration<String> allRemoteGroupsItems = allRemoteGroups.keys();
                while (allRemoteGroupsItems.hasMoreElements()) {
                    String remoteGroupName = allRemoteGroupsItems.nextElement();
                    Attribute remoteAttrSid = (Attribute) allRemoteGroups.get(remoteGroupName);
                    Enumeration<String> localSIDsItems = localSIDs.keys();
                    while (localSIDsItems.hasMoreElements()) {
                        String localGroupName = localSIDsItems.nextElement();
                        Attribute localAttrSid = (Attribute) localSIDs.get(localGroupName);
                        if (localAttrSid != null && remoteAttrSid != null) {
                            NamingEnumeration<?> vals = localAttrSid.getAll();
                            while (vals.hasMoreElements()) {
                                    String localSidNumber = (String) vals.nextElement();
                                    NamingEnumeration<?> values = remoteAttrSid.getAll();
                                    while (values.hasMoreElements()) {
                                        String remoteSidNumber = (String) values.nextElement();
                                        // A match is a local member DN whose CN is the whole
                                        // remote SID string.
                                        if (localSidNumber.toUpperCase().startsWith("CN=" + remoteSidNumber + ",") && (localSidNumber.length() != 0)){
                                            groups.put(remoteGroupName, remoteAttrSid);
                                            break;
                                        }
                                    }
                                }
                        }                         
                   }
                }
            }
            // keep only the remote direct users that matched
            if (!tmpRemoteUsers.isEmpty())
            {
                // Removing from the Hashtable while enumerating its keys is allowed, because the
                // key enumeration is not fail-fast. Only users whose DN matched remain.
                Enumeration<String> remoteUserNames = tmpRemoteUsers.keys();
                while (remoteUserNames.hasMoreElements()) {
                    String remUserName = remoteUserNames.nextElement();
                    if (groups.containsKey(remUserName))
                        continue;
                    tmpRemoteUsers.remove(remUserName);
                }
            }
            return groups;
        } catch (NamingException e) {
            log.error("Exception in getRemoteGroupsFromLocalSID() " + e.getMessage() + "\n\t\t"+ e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }
    }
    
    /**
     * Purpose: Add a value to the named attribute, creating the attribute if needed.
     * @param name
     * @param value
     * @param attrs
     */
	private void attrPut(String name, Object value, Attributes attrs) 
	{     
     	// Adding to an unordered BasicAttribute ignores a value already present, so repeated
     	// defaults do not create duplicates.
     	Attribute attr = attrs.get(name);
    	if (attr == null) 
    	{
    	    attr = new BasicAttribute(name, value);
    	    attrs.put(attr);
    	} 
    	else
    	{
    	    attr.add(value);                    
    	}
	} // method attrPut
     
	/** *************************************************************************
	 * Purpose: Add the default values to the named attribute, if forced or if it has no values yet.
	 * @param name
	 * @param attrs
	 * @param alwaysWrite
	 * @param defaults
	 ************************************************************************* 
	 */
	private void addAttributes(String name, Attributes attrs, boolean alwaysWrite, Object ... defaults) 
	{
    	// A forced write appends to existing values rather than replacing them. An unforced write
    	// only fills an attribute that is absent or empty.
    	if (alwaysWrite || null == attrs.get(name) || 0 == attrs.get(name).size())
    	{
    		for (Object def : defaults)
    		{
    			attrPut(name, def, attrs);
    		}
    	}
	}
	
	/**
	 * Purpose: Create a new account in the local AD, or update it if it already exists.
	 * @param account
	 * @param userAccountPassword
	 * @param directory
	 * @param checkUniq
	 * @throws AAAException
	 */
	
	public void createNewAccount(AAAAccount account, String userAccountPassword, String directory, boolean checkUniq) throws AAAException {
	
	final int NORMAL_ACCOUNT = 0x200;  // 512
	final int PASSWORD_NEVER_EXPIRES = 0x10000;  // 65536

	try {
		
	    if (localCtx == null) {
	        log.debug("localCtx: local principal not bound.");
	        throw new AAAException(AAAException.GENERAL_ERROR,
	                "Operation failed: Ldap error");
	    }
	   
	    //change the Directory string according OU suffix to CN prefix.
	    if (account.inGlobalOU() || null == directory || directory.equalsIgnoreCase("Users") || directory.equalsIgnoreCase("")) {
	        directory = "CN=Users";
	    } else {
	        // A backslash path lists nested OUs from the top down and is reversed into DN order:
	        // Sales\East becomes OU=East,OU=Sales.
	        String organizationalUnit = "";
	        // String.replace is literal. An escaped plus (backslash then +) becomes ++ so its
	        // backslash is not taken as a separator, and it is restored after the split. For
	        // example, Sales\R\+D becomes OU=R\+D,OU=Sales.
	        directory = directory.replace("\\+","++");
	        String[] items = directory.split("\\\\");
	       
	        for (int i=items.length; i>0; i--) {
	            organizationalUnit += "OU="+items[i-1]+",";
	        }
	        directory = organizationalUnit.substring(0, organizationalUnit.length()-1);
	        directory = directory.replace("++","\\+");
	    }
	    String localRealm = AAARealmInformation.getLocalHostRealm();
	    // Because names are case-insensitive, the objectclass written below and an objectClass
	    // from the account file land in the same attribute.
	    Attributes attrs = new BasicAttributes(true); // attribute names are case insensitive
	    
	    // Add the generic attributes (user & computers)
	    account.updateVariables();
	    
	    boolean passwordNeverExpires = false;
	    
	    // first pass: copy the account attributes and read the flags
	    Enumeration<String> e = account.getAttributeKeys();
	    while (e.hasMoreElements())
	    {
	    	String attrName = e.nextElement();
	    	// These keys are skipped in the bulk copy. The password comes from the parameter, and
	    	// SPNs are written as servicePrincipalName. Group membership and the primary group are
	    	// set after creation, and the scripts and keytab entries are not written to AD here.
	    	if 	    ("unicodePwd".equalsIgnoreCase(attrName) ||
	        			AbstractAAAFileFormat.AAA_SPN_VEC.equalsIgnoreCase(attrName) || 
	        			AbstractAAAFileFormat.AAA_SCRIPTS_VEC.equalsIgnoreCase(attrName) ||
	        			AAAAccFileFormat.MEMBER_OF.equalsIgnoreCase(attrName) ||
	        			"primaryGroup".equalsIgnoreCase(attrName) ||
	        			"primaryGroupID".equalsIgnoreCase(attrName) ||
	        			AAAAccount.GEN_KEYTAB_FILE.equalsIgnoreCase(attrName))
		        // Special handling for password and SPN, do them last
		        continue;
	    	else if	("passwordNeverExpires".equalsIgnoreCase(attrName))
	    	{
	    		// flag will be needed later
	    		Vector<String> values = account.getAttributeVector(attrName);
	    		// Only a single value of true or 1, ignoring case, sets the flag; anything else
	    		// keeps the password expiring.
	    		if (1 == values.size()) // just in case is not well defined take the false as default
	    		{
	    			String attrValue = values.elementAt(0);
	    			if (	("true".equalsIgnoreCase(attrValue)) ||
	    					("1".equalsIgnoreCase(attrValue)))
	    					passwordNeverExpires = true;
	    		}
	    	}
	        else if (null != account.getAttributeVector(attrName))
	        {
		    	Vector<String> attrVals = account.getAttributeVector(attrName); 
		       	for (String value : attrVals)
		    	{
		    		attrPut(attrName, value, attrs);
		    	} // for loop on attr values
	        }
	    } //  loop on account attributes

	    // add the dynamic attributes
	    addAttributes("objectclass", attrs, true, "top", account.getObjectClass());
	    // sAMAccountName, displayName and givenName default to the account name only when the
	    // account file gave none.
	    addAttributes("sAMAccountName", attrs, false, account.getName());
	    if (account.isUser()) {
	        addAttributes("displayName", attrs, false, account.getName());		// modifies displayName only if not exists or list is empty
	        addAttributes("givenName", attrs, false, account.getName());		// modifies givenname only if not exists or list is empty

	        // userPrincipalName is always enforced
	        attrs.remove("userPrincipalName");
	        // The removal above makes the forced write below leave exactly one value: the file's
	        // first value, or name@localrealm.
	        String userPrincipalName = null;
	        // use the provided userPrincipalName, otherwise username@localrealm
	        if (	(null != account.getAttributeVector("userPrincipalName")) && 
	        		(null != account.getAttributeVector("userPrincipalName").firstElement()))
	        	userPrincipalName 	= account.getAttributeVector("userPrincipalName").firstElement();
	        else
	        	userPrincipalName 	= account.getName() + "@" + localRealm;
	        log.info("Account: " + account.getName() + ". Adding userPrincipalName: " + userPrincipalName);
	        addAttributes("userPrincipalName", attrs, true, userPrincipalName);	// always put

	        // Active Directory takes unicodePwd as the quoted password encoded in UTF-16LE. This
	        // value always comes from the parameter.
	        String newUserAccountPassword = "\"" + userAccountPassword + "\"";
	        byte[] newUnicodePassword = newUserAccountPassword.getBytes("UTF-16LE");
	        Attribute userPassword = new BasicAttribute("unicodePwd", newUnicodePassword);
	        attrs.put(userPassword);

	        // only accounts that ask for password never expires get that flag
	        int accountStringControl = 0;
	        // A normal account gets 0x200, plus 0x10000 on request: 0x200 | 0x10000 = 66048.
	        accountStringControl |= NORMAL_ACCOUNT;
	        if (passwordNeverExpires){
	            accountStringControl |= PASSWORD_NEVER_EXPIRES;
	        }
	        log.info("Account: " + account.getName() + ". AccountStringControl: " + accountStringControl);
	        // Not forced, so a userAccountControl given in the account file wins over the computed
	        // value.
	        addAttributes("userAccountControl", attrs, false, Integer.toString(accountStringControl));
	       
	    } // if - user
	    if (account.isSvc() &&
	    		null != account.getAttributeVector(AbstractAAAFileFormat.AAA_SPN_VEC)) {
	    	// Each forced write appends, so every SPN in the list ends up in servicePrincipalName.
	    	for (String spn : account.getAttributeVector(AbstractAAAFileFormat.AAA_SPN_VEC)) 
	    		addAttributes("servicePrincipalName", attrs, true, spn);
	    }
	    
	    // The uniqueness check runs before creation, so an SPN already held by any account aborts
	    // the call before anything is written.
	    if (checkUniq && this.checkIfSPNsExists(account.getAttributeVector(AbstractAAAFileFormat.AAA_SPN_VEC))) {
	        log.error("Duplicate SPNs found in AD.");
	        throw new AAAException(AAAException.GENERAL_ERROR,
	                "SPN is not unique in AD");
	    }
	    try {                
	        String newUserAccount = "CN=" + account.getName() + "," + directory + "," + AAARealmInformation.getBaseDN(localRealm);
	        // Group memberships and the primary group are applied only after a successful
	        // creation. An existing account takes the update path below, which changes neither.
	        localCtx.createSubcontext(newUserAccount, attrs);
	        log.security("Created new user : " + account.getName()  );
	        if (null!= account.getAttributeVector(AAAAccFileFormat.MEMBER_OF))
	        {
	            for(String s : account.getAttributeVector(AAAAccFileFormat.MEMBER_OF))
	            {
	                addGroupsToAccount(account.getName(), s);
	            }
	        }
	        // Groups are added first because Active Directory accepts a primaryGroupID only for a
	        // group the account already belongs to.
	        if (null != account.getAttributeVector("primarygroup")){
	            setUserPrimaryGroupDN(account.getName(), account.getAttributeVector("primarygroup").firstElement());
	        }
	    }
	    catch (NameAlreadyBoundException e1) {
	        log.security("Account : "+ account.getName() + " already exists in AD.");
		log.debug(AAAException.StackTrace(e1));
	        // An existing account is updated in place with the same collected attributes, each
	        // replaced separately.
	        modifyAccountAttributes(account.getName(), attrs);
	    	}
	    // Service accounts also get the ATTR file attributes, whether created or updated. An empty
	    // ATTR file makes this throw after the account already exists.
	    if (account.isSvc()){
	        modifyAccountBasicAttributes(account.getName());
	    }
	} // try 
	catch (UnsupportedEncodingException e) {
	    log.fatal("UnsupportedEncodingException in createNewAccount() " + e.getMessage());
	    log.debug(AAAException.StackTrace(e));
	    throw new AAAException(AAAException.GENERAL_ERROR, "Operation failed: Ldap error");
	} catch (NamingException e) {
	    log.error("NamingException in createNewAccount() " + e.getMessage() + "\n\t\t" + e.getExplanation());
	    log.debug(AAAException.StackTrace(e));
	    throw new AAAException(AAAException.GENERAL_ERROR, "Operation failed: Ldap error");
	}
    }
    
    /**
     * Purpose: Modify attributes of existing accounts.
     * @param userName
     * @param attrs
     * ***********************************************************************
     */
    public void modifyAccountAttributes(String userName, Attributes attrs) throws AAAException
    {
        String userDN = null;
        String filter = "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(userName) + "))";
        try {
            NamingEnumeration<?> answer =  ldapSearch(AAARealmInformation.getLocalHostRealm(), attFilter, filter);
            // A missing account is only logged; no exception reaches the caller.
            if (answer.hasMoreElements()) 
            {
                SearchResult sr = (SearchResult)answer.next();
                Attributes oldAttributes = sr.getAttributes();
                Attribute distinguishedNameAttr = oldAttributes.get("distinguishedName");
                userDN = (String) distinguishedNameAttr.get();
                try{
                    // Each attribute is replaced in its own request. A failure therefore stops
                    // part-way, and the attributes already replaced stay changed.
                    NamingEnumeration<? extends Attribute> newAttrsEnumerator = attrs.getAll();
                    // replace each attribute separately
                    while (newAttrsEnumerator.hasMore()){
                        Attribute newAttr = newAttrsEnumerator.next();
                        Attributes newAttrs = new BasicAttributes(true);
                        newAttrs.put(newAttr);
                        log.debug("Modify attribute: "+ newAttr.getID());
                        localCtx.modifyAttributes(userDN, DirContext.REPLACE_ATTRIBUTE, newAttrs);
                    }   
                } catch (NameAlreadyBoundException nbe) {
                    log.debug("Can't modify attributes for user: "+ userName);
		    log.debug(AAAException.StackTrace(nbe));
                    throw new AAAException("Can't modify basic attributes for user: "+ userName);
                }
            } else {
                log.security("User name " + userName + " don't exist in DC");
            }
        } catch (NamingException ex) {
            log.error("NamingException in modifyAccountAttributes() " + ex.getMessage() + "\n\t\t" + ex.getExplanation());
            log.debug(AAAException.StackTrace(ex));
            throw new AAAException(AAAException.LDAP_ERROR);
        }
    }
    
    /**
     * Purpose: Modify basic attributes that defined in the ATTR file
     * @param userName
     * @throws AAAException
     */
    private void modifyAccountBasicAttributes(String userName) throws AAAException {
        Properties userAttrs = AAAConfig.getUserAttributesValue();

        // An empty ATTR property set is an error, not a no-op.
        if (!userAttrs.isEmpty()) {
            try {
                Attributes attrs = new BasicAttributes(true);
                for (String attributeName : userAttrs.stringPropertyNames()) {
                    String attrVal = userAttrs.getProperty(attributeName);
                    String syntax = "";
                    if (attrVal != null) {
                        // Each value has the form Syntax=value and is split at the first =. For
                        // example, Integer=5 gives syntax Integer and value 5, and the value part
                        // may itself contain =.
                        if (attrVal.indexOf("=") != -1 ) {
                            syntax = attrVal.substring(0,attrVal.indexOf("="));
                            attrVal = attrVal.substring(attrVal.indexOf("=")+1,attrVal.length());
                            log.debug(attributeName + " = " + attrVal + " with syntax " + syntax);
                            // A syntax that is not an attrSyn constant makes valueOf throw
                            // IllegalArgumentException, which is not caught here. Interval, Sid
                            // and Guid reach the default branch and throw AAAException.
                            switch (attrSyn.valueOf(syntax)) { 
                                case Integer:
                                case distinguishedName:
                                case UnicodeString:
                                case LargeInteger:
                                    Attribute stringAttr = new BasicAttribute(attributeName);
                                    stringAttr.add(attrVal);
                                    attrs.put(stringAttr);
				    break;
                                case objectIdentifier:
                                    Attribute objectIdentifier = new BasicAttribute(attributeName);
                                    // Splits on ; or , and drops empty parts: a;b,,c gives a, b
                                    // and c.
                                    String[] items = attrVal.split(";|,");
                                    for (int i=0; i< items.length; i++) {
                                        if (!items[i].equalsIgnoreCase("")) {
                                            objectIdentifier.add(items[i]);
                                        }
                                    }
                                    attrs.put(objectIdentifier);
				    break;
                                case octetString:
                                    // Encoded like the password: quoted, then turned into UTF-16LE
                                    // bytes.
                                    String newAttrVal = "\"" + attrVal + "\"";
                                    byte[] newOctetVal = newAttrVal.getBytes("UTF-16LE");
                                    Attribute octetString = new BasicAttribute(attributeName,newOctetVal);
                                    attrs.put(octetString);
				    break;
                                default:
                                    log.debug("Attribute " + attributeName + " cannot be modified, Syntax: " + syntax + " Is not supported");
                                    throw new AAAException("Syntax is not supported");
                                }
                        } else {
                            log.debug("Invalid Attribute file.");
                            throw new AAAException("Invalid Attribute file.");
                        }
                    } else {
                        log.debug("Property is not found");
                        throw new AAAException("Property is not found");
                    }

                }
                // Every entry is checked before anything is written, so a bad entry aborts with
                // the account untouched.
                if (attrs.size() != 0) {
                    modifyAccountAttributes(userName, attrs);
                }
                log.security("Modify all Attributes from ATTR file to User name " + userName + " SUCCEED");
            } catch (UnsupportedEncodingException e) {
                log.fatal("UnsupportedEncodingException in modifyAccountBasicAttributes() " + e.getMessage());
                log.debug(AAAException.StackTrace(e));
                throw new AAAException(AAAException.GENERAL_ERROR, "Operation failed: Ldap error");
            }

        } else {
            log.debug("ATTR file empty");
            throw new AAAException("ATTR file empty");
        }

    }
    
    /**
     * Purpose: Check if list of SPNs are already exists in the AD.
     * @param spns
     * @return true if spn is exist in the AD
     * @throws AAAException
     */
    private boolean checkIfSPNsExists(Vector<String> spns) throws AAAException {
        // Without an SPN list there is nothing to collide with.
        if (null == spns) {
           return false;
        }
        ListIterator<String> userSpns = spns.listIterator();
        while ( userSpns.hasNext() ) {
            String spn = userSpns.next();
            // Stops at the first SPN already held by any account in the local realm.
            if (!checkIfSPNExists(spn).isEmpty()) {
                return true;
            }
        }
    
        return false;
    }
    
    /**
     * Purpose: Check if SPN exists in AD.
     * @param spn
     * @return User name of the user/service that has this spn in ADD's database.
     * @throws AAAException
     */
    public Vector<String> checkIfSPNExists(String spn ) throws AAAException {
        // Holds the sAMAccountName of every account that has the SPN; it is empty, never null,
        // when none does.
        Vector<String> spnAccounts = new Vector<String>();
        try {
            String[] attributeFilter = { "servicePrincipalName", "sAMAccountName" };
            String filter = "(&(objectClass=user)(servicePrincipalName=" + escapeFilterValue(spn) + "))";
            NamingEnumeration<?> answer =  ldapSearch(AAARealmInformation.getLocalHostRealm(), attributeFilter, filter);
            if (answer.hasMoreElements()) {
                while (answer.hasMoreElements()) {
                    SearchResult sr = (SearchResult)answer.next();
                    Attributes attrs = sr.getAttributes();
                    Attribute attr = attrs.get("sAMAccountName");
                    spnAccounts.add((String)attr.get());
                }
            } 
            return spnAccounts;
        } catch (NamingException e) {
            log.error("Exception in checkIfSPNExists() " + e.getMessage() + "\n\t\t" + e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }
    }
    
    /** *************************************************************************
     * Purpose: Remove group/s from a specific account name.
     * @param userName
     * @param groupName
     *************************************************************************
     */
    public void removeGroupsFromAccount(String userName, String groupName) throws AAAException
    {
        modifyGroupsOfAccount(userName,groupName,false);
    }
    
    /** *************************************************************************
     * Purpose: Add existing groups to specific account name.
     * @param userName
     * @param groupName
     *************************************************************************
     */
    public void addGroupsToAccount(String userName, String groupName) throws AAAException
    {
        modifyGroupsOfAccount(userName,groupName,true);
    }
    
    /** *************************************************************************
     * Purpose: This method add or remove groups from an account that is returned 
     * from ADDS.
     * @param userName
     * @param groupName comma separated group names
     * @param addOperation
     *************************************************************************
     */
    private void modifyGroupsOfAccount(String userName, String groupName, boolean addOperation) throws AAAException{
        String userDN = null;
        // Matches a user or a group, so a group can be made a member of other groups too.
        String filter = "(&(|(objectClass=group)(objectClass=user))(sAMAccountName=" + escapeFilterValue(userName) + "))";
        Vector<String> groupNames = new Vector<String>();
        Vector<String> groupDNs;
        
        // Parse the groups vector:
        String[] items = groupName.split("\\,");
        // Takes comma-separated names and drops empty parts: A,,B gives A and B.
        for (int i=0; i< items.length; i++) {
            if (!items[i].equalsIgnoreCase("")) {
                groupNames.add(items[i]);
            }
        }
        
        try {
            NamingEnumeration<?> answer =  ldapSearch(AAARealmInformation.getLocalHostRealm(), attFilter, filter);
            if (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult)answer.next();
                Attributes attrs = sr.getAttributes();
                Attribute attr = attrs.get("distinguishedName");
                userDN = (String) attr.get();
                // checkGroupNames returns null unless every name resolves, so one unknown name
                // means no membership changes at all.
                groupDNs = checkGroupNames(groupNames);
 
                if (groupDNs != null) { // The groups are valid in DC
                    ListIterator<String> li = groupDNs.listIterator();
                    while ( li.hasNext() ) {
                        String groupDN = li.next();
        
                        if (groupDN != null) {
                            ModificationItem[] mod = new ModificationItem[1];
                            if (addOperation) {
                                mod[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member",userDN));
                            } else {
                                mod[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("member",userDN));
                            }
                            try {
                                // A failure on one group is logged, and the remaining groups are
                                // still processed.
                                localCtx.modifyAttributes(groupDN, mod);
                            } catch (NamingException ex) {
                                log.error("Exception in modifyGroupsOfUser() " + ex.getMessage() + "\n\t\t" + ex.getExplanation());
                                continue;
                            }
                            if (addOperation) {
                                log.security("Group: " + groupDN + " added to " + userName);
                            } else {
                                log.security("Group: " + groupDN + " removed from " + userName);
                            }

                        }
                    } // while
                }
            } else {
                log.security("User name " + userName + " don't exist in DC");
            }
        } catch (NamingException e) {
            log.error("Exception in modifyGroupsOfUser() " + e.getMessage() + "\n\t\t" + e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }
    }

    /** *************************************************************************
     * Purpose: Allow he Delegation to the specific service account.
     * @param accountName
     * @throws AAAException
     *************************************************************************
     */
    public void allowDelegation(String accountName) throws AAAException {
        final int TRUSTED_FOR_DELEGATION = 0x80000; // 512K
        String userDN = null;
        String userAccountControl = null;
        String filter = "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(accountName) + "))";

        Attribute attr = null;
        try {
        
            NamingEnumeration<?> answer =  ldapSearch(AAARealmInformation.getLocalHostRealm(), attFilter, filter);
            if (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult)answer.next();
                Attributes attrs = sr.getAttributes();
                attr = attrs.get("distinguishedName");
                userDN = (String)attr.get();
                attr = attrs.get("userAccountControl");
                userAccountControl = (String)attr.get();
                int accountStringControl = Integer.parseInt(userAccountControl);
                // Keeps the existing flags and adds delegation: 512 | 0x80000 = 524800.
                accountStringControl |= TRUSTED_FOR_DELEGATION;
                ModificationItem[] mod = new ModificationItem[1];
                mod[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userAccountControl", Integer.toString(accountStringControl)));

                try {
                    localCtx.modifyAttributes(userDN, mod);
                } catch (NamingException ex) {
                    log.error("NamingException caught in allowDelegation: " + ex.getMessage() + "\n\t\t" + ex.getExplanation());
                    log.debug(AAAException.StackTrace(ex));
                    throw new AAAException(AAAException.GENERAL_ERROR, "Operation failed: Delegate account failed");
                }
            } else {
                log.security("Account name " + accountName + " don't exist in DC");
                // Unlike modifyAccountAttributes, a missing account is an error here.
                throw new AAAException(AAAException.GENERAL_ERROR, "Account name don't exist in DC");
            }
        } catch (NamingException e) {
            log.error("NamingException caught in allowDelegation: " + e.getMessage() + "\n\t\t" + e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.GENERAL_ERROR, "Operation failed: Ldap error");
        }

    }

    /** *************************************************************************
     * Purpose: Get group name and return his Object SID.
     * @param groupName
     * @return Object SID in byte[] format
     *************************************************************************
     */
    private byte[] getGroupObjectSidByte(String groupName) throws AAAException {
        String sid = null;
        try {
            // The trailing * makes this a prefix search, so results are compared below with the
            // full name, ignoring case.
            String filter = "(&(objectClass=group)(sAMAccountName=" + escapeFilterValue(groupName) + "*))"; // Wildcard is been used so we must check full name later
            NamingEnumeration<?> answer =  ldapSearch(AAARealmInformation.getLocalHostRealm(), attFilter, filter);
            if (answer.hasMoreElements()) {
                while (answer.hasMoreElements()) {
                    SearchResult sr = (SearchResult)answer.next();
                    Attributes attrs = sr.getAttributes();
                    Attribute attr   = attrs.get("sAMAccountName");
                    String groupNameResult = (String)attr.get();

                    if (groupNameResult.equalsIgnoreCase(groupName)) {
                            Attribute attrNr = attrs.get("ObjectSid");
                            if (null == attrNr) {
                                log.error("SID for group " + groupName +" not found" + "\n\t\t");
                                continue;
                            }
                            return (byte[])attrNr.get();
                    }
                }

            }
            if (null == sid) {
                log.security("Can't find group name: "+ groupName + " in DC.");
            }
        } catch (NamingException e) {
            log.error("Exception caught in getGroupObjectSid: " + e.getMessage() + "\n\t\t" + e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }
        // A group that is not found, or has no objectSid, yields a one-byte array rather than
        // null.
        return new byte[1];
    }
    
    /** *************************************************************************
     * Purpose: Get group name and return his RID Object SID.
     * @param groupName
     * @return String Object SID e.g 512
     *************************************************************************
     */
    private String getGroupObjectSid(String groupName) throws AAAException {
        String sid = null;
        try {
            String filter = "(&(objectClass=group)(sAMAccountName=" + escapeFilterValue(groupName) + "*))"; // Wildcard is been used so we must check full name later
            NamingEnumeration<?> answer =  ldapSearch(AAARealmInformation.getLocalHostRealm(), attFilter, filter);
            if (answer.hasMoreElements()) {
                while (answer.hasMoreElements()) {
                    SearchResult sr = (SearchResult)answer.next();
                    Attributes attrs = sr.getAttributes();
                    Attribute attr   = attrs.get("sAMAccountName");
                    String groupNameResult = (String)attr.get();

                    if (groupNameResult.equalsIgnoreCase(groupName)) {
                            Attribute attrNr = attrs.get("ObjectSid");
                            if (null == attrNr) {
                                log.error("SID for group " + groupName +" not found" + "\n\t\t");
                                continue;
                            }
                            String full_sid = getSIDAsString((byte[])attrNr.get());
                            sid = full_sid;
                            String[] items = full_sid.split("-");
                            // Keeps the last dash-separated part, the RID: S-1-5-21-1-2-3-1105
                            // gives 1105. A later exact match overwrites an earlier one.
                            sid = items[items.length-1];
                            
                            // Check that the RID is numeric; only logged if not.
                            try {
                                // A non-numeric RID is only logged and is still returned.
                                Integer.parseInt(sid);
                            } catch (NumberFormatException e) {
                                log.error("Exception caught in getGroupObjectSid: " + e.getMessage() + "\n\t\t");
                                log.debug(AAAException.StackTrace(e));
                            }
                    }
                }

            }
            if (null == sid) {
                log.security("Can't find group name: "+ groupName + " in DC.");
            }
        } catch (NamingException e) {
            log.error("Exception caught in getGroupObjectSid: " + e.getMessage() + "\n\t\t" + e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }
        // Null when no exact match with an objectSid was found.
        return sid;
    }

    /** *************************************************************************
     * Purpose: Convert Byte SID to String format
     * @param SID Object SID byte[] format
     * @return Full SID in String
     *************************************************************************
     */
    private String getSIDAsString(byte[] SID) {
        // Layout read here: byte 0 is the revision, byte 1 the number of sub-authorities, and
        // bytes 2 to 7 the authority, most significant first. Then comes one 4-byte little-endian
        // value per sub-authority from byte 8. For example, sub-authority bytes 0x15 0x04 0x00
        // 0x00 give "00000415", which is 1045.
        StringBuilder strSID = new StringBuilder("S-");
        strSID.append(SID[0]).append('-');
        StringBuilder tmpBuff = new StringBuilder();
        for (int t = 2; t <= 7; t++) {
            String hexString = Integer.toHexString(SID[t] & 0xFF);
            tmpBuff.append(hexString);
        }
        strSID.append(Long.parseLong(tmpBuff.toString(), 16));
        // The array must hold at least 8 + 4 × count bytes; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        int count = SID[1];
        for (int i=0; i<count; i++) {
            int currSubAuthOffset = i*4;
            tmpBuff.setLength(0);
            tmpBuff.append(String.format("%02X%02X%02X%02X",
                    (SID[11 + currSubAuthOffset] & 0xFF),
                    (SID[10 + currSubAuthOffset] & 0xFF),
                    (SID[ 9 + currSubAuthOffset] & 0xFF),
                    (SID[ 8 + currSubAuthOffset] & 0xFF)));
            strSID.append('-').append(Long.parseLong(tmpBuff.toString(), 16));
        }
        return strSID.toString();
    }
    
    /** *************************************************************************
     * Purpose: Check if group names exist in the Domain Controller and if not log
     * a short list of the closest group names that may match
     * @param groupNames
     * @return the DNs of the groups if all names are valid, null otherwise. 
     * *************************************************************************
     */
    private Vector<String> checkGroupNames(Vector<String> groupNames) throws AAAException
    {
        Vector<String> groupNamesResults = new Vector<String>();
        Vector<String> groupDNs = new Vector<String>();
        String groupName, groupNameResult;
        boolean isGroupValid = false;
        
        try {
            ListIterator<String> li = groupNames.listIterator();
            while ( li.hasNext() ) {
                groupName = li.next();
                String filter = "(&(objectClass=group)(sAMAccountName=" + escapeFilterValue(groupName) + "*))"; // Wildcard is been used so we must check full name later
                NamingEnumeration<?> answer =  ldapSearch(AAARealmInformation.getLocalHostRealm(), attFilter, filter);
                isGroupValid = false;
                if (answer.hasMoreElements()) {
                    while (answer.hasMoreElements()) {
                        SearchResult sr = (SearchResult)answer.next();
                        Attributes attrs = sr.getAttributes();
                        Attribute attr   = attrs.get("sAMAccountName");
                        groupNameResult = (String)attr.get();
                        
                        // Prefix matches that are not exact are collected as suggestions and
                        // logged when a name is not found.
                        if (groupNameResult.equalsIgnoreCase(groupName)) {
                            isGroupValid = true;
                            Attribute attrDN = attrs.get("distinguishedName");
                            groupDNs.add((String)attrDN.get());
                        } else {
                            groupNamesResults.add(groupNameResult);
                        }
                    }

                }
                if (!isGroupValid) {
                    log.security("Can't find group name: "+ groupName + " in DC.");
                    if (!groupNamesResults.isEmpty()) {
                        log.debug("Did you mean:");
                        ListIterator<String> listIterator = groupNamesResults.listIterator();
                        while ( listIterator.hasNext() ) {
                            log.debug("Group name: " + listIterator.next());
                        }
                        groupNamesResults.clear();
                    }
                }
            }
        } catch (NamingException e) {
            log.error("Exception caught in checkGroupNames: " + e.getMessage() + "\n\t\t" + e.getExplanation());
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.LDAP_ERROR);
        }
        // The DN list is returned only when the number of DNs equals the number of names, normally
        // one exact match per name; otherwise null.
        if (groupDNs.size() == groupNames.size()) {
            return groupDNs;
        } else {
            return null;
        }
    }
    
/**
     * Purpose: convert byte to hex.
     * @param b a byte
     * @return hex String of given byte - 1 byte => 2 chars.
     */
    private String byte2hex(byte b)
    {
        String ret = Integer.toHexString(b & 0xFF); // the &0xFF is to turn a signed byte into an unsigned int conversion.
        // Pads to two digits: 5 gives 05, and (byte)-1 gives ff.
        if (ret.length() < 2)
            ret = "0" + ret;
        return ret;
    }
   
    /** *************************************************************************
     * Purpose: convert byte[GUID] to String guid. Formatting is not supported, a fixed placeholder is returned.
     * 
     * @param byarrGuid object guid
     * @return String object guid
     * ************************************************************************* 
     */   
    private String getObjectGUIDasString(byte[] byarrGuid)
    { 
        log.debug("GUID attribute formatting not supported");
        return "{00000000-DEAD-BEAF-0000-000000000000}";
    }

    /** *************************************************************************
     * Purpose: Convert Byte SID to String format
     * @param sid Object SID byte[] format
     * @return Full SID in String
     ************************************************************************* 
     */

    private String getObjectSIDasString(byte[] sid) 
    {
        String objectSid = "S";
        String rid = "";
        int version = sid[0];
        objectSid += "-" + Integer.toString(version);
        // Bytes 2 to 7 are the Authority, big-endian.
        for (int i = 2; i <= 7; i++) 
        {
            rid += byte2hex(sid[i]);
        }
        long authority = Long.parseLong(rid, 16);
        objectSid += "-" + Long.toString(authority); // this is given in decimal
        int count = sid[1] & 0xFF; // 0xFF signed byte to unsigned interpretation.
        for (int i = 0; i < count; i++) 
        {
            rid = "";
            // Last 4 bytes is the subauthority.
            for (int j = 11; j > 7; j--) 
            {
                // Reading from the highest index down turns each little-endian sub-authority into
                // a big-endian hex string. Bytes 0x15 0x04 0x00 0x00 become "00000415", which
                // parses to 1045.
                rid += byte2hex(sid[j + (i * 4)]);
            }
            objectSid += "-" + Long.parseLong(rid, 16); // convert the hex string to a long
        }
        return objectSid;
    }
    
    /** *************************************************************************
     * Purpose: Check if the Paged Search Control is supported in this LDAP server.<br>
     * return true if the Paged Search Control is supported. false otherwise.<br>
     ************************************************************************* 
     */
    private boolean isPagedSearchSupported(LdapContext ctx) throws NamingException
    {
    	final String PAGED_RESULT_CONTROL_OID = "1.2.840.113556.1.4.319" ;
 
    	// Query the supported controls of the root DSE (base object scope)
    	SearchControls ctl = new SearchControls();
    	ctl.setReturningAttributes(new String[] {"supportedControl"} );
    	ctl.setSearchScope(SearchControls.OBJECT_SCOPE);
    	
    	// An empty name with object scope reads the root DSE entry, whose supportedControl values
    	// list the OIDs of the controls the server accepts.
    	NamingEnumeration<SearchResult> results = ctx.search("", "(objectClass=*)", ctl);
  	    while(results.hasMore())
  	    {
  	    	SearchResult entry = results.next();
  	    	NamingEnumeration<?> attrs = entry.getAttributes().getAll();
  	    	while (attrs.hasMore())
  	    	{
  	    		Attribute attr = (Attribute)attrs.next();
  	    		NamingEnumeration<?> vals = attr.getAll();
  	    		while (vals.hasMore())
  	    		{
  	    			String value = (String) vals.next();
  	    			if (value.equals(PAGED_RESULT_CONTROL_OID))
  	    				return true;
  	    		}
  	    	} 	    
  	    } 	
  	    return false;
    }
    
    /** *************************************************************************
     * Purpose: Check if the Paged Search Control is needed in this LDAP server.<br>
     * return true if the LDAP server has at least maxFilterSize (=1000) elements<br>
     * false otherwise.<br>
     ************************************************************************* 
     */
   
    private boolean isPagedSearchNeeded(LdapContext ctx) throws NamingException
    {
        SearchControls ctl = new SearchControls();
        ctl.setReturningAttributes(new String[] {"objectClass"} );
        ctl.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String baseDN = "";
        try
        {
            // The local realm's base DN is used whichever context is passed. If it cannot be
            // obtained, the search starts from the empty name.
            baseDN = AAARealmInformation.getBaseDN(AAARealmInformation.getLocalHostRealm());
        }
        catch (Exception e)
        {
            // ignored - an empty base is used then
        }
        NamingEnumeration<SearchResult> results = ctx.search(baseDN, "(objectClass=*)", ctl);
        int entCount = 0;
        int searchLimit = maxFilterSize;
        try
        {
            while(results.hasMoreElements())
            {
                @SuppressWarnings("unused")
                SearchResult entry = results.nextElement();
                entCount ++;
            }
        }
        catch (Exception e)
        {
            log.debug(e.getMessage());
            log.debug(AAAException.StackTrace(e));
            // a failure while counting (e.g. size limit exceeded) is taken as "more than the limit"
            entCount = searchLimit + 100;
        }
        // True from maxFilterSize entries upward: 999 entries give false, 1000 give true, and a
        // failed count, set to 1100, gives true.
        return (entCount > searchLimit - 1);
    }
    
    /**
     * Purpose: Check if local machine is input realm
     * @param realm
     * @return Return true if its the input realm is the local realm
     * @throws AAAException Throws exception if local realm is unknown
     */
    
    private boolean isLocalRealm(String realm) throws AAAException {
        // Trims and ignores case on the caller's value only. A null realm throws
        // NullPointerException, and an unknown local realm throws AAAException.
        return (realm.trim().equalsIgnoreCase(AAARealmInformation.getLocalHostRealm()));
    }

    /**
     * Purpose: Encode a value for use as an assertion value in an LDAP search filter (RFC 4515).
     * @param value
     * @return the encoded value
     */
    private static String escapeFilterValue(String value) {
        // Null passes through as null.
        if (null == value)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Characters that are special in a filter value become a backslash and two hex digits:
            // a*(b) becomes a\2a\28b\29. All other characters, including non-ASCII ones, pass
            // through.
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*':  sb.append("\\2a"); break;
                case '(':  sb.append("\\28"); break;
                case ')':  sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Purpose: Return a new Vector with all non AD items removed. 
     * This function is needed to strip the results from ADDS of the non AD groups that ADDS lists for every user.
     * @param groupsWithNonAD
     * @return Vector<String> - same as input, but with all non AD items removed. 
     **/
    public Vector<String> stripNonADGroups(Vector<String> groupsWithNonAD) throws AAAException
    {
        // Works on a copy, so the argument is left unchanged.
        Vector<String> stripped = new Vector<String>(groupsWithNonAD);
        // Get list of non AD groups - if any is inside the output (stripped) - remove it
        Vector<String> nonAD = getNonADGroups();
        for (int i=0 ; i<stripped.size() ;i++)
        {
            String group = stripped.get(i);
            if (AAAPrincipal.containsIgnoreCase(nonAD, group))
            {
                stripped.remove(i);
                // Steps back after a removal so the element shifted into position i is checked
                // too.
                i--;
            } 
        }
        return stripped;
    }
    
    /**
     * Purpose: returns a list of non AD group names.
     * This function is used by the function [stripNonADGroups]
     * @throws AAAException
     **/
    private Vector<String> getNonADGroups() throws AAAException 
    {
    		
        // if not initialized yet, getADLDSAuthGroups fills it indirectly
        if (null == adldsNonADGroups)
        {
            log.debug("adldsNonADGroups not yet initialized. Call getADLDSAuthGroups to make it work indirectly");
            // Called only for its effect on adldsNonADGroups; its return value is dropped.
            getADLDSAuthGroups();
            if (null == adldsNonADGroups)
            {
                log.warn("null == adldsNonADGroups - so we have a problem, let's init it empty");
                // Set to empty so later calls do not repeat the ADLDS lookup.
                adldsNonADGroups = new Vector<String>();
            }
        }
        // Returns a copy so callers cannot change the shared list.
        return new Vector<String>(adldsNonADGroups);
    }
    
    
    /** *************************************************************************
     * Purpose: Remove/delete specific account from AD.
     * @param account
     * @param directory
     * ***********************************************************************
     */
    public void removeAccount(AAAAccount account, String directory) throws AAAException
    {                                  
	final int USER_TYPE = 0x2;
	final int SERVICE_TYPE = 0x1;
        final int GROUP_TYPE = 0x3;
        
	try {
		                                                            
	    if (localCtx == null) {
	        log.debug("localCtx: local principal not bound.");
	        throw new AAAException(AAAException.GENERAL_ERROR,
	                "Operation failed: Ldap error");
	    }
	   
	    //change the Directory string according OU suffix to CN prefix.
	    if (account.inGlobalOU() || null == directory || directory.equalsIgnoreCase("Users") || directory.equalsIgnoreCase("")) {
	        // Same directory-to-DN mapping as createNewAccount. Both must stay in step, or
	        // removals miss the accounts created there.
	        directory = "CN=Users";
	    } else {
	        String organizationalUnit = "";
	        directory = directory.replace("\\+","++");
	        String[] items = directory.split("\\\\");
	       
	        for (int i=items.length; i>0; i--) {
	            organizationalUnit += "OU="+items[i-1]+",";
	        }
	        directory = organizationalUnit.substring(0, organizationalUnit.length()-1);
	        directory = directory.replace("++","\\+");
	    }
	    try {
                String oAccount = "CN=" + account.getName() + "," + directory + "," + AAARealmInformation.getBaseDN(AAARealmInformation.getLocalHostRealm());
	        // The type switch below only chooses the log text; the unbind has already happened.
	        localCtx.unbind(oAccount);
                switch (account.getType()) {
                    case SERVICE_TYPE:
                        log.security("Service account: "+  account.getName() + ". Successfully removed.");
                    break;
                    case USER_TYPE:
                        log.security("Account: "+  account.getName() + ". Successfully removed.");
                    break;
                    case GROUP_TYPE:
                        log.security("Group: "+  account.getName() + ". Successfully removed.");
                    break;
                    default:
                        log.security("Created new user : " + account.getName()  );
                    break;
                }

                
	    }
	    catch (NameNotFoundException e1) {
	        // A missing account is only logged, so removing an absent account completes without an
	        // error.
	        log.security("localCtx: intermediate context does not exist.");
		log.debug(AAAException.StackTrace(e1));
	    }
	}
	catch (NamingException e) {
	    log.error("NamingException in removeAccount() " + e.getMessage() + "\n\t\t" + e.getExplanation());
	    log.debug(AAAException.StackTrace(e));
	    throw new AAAException(AAAException.GENERAL_ERROR, "Operation failed: Ldap error");
	}
    }
}
