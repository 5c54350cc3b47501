package com.garnera.wrs.security.AAA;

import java.util.Set;

/**
 * Platform-neutral AAA operations implemented by AAALinux and AAAWindows.
 */
public interface AAANative {
    /**
     * Authenticates the user in the given domain.
     *
     * @return true if the credentials were accepted
     */
    boolean Authenticate(String domain, String userName, String pass);

    /**
     * Checks whether the user is a member of the given group.
     */
    boolean isUserInGroup(String domain, String userName, String group);

    /**
     * Returns the groups the given user belongs to.
     */
    Set<String> getUserGroups(String username);

    /**
     * Releases resources held by this instance.
     */
    void Cleanup();
}
