/*
 * Opens an LDAP context to an ADLDS directory in the local host's realm and runs searches through
 * it. open runs run through Subject.doAs, either with no subject or with the principal's subject.
 * run closes any earlier context and calls openNewSession, which picks a domain controller and
 * tries each current one until a context is created. search and getAuthGroups then query below
 * getAdldsBaseDN through the single adldsCtx, so open must succeed before either is called.
 * getAuthGroups also fills adldsNonADGroups the first time it finds it null.
 */
package com.motorola.adds;

import com.motorola.aaa.AAAConfig;
import com.motorola.aaa.AAAException;
import com.motorola.aaa.AAALogger;
import com.motorola.aaa.AAAPrincipal;
import com.motorola.aaa.AAARealmInformation;
import com.motorola.aaa.AAASession;
import com.motorola.aaa.DCInfo;
import com.motorola.aaa.RealmDCs;

import java.security.PrivilegedAction;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;

public class ADLDSSession extends AAASession implements
	PrivilegedAction<Object> {

    protected AAALogger log = new AAALogger(this.getClass().getName());

    private LdapContext adldsCtx = null;
    /**
     * Environment handed to wrapInitDirCtx on every connection attempt; openNewSession writes into
     * this same table.
     */
    private Hashtable<String, Object> adldsEnv;

    /**
     * Cached search base; while null, getAdldsBaseDN reads ADLDS_BASE_DN from configuration.
     */
    String baseDN = null;

    /*
     * ADLDSSession()
     */
    public ADLDSSession(Hashtable<String, Object> environment) throws AAAException {
	adldsEnv = environment;
    }

    /*
     * Constructor for passing principal object.
     */
    public ADLDSSession(AAAPrincipal p, Hashtable<String, Object> environment) throws AAAException {
	// AAASession stuff
	principal = p;
	adldsEnv = environment;

    }

    @Override
    public Object run() {
	/*
	 * open() version, to be executed under Subject principal.
	 */
	boolean isBindSuccess = false;

	// Returns true only when a context was obtained. A NamingException or an AAAException is
	// logged, and both leave the result false.
	try {
	    /*
	     * Close the previous connection if there is one
	     */
	    if (adldsCtx != null) {
		// Releasing the earlier context first means a reopen leaves only one context held in
		// adldsCtx.
		this.close();
	    }
	    adldsCtx = openNewSession();
	    if (adldsCtx != null) {
		isBindSuccess = true;
	    }
	} catch (NamingException ae) {
	    log.fatal("Error opening connection.");

	    log.error(ae.getExplanation());
	    log.error(ae.getMessage());
	    isBindSuccess = false;
	} catch (AAAException e) {
	    log.error("Failed to connect to ADLDS: " + e.getMessage());
	}
	return isBindSuccess;
    }

    @Override
    public boolean open() throws AAAException {

	log.debug("opening new ADLDSSession");

	if (principal == null) {
	    // run returns a Boolean, so the cast unboxes it; with a null subject the action runs with
	    // no subject attached.
	    return (boolean) Subject.doAs(null, this);
	} else {
	    return (boolean) Subject.doAs(principal.getSubject(), this);
	}
    }

    @Override
    public void close() throws NamingException {

	// closeSession is called before the context is closed, and also when adldsCtx is already null.
	AAASession.closeSession(this);
	try {
	    if (adldsCtx != null) {
		adldsCtx.close();
		// Clearing the field lets run and close see later that no context is open.
		adldsCtx = null;
	    }
	} catch (NamingException ne) {
	    log.error("Caught NamingException in close(): " + ne.getMessage()
		    + "\n\t\t" + ne.getExplanation());
	} catch (ConcurrentModificationException ce) {
	    log.error("Caught ConcurrentModificationException in close(): "
		    + ce.getMessage());
	}
    }

    private LdapContext openNewSession() throws AAAException
    {
        // connEnv is the same table as adldsEnv, so the ssl entry put below stays in it for later
        // opens, even if the setting later becomes FALSE.
        Hashtable<String, Object> connEnv = adldsEnv;
        String realm = AAARealmInformation.getLocalHostRealm();

        log.debug("adlds.openNewSession()");
        try
        {
            String portSuffix = "";
            
            // Any value other than FALSE, ignoring case, selects the secure port; if
            // getConfigValue returns null, this call throws NullPointerException, which is caught
            // below.
            if (AAAConfig.getConfigValue(AAAConfig.ADLDS_SSL).equalsIgnoreCase("FALSE"))
            {
                portSuffix = ":49281";
                log.security("SSL has been disabled, using clear port for ADLDS LDAP connection.");
            }
            else
            {
                portSuffix = ":49282";
                connEnv.put(Context.SECURITY_PROTOCOL, "ssl");
                log.security("SSL is enabled for the connection, using secure port for ADLDS LDAP connection.");
            }

            // Connection is established on the 1st available reachable DC

            RealmDCs rDCs = AAARealmInformation.getDomainControllers(realm);
            
            DCInfo dc = rDCs.getCurrentDC();

            // no current DC: vote for a new one, and if that fails too,
            // vote again with no expiration
            if (null == dc)
            {
                log.warn("current DC for realm " + realm + " returns null. need to vote for new current DC");
                
                rDCs.voteNewCurrentDC();
                
                dc = rDCs.getCurrentDC();
                
                if (null == dc)
                {
                    log.warn("current DC for realm " + realm + " Still returns null. need to vote for new current DC with no expiration");

                    rDCs.voteNewCurrentDC(0L);
                    
                    dc = rDCs.getCurrentDC();

                }
                
            }
            
            // Each pass tries one DC; after a failed attempt the DC is marked bad and the loop
            // goes on with whatever getCurrentDC now returns, stopping only at null.
            while (dc != null)
            {
                String dcAddress = "ldap://" + dc.hostName() + portSuffix;

                adldsCtx =  wrapInitDirCtx(connEnv, dcAddress);
                
                if (null != adldsCtx)
                {
                    if (null != principal)
                    {
                        // connection is successfully established, need to clean up
                        // last failure info if any
                        principal.setConnectivityFailureOccured(false);
                    }
                    // The context is also stored in adldsCtx, which run checks for null to decide
                    // success.
                    return adldsCtx;
                }

                // Connection to the current one failed, need to select next DC
                dc.markDCasBad();
                
                dc = rDCs.getCurrentDC();
            }
            
            if (null != principal)
            {
                // reset if connection will be successful at next openSession()
                principal.setConnectivityFailureOccured(true);
            }
            log.error("Failed to connect ADLDS on any DC");

            // A null result makes run return false.
            return null;
        }
        catch (NullPointerException ne)
        {
            // A null DC list or a null configuration value lands here, and open then reports
            // false.
            log.fatal("No domain controllers available for realm : " + realm);
            return null;
        }
    }
    @Override
    public Vector < String > getUserGroups(String user, String realmName)
	throws AAAException
	{
        // Always throws, so this session type never supplies user groups.
        throw new AAAException(AAAException.GENERAL_ERROR, "Adlds: This function is not supported.");
	}

    @Override
    public NamingEnumeration<SearchResult> search(String realm, String [] attFilter, String filter
	    ) throws AAAException {
	// The realm argument is ignored; every search runs below this session's base DN.
	return ldapSearch(attFilter, filter);
    }
    
    private NamingEnumeration<SearchResult> ldapSearch(String [] attributeFilter, String filter)
    	    throws AAAException {
	log.info("The filter for searching is: " + filter);

	String attrsFilter = "";
	// Used only to build the log line; {"name","cn"} logs "name,cn,".
	for (int i = 0; i < attributeFilter.length; i++) {
	    attrsFilter = attrsFilter + attributeFilter[i] + ",";
	}

	
	log.info("The atributeFilter for searching is: " + attrsFilter);

	try {

	    SearchControls ctls = new SearchControls();
	    ctls.setReturningAttributes(attributeFilter);
	    // Subtree scope covers the base DN and every entry below it.
	    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

	    NamingEnumeration<SearchResult> answer = adldsCtx.search(getAdldsBaseDN(),
		    filter, ctls);

	    return answer;

	} catch (NamingException e) {
	    log.error("Caught Exception in ldapSearch(): " + e.getMessage());
	    log.debug(AAAException.StackTrace(e));
	    // The NamingException is wrapped, so callers see only AAAException.
	    throw new AAAException(AAAException.LDAP_ERROR, e);
	}

    }
       
    public void setAdldsBaseDN(String baseDN) {
		this.baseDN = baseDN;
    }

    public String getAdldsBaseDN() {
		// The configured base is read once and then reused until setAdldsBaseDN replaces it.
		if (baseDN == null) {
		    baseDN = AAAConfig.getConfigValue(AAAConfig.ADLDS_BASE_DN);
		}
		return baseDN;
    }
    
    /**
     * 
     * Get the list of astroAuthGroups from ADLDS, mapped by group name
     * to the names of their astroGroupMember groups.
     * 
     */
    public Hashtable<String, Vector<String>> getAuthGroups() throws AAAException {
	// Only results whose DN contains this string are kept. With base "O=x" it is
	// "CN=AuthGroups,CN=AstroAuthInfo,O=x". The match is a substring test that ignores case.
	String authGroupsDN = "CN=AuthGroups,CN=AstroAuthInfo," + getAdldsBaseDN();

	try {

		Hashtable<String, Vector<String>> astroSuperGroups = new Hashtable<String, Vector<String>>();

	    String[] attFilter = { "name", "astroGroupMember", "distinguishedName", "objectClass" };
	    // ~= is the LDAP approximate match, so the directory decides how closely objectClass must
	    // equal AstroAuthGroup.
	    String filter = "(&(objectClass~=AstroAuthGroup))";

	    NamingEnumeration<?> answer = ldapSearch(attFilter, filter);
	    if (answer.hasMoreElements()) {

			log.debug("getAuthGroups: ldap search result is not empty");

			while (answer.hasMoreElements()) {
			   	SearchResult sr = (SearchResult)answer.next();
			    Attributes attrs = sr.getAttributes();

			    Attribute attrName = attrs.get("name");
			    Attribute attrGroupMember = attrs.get("astroGroupMember");
			    Attribute attrDN = attrs.get("distinguishedName");

			    String DN = (String)attrDN.get();
			    log.debug("getAuthGroups: DN is: " + DN);
			    log.debug("getAuthGroups: authGroupsDN is: " + authGroupsDN);
			    Vector<String> astroGroups = new Vector<String>();

			    // Results outside the AuthGroups container, or with no astroGroupMember, are
			    // skipped and get no map entry at all.
			    if (DN.toUpperCase().contains(authGroupsDN.toUpperCase()) && attrGroupMember != null) {
			    	log.debug("attrGroupMember is not null");
			    	NamingEnumeration < ? > values = attrGroupMember.getAll();

			    while (values.hasMoreElements()) {
						String groupDN = (String)values.nextElement();
				        String[] groupDNArray = groupDN.split(",");
				        String groupCN = groupDNArray[0];
				        log.debug("groupCN is: " + groupCN);
				        // Takes the text after CN= in the first RDN; for
				        // CN=Operators,OU=Groups,O=x the stored group is Operators. The split is
				        // case-sensitive.
				        String group = groupCN.split("CN=")[1];
				        log.debug("group is: " + group);
				        astroGroups.add(group);
					}
				// A later result with the same name replaces the earlier entry.
				astroSuperGroups.put((String)attrName.get(), astroGroups);
			    }
			}

	    	}
	    else{ log.debug("getAuthGroups: ldap search result is empty");}

	    // Non-AD groups are loaded only while the vector is still null.
	    if(null == adldsNonADGroups){
		getNonADGroups();
	    }

	    log.debug("exit from getAuthGroups");

	    return astroSuperGroups;
	} catch (NamingException e) {
	    log.error("Exception in getAuthGroups() " + e.getMessage() + "\n\t\t"
		    + e.getExplanation());
	    log.debug(AAAException.StackTrace(e));
	    throw new AAAException(AAAException.LDAP_ERROR);
	}
    }



    private void getNonADGroups() throws AAAException{
	// The vector is assigned before the search, so if ldapSearch throws it stays empty but
	// non-null, and getAuthGroups will not load it again.
	adldsNonADGroups = new Vector<String>();

	String[] attFilter = { "name", "cn", "astroGroupMember", "distinguishedName", "objectClass" };

	// Keeps only auth groups whose astroIsADGroup is FALSE.
	String filter = "(&(objectClass~=astroAuthGroup)(astroIsADGroup=FALSE))";

	NamingEnumeration<?> answer = ldapSearch(attFilter, filter);
	while (answer.hasMoreElements()) {

	    	// A NamingException on one result is logged, and the loop moves on to the next.
	    	try{
	    		SearchResult sr = (SearchResult)answer.next();
			    Attributes attrs = sr.getAttributes();

			    // The cn value is stored, not name.
			    String grName = attrs.get("cn").get().toString();
			    log.debug("ADLDS Non-AD groupd detected: " + grName);
			    adldsNonADGroups.add(grName);
	    	}catch(NamingException e){
				log.debug(AAAException.StackTrace(e));
			}
	    }
    }
}
