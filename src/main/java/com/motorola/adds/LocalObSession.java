/*
 * Authenticates the principal against the local operating system through a native helper chosen
 * from os.name. The constructor records the host name and picks the Linux or Windows helper. open
 * decrypts the principal's password and authenticates with the host name as the domain. The
 * resulting isAuthenticated flag gates isUserInGroup, so open must succeed first. close runs
 * closeSession and the helper's Cleanup, and finalize also calls close.
 */
package com.motorola.adds;

import com.garnera.wrs.security.AAA.AAALinux;
import com.garnera.wrs.security.AAA.AAANative;
import com.garnera.wrs.security.AAA.AAAWindows;
import com.motorola.aaa.AAAEncryption;
import com.motorola.aaa.AAAException;
import com.motorola.aaa.AAALogger;
import com.motorola.aaa.AAAPrincipal;
import com.motorola.aaa.AAASession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ConcurrentModificationException;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

public class LocalObSession extends AAASession {
    protected AAALogger log = new AAALogger(this.getClass().getName());

    /**
     * Host name of this machine, passed to the native helper as the domain.
     */
    private String localOsDomain = null;
    /**
     * Set only by open; stays false until a successful authentication.
     */
    private boolean isAuthenticated = false;
    private AAANative localAAA;

    /* Constructor for passing principal object */
    public LocalObSession(AAAPrincipal p) throws AAAException {
        principal = p;
        try {
            // The host name, not a directory domain, becomes the domain for every native call.
            localOsDomain = InetAddress.getLocalHost().getHostName();
            log.info("Setting local os hostname to : " + localOsDomain);
        } catch (UnknownHostException e) {
            log.fatal("Couldn't find IP address for the local machine.");
            throw new AAAException(AAAException.CONFIGURATION_ERROR, e);
        }
        // Lowercasing makes the match case-insensitive, so "Linux" or "Windows 10" both match; any
        // other system fails construction.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.matches("(.*)linux(.*)")) {
            localAAA = new AAALinux();
        } else if (os.matches("(.*)windows(.*)")) {
            localAAA = new AAAWindows();
        } else {
            throw new AAAException(AAAException.CONFIGURATION_ERROR,
                    "Not supported operating system for local authentication: " + os);
        }
    }

    @Override
    public void close() {
        log.info("Closing local session for : " + principal.getUsername());

        try {
            AAASession.closeSession(this);
            localAAA.Cleanup();
        } catch (ConcurrentModificationException ce) {
            log.warn("Concurrency exception thrown while closing local session : " + ce.getMessage());
        }
    }

    @Override
    public void finalize() {
        close();
    }

    @Override
    public boolean open() throws AAAException {
        log.debug("Creating new local session for user : " + principal.getUsername());

        AAAEncryption enc = new AAAEncryption();
        // The stored password is decrypted only here, just for this call.
        isAuthenticated = localAAA.Authenticate(localOsDomain, principal.getUsername(),
                new String(enc.decrypt(principal.getPassword())));

        if (isAuthenticated) {
            log.security("User : " + principal.getUsername() + " authenticated successfully.");
        } else {
            // A failed login closes the session at once, so close can run again later from
            // finalize.
            close();
        }

        return isAuthenticated;
    }
    
    @Override
    public Vector<String> getUserGroups (
            String user, String realmName)
            throws AAAException {
        Vector<String> groups = new Vector<>();
        // The user and realmName arguments are not used; groups are those of the principal's user.
        groups.addAll(localAAA.getUserGroups(principal.getUsername()));

        return groups;

    }


    @Override
    public NamingEnumeration<SearchResult> search(String realm,  String [] attFilter, String filter)
	    throws AAAException {
	// Callers receive null, not an empty enumeration.
	return null;
    }

    /*
     *  Helper function to check if user is in group. This isn't general enough for extending AAAsession.
     */
    public boolean isUserInGroup(String group) throws AAAException {

        // An empty or null group gives false without checking authentication.
        if (null == group || group.equalsIgnoreCase("")) {
            log.error("Empty or null group parameter passed in checking if user is in group.");
            return false;
        }

        if (!isAuthenticated) {
            log.error("Attempting operation before user has been authenticated.");
            throw new AAAException(AAAException.AUTHENTICATION_ERROR, "User wasn't previously authenticated");
        }

        log.debug("Checking if " + principal.getUsername() + " is a member of " + group);
        // Membership is checked for the principal's user on this host.
        return localAAA.isUserInGroup(localOsDomain, principal.getUsername(), group);
    }
}
