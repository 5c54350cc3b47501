/*
 * Reads zone information from an ADLDS directory through one static session shared by every call.
 * Each public method opens that session on first use, then delegates to a private helper that
 * searches the directory and turns attribute strings into ints and booleans. The system entry
 * CN=AstroSysInfo under the session's base DN holds the zone count and the collocated zone ID, and
 * entries below its CN=Zones container hold the per-zone flags. Directory errors are logged and
 * rethrown as AAAException.
 */
package com.motorola.infrastructure;

import com.motorola.aaa.AAAException;
import com.motorola.aaa.AAALogger;
import com.motorola.aaa.AAASession;
import com.motorola.adds.ADLDSSession;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

public class SystemInfo
    {
    protected static AAALogger log = new AAALogger("com.motorola.aaa.SystemInfo");

    /**
     * Cached after the first successful open and never reset in this class, so later calls reuse
     * it. The private helpers dereference it, so a public method must have set it first.
     */
    private static ADLDSSession adldsSession = null;

    /**
     * Private constructor, since the class is used only through its static methods.
     */
    private SystemInfo() 
    {
    }

    /**
     * Provides the number of zones in the system
     * This requires to open a connection to ADLDS
     */
	public static int getNumberZones() throws AAAException
	{
    	// Validates connection to Active Directory server
    	if (adldsSession == null)
    		startNewAdldsSession();

    	// Yields 0 when the system entry lacks astroNumOfZones.
    	int numOfZones = getNumberOfZones();
    	return numOfZones;
	}
    
    /**
     * Provides a list of the DSR enabled zones in the system
     * This requires to open a connection to ADLDS
     */
    @Deprecated
    public static Vector<AstroZone> getDsrEnabledZones() throws AAAException
    {
    	Vector<AstroZone> dsr = new Vector<AstroZone>();
    	
    	// Validates connection to Active Directory server
    	if (adldsSession == null)
    		startNewAdldsSession();
    	
    	// Read once before the loop so every zone is compared against the same ID; a missing
    	// attribute gives 0.
    	int colocatedZoneID = getColocatedZoneID();
    	
    	Hashtable<Integer, Boolean> dsrZones = getDsrZones();
    	if (!dsrZones.isEmpty()) {
    		// Hashtable enumeration order is unspecified, so the vector is not sorted by zone ID.
    		Enumeration<Integer> e = dsrZones.keys();
    		while(e.hasMoreElements()){
    			int zoneID = e.nextElement();
    			boolean dsrEnabled = dsrZones.get(zoneID);
    			
    			// At most one zone, the one whose ID matches, is flagged collocated, and the
    			// three-argument constructor keeps phantom false.
    			if (zoneID == colocatedZoneID)
    				dsr.add(new AstroZone(zoneID, dsrEnabled, true));
    			else
    				dsr.add(new AstroZone(zoneID, dsrEnabled, false));
    		}
    	}
    	return dsr;
	}
    
    /**
     * Provides a list of all AstroZones in the system (DB format)
     * @throws AAAException
     */
    public static Vector<AstroZone> getAstroZones() throws AAAException
    {
    	Vector<AstroZone> zonesVec = new Vector<AstroZone>();
    	
    	// Validates connection to Active Directory server
    	if (adldsSession == null)
    		startNewAdldsSession();
    	
    	// enumZones already sets every flag, including collocation, so entries are copied as they
    	// are. Order follows the Hashtable, and repeated zone IDs have already collapsed into one
    	// entry.
    	Hashtable<Integer, AstroZone> zones = enumZones();
    	if (!zones.isEmpty()) {
    		Enumeration<Integer> e = zones.keys();
    		while(e.hasMoreElements()) {
    			int zoneID = e.nextElement();
    			zonesVec.add(zones.get(zoneID));
    		}
    	}
    	return zonesVec;
    }
    
    /**
     * Creates an ADLDS session object and logs on
     *
     * @return ADLDSSession
     * @throws AAAException
     */
    private static ADLDSSession startNewAdldsSession() throws AAAException
    {
    	String method = "SystemInfo.startNewAdldsSession()";
        log.debug(method);
        // Creates and opens a session only when none exists yet. Otherwise the cached session is
        // returned unchanged. Only an opened session is cached, so a later call tries again.
        if ( null == adldsSession ) {
            ADLDSSession session = (ADLDSSession) AAASession.getNewSession(null, AAASession.SESSION_TYPE_ADLDS);
            
            if(!session.open()){
        		log.debug("SystemInfo: Failed to connect ADLDS");
        		throw new AAAException("Cannot connect to ADLDS");
        	}
        	else
        		log.security("SystemInfo.startNewAdldsSession()  Created Anonymous adlds session");
            adldsSession = session;
    	}
        return adldsSession;
	}
    
    /**
     * Returns the number of zones defined in the system
     * from ADLDS database
     * @throws AAAException
     */
	private static int getNumberOfZones() throws AAAException
	{
		try {
			// Searches for the entry whose distinguishedName equals the system entry DN; the
			// search base is empty, so the filter alone narrows the result.
			String DN = "CN=AstroSysInfo," + adldsSession.getAdldsBaseDN();
			String[] attFilter = { "name", "astroNumOfZones", "distinguishedName" };
			String filter = "(&(objectClass=*)(distinguishedName=" + DN + "))";

			NamingEnumeration<?> answer = adldsSession.search("", attFilter, filter);

			// Returns the first result carrying astroNumOfZones, and falls through to 0 if none
			// has it. A non-numeric value throws NumberFormatException, which is not caught here.
			if (answer.hasMoreElements()) {
				while (answer.hasMoreElements()) {
					SearchResult sr = (SearchResult) answer.next();
					Attributes attrs = sr.getAttributes();
					Attribute attr = attrs.get("astroNumOfZones");
					if (attr != null) {
						String numOfZones = (String)attr.get();
						return (Integer.parseInt(numOfZones));
					}
				}
			}
		} catch (NamingException e) {
			log.error("Exception in getNumberOfZones() "
					+ e.getMessage() + "\n\t\t" + e.getExplanation());
			log.debug(AAAException.StackTrace(e));
			throw new AAAException(AAAException.LDAP_ERROR);
		}
		return 0;
	}
	
	/**
	 * Returns the colocated zone ID from ADLDS database
	 * @throws AAAException
	 */
	private static int getColocatedZoneID() throws AAAException
	{
		try {
			// Same lookup as getNumberOfZones but for astroColocatedZoneID, returning 0 when the
			// entry or attribute is missing.
			String DN = "CN=AstroSysInfo," + adldsSession.getAdldsBaseDN();
			String[] attFilter = { "name", "astroColocatedZoneID", "distinguishedName" };
			String filter = "(&(objectClass=*)(distinguishedName=" + DN + "))";

			NamingEnumeration<?> answer = adldsSession.search("", attFilter, filter);

			if (answer.hasMoreElements()) {
				while (answer.hasMoreElements()) {
					SearchResult sr = (SearchResult) answer.next();
					Attributes attrs = sr.getAttributes();
					Attribute attr = attrs.get("astroColocatedZoneID");
					if (attr != null) {
						String colocatedZoneID = (String)attr.get();
						return (Integer.parseInt(colocatedZoneID));
					}
				}
			}
		} catch (NamingException e) {
			log.error("Exception in getColocatedZoneID() "
					+ e.getMessage() + "\n\t\t" + e.getExplanation());
			log.debug(AAAException.StackTrace(e));
			throw new AAAException(AAAException.LDAP_ERROR);
		}
		return 0;
	}

	/**
	 * Determines DSR enabled zones
	 * Search's ADLDS database
	 * @throws AAAException
	 */
	@Deprecated
	private static Hashtable<Integer, Boolean> getDsrZones() throws AAAException
	{
		// This container DN is used only to test each result's DN by case-insensitive substring.
		String zonesDN = "CN=Zones,CN=AstroSysInfo," + adldsSession.getAdldsBaseDN();

		try {
			Hashtable<Integer, Boolean> dsr = new Hashtable<Integer, Boolean>();
			String[] attFilter = { "name", "astroIsDSREnabled", "astroZoneID", "distinguishedName" };
			// Matches every object whose name starts with Zone anywhere under the search base.
			String filter = "(&(objectClass=*)(name=Zone*))";

			NamingEnumeration<?> answer = adldsSession.search("", attFilter, filter);

			if (answer.hasMoreElements()) {
				while (answer.hasMoreElements()) {
					SearchResult sr = (SearchResult) answer.next();
					Attributes attrs = sr.getAttributes();
					Attribute attrDSR = attrs.get("astroIsDSREnabled");
					Attribute attrZoneID = attrs.get("astroZoneID");
					Attribute attrDN = attrs.get("distinguishedName");
					// A missing DN becomes an empty string, which fails the containment test
					// below, so the entry is dropped.
					String DN = (null == attrDN) ? "" : (String) attrDN.get();

					// The name filter can also match entries outside the Zones container, so only
					// results whose DN contains the Zones container DN are kept, and only those
					// with a zone ID.
					if (DN.toUpperCase().contains(zonesDN.toUpperCase()) && (attrDSR != null) && (attrZoneID != null)) {
						int zoneID = Integer.parseInt((String) attrZoneID.get());
						String dsrStr = (String) attrDSR.get();
						// Any value other than true, ignoring case, counts as false, and a
						// repeated zone ID overwrites the earlier entry.
						if (dsrStr.equalsIgnoreCase("true"))
							dsr.put(zoneID, true);
						else
							dsr.put(zoneID, false);
					}
				}
			}
			return dsr;
		} catch (NamingException e) {
			log.error("Exception in getDsrEnabledZones() "
					+ e.getMessage() + "\n\t\t" + e.getExplanation());
			log.debug(AAAException.StackTrace(e));
			throw new AAAException(AAAException.LDAP_ERROR);
		}
	}

	/**
	 * Enumerates AstroZones from ADLDS database
	 * Search's ADLDS database
	 * @throws AAAException
	 */
	private static Hashtable<Integer, AstroZone> enumZones() throws AAAException
	{
		// Read before the try, so an error from it reaches the caller as the LDAP_ERROR it throws
		// and not through the handlers below.
		int colocatedZoneID = getColocatedZoneID();
		String zonesDN = "CN=Zones,CN=AstroSysInfo," + adldsSession.getAdldsBaseDN();

		try {
			Hashtable<Integer, AstroZone> zones = new Hashtable<Integer, AstroZone>();

			String[] attFilter = { "name", "astroIsDSREnabled", "astroIsPhantomZone", "astroZoneID", "distinguishedName" };
			String filter = "(&(objectClass=*)(name=Zone*))";

			NamingEnumeration<?> answer = adldsSession.search("", attFilter, filter);

			// A null enumeration is reported as an error instead of being read as zero zones.
			if (null == answer) {
				log.error("Search for zone objects in ADLDS returned null.");
				log.debug("Attribute filter : " + attFilter);
				log.debug("Filter : " + filter);
				throw new AAAException(AAAException.LDAP_ERROR, "No seach results from ADLDS zone search.");
			}
			
			log.debug("Starting iterating the adlds search result for zones");
			// Unlike getDsrZones, a missing DN or zone ID is logged and skipped before the
			// container check.
			while (answer.hasMoreElements()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();
				Attribute attrDSR = attrs.get("astroIsDSREnabled");
				Attribute attrPhantom = attrs.get("astroIsPhantomZone");
				Attribute attrZoneID = attrs.get("astroZoneID");
				Attribute attrDN = attrs.get("distinguishedName");
				
				String DN = (null == attrDN) ? null : (String)attrDN.get();
				if (null == DN) {
					log.debug("attribute distinguishedName not retrieved");
					continue;
				}
				if (null == attrZoneID) {
					log.debug("attribute astroZoneID not retrieved (DN = " + DN + ")");
					continue;
				}

				// Example: with base DN DC=x, an entry CN=Zone1,CN=Zones,CN=AstroSysInfo,DC=x
				// passes, while a Zone-named entry elsewhere is ignored.
				if (DN.toUpperCase().contains(zonesDN.toUpperCase())) {
					int zoneID = Integer.parseInt((String)attrZoneID.get());
					boolean isCoLocated = colocatedZoneID == zoneID;
					// DSR and phantom default to false and become true only for the value true,
					// ignoring case, so an absent attribute leaves them false.
					boolean isDsr = false;
					boolean isPhantom = false;

					if (attrDSR != null) {
						String attrDSRStr = (String)attrDSR.get();
						if (attrDSRStr.equalsIgnoreCase("true")) {
							log.debug("Zone" + attrZoneID + " is DSR enabled.");
							isDsr = true;
						}
					}
					if (attrPhantom != null) {
						String attrPhStr = (String)attrPhantom.get();
						if (attrPhStr.equalsIgnoreCase("true")) {
							log.debug("Zone" + attrZoneID + " is a Phantom Zone.");
							isPhantom = true;
						}
					}
					
					AstroZone nz = new AstroZone(zoneID, isDsr, isCoLocated, isPhantom);
					// A later result with the same zone ID replaces the earlier zone.
					zones.put(zoneID, nz);
				}
			}
			return zones;
		} catch (NamingException e) {
			log.error("NamingException in enumZones() "
					+ e.getMessage() + "\n\t\t" + e.getExplanation());
			log.debug(AAAException.StackTrace(e));
			throw new AAAException(AAAException.LDAP_ERROR);
		} catch (Exception ex) {
			log.error("Exception in enumZones() " + ex.getMessage());
			log.info(AAAException.StackTrace(ex));
			throw new AAAException(AAAException.GENERAL_ERROR);
		}
	}
}
