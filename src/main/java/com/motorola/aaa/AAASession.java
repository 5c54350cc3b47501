package com.motorola.aaa;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertPathBuilderException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * AAASession - 	AAASession encapsulates the various session types utilized to
 * communicate with AD and  local (OS) authentication/authorization entities.
 * AAASession provides the abstract methods and technological independent 
 * methods required by AAA_API.
 * 
 */
public abstract class AAASession {

	private static AAALogger log = new AAALogger("com.motorola.aaa.AAASession");
	private static AAAEncryption encryptor = new AAAEncryption();
	/** ADS Session Type */
	public static final String SESSION_TYPE_ADDS     = "com.motorola.adds.ActiveDirectorySession";
	/** ADLDS Session Type */
	public static final String SESSION_TYPE_ADLDS    = "com.motorola.adds.ADLDSSession";
	/** Local Authentication Session Type */
	public static final String SESSION_TYPE_LOCAL_OS = "com.motorola.adds.LocalObSession";
	/**
	 * Registry of live sessions keyed by sessionId. getNewSession adds entries and closeSession
	 * removes them. Each Hashtable call is synchronized on its own.
	 */
	private static Hashtable<Double,AAASession> sessions = new Hashtable<Double,AAASession>();
	/** AAA internal user/group/realm abstraction */
	protected AAAPrincipal principal;
	/** Unique ID assigned to each session */
	protected double sessionId;
	/**
	 * Shared counter behind session ids. The id is the count after incrementing, so the first
	 * session gets 1.0 and the second 2.0.
	 */
	private static double numSessions = 0;
	/** Used to control non-AD group lookups for ADLDS sessions */
	protected static Vector<String> adldsNonADGroups = null;

	/**
	 * Closes all open sessions.
	 * @throws Exception
	 */
	public static void closeAllSessions() throws Exception{
		// The table lock is held for the whole walk, so other threads cannot put or remove entries
		// through the synchronized Hashtable methods meanwhile.
		synchronized(sessions){
			// A copy: each close() takes its session out of the table.
			Collection<AAASession>c = new Vector<AAASession>(sessions.values());
			Iterator<AAASession> li = c.iterator();
			while(li.hasNext()){
				li.next().close();
			}
		}//end synchronized
	}
	/**
	 * Static method that returns a new instance of a session type based on sessionType parameter.
	 * 
	 * @param p - Representation of Principal information.
	 * @param sessionType - Type of session to be created : Examples, SESSION_TYPE_ADDS, SESSION_TYPE_LOCAL_OS, SESSION_TYPE_ADLDS
	 * @return - New instance of AAASession type
	 * @throws AAAException
	 */
	
	public static AAASession getNewSession(AAAPrincipal p, String sessionType)throws AAAException{
		
		// create principal's session using default session type
		AAAPrincipal principal = p;
		AAASession session = null;
		Hashtable<String,Object> env = new Hashtable<String, Object>();
		
		if(p == null){
			log.security("Creating new session of type : " + sessionType);
		}else{
		    log.security("Creating new session of type : " + sessionType + " for user : " + p.getUsername());
		}
		
		// sessionType must not be null, because equalsIgnoreCase is called on it. AD sessions
		// require a principal, ADLDS allows none, and the local type builds no environment.
		if(sessionType.equalsIgnoreCase(SESSION_TYPE_ADDS)){
			if(principal == null){
				log.error("Cannot create new session. Principal is null for" + sessionType);
				throw new AAAException(AAAException.ILLEGAL_PARAM_ERROR, "Cannot create new session. Principal is null for" + sessionType);
			}
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		    env.put(Context.SECURITY_PRINCIPAL, principal.getUsername());
		    // if the subject object is null, use the digest auth instead of GSSAPI
		    if(null == principal.getSubject()){
		    	log.security("Configuring ActiveDirectorySession object with digest auth.");
				env.put(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
				env.put(Context.SECURITY_CREDENTIALS,encryptor.decrypt(principal.getPassword()));	
		    } else {
		    	log.security("Configuring ActiveDirectorySession object for GSSAPI auth");
		    	env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
		    }
			// Makes JNDI return objectSid as a byte array instead of a String, so the raw SID
			// bytes are not altered.
			env.put("java.naming.ldap.attributes.binary", "objectSid");
		}else if(sessionType.equalsIgnoreCase(SESSION_TYPE_ADLDS)){
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			// A null principal gives an anonymous bind with no SECURITY_PRINCIPAL set.
			if(principal == null){
				log.security("Configuring ADLDSSession object with anonymous bind.");
				env.put(Context.SECURITY_AUTHENTICATION, "none");
			} else if(null == principal.getSubject()) {
				log.security("Configuring ADLDSSession object with digest auth.");
				env.put(Context.SECURITY_PRINCIPAL, principal.getUsername());
				env.put(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
			    env.put(Context.SECURITY_CREDENTIALS, encryptor.decrypt(principal.getPassword()));		 
			} else{
				log.security("Configuring ADLDSSession object for GSSAPI auth");
				env.put(Context.SECURITY_PRINCIPAL, principal.getUsername());
				env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
			}
		}
		
		try {
			// The class is loaded by the exact name given. The branches below pick the constructor
			// signature, and it must match the arguments built above.
			Class<?> sessionClass = Class.forName(sessionType);
			if(sessionType.equalsIgnoreCase(SESSION_TYPE_ADDS)){
				// create session type object for ActiveDirectory
				Class<?>[] constructorParams = {AAAPrincipal.class,Hashtable.class};
				Constructor<?> sessionConstructor = sessionClass.getConstructor(constructorParams);
				session = (AAASession)sessionConstructor.newInstance(principal,env);
				log.info("Successful creation of ADSession object.");
			}
			else if(sessionType.equalsIgnoreCase(SESSION_TYPE_ADLDS)){
				// An anonymous ADLDS session uses the single-argument (Hashtable) constructor.
				if(principal == null){
					Class<?>[] constructorParams = {Hashtable.class};
					Constructor<?> sessionConstructor = sessionClass.getConstructor(constructorParams);
					session = (AAASession)sessionConstructor.newInstance(env);
				} else {
					Class<?>[] constructorParams = {AAAPrincipal.class, Hashtable.class};
					Constructor<?> sessionConstructor = sessionClass.getConstructor(constructorParams);
					session = (AAASession)sessionConstructor.newInstance(principal,env);
				}
				log.info("Successful creation of ADLDSSession object.");
			}
			else if(sessionType.equalsIgnoreCase(SESSION_TYPE_LOCAL_OS)){
				// create session object for LocalOS
				Class<?>[] constructorParams = {AAAPrincipal.class};
				Constructor<?> sessionConstructor = sessionClass.getConstructor(constructorParams);
				session = (AAASession)sessionConstructor.newInstance(principal);
				log.info("Successful creation of LocalObSession object.");
			}
			else{
				log.fatal("Attempt to create unrecognized session type : " + sessionType);
				log.fatal("Only supported types : ActiveDirectorySession,LocalObSession,ADLDSSession");
				throw new AAAException("Attempting to create unrecognized connection type : " + sessionType);
			}
			// The id is assigned before the session is registered, because the registry key is the
			// id. The counter is shared by all sessions, so it is guarded by the class lock.
			synchronized(AAASession.class){
				numSessions += 1;
				session.sessionId = numSessions;
				log.debug("New session id is : " + session.sessionId);
			}
			sessions.put(Double.valueOf(session.sessionId), session);
		} catch (ClassNotFoundException e) {
			log.fatal("ClassNotFoundException in getNewSession() " + e.getMessage());
			log.debug(AAAException.StackTrace(e));
			throw new AAAException(AAAException.CONFIGURATION_ERROR, e);
		} catch (NoSuchMethodException e) {
			log.fatal("NoSuchMethodException in getNewSession() " + e.getMessage());
			log.debug(AAAException.StackTrace(e));
			throw new AAAException(AAAException.CONFIGURATION_ERROR, e);
		} catch (InstantiationException e) {
			log.fatal("InstantiationException in getNewSession() " + e.getMessage());
			log.debug(AAAException.StackTrace(e));
			throw new AAAException(AAAException.CONFIGURATION_ERROR, e);
		} catch (IllegalAccessException e) {
			log.fatal("IllegalAccessException in getNewSession() " + e.getMessage());
			log.debug(AAAException.StackTrace(e));
			throw new AAAException(AAAException.CONFIGURATION_ERROR, e);
		} catch (InvocationTargetException e) {
			log.fatal("InvocationTargetException in getNewSession() " + e.getMessage());
			log.debug(AAAException.StackTrace(e));
			throw new AAAException(AAAException.CONFIGURATION_ERROR, e);
		}
		return session; 	
	}
	
	/**
	 * Perform connect and bind to AD Domain Controller.
	 * @param connEnv - Custom environment for bind
	 * @param dcAddress - Domain Controller IP Address
	 * @return - Initial Directory Context if successful, otherwise null
	 */
	protected LdapContext wrapInitDirCtx(Hashtable<String,Object> connEnv, String dcAddress)throws AAAException {
		// Outcomes: a context on success; code 10 for an authentication failure; code 12 for a
		// certificate-path failure; code 3 for an unsupported authentication mechanism; null for
		// other connection failures.
		LdapContext dirContext = null;
		try{
			// The caller's map is modified in place, so it keeps this URL after the call.
			connEnv.put(Context.PROVIDER_URL, dcAddress);
			log.debug("LDAP Connection url : " + dcAddress);
			dirContext = new InitialLdapContext(connEnv,null);
			
		} catch(AuthenticationException aue){
			log.error("Failed to authenticate successfully during LDAP connection to " + dcAddress + " as user : " + (null == getAAAPrincipal() ? "anonymous" : getAAAPrincipal().getUsername()));
			log.debug(aue.toString(true));
			log.debug(AAAException.StackTrace(aue));
			throw new AAAException(AAAException.AUTHENTICATION_ERROR, aue);
		}catch(CommunicationException ce){		
			// Walks the cause chain. Each level is matched first by message text, then by
			// exception type.
			Throwable nestedEx = ce;			
			// examine the exception and its cause to look for one with the common cert path error message text
			while (nestedEx != null) {		
				if (nestedEx.getMessage() != null && nestedEx.getMessage().toLowerCase().contains("unable to find valid certification path to requested target")) {
					throw new AAAException(AAAException.CERTIFICATE_ERROR, (Exception)nestedEx, "Certificate error - Probably ROOT CA Cert is not installed in Java KeyStore");
				}							
				if (nestedEx instanceof CertPathBuilderException) {
					// in case the text message ever changes, it's safe to assume that any CertPathBuilderException will
					//  be cause by a certificate error					
					log.warn("suspected certificate error (even though the expected error message was not found)");
					log.debug(AAAException.StackTrace((Exception)nestedEx));
					throw new AAAException(AAAException.CERTIFICATE_ERROR, (Exception)nestedEx, "Certificate error - Probably ROOT CA Cert is not installed in Java KeyStore");
				}				
				nestedEx = nestedEx.getCause();		
			}			
			// Not rethrown. dirContext is still null here, so the method returns null like other
			// connection failures.
			log.warn("Communication exception occurred: " + ce.getMessage() + " Cause: " + ce.getCause());
			log.debug(AAAException.StackTrace(ce));			
		} catch(NamingException e){
			if (e instanceof AuthenticationNotSupportedException) {
				// special handling of AuthenticationNotSupportedException, because the err message must be customer friendly
				// the AuthenticationNotSupportedException exception is treated as the Domain Controller
				//    disallowing unsecure connections
				if (connEnv.get(Context.SECURITY_PROTOCOL) != "ssl") {
					log.security("Binding refused to " + dcAddress + " due to non-ssl attempt");
					log.error(dcAddress + " Does not allow unsecure connection. Try to configure and use SSL");
					throw new AAAException(AAAException.CONFIGURATION_ERROR, e, dcAddress + " Does not allow unsecure connection. Try to configure and use SSL");
				}
			}
			// An authentication failure wrapped inside another NamingException is still reported
			// as code 10.
			if (e.getRootCause() instanceof AuthenticationException) {
				log.error("Failed to authenticate successfully during LDAP connection to " + dcAddress + " as user: " + (null == getAAAPrincipal() ? "anonymous" : getAAAPrincipal().getUsername()));
				log.debug(e.toString(true));
				log.debug(AAAException.StackTrace(e));
				throw new AAAException(AAAException.AUTHENTICATION_ERROR, e);
			} else {
				log.error("Failed to connect to domain controller : " + dcAddress);
				// Log the features of the JNDI interface exception
				log.debug("JNDI interface exception.");
				log.debug("Portion of name successfully resolved : " + e.getResolvedName());
				log.debug("Remaing name, not successfully resolved : " + e.getRemainingName());
				log.debug("Low level exception explanation: " + e.getExplanation());
				log.debug("Low level exception message : " + e.getMessage());
				log.info("If other DCs are known to API, will attempt connection to those.");
				log.debug(AAAException.StackTrace(e));
				// null tells the caller to try another known domain controller.
				return null;
			}
		}		
		return dirContext;
	}
	/**
	 * Return the AAAPrincipal
	 * @return - The principal of this session
	 */
	public AAAPrincipal getAAAPrincipal(){
		return principal;
	}
	/**
	 * Perform session open.
	 * @return - Operation status
	 */
	public abstract boolean open() throws AAAException;
	
	/**
	 * Perform session close operations.
	 * @throws NamingException
	 */
	public abstract void close()throws NamingException;	
	
	/**
	 * Retrieve the group membership for the passed in user. 
	 * @param user - User
	 * @param realmName - Realm the user belongs
	 * @return - A Vector of group names.
	 * @throws AAAException
	 */
	public abstract Vector<String> getUserGroups(String user, String realmName) throws AAAException;
	
	/**
	 * Retrieves the DirectorySearch results
	 * @param baseDN - the context for the search
	 * @param attrNames - the attributes to return
	 * @param filter - filters objects to search
	 * @return set of objects
	 */
    public abstract NamingEnumeration<SearchResult> search(String baseDN, String[] attrNames,String filter) throws AAAException;
    
    /**
     * Closes the session.
     * @param session - AAASession to close.
     */
	protected static void closeSession(AAASession session){
		// The principal is null for anonymous ADLDS sessions, so only the id is logged for them.
		if(null != session.getAAAPrincipal()){
			log.security("Closing session for user : " + session.getAAAPrincipal().getUsername() + " in realm : " + session.getAAAPrincipal().getRealm());
		}
		log.security("Removing session Id of : " + session.sessionId + " from sessions list.");
		sessions.remove(Double.valueOf(session.sessionId));
	}
}
