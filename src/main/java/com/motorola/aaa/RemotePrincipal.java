package com.motorola.aaa;

import com.motorola.adds.ActiveDirectorySession;
import com.sun.security.auth.callback.TextCallbackHandler;
import com.sun.security.auth.module.Krb5LoginModule;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * RemotePrincipal The remote principal represents a subject to be authenticated
 * against a KDC. If no subject is given, the user name and password are used
 * to log in via Kerberos.
 * 
 */
class RemotePrincipal extends AAAPrincipal {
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
	protected RemotePrincipal(String user, byte[] pw, String realm) {
		username = user;
		// The password is kept only encrypted, and the caller's array is zeroed, so pw must not be
		// reused after this returns.
		password = Encr.encrypt(pw);
		// Clear out password from memory
		Arrays.fill(pw, (byte) 0);
		// A null realm throws NullPointerException. The reference comparison warns whenever
		// normalising produced a different String instance.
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
	 * RemotePrincipal object from it
	 * 
	 * @param s
	 *            the actual subject
	 * @param princ
	 *            Principal to be used for instantiation (received from login
	 *            module)
	 */
	protected RemotePrincipal(Subject s, Principal princ) {
		subject = s;
		// Unlike LocalPrincipal, parse failures are only logged. Username and realm may stay null,
		// and the object is still built.
		try {
			username = parseOutUser(princ);
			realm = parseOutRealm(princ);
		} catch (AAAException e) {
			log.error("Failed to create RemotePrincipal");
			log.debug(e.StackTrace());
		}
	}

	/**
	 * authenticate method. Run in order to verify a user's credentials. will
	 * not load groups
	 * 
	 * @return - true if subject can be authenticated successfully authenticated
	 *         with group info query
	 * @throws - an
	 *             AAAException in case of technical problem with accessing the
	 *             KDC (i.e. Kerberos available)
	 */
	public boolean authenticate() throws AAAException {
		return authenticate(false);
	}

	/**
	 * authenticate method. Run in order to verify a user's credentials.
	 * parametrized approach loads the groups from a DC (Global groups). This is
	 * a significant performance hit when receiving a large group hierarchy
	 * structure.
	 * 
	 * @param getGroups -
	 *            true if user's groups should be resolved - otherwise the
	 *            groups will be resolved upon the call to isMemberOfGroup
	 * @return - true if subject can be authenticated successfully. Group
	 *         information will only be available if option is true, and if
	 *         authentication was successfull
	 * @throws - an
	 *             AAAException is thrown in case of technical problem with
	 *             accessing the KDC. (i.e. unauthorized access)
	 */
	public boolean authenticate(boolean getGroups) throws AAAException {
		try {
			// Kerberos login runs only when no subject is held; a held subject goes straight to
			// the AD session. A successful login stores its subject, so later calls skip Kerberos.
			if ((null == subject) && (false == authenticateViaKerberos())) {
				isAuthenticated = false;
				// When Kerberos login returns false, no AD session is created and false is
				// returned.
				log.error("authenticate InstantiationException");
			} else {
				// Create the ADSession for this Principle
				ActiveDirectorySession adSession = (ActiveDirectorySession) AAASession
						.getNewSession(this,
								AAASession.SESSION_TYPE_ADDS);
				log.debug("get new session completed.");

				// Try to open
				try {
					if (adSession.open())
					{
						// if you got here, it means you got past open() and the
						// author
						// call was successful
						isAuthenticated = true;

						if (getGroups) {
							synchronized (this) {
								// Groups are cleared
								localGroups.clear();
								// Populate the group list
								localGroups = adSession.getUserGroups(username,
										realm);
								// A -1 means ADLDS was unreachable. AD groups are kept, and
								// isMemberOfGroup retries the expansion while
								// connectivityFailureOccured is set.
								if ( expandGroupsWithAppGroups() == -1) //session has failed, will repeat if needed in isMemberOfGroup
								log.security("Groups for User " + getUsername()+ " Enumerated without ADLDS, due to ADLDS unavailability");

								strippedLocalGroups = adSession
										.stripNonADGroups(localGroups);

								// This is set even when expansion failed, so isMemberOfGroup will not
								// re-authenticate for groups.
								groupsCollected = true;
							} // synchronized(this)
						}
					} else {
						isAuthenticated = false;
						log.error("Authentication failed");
					}
				} finally {
					try {
						// Closed when loading the groups throws too. Close failures are only logged
						// and do not change the result.
						adSession.close();
					} catch (NamingException ne)
					{
						log.warn("Error closing connection after authenticating principal : "
								+ getUsername());
						log.warn(ne.getMessage() + "\n\t\t"
								+ ne.getExplanation());

					} // catch
				}
			} // krb5-subj-not null handshake
		} catch (LoginException aaaE) {
			isAuthenticated = false;
			log.error("LoginException caught at authenticate: "
					+ aaaE.getMessage());
			// LoginException becomes code 10. Other AAAExceptions pass through without resetting
			// isAuthenticated.
			throw new AAAException(AAAException.AUTHENTICATION_ERROR, aaaE);
		}
		log.debug("Remote principal returned authentication result: "
				+ isAuthenticated);
		return isAuthenticated;
	}

	/**
	 * authenticate by setting up a non batch login context and setting subject
	 */
	private boolean authenticateViaKerberos() throws LoginException {
		log.debug("authenticateViaKerberos");
		// Kerberos security
		if (null != username && null != password) {
			Map<String, Object> state = new HashMap<String, Object>();
			// The decrypted password goes into the shared state as a char array. useFirstPass
			// makes the module read it from there instead of prompting, clearPass has it cleared
			// after commit or abort, and storePass=false keeps it from being stored.
			state.put("javax.security.auth.login.password",
					new String(Encr.decrypt(password)).toCharArray());
			state.put("javax.security.auth.login.name", username + "@"
					+ realm.toUpperCase());
			state.put("java.security.krb5.realm", realm.toUpperCase());
			Map<String, Object> options = new HashMap<String, Object>();
			options.put("useFirstPass", "true");
			options.put("storePass", "false");
			options.put("clearPass", "true");
			Krb5LoginModule login = new Krb5LoginModule();
			// A fresh Subject, which commit fills with the Kerberos credentials. It is kept only
			// once the login has committed, so a failed login leaves no subject behind.
			Subject loginSubject = new Subject();
			login.initialize(loginSubject, new TextCallbackHandler(), state, options);
			// On bad credentials, login throws LoginException, which authenticate turns into code
			// 10.
			if (login.login()) {
				if (!(login.commit()))
					log
							.error("krb5: can't commit through username and password ");
				else {
					subject = loginSubject;
					return true;
				}
			} else {
				log
						.error("krb5: can't login through username and password ");
			}
		} else {
			log.error("authorize: subject is null and also username and password are null ");
		}
		return false;
	}

	/**
	 * logOff. Run in order to log off a subject
	 * 
	 */
	public void logOff() throws AAAException {
		// Only the flag is cleared. The subject and collected groups are kept.
		isAuthenticated = false;
	}

	/**
	 * isMemberOfGroup - Does the Principle represent a member if one of the
	 * groups in the groups vector. The base list of groups is the union of
	 * groups explicitly associated with this user from the local and global
	 * scopes.
	 * 
	 * @param groups - list of groups being
	 *            tested
	 * @return - true if subject represents a principal that belongs to at least
	 *         one of the groups in the groups vector
	 * @exception If 1 - 
	 *                groups is provided as null
	 *                2- group membership cannot be resolved because ADLDS
	 *                is unavailable.
	 */
	public boolean isMemberOfGroup(Vector<String> groups) throws AAAException 
	{
		boolean holdsInstanceOfGroup;

		if (null == groups) {
			// Send error message to the user
			String msg = "a null was passed to isMemberOfGroup";
			log.error(msg);
			// A null list is error code 2. The single-group overload throws NullPointerException
			// instead.
			throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, msg);
		}

		if (false == groupsCollected) {
			log.debug("isMemberOfGroup called, but localGroups is not set yet! \n"
							+ "call authenticate(true) first");

			log.security("principal " + username + " groups not collected. "
							+ "will authenticate and get groups to perform that");

			// The result is ignored. On failure, groupsCollected stays false and the scan uses the
			// current localGroups.
			authenticate(true);

		}

		ListIterator<String> li = groups.listIterator();

		String screenedgrp;

		while (li.hasNext()) 
		{

			screenedgrp = li.next();

			// Matching is case-insensitive and the first hit wins. An empty vector never matches.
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
			
			// If ADLDS is still unreachable, a non-match is exception code 5 rather than false.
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
	 * isMemeberOfGroup Does the Principle represent a member of a group. The
	 * base list of groups is the union of groups explicitly associated with
	 * this user from all scopes.
	 * 
	 * @param group
	 *            - name of group being tested
	 * @return - true if entity represents a member of this group. A null
	 *         group parameter causes a NullPointerException.
	 */
	public boolean isMemberOfGroup(String group) throws NullPointerException, AAAException {
		if (null == group) {
			log.error("Null parameter passed in.");
			// Null gives NullPointerException rather than AAAException. The group is wrapped in a
			// one-element vector.
			throw new NullPointerException();
		}
		Vector<String> groups = new Vector<String>();
		groups.add(group);
		return isMemberOfGroup(groups);
	}
} // RemotePrincipal class
