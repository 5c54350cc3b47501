/*
 * Implements AAANative on Windows through static native methods in two libraries, using
 * ".amd64"-suffixed library names on 64-bit JVMs. The instance's ticket handle is passed to native
 * Authenticate and then to isUserInGroup, so group checks use whatever that handle holds. Cleanup
 * releases it and sets the field to null. Native AAAExceptions are logged and turned into false or
 * ignored, and getUserGroups is not backed by native code.
 */
package com.garnera.wrs.security.AAA;

import com.motorola.aaa.AAALogger;

import java.util.HashSet;
import java.util.Set;

public class AAAWindows implements AAANative {
    protected final static AAALogger log = new AAALogger("com.motorola.aaa.AAAWindows");
    
    static {
        try {
        	// check arch
    		String arch = System.getProperty("os.arch").toLowerCase();
    		String suffix = "";
    		// With os.arch "amd64", this loads "AAA.amd64" and then "AAAWindows.amd64"; with
    		// "x86", it loads "AAA" and "AAAWindows".
    		if(arch.equals("x86_64") || arch.equals("amd64")) {
    	    	suffix = ".amd64";
    		}
            // If this load fails, the second is not attempted, because control jumps to a catch.
            System.loadLibrary("AAA" + suffix);
            System.loadLibrary("AAAWindows" + suffix);
        } catch(SecurityException se) {
            log.error("SecurityException: can't loading of the specified dynamic library");
        } catch(UnsatisfiedLinkError ue) {
            log.error("Library files is not found: " + ue.getMessage());
        } catch(Exception e) {
            log.error("Exception found loading library");
            log.debug("Exception message : " + e.getMessage() + "\n" +
                      com.motorola.aaa.AAAException.StackTrace(e));
        }
    }
    
    /**
     * This is null after Cleanup, so later calls pass null to native code.
     */
    private AAATicketHandle handle = null;
    public AAAWindows() {
        handle = new AAATicketHandle();
    }
    
    public static native boolean isProcessUserInGroup(String domain, String group) throws AAAException;
    /**
     * These static overloads share names with the interface methods; the wrappers below pick them
     * by argument count.
     */
    public static native boolean Authenticate(String domain, String userName, String pass, AAATicketHandle handle) throws AAAException;
    public static native boolean isUserInGroup(AAATicketHandle handle, String domain, String group) throws AAAException;
    public static native boolean Cleanup(AAATicketHandle handle) throws AAAException;
    
    @Override
    public boolean Authenticate(String domain, String userName, String pass) {
        try {
            return Authenticate(domain, userName, pass, handle);
        } catch(AAAException e) {
            log.error("Error encountered while attempting to authenticate user : " + e.getMessage());
            return false;
        }
    }
    
    @Override
    public boolean isUserInGroup(String domain, String userName, String group) {
        try {
            return isUserInGroup(handle, domain, group);
        } catch(AAAException e) {
            log.error("Error encountered while attempting to suthorize user : " + e.getMessage());
            return false;
        }
    }
    
    @Override
    public Set<String> getUserGroups(String username) {
        // TODO: implement this method in future, this can be usefull in general case
        return new HashSet<String>();
    }
    
    @Override
    public void Cleanup() {
        // The finally block clears the handle even when native Cleanup throws, so a second Cleanup
        // passes null.
        try {
            Cleanup(handle);
        } catch(AAAException e) {
            log.warn("Exception caught while closing local session with message : " + e.getMessage());
        } finally {
            handle = null;
        }
    }
}
