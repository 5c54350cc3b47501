/*
 * Implements AAANative on Linux: a native PAM check through the "jpam" library under one fixed
 * service name handles login, and reading /etc/group and /etc/passwd as text handles group
 * membership. isUserInGroup and getUserGroups merge secondary groups, where the user is listed in
 * a group line's member field, with the primary group mapped from the passwd group ID. Lookup
 * failures are logged at debug level and give empty sets or null, not exceptions.
 */
package com.garnera.wrs.security.AAA;

import com.motorola.aaa.AAALogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;

public class AAALinux implements AAANative {
  private static final String groupFilePath = "/etc/group";
  private static final String passwdFilePath = "/etc/passwd";
  private static final AAALogger log = new AAALogger("com.motorola.aaa.AAALinux");
  // Name of Linux shared library for AAA
  private static final String SHARED_LIBRARY_NAME = "jpam";
  // Service name for authentication
  private static final String SERVICE_NAME = "aaa-api";

  static {
    // A load failure is only logged, so the class still initializes, but a later call to the
    // native authenticate then throws UnsatisfiedLinkError.
    try {
      System.loadLibrary(SHARED_LIBRARY_NAME);
    } catch(UnsatisfiedLinkError ue) {
      log.error("Library file is not found: " + ue.getMessage());
    } catch(Exception e) {
      log.error("Exception found loading library");
      log.debug("Exception message : " + e.getMessage() + "\n" +
          com.motorola.aaa.AAAException.StackTrace(e));
    }
  }

  /**
   * Returns 0 on success; any other code is treated as failure by the wrapper below.
   */
  private native int authenticate(String serviceName,
                                  String userName,
                                  String pass,
                                  boolean debug);

  /**
   * The domain argument is unused; every login goes through the same service name.
   */
  @Override
  public boolean Authenticate(String domain, String userName, String pass) {
    // Native debug output follows whether this logger is at DEBUG level.
    boolean debug = log.isLoudEnough(Level.DEBUG);
    // Calls into the native library are serialized
    synchronized (AAALinux.class) {
      int authResult = authenticate(SERVICE_NAME, userName, pass, debug);
      // Only 0 is success; a return of 7, for example, gives false and logs the code.
      if (authResult == 0) {
        return true;
      }
      log.debug("Failed to authenticate user " + userName +
          ". PAM authenticate method returned: " + authResult);
      return false;
    }
  }

  @Override
  public boolean isUserInGroup(String domain, String userName, String group) {
    // Matching is exact and case-sensitive against names read from the group file.
    Set<String> userGroups = getUserGroups(userName);
    return userGroups.contains(group);
  }

  @Override
  public Set<String> getUserGroups(String userName) {
    // getSecondaryGroups returns a new mutable set, so the primary group can be added to it
    // directly; it is null when the user is not in passwd or the ID has no name.
    Set<String> groups = getSecondaryGroups(userName);
    String primaryGroup = getPrimaryGroup(userName);
    if (null != primaryGroup) {
      groups.add(primaryGroup);
    }
    return groups;
  }

  @Override
  public void Cleanup() {
    // TODO: what we can cleanup here?
    return;
  }

  /**
   * Reads lines of the form name:password:gid:members; "wheel:x:10:alice,bob" adds wheel for user
   * bob. An exception ends the scan but keeps the groups found so far.
   */
  public static Set<String> getSecondaryGroups(String userName) {
    Set<String> groups = new HashSet<>();
    try (FileReader fileReader = new FileReader(groupFilePath);
         BufferedReader groupsReader = new BufferedReader(fileReader);) {
      while (groupsReader.ready()) {
        String line = groupsReader.readLine();
        String[] tokens = line.split(":");
        String groupName = tokens[0];
        // A group with no members, such as "audio:x:29:", splits into three tokens because
        // trailing empty strings are dropped, so it is skipped.
        if (tokens.length > 3) {
          for (String userStr : tokens[3].split(",")) {
            if (userStr.equals(userName)) {
              groups.add(groupName);
              break;
            }
          }
        }
      }
    } catch (Exception ex) {
      log.debug("Exception thrown while searching for secondary group : " +
          ex.getLocalizedMessage());
    }
    return groups;
  }
  
  /**
   * "alice:x:1000:1000:..." matches user alice and resolves "1000" through groupIdToName. A
   * matching line with fewer than four fields throws inside the try and gives null.
   */
  public static String getPrimaryGroup(String userName) {
    String groupName = null;
    try (FileReader fileReader = new FileReader(passwdFilePath);
         BufferedReader passwdReader = new BufferedReader(fileReader);) {
      while (passwdReader.ready()) {
        String line = passwdReader.readLine();
        String[] tokens = line.split(":");
        String passwdUserName = tokens[0];
        if (passwdUserName.equals(userName)) {
          String groupId = tokens[3];
          groupName = groupIdToName(groupId);
          break;
        }
      }
    } catch (Exception ex) {
      log.debug("Exception thrown while searching for primary group : " +
          ex.getLocalizedMessage());
    }
    return groupName;
  }
  
  public static String groupIdToName(String groupId) {
    String groupName = null;
    // Only all-digit IDs are looked up; "" or "-1" skip the file and log that no name was found.
    if (groupId.matches("[0-9]+")) {
      try(FileReader fileReader = new FileReader(groupFilePath);
          BufferedReader groupsReader = new BufferedReader(fileReader);) {
        while (groupsReader.ready()) {
          String line = groupsReader.readLine();
          String[] tokens = line.split(":");
          if (groupId.equals(tokens[2])) {
            groupName = tokens[0];
            break;
          }
        }
      } catch (Exception ex) {
        log.debug("Exception thrown while converting group ID to name : " +
            ex.getLocalizedMessage());
      }
    }
    if (null == groupName) {
      log.debug("Cannot map groupId " + groupId + " to name");
    }
    return groupName;
  }
}
