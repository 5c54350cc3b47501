package com.motorola.aaa;

import com.motorola.adds.ActiveDirectorySession;

import java.security.Principal;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.Vector;

import javax.naming.NamingException;
import javax.security.auth.Subject;

/**
 * LocalPrincipal 
 * The local principal class represents a principal created from a user that can
 * advertise his user name and password. The authenticate method will run and
 * the user's credentials will be verified against a Domain Controller.
 * 
 */
class LocalPrincipal extends AAAPrincipal {
	private AAALogger log = new AAALogger(
			this.getClass().getName());

	/**
	 * default constructor for principal implemented to force any additional
	 * initialization steps
	 * 
	 * @param user
	 *            user name
	 * @param pw
	 *            password
	 * @param realm
	 *            the realm in which the user should be authenticated
	 */
	protected LocalPrincipal(String user, byte[] pw, String realm) {
		username = user;
		// The password is kept only in encrypted form, and the caller's array is zeroed right
		// after, so the caller must not reuse pw once this returns.
		password = Encr.encrypt(pw);
		// Clear out password from memory
		Arrays.fill(pw, (byte) 0);
		// A null realm throws NullPointerException here. The realm is trimmed and lowercased, and
		// the reference comparison below warns whenever this gave a different String instance than
		// the one passed in.
		this.realm = realm.trim().toLowerCase();
		if (realm != this.realm) {
			log.warn("Realm name " + realm
					+ " passed in a non lower case manner. "
					+ "Storing it in principal as " + realm.toLowerCase());
		}
	}

	/**
	 * This constructor is meant as the front end for the login module
	 * integration. The module passes the user's principal and creates a
	 * LocalPrincipal object from it
	 * 
	 * @param subject
	 *            the actual subject
	 * @param princ
	 *            Principal to be used for instantiation (received from login
	 *            module)
	 * @throws AAAException
	 */
	protected LocalPrincipal(Subject subject, Principal princ)
			throws AAAException {
		// A null princ throws NullPointerException here, before any field is set.
		log.debug("Principal passed to LocalPrincipal is: " + princ.toString());
		this.subject = subject;
		try {
			// Parse failures reach the caller as AAAException, so construction fails instead of
			// leaving username or realm unset.
			username = parseOutUser(princ);
			log.debug("Principal extracted username: " + username);
			realm = parseOutRealm(princ);
			log.debug("Principal extracted realm: " + realm);
		} catch (AAAException e) {
			throw e;
		}
	}

	/**
	 * authenticate method. Run in order to verify a user's credentials. will
	 * not load groups The user's credentials are read from the Principle. No
	 * exception is thrown in case of a user error.
	 * 
	 * @return - true if user can be authenticated successfully authenticated
	 *         with group info query
	 * @throws - an
	 *             AAAException is thrown in case of technical problem with
	 *             accessing the DC
	 */
	public boolean authenticate() throws AAAException {
		return authenticate(false);
	}

	/**
	 * authenticate method. Run in order to verify a user's credentials.
	 * 
	 * @param getGroups
	 *            State whether to retrieve groups information from the DC.
	 *            Loading the groups has a performance overhead and should be
	 *            done only when needed. Loaded groups shall be with global and
	 *            local scope.
	 * @return - true if user can be authenticated. Integrity of group
	 *         information will be included with group info query, if the
	 *         op-status is true
	 * @throws an
	 *             AAAException is thrown in case of technical problem with
	 *             accessing the DC
	 * 
	 *             call to authenticate with param = false is equivalent to
	 *             authenticate without param
	 */
	public boolean authenticate(boolean getGroups) throws AAAException {
		// The principal counts as authenticated when the AD session opens. isAuthenticated is set
		// before groups load, and the session is closed on both outcomes, and when loading the
		// groups throws.
		log.debug("LocalPrincipal.authenticate(" + (getGroups ? "true" : "false") + ") Entry");
		log.security("Attempting to authenticate principal : " + getUsername());
		log.debug("User belongs to realm: " + getRealm());
		// Create the ADSession for this Principle
		ActiveDirectorySession adSession = (ActiveDirectorySession) AAASession
				.getNewSession(this,
						AAASession.SESSION_TYPE_ADDS);
		log.debug("Session creation completed.");

		// Try to open
		try {
			if (adSession.open()) {
				log.debug("Session open completed successfully.");

				// if you got here, it means you got past open() and the author
				// call was successful
				isAuthenticated = true;

				if (getGroups) {

					synchronized (this) {
						// Groups are cleared
						localGroups.clear();
						log.security("Getting groups for user : " + getUsername());
						// Populate the group array
						localGroups = adSession.getUserGroups(username, realm);

						// A -1 means ADLDS could not be reached. The AD groups are kept, and
						// isMemberOfGroup retries the expansion while connectivityFailureOccured is
						// set.
						if ( expandGroupsWithAppGroups() == -1 ) //session has failed, will repeat if needed in isMemberOfGroup
							log.security("Groups for User " + getUsername()+ " Enumerated without ADLDS, due to ADLDS unavailability");
					
						// The stripped list is derived after expansion, from the same localGroups.
						strippedLocalGroups = adSession
								.stripNonADGroups(localGroups);
						// This is set even when ADLDS expansion failed, so isMemberOfGroup will not
						// re-authenticate for groups and relies on connectivityFailureOccured instead.
						groupsCollected = true;
					} //synchronized(this)

				}

				log.debug("LocalPrincipal.authenticate() Exit (true)");
			} else {
				log.security("Authentication failed for principal : "
						+ getUsername() + " in realm : " + getRealm());
				log.debug("LocalPrincipal.authenticate() Exit (false)");
				isAuthenticated = false;
			}
		} finally {
			try
			{
				// A close failure is only logged and never changes the returned result.
				adSession.close();
			}
			catch (NamingException ne)
			{
				log.warn("Error closing connection after authenticating principal : " + getUsername());
				log.warn(ne.getMessage() + "\n\t\t" + ne.getExplanation());

			}
		}
		
		return isAuthenticated;
	}

	public void logOff() throws AAAException {
		// Only the flag is cleared. Collected groups and groupsCollected stay, so later membership
		// checks reuse them.
		isAuthenticated = false;
	}

	/**
	 * isMemberOfGroup Does the Principle represent a member if one of the
	 * groups in the groups vector. The base list of groups is the union of
	 * groups explicitly associated with this user from domain local and global
	 * scopes.
	 * 
	 * @param groups
	 *            - list of groups being tested
	 * @return - true if entity represents a principle that belongs to at least
	 *         one of the groups in the groups vector
	 * @exception
	 *            - when group list is null, or when group membership cannot
	 *            be resolved because ADLDS is unavailable
	 */
	public boolean isMemberOfGroup(Vector<String> groups)
			throws AAAException {
		boolean holdsInstanceOfGroup;

		if (null == groups) {
			// Send error message to the user
			String msg = "a null was passed to isMemberOfGroup";
			log.error(msg);
			// A null list is error code 2, unlike the single-group overload, which throws
			// NullPointerException.
			throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, msg);
		}

		if (false == groupsCollected) {
			log
					.debug("isMemberOfGroup called, but localGroups is not set yet! \n"
							+ "call authenticate(true) first");

			log.security("principal " + username
					+ " groups not collected. "
					+ "will authenticate and get groups to perform that");

			// The result is ignored. If authentication fails, groupsCollected stays false and the
			// scan below runs against whatever localGroups already holds.
			authenticate(true);

		}

		ListIterator<String> li = groups.listIterator();

		String screenedgrp;

		while (li.hasNext()) {

			screenedgrp = li.next();

			// Matching is case-insensitive and stops at the first hit. An empty groups vector
			// never matches.
			holdsInstanceOfGroup = this.containsIgnoreCase(localGroups,
					screenedgrp);
			if (holdsInstanceOfGroup) {
				// a match is found.
				log.info("Local Groups found a match with " + screenedgrp);
				return true;
			}
		} // loop comparing candidate groups with attainable groups

		//no match found - will check if
		//ADLDS was down or not.
		if (connectivityFailureOccured)
		{
			log.debug("ADLDS was flagged as failed - will try to reconnect with ADLDS");
			
			//expand groups with app groups
			int expanded = expandGroupsWithAppGroups();
			
			// While ADLDS stays unreachable, a non-match becomes exception code 5 instead of
			// false. False is returned only when ADLDS is not flagged as failed.
			if (connectivityFailureOccured) //still
			{
				log.debug("ADLDS is still flagged as failed ");
				throw new AAAException( AAAException.LDAP_ERROR,
											"Could not resolve group membership of " + getUsername() + " because ADLDS is unavailable");
			}
			
			// The second scan runs only when expansion returned a positive value.
			if (expanded > 0)
			{
			    li = groups.listIterator();
			    while (li.hasNext()) {

				    screenedgrp = li.next();

				    holdsInstanceOfGroup = this.containsIgnoreCase(localGroups, screenedgrp);

				    if (holdsInstanceOfGroup) {
					    // a match is found.

					    log.info("Local Groups found a match with "
							    + screenedgrp);
					    return true;
				    }
			    } // loop comparing candidate groups with attainable
			    // groups
			}
			
		} //do next iteration of find group if group collecting server is now up

		// No match found
		return false;
	} // bool method

	/**
	 * isMemberOfGroup Does the Principle represent a member of a group. The
	 * base list of groups is the union of groups explicitly associated with
	 * this user from the local and global scopes.
	 * 
	 * @param group
	 *            - name of group being tested
	 * @return - true if entity represents a member of this group. A null
	 *         group parameter causes a NullPointerException.
	 */
	public boolean isMemberOfGroup(String group) throws AAAException {

		if (null == group) {
			log.error("Null parameter passed in.");
			// Null here gives NullPointerException, not AAAException. The group is wrapped in a
			// one-element vector for the list overload.
			throw new NullPointerException();
		}

		Vector<String> groups = new Vector<String>();
		groups.add(group);
		return isMemberOfGroup(groups);

	}

} // class LocalPrincipal
