package com.motorola.aaa;

import com.motorola.adds.LocalObSession;

import java.security.Principal;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.Vector;

import javax.security.auth.Subject;

/**
 * LocalOSPrincipal is responsible for authenticating, and retrieving group membership and logging on
 * **only** for the username that is stored in this object.
 * 
 */

class LocalOSPrincipal extends AAAPrincipal  {
	private AAALogger log = new AAALogger("com.motorola.aaa.LocalOSPrincipal");
	private AAAEncryption encryptor;
	/**
	 * 	
	 * @param user - User name.
	 * @param password - Password for the user.
	 * @param realm - Realm of the user.
	 */
	protected LocalOSPrincipal(String user, byte password[], String realm) {
		// The password is encrypted first, then the caller's array is zeroed, so the caller's
		// buffer no longer holds it.
		encryptor = new AAAEncryption();
		username = user;
		this.password = encryptor.encrypt(password);
		Arrays.fill(password, (byte)0);
		this.realm = realm;
		log.debug("Created LocalOSPrincipal for user : " + user + " with realm : " + realm);
	}
	/**
	 * 
	 * @param subject
	 * @param princ
	 */
	protected LocalOSPrincipal(Subject subject, Principal princ) {
		log.debug("Principal passed to LocalPrincipal is: " + princ.toString());
		this.subject = subject;
		try {
			// A parse failure is only logged. The object is still built, with username or realm
			// left unset.
			username = parseOutUser(princ);
			log.debug("Principal extracted username: " + username);
			realm = parseOutRealm(princ);
			log.debug("Principal extracted realm: " + realm);
		} catch (AAAException e) {
			log.error("Failed to create LocalOSPrincipal " + e.getMessage());
			log.debug(e.StackTrace());
		}
	}	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.aaa.AAAPrincipal#authenticate()
	 */
	@Override
	public boolean authenticate() throws AAAException {
		return authenticate(false);
	}

	/**
	 * Method to return boolean value indicating if user is authenticated or 
	 * not.
	 * @param getGroups -
	 *            whether to collect the user's local groups as well
	 */
	@Override
	public boolean authenticate(boolean getGroups) throws AAAException {
		
		// Each call creates a new local session, which is registered in the AAASession registry.
		LocalObSession obSession = (LocalObSession)AAASession.getNewSession(this, AAASession.SESSION_TYPE_LOCAL_OS);
		log.debug("Successfully created instance of session object in LocalOSPrincpal auth.");
		if(obSession.open()) {
			log.info("Successful authentication of user : " + getUsername());
			//We need to have *some* sort of group info for this method to return somthing meaningful...
			try {
				if(getGroups){
					// Groups are replaced only when requested. strippedLocalGroups then refers to the
					// same Vector as localGroups.
					synchronized (this) {
						localGroups.clear();
						localGroups = obSession.getUserGroups(username, realm);
						strippedLocalGroups = localGroups;
						groupsCollected = true;
					}
				}
			} finally {
				// Closed when the group lookup throws too.
				obSession.close();	
			}
			// Set only after open() succeeded.
			isAuthenticated = true;
			return true;
		} else {
			log.security("Authentication failed for user : " + getUsername());
			return false;
		}
	}

	/**
	 * Method to perform log-off session based on input parameters.
	 */
	@Override
	public void logOff() throws AAAException{
		// Only clears the flag, because authenticate closes its session before returning.
		isAuthenticated = false;
	}

	@Override
	/**
	 * Function to check the group membership against the input 'groups' 
	 * collection. This routine checks each group of the collection 
	 * until it finds a match or fails by iterating through the whole collection. 
	 * 
	 * @param groups 		- Collection of groups
	 *            
	 * @return true 			- Group Match successfully
	 *            
	 * @return false			- Group match failed
	 *            
	 * @throws NullPointerException - Null parameter passed in 
	 */
	public boolean isMemberOfGroup(Vector<String> groups) throws NullPointerException{
	
		// A null collection throws. An empty one yields false once the session opens.
		if(null == groups){
			log.error("Null parameter passed in.");
			throw new NullPointerException();
		}
		
		try {
			LocalObSession obSession = (LocalObSession)AAASession.getNewSession(this, AAASession.SESSION_TYPE_LOCAL_OS);
			log.debug("Successfully created obsession in isMemberOfGroup.");
			// Groups are checked in order, and the check stops at the first match. A session
			// creation failure is logged and reported as false.
			if(obSession.open()) {
				// The session is closed on every way out, a failing group check included.
				try {
					log.info("Authentication successful for user : " + getUsername());
					ListIterator<String> li = groups.listIterator();
					String screenedgrp;
					while(li.hasNext()){
						screenedgrp = li.next();
						if(obSession.isUserInGroup(screenedgrp)){
							log.info("Local Groups found a match with " + screenedgrp);
							return true;
						}
					}
					return false;
				} finally {
					obSession.close();
				}
			}
			else{
				log.error("Authentication failed for user : " + getUsername());
			}
		}catch (AAAException aaaE) {
			log.error("Failed to create Session " + aaaE.getMessage());
		}
		
		return false;
	    
	}
		
	@Override
	public boolean isMemberOfGroup(String desPermit) throws NullPointerException,IllegalArgumentException {
		// null throws NullPointerException and empty throws IllegalArgumentException. Any
		// exception thrown after that is caught and reported as false.
		if(null == desPermit){
			log.error("Null parameter passed in.");
			throw new NullPointerException();
		}else if(desPermit.isEmpty()){
			log.error("Empty parameter passed in.");
			throw new IllegalArgumentException("Empty parameter passed in.");
		}
		
		try {
			LocalObSession obSession = (LocalObSession)AAASession.getNewSession(this, AAASession.SESSION_TYPE_LOCAL_OS);
			log.debug("get new session completed.");

			if(obSession.open()) {
			// The session is closed on every way out, a failing group check included.
			try {
			if(obSession.isUserInGroup(desPermit)){
				log.info("Local Groups found a match with " + desPermit);
				return true;
			}
			} finally {
				obSession.close();	
			}
			}else{
				log.error("Authentication failed for user : " + getUsername());
				return false;
			}
			
		}catch (Exception aaaE) {
			log.error("Failed to create Session " + aaaE.getMessage());
		}
		return false;
		
	
	}


}
