package com.motorola.aaa;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Level;

public class AAARealmInformation {
    
    protected static AAALogger log = new AAALogger("com.motorola.aaa.AAARealmInformation");
    
    // store the localhost realm here
    private static String localHostRealm = null;
    /**
     * Holds trimmed, lowercase names. A realm is added at most once, because addRemoteRealm
     * returns early once the realm is in domainControllers.
     */
    private static Vector<String> remoteHostRealm = new Vector<String>();
    private static InetAddress hostIpAddress = null;
    /**
     * Only ever set to true, by setLocalHostRealm.
     */
    private static boolean local_os_auth = false;
    /**
     * Parsed once when the class loads. A missing or non-numeric config value makes class
     * initialization fail, and then no method of this class can be used.
     */
    public static final long DEAD_DC_RECHECK_PERIOD_MS = Long.valueOf(AAAConfig.getConfigValue(AAAConfig.DEAD_DC_FLAG_EXPIRE));
    public static final String UCS_DC = "ucs-dc01.ucs";
    
    /**
     * Keys are trimmed, lowercase realm names, so every lookup must normalize the same way to find
     * an entry.
     */
    private static Hashtable<String, RealmDCs> domainControllers = new Hashtable<String, RealmDCs>();  // realm, list of controllers
    
    /**
     * Refilled by each call to getActiveDirectoryDomains with what DNS returns at that call.
     */
    private static Vector<String> activeDirectoryDomains = new Vector<String>();
    
    private AAARealmInformation() throws AAAException {
    }
    
    /* This method will use the DNS ADDN TXT entry to find a list of active directory domain names
     * that exist in this network.
     */
    public static Vector<String> getActiveDirectoryDomains() throws AAAException {
        DirContext ctx = null;
        
        try {
            
            Hashtable<String, Object> env = new Hashtable<String, Object>();
            
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.dns.DnsContextFactory");
            env.put(Context.PROVIDER_URL,
                    "dns:");
            
            ctx = new InitialDirContext(env);
            
            Attributes attrs = ctx.getAttributes("ADDN",
                    new String[]{"TXT"});
            
            if (log.isLoudEnough(Level.DEBUG)) {
                String rlms = 1 < attrs.size() ? " Registered Realms." : " Registered Realm.";
                log.info("DNS Returned " + String.valueOf(attrs.size()) + rlms);
            }
            
            NamingEnumeration<?> all = attrs.getAll();
            
            // Only TXT was requested, so the first attribute holds all TXT strings of ADDN, one
            // realm name per value.
            Attribute addnAttr = (Attribute)all.next();
            
            NamingEnumeration<?> addnValues = addnAttr.getAll();
            
            
            activeDirectoryDomains.clear();
            while (addnValues.hasMore()) {
                String addn = (String) addnValues.next();
                log.info("DNS Realm Returned: "+addn);
                activeDirectoryDomains.add(addn);
            }

            if (0 == activeDirectoryDomains.size()) {
                log.fatal("Didn't get any ADDN entry from DNS");
                throw new AAAException(AAAException.ADDN_ERROR,"Didn't get any ADDN entry from DNS");
            }
            
            return(activeDirectoryDomains);
            
        } catch (NameNotFoundException e) {
            // NameNotFoundException is a subclass of NamingException, so this handler has to stay
            // ahead of the general one.
            log.fatal("DNS has no ADDN entry. \n\r Either this is not a proper A7.x domain,\n\ror DNS is not properly configured.");
            log.debug(AAAException.StackTrace(e));
            throw new AAAException(AAAException.REALM_ERROR, "Unknown DNS configuration.");
        } catch (NamingException ne) {
            log.error("Error encountered getting list of AD domains : " + ne.getMessage() + "\n\t\t" +
                    ne.getExplanation());
            throw new AAAException(AAAException.REALM_ERROR, "Error contacting DNS");
        } finally {
            if ( null != ctx) {
                try {
                    ctx.close();
                } catch (NamingException ne) {
                    log.warn("Error closing context. " + ne.getMessage() + "\n\t\t" + ne.getExplanation());
                }
            }
        }
    }
    
    
    /*
     * Looks up the domain controllers of a known realm through the DNS SRV records
     * and adds their resolved addresses to the realm's DC list.
     */
    @SuppressWarnings("unchecked")
    private static void updateDomainControllerList(String realm) throws AAAException, NamingException {
        
        // null/empty check, trim realm, and remove local auth
        Hashtable<String, Object> env = new Hashtable<String, Object>();

        DirContext ctx = null;
        
        if (null == realm || realm.trim().equalsIgnoreCase("")) {
            throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, "Passsed null/empty realm name to updateDomainControllerList()");
        }
        
        // Lowercased so the key matches the form that setLocalHostRealm and addRemoteRealm store.
        realm = realm.trim().toLowerCase();
        
        if (realm.equalsIgnoreCase(AAAPrincipal.LOCAL_AUTHENTICATION)) {
            return;     // cheesy way.  works though.
        }
        
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.dns.DnsContextFactory");
        env.put(Context.PROVIDER_URL,
                "dns:");

        // grab lock always, then can release if necessary.
        RealmDCs realmDCs = null;
        // The lock only guards the lookup, and the DNS query below runs without it. Java monitors
        // are reentrant, so setLocalHostRealm, which already holds this lock, can call in here.
        synchronized (domainControllers) {
            if (!domainControllers.containsKey(realm)) {
                
                log.fatal("Trying to update DCs for realm: " + realm);
                log.fatal("Realm not known to API");
                
                if (log.isLoudEnough(Level.DEBUG)) {
                    
                    log.debug("These are the known realms:");
                    for (Enumeration<String> eRealm = domainControllers.keys(); eRealm.hasMoreElements();) {
                        log.debug("("+eRealm.nextElement()+")");
                    }
                }
                
                throw new AAAException(AAAException.CONFIGURATION_ERROR, "Realm: " + realm + "not known to API - add it as local or remote realm.");
            }
            
            realmDCs = domainControllers.get(realm);
        }
        
        try {
            ctx = new InitialDirContext(env);
            // For realm corp.example the query name is _ldap._tcp.dc._msdcs.corp.example.
            Attributes srvSearchResult = ctx.getAttributes("_ldap._tcp.dc._msdcs."+realm,  
                    new String[] {"SRV"});
                    
            NamingEnumeration<Attribute> srvList = (NamingEnumeration<Attribute>) srvSearchResult.getAll();
            
            while (srvList.hasMore()) {
                Attribute srv = srvList.next();
                NamingEnumeration<String> dnsList = (NamingEnumeration<String>) srv.getAll();
                String dnsEntry = "";
                String dnsString = "";
                int space = 0;
                while (dnsList.hasMore()) {
                    dnsEntry = dnsList.next();
                    
                    log.debug("   DNS Entry: " + dnsEntry);
                    
                    /* Guard the realm's DC list against concurrent modification
                     * while entries are being added.
                     */
                    synchronized (domainControllers) {
                        // the host name is the last space-separated field, possibly with a trailing dot
                        if (dnsEntry.lastIndexOf(".") == dnsEntry.length() - 1) {
                            dnsString = dnsEntry.substring(0, (dnsEntry.length() - 1));
                            // An SRV value reads "priority weight port target", so "0 100 389
                            // dc1.corp.example." becomes "dc1.corp.example". With no space,
                            // lastIndexOf gives -1 and the +1 keeps the whole string.
                            space = dnsString.lastIndexOf(" ") + " ".length();
                            dnsString = dnsString.substring(space);
                        } else {
                            space = dnsEntry.lastIndexOf(" ") + " ".length();
                            dnsString = dnsEntry.substring(space);
                        }
                        
                        try {
                            InetAddress ipaddr = InetAddress.getByName(dnsString);
                            realmDCs.addDC(ipaddr);
                            
                            log.debug("Added following DC: ("+ dnsString + ") | IP Address: " + ipaddr.getHostAddress() + "to realm: " + realm);
                        }
                        /*
                         *  An entry that can't be resolved is only logged,
                         *  the remaining entries are still processed.
                         */
                        catch (UnknownHostException uhe) {
                            log.warn("Unknown Host Exception : " + dnsEntry.substring(dnsEntry.lastIndexOf(" ") + " ".length() ) + " was not able to be resolved to an IP address.");
                            log.warn("The host name trying to resolve is: " + dnsString);
                        }
                        
                    }
                }
            }
            
            ctx.close();
            
        } catch (NamingException e) {
            log.fatal("Realm : " + realm + " is not resolvable and cannot be contacted.");
            if ( null != ctx ) {
                try {
                    ctx.close();
                } catch (NamingException ne) {
                    log.warn("Problem closing connection.");
                }
            }           
            // Rethrown so setLocalHostRealm can drop the entry it put before the lookup.
            // addRemoteRealm catches it and keeps the realm.
            throw e;
        }
    }
    
    /**
     * This accepts ipv4 addresses and will grade how close the given address is in proximity to the host.
     * The score is the number of leading bytes shared with the host address; a higher score is better.
     * A score of 0 means the third byte differs.
     * 
     * @param host
     * @return
     */
    protected static int gradeHostProximity(InetAddress host) {
        
        int proximity = 0;
        
        try {
            
            // Only UnknownHostException is caught, so a ClassCastException from an IPv6 target or
            // an IPv6 host address propagates to the caller.
            Inet4Address target = (Inet4Address) host; // will throw exception for Inet6Address
            Inet4Address localhost = (Inet4Address) hostIpAddress;
            if (null == localhost) {
                log.warn("No value for local IP address.  Probably no call made to setHostIpAddress()");
                localhost = (Inet4Address) Inet4Address.getLocalHost();
            }
                    
            if (log.isLoudEnough(Level.DEBUG)) {
                log.debug("evaluating proxmity of LH " + localhost.toString() + " vs. " + target.toString());
            }
                    
            byte[] lhAddr = localhost.getAddress();
            byte[] trgAddr = target.getAddress();
            
            for (int i=0; i<4; ++i) {
                if (lhAddr[i] == trgAddr[i]) {
                    ++proximity;
                } else {
                    break;      // no reason to continue once a byte mismatches
                }
            }
            
            
            // a different third byte always counts as a totally different network
            if (lhAddr[2] != trgAddr[2]) {
                proximity = 0;
            }

            log.info(host.toString() + " proximity is " + String.valueOf(proximity));
            
            return(proximity);

        }
        catch (UnknownHostException e) {
            log.error("UnknownHostException caught at gradeHostProximity of " + host.toString() + " " + e.getMessage());
            // The only source of this exception is getLocalHost, reached before any byte is
            // compared, so this always returns 0.
            return(proximity);
        }
    }

    /**
     * Sorts the DCs of the realm by proximity and moves the UCS DC to the first,
     * or second, place of the list.
     * @param realm
     * @throws AAAException
     */
    private static void orderDCs(String realm) throws AAAException {
        
        log.debug("ordering DCs realm " + realm + " by proximity (DCInfo version)");

        DCInfoProximityComparator comp = new DCInfoProximityComparator();
        RealmDCs rDCs = domainControllers.get(realm);
        if (null == rDCs) {
            throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, "Realm " + realm +
                    " is not in the Realms Inventory. Either this realm not exist/accessible or not yet added to AAA_API");
        }
        Vector<DCInfo> servers = rDCs.getRealmDCs();

        if (log.isLoudEnough(Level.DEBUG)) {
            log.debug("Current DC Order before sorting: " + servers.toString());
        }

        Collections.sort(rDCs.getRealmDCs(), comp);
        
        if (log.isLoudEnough(Level.DEBUG)) {
            log.debug("DC Order after sorting: " + servers.toString());
        }

        int ucsLocation = -1;
        for ( int i=0; i<servers.size(); ++i ) {
            
            if ( servers.get(i).hostName().equalsIgnoreCase(UCS_DC) ) {
                
                ucsLocation = i;
                break;
            }
        }

        if ( -1 < ucsLocation ) {
            
            if ( 0 != ucsLocation ) {
                
                log.info( UCS_DC + " is numner " + (ucsLocation + 1) + " on the list\nnumber one on the list is " + servers.get(0).hostName());
                
                int newLoc = 0;
                // With the sorted list [a(3), b(3), ucs-dc01.ucs(2)], the UCS DC scores lower than
                // a and goes to index 1, giving [a, ucs, b]. With a score of 3 it would go to
                // index 0, because equal scores put it first.
                if (servers.get(ucsLocation).proximity < servers.get(0).proximity) {
                    
                    log.info("DC " + servers.get(0).hostName() + " is first by merit\nlets make " + UCS_DC + " number 2 on the list." );
                    newLoc = 1;
                }
                
                // A UCS DC already at index 1 while newLoc is 1 is left where it is.
                if ( ucsLocation != newLoc ) {          // this way if number is first and doesn't need to be hopped it stays

                    DCInfo ucsDC = servers.remove(ucsLocation);
                    servers.insertElementAt(ucsDC, newLoc);
                }
                
                int newUcsLocation = -1;
                
                Vector<DCInfo> newServers = rDCs.getRealmDCs();

                for ( int i=0; i<servers.size(); ++i ) {
                    
                    if ( newServers.get(i).hostName().equalsIgnoreCase(UCS_DC) ) {
                        
                        newUcsLocation = i;
                        break;
                    }
                }

                if ( newUcsLocation == newLoc ) {
                    
                    log.info(UCS_DC + " is located as number " + (newUcsLocation + 1) + " as requierd.");
                } else {
                    
                    log.error(UCS_DC + " is located at " + (newUcsLocation + 1) + " instead of " + (newLoc + 1) + 
                            ".\nSomething went wrong....");
                    
                    System.err.println(UCS_DC + " is located at " + (newUcsLocation + 1) + " instead of " + (newLoc + 1) +
                                       ".\nSomething went wrong....");
                }
                
            } else {

                log.info( UCS_DC + " is already set to be Primary DC" );
            }
        } else {

            log.warn("no DC named " + UCS_DC + " found are realm " + realm);
        }
    }

    
    // convenience method
    public static DCInfo getCurrentDC(String realm) throws AAAException {
        // Normalized the same way as the stored keys.
        RealmDCs rDCs = domainControllers.get(realm.trim().toLowerCase());
        if (null == rDCs) {
            throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, "Realm " + realm +
                    " is not in the Realms Inventory. Either this realm not exist/accessible or not yet added to AAA_API");
        }

        return(rDCs.getCurrentDC());
    }
    
    
    public static String getLocalHostRealm() throws AAAException {

        // read configuration and set local host realm if it is known
        // absence of conf entry, or failure to set things will screw up further usage though.
        if (null == localHostRealm) {
            
            // Not synchronized. If two threads get here together, the second setLocalHostRealm
            // call gets the same realm and passes the equal-realm check without error.
            log.info("No explicit local realm set. Attempting to read local realm from configuration.");
            
            String realm = AAAConfig.getConfigValue(AAAConfig.LOCAL_REALM);
            
            if (realm == null || realm.isEmpty()) {
                log.error("Local host realm hasn't been set.  It must be set before API will be operational.");
                throw new AAAException(AAAException.REALM_ERROR, "No Local Realm set");
                
            } else {
                log.info("Read following realm from configuration : " + realm);
                
                try {
                    setLocalHostRealm(realm);
                }
                catch (AAAException ax) {
                    log.error("Failed to set local realm from getLocalHostRealm");
                    throw ax;
                }
                catch (NamingException ne) {
                    log.error("Failed to set local realm from getLocalHostRealm " + ne.getMessage());
                    throw new AAAException(AAAException.REALM_ERROR, ne);
                }
                catch (Exception e) {
                    log.fatal("Exception caught at getLocalHostRealm: " + e.getMessage());
                    throw new AAAException(AAAException.REALM_ERROR, "No Local Realm set");
                }
            }
        }
        
        if (null == localHostRealm) {
            
            log.fatal("Local host realm hasn't been set.  It must be set before API will be operational.");
            throw new AAAException(AAAException.REALM_ERROR, "No Local Realm set");
        }

        return (localHostRealm);
    }

    
    /*
     * This method must be run before any authentication can occur and after IP address has been set
     */
    public static void setLocalHostRealm(String realm) throws AAAException, NamingException {
        
        boolean rWeGood = false;
        boolean localThrow = false;
        
        synchronized (domainControllers) {
            
            try {
                
                if (null == realm || realm.trim().equalsIgnoreCase("")) {
                    
                    log.error("Empty realm used for setting local host realm.");
                    throw new AAAException(AAAException.REALM_ERROR, "Realm info was empty.");
                }
                
                realm = realm.toLowerCase().trim();
                        
                // Accepted even when another local realm is already set, and replaces it. No DC
                // lookup is done, and updateDomainControllerList also returns early for this name.
                if (realm.equalsIgnoreCase(AAAPrincipal.LOCAL_AUTHENTICATION)) {

                    local_os_auth = true;
                    rWeGood = true;
                    localHostRealm = realm;
                    log.security("Local realm being set to local authentication.");
                } else {
                    
                    log.debug("Trying to set local realm as: " + realm);
                    
                    if (null != localHostRealm && !localHostRealm.isEmpty()) {
                        
                        if (!realm.equals(localHostRealm)) {
                            
                            // Flagged before each of the two rejections so the catch below leaves
                            // domainControllers alone. For a realm already added as remote, that
                            // entry belongs to the remote realm and must survive.
                            localThrow = true;
                            throw new AAAException(AAAException.REALM_ERROR,
                                    "local realm already set to " + localHostRealm + ". Cannot be set to " + realm 
                                    + ".\nCheck for a potential conflict between AAA_API configuration of localrealm and runtime assignment.");
                        }
                        else {
                            log.info("The realm " + realm + " is already set as the local realm. No need to set it again.");
                            rWeGood = true;
                        }
                    } else {

                        if (remoteHostRealm.contains(realm)) {
                            String errMsg = "Cannot set realm " + realm + " as local realm because it was already added as remote realm.";
                            log.fatal(errMsg);
                            localThrow = true;
                            throw new AAAException(AAAException.REALM_ERROR, errMsg);
                        }
                        
                        if (!domainControllers.containsKey(realm)) {
                            
                            log.debug("updating DC's for realm: " + realm);
                            // The entry has to exist before updateDomainControllerList runs,
                            // because that method throws AAAException code 3 for unknown realms.
                            // orderDCs then sorts what was found, and the vote runs last so it
                            // sees the ordered list.
                            domainControllers.put(realm, new RealmDCs(realm));
                            updateDomainControllerList(realm);
                            orderDCs(realm);
                            domainControllers.get(realm).voteNewCurrentDC();

                        } else {
                            
                            log.warn("RealmDCs collection already has an entry for realm " + realm
                                    + "\nThis is VERY odd. looks like a SW defect...\n Let's continue though.");
                        }
                        
                        // Set property last, independent of conditionals.
                        localHostRealm = realm;
                        rWeGood = true;
                    }
                }
                
            }
            catch (AAAException ae) {
                
                if (!localThrow) {
                    // Hashtable.remove throws NullPointerException on a null key, hence the guard.
                    // Removal is skipped only for the two conflict rejections flagged through
                    // localThrow.
                    if (null != realm) {
                        domainControllers.remove(realm);
                    }
                    log.error("Error setting local host realm : " +  ae.getMessage());
                }
                throw ae;
            }
            catch (NamingException ne) {
                domainControllers.remove(realm);
                log.error("Issue in resolving realm : " + realm);
                throw ne;
            }
            finally {
                if (rWeGood) {
                    log.info("Successfully completed setLocalHostRealm(" + realm + ")");
                } else {
                    log.warn("Failed to perform setLocalHostRealm(" + realm + ")");
                }
            }
        }
    }

    
    /**
     * Returns the internal vector itself, so changes made by callers show up in the remote-realm
     * check of setLocalHostRealm.
     */
    public static Vector<String> getRemoteHostRealm() {
        return remoteHostRealm;
    }

     
    
    /*
     * This can be run whenever a new remote realm is found.
     * IP address for host must be set before this can be run though, otherwise
     * DC proximity grading is impossible.
     */    
    public static synchronized void addRemoteRealm (String realm) throws NullPointerException, AAAException {
        
        // Synchronized, so two threads adding the same realm cannot both pass the check below
        // and put it twice.
        // This stays true on every path that gets past the rejection checks. The realm therefore
        // lands in remoteHostRealm even when the DC lookup or ordering throws, and its RealmDCs
        // entry is left in place.
        boolean addRealmAtFinally = true;     // don't accidentally let realms through that haven't been properly resolved.
        
        try {
            if (null == realm) {
                addRealmAtFinally = false;
                log.error("Adding remote realm failed : realm given is null.");
                throw new NullPointerException("Realm null.");
            }
            
            if (realm.trim().equalsIgnoreCase("")) {
                addRealmAtFinally = false;
                log.error("Adding remote realm failed : realm given is empty.");
                throw new AAAException(AAAException.REALM_ERROR);
            }
            
            realm = realm.toLowerCase().trim();
            
            if (realm.equals(localHostRealm)) {
                
                addRealmAtFinally = false;
                String msg = "Realm " + realm + " is already set as localrealm and cannot be set as remote realm.";
                log.fatal(msg);
                throw new AAAException(AAAException.REALM_ERROR, msg);
            }
            
            // Checked against configuration as well, so a realm named there as local cannot be
            // taken as remote before getLocalHostRealm has read it.
            String lLocalRealm = AAAConfig.getConfigValue(AAAConfig.LOCAL_REALM).trim();       // trimmed in case there was a space somewhere
            if (realm.equalsIgnoreCase(lLocalRealm)) {
                
                addRealmAtFinally = false;
                String msg = "Realm " + realm +" is written in configuration as localrealm, thus cannot be set as remote realm.";
                log.fatal(msg);
                throw new AAAException(AAAException.REALM_ERROR, msg);
            }
            
            if ( !domainControllers.containsKey(realm)) {
                
                log.security("Adding remote realm: " + realm);
                domainControllers.put(realm,  new RealmDCs(realm)); 
                updateDomainControllerList(realm);              
                
                // Order them by proximity,
                // Make sure UCS is still in the first slot
                // then go to next
                
                orderDCs(realm);

                // set a good current one
                domainControllers.get(realm).voteNewCurrentDC();

            } else {
                
                log.security("Remote realm: " + realm + " had already been added.");
                addRealmAtFinally = false;
                // The finally block still runs on this return, and the flag is cleared first so
                // the realm is not added a second time.
                return;
            }
        }
        catch (NamingException ne) {

            // the realm is still added in the finally block
            log.error("Failed to update DC list for remote realm: " + realm);
            log.error("DNS settings & configuration should be verified, realm still added to know list of realms.");
        }
        finally {
            
            if (addRealmAtFinally) {
                remoteHostRealm.add(realm);
            }
        }

    }

    
    /* Accessor for domainControllers
     * throws null pointer exception if null given,
     * and also AAAException if realm is unknown 
     */
    public static RealmDCs getDomainControllers(String realm)
            throws AAAException, NullPointerException {
        
        // Normalized the same way as the stored keys. A null realm fails here with
        // NullPointerException.
        realm = realm.trim().toLowerCase();
        
        if (realm.equalsIgnoreCase("")) {
            log.error("Getting list of domain controllers failed : empty realm given.");
            throw new AAAException(AAAException.REALM_ERROR);
        }
        
        try {
            
            if ( !domainControllers.containsKey(realm)) {
                throw new AAAException(AAAException.REALM_ERROR, "Realm not known to AAA_API");
            } 
        }
        catch (NullPointerException ne) {
            log.error("Getting domain controllers failed : null realm given.");
            throw ne;
        }

        log.info("Getting list of DC's for realm: " 
                + realm);
        return domainControllers.get(realm);
    }

    /**
     * returns an LDAP distinguished naming convention equivalent of the Realm given
     * 
     * @param realm to be translated into distinguished name format (ie corp.example)
     * @return string containing equivalent msad distinguished name construct (ie DC=corp,DC=example)
     * @throws NullPointerException if null given, on entry
     */
    public static String getBaseDN(String realm) throws NullPointerException {
        
        try {
            
            if (realm.trim().equalsIgnoreCase("")) {
                log.error("Getting base DN failed : empty realm given");
                return ("");
            }

            String items[] = realm.split("\\.");
            String baseDN = "";
            
            for(int i = 0 ; i < items.length; i++) {
                baseDN = baseDN + "DC=" + items[i] + ","; 
            }
            
            // Drops the trailing comma, so "corp.example" gives "DC=corp,DC=example". split
            // discards trailing empty parts, so "corp.example." gives the same result, while
            // ".corp" gives "DC=,DC=corp".
            return(baseDN.substring(0, (baseDN.length() - 1)));
        }
        catch (NullPointerException ne) {
            log.error("Getting base DN failed : null realm given");
            throw ne;
        }
    }
    
    /**
     * gets the 1st member of the dotted realm name.
     * More specifically, the part before the first dot
     * 
     * @param realm
     * @return a string containing the first dn of the realm, could be full string in no dots in realm
     * @throws NullPointerException
     */
    public static String getFirstDNFromRealm(String realm) throws NullPointerException {
        
        try {
            
            if (realm.trim().equalsIgnoreCase("")) {
                log.error("Getting base DN failed : empty realm given");
                return ("");
            }

            String items[] = realm.split("\\.");
            // "corp.example" gives "corp", and a leading dot, as in ".corp", gives an empty
            // string.
            String baseDN = items[0];
            
            return(baseDN);
        }
        catch (NullPointerException ne) {
            log.error("Getting base DN failed : null realm given");
            throw ne;
        }
    }

    
    /** 
     * accessor
     * 
     * throws exception if no value, rather than return null
     * 
     * @return
     * @throws AAAException
     */
    public static InetAddress getHostIpAddress() throws AAAException {
        
        if (null == hostIpAddress) {
            throw new AAAException(AAAException.CONFIGURATION_ERROR, "Local IP address has not been set and is necessary for API functions.");
        }
        
        return hostIpAddress;
    }
    
    /** 
     * mutator 
     * This must be set before any usage of the local host realm, because the
     * proximity based ordering of domain controllers depends on it, so API should
     * be initialized with this
     * 
     * @param hostIP
     * @throws AAAException 
     */
    public static void setHostIpAddress(InetAddress hostIP) throws AAAException {
        
        if (null == hostIP) {
            
            log.error("Given null object when attempting to set host IP address.");
            throw new AAAException("Null object given for setting host IP.");
        }
        
        log.security("Setting host IP to : " + hostIP.toString());
        // Read by gradeHostProximity, which falls back to the machine's own address when this is
        // unset.
        hostIpAddress = hostIP;
    }

}
