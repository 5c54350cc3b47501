package com.motorola.aaa;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 *	Domain Controller information that includes the domain controller Hostname, IP address, a proximity computation
 *  and a flag defining if this DC is considered BAD.
 */
public class DCInfo {

	protected static AAALogger log = new AAALogger("com.motorola.aaa.DCInfo");		
	private InetAddress  ipAddress;
	private String hostName;
	/**
	 * Computed once at construction and compared by DCInfoProximityComparator.
	 */
	int proximity;
	boolean isBAD = false;
	String realm;
	/**
	 * Milliseconds since the epoch when the DC was marked bad, or 0 while it is good.
	 */
	long dcBADTimeStamp = 0;

	/**
	 *  DCInfo constructor.
	 *  @param ip - The IP address of the Domain Controller
	 */
	public DCInfo(InetAddress ip, String realm) {
		this.ipAddress = ip;
		// getHostName may do a reverse lookup. If the name cannot be resolved, it returns the IP
		// text.
		this.hostName = this.ipAddress.getHostName();
		this.realm = realm;
		proximity = AAARealmInformation.gradeHostProximity(this.ipAddress);
	}

	/**
	 *  DCInfo constructor.
	 *  @param host - host name or IP address
	 */
	public DCInfo(String host, String realm) throws UnknownHostException {
		// Resolves the name now, and UnknownHostException propagates to the caller.
		this.ipAddress = InetAddress.getByName(host);
		this.hostName = this.ipAddress.getHostName();
		this.realm = realm;
		proximity = AAARealmInformation.gradeHostProximity(this.ipAddress);
	}

	/**
	 * @return InetAddress object for the DC.
	 */
	public InetAddress ip() {
		return this.ipAddress;
	}

	/**
	 * @return The string version of the IP address
	 */
	public String ipAddrStr() {
		return this.ipAddress.getHostAddress();
	}
	
	/**
	 * @return The hostname for the DC.
	 */
	public String hostName() {
		return this.hostName;
	}

	/**
	 * @return The proximity grade of the DC.
	 */
	public int proximity() {
		return proximity;
	}

	/**
	 *  Mark the DC as BAD
	 */
	public boolean markDCasBad() {
		return markDCasBad(true);
	}
	/**
	 * Returns the previous status. If this DC is the realm's current one, a new current DC is
	 * elected under the RealmDCs lock. A failure to fetch the realm is only logged, and the new
	 * status stays.
	 */
	public boolean markDCasBad(boolean Bad) {
		boolean formerStatus = isBAD;
		isBAD = Bad;
		dcBADTimeStamp = Bad?System.currentTimeMillis():0;
		try {
			RealmDCs rDCs = AAARealmInformation.getDomainControllers(realm);
			synchronized (rDCs) {
				if (this == rDCs.getCurrentDC())
					rDCs.voteNewCurrentDC();  // Re-elect curDC to operate from now on. 
			}
		} catch (AAAException e) {
			log.debug(e.StackTrace());
		}
		return formerStatus;
	}

	/**
	 * Returns true when the probe finds the DC down, matching isBAD.
	 */
	public boolean updateDCStatus() {
		isBAD = !isDomainControllerUp(this.ipAddress); 
		if (isBAD)
			dcBADTimeStamp = System.currentTimeMillis();
		else
			dcBADTimeStamp = 0;
		return isBAD;
	}	
	
	public boolean getDCStatus() {
		return isBAD;
	}	

	long getBadDCTimeStamp() {
		return dcBADTimeStamp;
	}	


	/**
	 * Probes with a bind that is expected to be rejected. A rejection proves the LDAP service on
	 * port 389 answered, so only an authentication error counts as alive.
	 */
	private static boolean isDomainControllerUp(InetAddress dc) {
		log.debug("Entering isDCUp with " + dc.toString());
		boolean dcAlive = false;

		Hashtable<String,Object> connEnv = new Hashtable<String, Object>();
		connEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// Read timeout in milliseconds, default 4000, so a silent DC cannot block the probe.
		connEnv.put("com.sun.jndi.ldap.read.timeout", AAAConfig.getConfigValue(AAAConfig.AAA_API_LDAP_TIMEOUT, "4000"));
		connEnv.put(Context.SECURITY_PRINCIPAL, "testUser");
		byte [] bapass = "testPw".getBytes();
		connEnv.put(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
		connEnv.put(Context.SECURITY_CREDENTIALS, bapass);

		try {
			String dcHostName = dc.getHostName();
			String dcLdapUrl = "ldap://"+dcHostName+":389";
			log.log("Trying to connect " + dcLdapUrl);
			connEnv.put(Context.PROVIDER_URL, dcLdapUrl);
			InitialDirContext ctx = new InitialDirContext(connEnv);
			ctx.close();			// should NEVER get HERE !!
			log.fatal("Completed test connection with dummyUser & Pw. Connection didn't throw exception. ");
			log.fatal("This message should never be seen in logs.");
		} catch (AuthenticationException aue) {
			/*
			 * An AuthenticationException for the dummy credentials means the DC answered,
			 * so the DC is assumed to be NOT dead.
			 */
			log.info("LDAP Accessible at " + dc.toString());
			dcAlive = true;
		} catch(CommunicationException ce) {
			log.warn("Communication Exception with " + dc.toString());			
		} catch (NamingException e) {			
			// An authentication failure wrapped in another NamingException also counts as alive.
			if (e.getRootCause() instanceof AuthenticationException) {
				log.info("LDAP Accessible at " + dc.toString());
				dcAlive = true;
			} else {
				if (log.isLoudEnough(AAALogLevel.WARN)) {
					log.warn(dc.toString() + " not available");  
					log.warn("Exception msg 1: " + e.getExplanation());  
					log.warn("Exception msg 2: " + e.getMessage());
				}
				log.debug(AAAException.StackTrace(e));
			}
		} catch(Exception e){
			log.debug(dc.toString() + " failed to connect");
			log.debug("Exception msg 2: " + e.getMessage());
			log.debug(AAAException.StackTrace(e));
		} finally{
			log.info("DC " + dc + " is " + (dcAlive?"Alive":"DEAD"));
		}

		return dcAlive;
	}

	@Override
	public int hashCode() {
		// hash on the lower-cased IP string, consistent with equals()
		return this.ipAddrStr().toLowerCase().hashCode();		
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			log.debug("DCInfo.uquals FALSE - null obj");
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DCInfo dci = (DCInfo)obj;
		// Equality uses only the IP text. Hostname, realm and status are ignored, so the same IP
		// in two realms compares equal.
		return this.ipAddrStr().toLowerCase().equals(dci.ipAddrStr().toLowerCase());
	}
}
