package com.motorola.aaa;

import com.motorola.adds.ADLDSSession;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingException;
import javax.security.auth.Subject;

import org.apache.log4j.Level;

/** Abstract class that represents a particular users identity.  This class will provide the functionality to authenticate the user. 
 *  This class cannot be constructed, subclasses are created through getNewPrincipal.
 * 
 *
 */
public abstract class AAAPrincipal
{
	/**
	 * Constant false, so getSuperGroups never calls createSvcAccPrinc and always opens the ADLDS
	 * session as this principal.
	 */
	public static final boolean USE_SVC_ACC_4_ADLDS = false; 
	public  static final String LOCAL_AUTHENTICATION = "local_os_auth";

	private static AAALogger log = new AAALogger("com.motorola.aaa.AAAPrincipal");
	  
	protected Subject subject; 
	protected String username;
	protected boolean  connectivityFailureOccured = false;  
	/**
	 * Returns the previous flag value so a caller can restore it.
	 */
	public boolean setConnectivityFailureOccured( boolean FailureOccured)
	{
		log.debug("Marking principal ADLDS connection failure flag as: " + ((FailureOccured)?"TRUE":"FALSE"));
		boolean previousFlagValue = connectivityFailureOccured;
		connectivityFailureOccured = FailureOccured;
		return previousFlagValue;
	}
	protected boolean groupsCollected = false;
	protected boolean isAuthenticated = false;
	protected byte[] password;

	/** The Realm the user was authenticated against. */
	protected String realm;
	
	protected Vector<String> localGroups = new Vector<String>();
	protected Vector<String> strippedLocalGroups = new Vector<String>();

	/** The cryptography class for encrypting/decrypting data. */
	protected AAAEncryption Encr = new AAAEncryption();
	
	/** Quick way to just grab user's name out of Principal object. */
	protected static String parseOutUser(Principal princ) throws AAAException
	{
		return AAAPrincipal.parseOutUserOrRealm(princ,true);
	}
	/** Iterates through list of strings, and returns true if any string matches
	 * the one passed in.  Compares using string.equalsIgnoreCase. 
	 */
	public static boolean containsIgnoreCase( List<String> l, String s)
	{
		if(l.contains(s))  return true;
		Iterator<String> it = l.iterator();
		
		while(it.hasNext())
			if(it.next().equalsIgnoreCase(s)) return true;
		
		return false;
	}	
    
	/** REF Implementation class for adlds SVC Acc.. don't use Me!
     * Always throws, an internal service account is not supported.
     */
    public AAAPrincipal createSvcAccPrinc() throws AAAException
    {
		log.fatal("called AAAPrincipal createSvcAccPrinc() - is not supported");
		throw new AAAException(AAAException.GENERAL_ERROR, "Internal Service Account not supoprted!" );
    }
	
    /**
     * Returns -1 when no super group data could be read, otherwise the number of groups added over
     * all passes (0 if none).
     */
    protected int expandGroupsWithAppGroups() throws AAAException
    {	
    	log.debug("AAAPrincipal.expandGroupsWithAppGroups(u: " + username  + ", r: " + realm + ")" );
    	
    	/* Foreach ADLDS superGroup,  check if user belongs....if so, copy to local groups. */ 
		Hashtable<String, Vector<String>>  superGroups = getSuperGroups(); 
		int addedGroups = 0, totalAddedGroups = 0;
		if (null != superGroups)
		{
			// Repeats passes until one adds nothing, so chained mappings resolve: if A implies B
			// and B implies C, a member of A gains B in one pass and C in the next. It ends
			// because a group is only added when not already present.
			do
			{
				addedGroups = 0;
				for(Enumeration<String> values = superGroups.keys(); values.hasMoreElements(); ) 
				{
			    	String superGroup = values.nextElement();
			    	log.debug("Checking ADLDS Super Group: " + superGroup);
			    	if (containsIgnoreCase(localGroups, superGroup)) 
				    {
			    		log.debug("User " + getUsername() + " is a member of group " + superGroup);
						Vector<String> astroMemberGroups = superGroups.get(superGroup);
						for(int i=0; i< astroMemberGroups.size(); i++)
						{
							String impliedGroup = astroMemberGroups.get(i);
							if(!containsIgnoreCase(localGroups, impliedGroup))
							{
								log.debug("Adding implied group " + superGroup + "-->" + impliedGroup + " to user " + getUsername());
								localGroups.add(impliedGroup);
								addedGroups++;
							} else
							{
								log.debug("Implied group " + superGroup + "-->" + impliedGroup + " already mapped to user " 
			    	    			+ getUsername() +" NOT ADDING AGAIN.");
							}
			    	    }
			    	}//For ADLDS Super Groups in AD 
				}//for All SuperGroups returned
				totalAddedGroups += addedGroups;
			}while (addedGroups > 0);
		}
		else
		{
			log.debug("No Groups information collected from ADLDS");
			log.debug("Principal flag is marked as " + ((connectivityFailureOccured)?"TRUE":"FALSE"));
			return -1;
		}
        return totalAddedGroups;
    }
    
    /** Gets all the Groups from AD with ADLDS corresponding applications Groups in their cname. This is used to add then to the autorization vector.
     *  The AD group name is included as key and its corresponding Application groups are included in each objects vector.
     *  
	 * @return Application Groups corresponding to the AD groups in the cname.
	 * @throws AAAException 
	 */
    protected Hashtable<String, Vector<String>> getSuperGroups() throws AAAException
    {
    	log.debug("entering AAAPrincipal.getSuperGroups()");
    	AAAPrincipal svcPrinc = this;
		// With ADLDS support off this returns an empty table, not null, so
		// expandGroupsWithAppGroups reports 0 added rather than -1.
		if (AAAConfig.getConfigValue(AAAConfig.ADLDS_SUPPORT).equalsIgnoreCase("false")) 
		{
			log.error("DEBUG BUILD w/p ADLDS SUPPORT!!");
			return new  Hashtable<String, Vector<String> >();
		}
		
    	if (USE_SVC_ACC_4_ADLDS && !isLocalUser()) svcPrinc = createSvcAccPrinc();
    	log.security("Attempting to adldsAuthenticate principal : " + svcPrinc.getUsername());
    	log.debug( "User belongs to realm: " + svcPrinc.getRealm());
	
		ADLDSSession adldsSession = (ADLDSSession) AAASession.getNewSession(svcPrinc, AAASession.SESSION_TYPE_ADLDS);
		log.debug("adldsSession creation completed.");
	
		if(adldsSession.open())
		{
			log.debug("adldsSession open completed successfully.");
			log.security("Getting superGroups for user : " + svcPrinc.getUsername());
			
			/* The AD group name is the key and its corresponding Application groups are in each object's vector. */
			Hashtable<String, Vector<String>> superGroups;
			try{
				superGroups = adldsSession.getAuthGroups();	
			}finally{
				// Closed when reading the groups throws too. A failed close is only logged; the
				// groups already read are still returned.
				try{
					adldsSession.close();
				}catch (NamingException ne)
				{
					log.warn("Error closing connection after authenticating principal : " + svcPrinc.getUsername());
					log.warn( ne.getMessage() + "\n\t\t" + ne.getExplanation() );
					
				}
			}
			return superGroups;
		}
		else
		{
			log.error("Authentication failed for principal : " + svcPrinc.getUsername() + " in realm : " + getRealm() );
		}	
	
		// Null signals that the session could not be opened; expandGroupsWithAppGroups maps it to
		// -1.
		return null;
    }

	/** Quick way to just grab user's realm out of Principal object. 
	 * 
	 * @param princ
	 * @return
	 * @throws AAAException
	 */
	protected static String parseOutRealm(Principal princ) throws AAAException
	{
		return AAAPrincipal.parseOutUserOrRealm(princ,false);
	}

	/** Parse out the name & realm out of a principal name.  User returned value if true OR if false returns 
	 * the realm/domain into which the value was successfully authenticated.
	 * 
	 * @param princ
	 * @param user If TRUE  		returns user name;
	 * 			   If FALSE 		return realm name. 
	 * @return
	 * @throws AAAException
	 */
	protected static String parseOutUserOrRealm(Principal princ, boolean user) throws AAAException
	{
		if (null == princ){
			log.error("Attempting to parse out user's realm & name, but passed a null principal object." +
				"Subject object was probably created incorrectly.");
			throw new AAAException( AAAException.PRINCIPAL_ERROR, "Null Principal object.");
		}		
		String fullname = princ.getName();
		String out = "" , delm = "";
		int userside = 0; 
		int outIndex = 0;

		//First ensure what the delimiter really is.
		if (fullname.contains("@")) 		{ delm="@" ; userside = 0; }
		else if (fullname.contains("\\")) 	{ delm="\\\\";  userside = 1; }
		else if (fullname.contains("/"))	{ delm="/"; userside = 1; }
		else 
		{ 
			log.error("Name of principal returned value : " + fullname +
					"\nDelimiter not recognized, only recognize following : @,\\,/");
			throw new AAAException( AAAException.PRINCIPAL_ERROR, "Bad Principal name value " + fullname );
		}
		/** Now if we want the user then it will be one position, while the domain will be in the opposite position. 
		 * The short version is we want the opposite of what the boolean is symbolic of....so for delimter @...
		 * if true, we want element 0 of the split.
		 */
		if (user)	outIndex = userside;
		else 		outIndex = 1 - userside;

		out = fullname.split( delm )[ outIndex ];
		
		// Only the realm is lowercased here; getUsername lowercases the user name when read.
		if (!user)	out = out.toLowerCase();
		
        // Guarded so the extra splits for the debug message are done only when DEBUG would be
        // logged.
        if (log.isLoudEnough(Level.DEBUG))
			log.debug("Splitting : " + fullname + " to (username) : " + fullname.split( delm )[ userside ] + 
					  " and (realm) : " + fullname.split( delm )[ 1 - userside ] );
		return out;
	}

	/** Generic constructor, does nada 
	 * 
	 *
	 */
	protected AAAPrincipal(){}
	
	/**  Creates a new AAAPrincipal based on a passed in Subject 
	 *   to the correct realm.
	 * 
	 * @param subject
	 * @return
	 * @throws AAAException         If the subject isn't constructed properly with the jass login config files.
	 */
	public static AAAPrincipal getNewPrincipal( Subject subject ) throws AAAException
	{
		// Takes the first principal (java.security.acl.Group, once passed over here, no longer
		// exists on this runtime); throws only when the set is null or empty.
		Principal prin = null;
		Set<Principal> principals = subject.getPrincipals();
		if (principals != null && !principals.isEmpty())
			prin = principals.iterator().next();
		
		if ( null == prin )
		{
			log.error("Couldn't find principal object in Subject object during AAAPrincipal creation.");
			throw new AAAException(AAAException.PRINCIPAL_ERROR, "getNewPrincipal called with bad/null/empty Subejct object.");
		}
		String userRealm = parseOutRealm( prin );
		
		// With the host realm set to local OS authentication, only local_os_auth users may be
		// created; any other realm throws.
		if (AAARealmInformation.getLocalHostRealm().equalsIgnoreCase(LOCAL_AUTHENTICATION)) {
			if (userRealm.equalsIgnoreCase(LOCAL_AUTHENTICATION)) 
				return new LocalOSPrincipal(subject, prin);		
			else {
				
				log.error("Attempt to create user with realm set to : " + userRealm + " when the local host realm has been " +
						"set to local authentication.  Can only create users with local authentication realm set.");				
				throw new AAAException("Cannot create ADDN principal when local host realm is set to "+ LOCAL_AUTHENTICATION );				
			}
		}else{
		
			// Otherwise a realm equal to the host realm gives a LocalPrincipal, any other realm a
			// RemotePrincipal, and local_os_auth is refused.
			if( AAARealmInformation.getLocalHostRealm().equalsIgnoreCase( userRealm )) 
				return new LocalPrincipal(subject,prin);
	
			else { 
				//Prevent user from trying to login to Active Directory with local authentication.
				if (userRealm.equalsIgnoreCase(LOCAL_AUTHENTICATION)){			
					log.error("Attempt to create principal with local authentication isn't allow when the local realm is " + 
							"set to a valid Active Directory domain.");				
					throw new AAAException("Local OS Auth is not supported when Machine is joined to ADDN." );
				}
				return new RemotePrincipal(subject,prin);
			}
		}
	}
	/** Creates a new AAAPrincipal given a username, password, and realm.  This code makes
	 *  the decision of if local or remote should be created based on passed in realm and allowed realms.
	 * 
	 * @param username
	 * @param password
	 * @param realm
     * @return - AAAPrincipal object, LocalOSPrincipal, LocalPrincipal or RemotePrincipal
	 * @throws AAAException
	 */
	public static AAAPrincipal getNewPrincipal( String username, byte[] password, String realm ) throws AAAException
	{
		// Null checks name only the first null parameter found, in the order realm, username,
		// password.
		if (null == realm || null == username || null == password)
		{
			String empty = "";
			if (null == realm) 			empty = " realm ";
			else if (null == username)	empty = " username ";
			else 						empty =  " password ";
			log.error("Null parameter used trying to create AAAPrincipal with username, pw, & realm.  " + 
					empty + " empty.");
			throw new AAAException("Null parameter used in creating AAAPrincipal object : " + empty);
		}
		else if (realm.equals("") || password.length == 0 || username.equals("")) 
		{
			// Unlike the null case, every empty parameter is named in the message.
			String empty = "";
			if (realm.equals("")) 			empty = " realm ";
			if (password.length == 0)		empty += " password ";
			if (username.equals("") )		empty += " username ";
			log.error("Empty parameter used trying to create AAAPrincipal with username, pw, & realm." + 
					empty + " empty.");
			throw new AAAException("Empty parameter used in creating AAAPrincipal object : " + empty);
		}
				
		// Routing follows the same rules as the Subject-based overload above.
		if (AAARealmInformation.getLocalHostRealm().equalsIgnoreCase(LOCAL_AUTHENTICATION)) {
			if (realm.equalsIgnoreCase(LOCAL_AUTHENTICATION)) 
				return new LocalOSPrincipal(username, password, realm);
			else 		
				throw new AAAException("Cannot create ADDN principal when local host realm is set to "+ LOCAL_AUTHENTICATION );				
		}else{
			if( AAARealmInformation.getLocalHostRealm().equalsIgnoreCase( realm ) )	
				return new LocalPrincipal(username, password, realm);
			else 
			{
				//Prevent user from trying to login to Active Directory with local authentication.
				if (realm.equalsIgnoreCase(LOCAL_AUTHENTICATION))			
					throw new AAAException("Local OS Auth is not supported when Machine is joined to ADDN." );
				
				return new RemotePrincipal(username, password, realm );
			}
		}
	}
	
	/** Returns user name of the authenticated user in lower case
	 * 
	 * @return
	 */
	public String getUsername()
	{
		return username.toLowerCase();
	}
	
	/**
	 * @return String
	 */
	public String getRealm()
	{				
		return realm;
	}
	
	/** Gets the javax.security.auth.Subject that represents the current user.
	 * null will be returned if no subject has been set.
	 * 
	 * @return <code>javax.security.auth.Subject</code>
	 */
	public Subject getSubject()
	{
		if (subject != null)
			return subject;
		return null;
	}  

	public boolean isLocalUser()
	{
		if(this instanceof LocalPrincipal)
			return true;
		return false;    	
	}
	
	/** 
	 * @return Vector of String that represent group membership (a copy of the stripped local groups).
	 */
	public Vector<String> getGroups()
	{
		// Groups are collected lazily: if authentication ran without collecting them,
		// authenticate(true) is called once here. A failure is only logged and whatever groups are
		// already held are returned.
		if (isAuthenticated){
			if (!groupsCollected) {
				try {
					log.security("getGroups re-calling authenticate(true) to get user's groups");
					authenticate(true);
				} catch (AAAException ae) {
					// can't get groups.
					log.security("public API call getGroups failed calling authenticate");
					log.debug(AAAException.StackTrace(ae));
				}
			}
		} else {
			log.error("Calling getGroups on a non-authenticated principal");
		}
		// A new Vector is returned so callers cannot change the principal's own group list.
		return new Vector<String>(strippedLocalGroups);
	}
	
	/** 
	 * @return byte[], "" byte array if no password
	 */
	public byte[] getPassword() {
		if (password!=null) {
			return password;
		} else {
			return "".getBytes();
		}
	}

	/** Will try to authenticate the current user.  Will close the current AAASession before returning 
	 * back to calling process when considered successful/failed.
	 * 
	 * This method
	 * 1.) tries to authenticate user. 
	 * 2.) fills the subject
	 * 3.) if user can't be authenticated then throws AAAExecption.
	 * 
	 * This method will sale up the expanded Groups in the subject. 

	 * @throws AAAException
	 */
	public abstract boolean authenticate() throws AAAException;

	/** gets all credentials, only will save local copy of user's groups if collectGroups is true.
	 * 
	 * @param collectGroups
	 * @return <code>boolean</code>
	 */
	public abstract boolean authenticate( boolean collectGroups ) throws AAAException;
	
	/** Checks if the Principal is member of the group. 
	 * 
	 * @param  groupName Group that the user needs to be a member of.
	 * @return <code>boolean</code>
	 * @throws AAAException
	 */
	public abstract boolean isMemberOfGroup( String groupName ) throws AAAException;
	
	/** Checks if the Principal is member of any of the groups. 
	 * 
	 * @param groupNames Groups any one of which the user needs to be a member of.
	 * @return <code>boolean</code>
	 * @throws AAAException
	 */
	public abstract boolean isMemberOfGroup( Vector<String> groupNames ) throws AAAException;
	
	public abstract void logOff() throws AAAException;
}
