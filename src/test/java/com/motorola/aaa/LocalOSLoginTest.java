/*
 * Tests the local OS realm local_os_auth: a password check for root, group lists compared with
 * AAALinux, refusal of an AD realm, and the rules for reading the group and passwd files. Setting
 * the local realm in @BeforeAll comes first, because which realm is local decides the principal
 * class getNewPrincipal makes and which realms it refuses.
 */
package com.motorola.aaa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.garnera.wrs.security.AAA.AAALinux;

/**
 * The local OS login, in a JVM of its own: the local realm local_os_auth, the password checked
 * through jpam and PAM (pam_wrapper with stubs/pam/passdb), the groups from /etc/group and
 * /etc/passwd.
 */
class LocalOSLoginTest {
	/**
	 * The password the PAM setup accepts for root.
	 */
	private static final String PASSWORD = "aaa-test-pw";

	@BeforeAll
	static void localRealmIsTheLocalOS() throws Exception {
		AAARealmInformation.setLocalHostRealm("local_os_auth");
	}

	@Test
	void rootLogsInWithItsGroupsAndMemberships() throws AAAException {
		AAAPrincipal p = AAAPrincipal.getNewPrincipal("root", PASSWORD.getBytes(), "local_os_auth");
		assertTrue(p instanceof LocalOSPrincipal);
		assertTrue(p.authenticate(true));
		Vector<String> groups = p.getGroups();
		assertTrue(groups.contains("root"));
		// The principal must report as many groups as AAALinux finds for root, which ties the
		// principal to that lookup.
		assertEquals(new AAALinux().getUserGroups("root").size(), groups.size());
		assertTrue(p.isMemberOfGroup("root"));
		assertFalse(p.isMemberOfGroup("no-such-group"));
		Vector<String> any = new Vector<String>();
		any.add("no-such-group");
		any.add("root");
		assertTrue(p.isMemberOfGroup(any));
		// An empty group name throws IllegalArgumentException, whereas an unknown name only gives
		// false.
		assertThrows(IllegalArgumentException.class, () -> p.isMemberOfGroup(""));
	}

	@Test
	void aWrongPasswordFails() throws AAAException {
		assertFalse(AAAPrincipal.getNewPrincipal("root", "wrong".getBytes(), "local_os_auth").authenticate(true));
		// An unknown user also gives false rather than an exception.
		assertFalse(AAAPrincipal.getNewPrincipal("nobody-here", PASSWORD.getBytes(), "local_os_auth").authenticate());
	}

	@Test
	void anADRealmIsRefused() {
		AAAException e = assertThrows(AAAException.class,
				() -> AAAPrincipal.getNewPrincipal("alice", "pw".getBytes(), "corp.example"));
		// The refusal message names the local OS realm.
		assertTrue(e.getMessage().contains(AAAPrincipal.LOCAL_AUTHENTICATION));
	}

	@Test
	void groupFileRules() throws Exception {
		assertEquals("root", AAALinux.getPrimaryGroup("root"));
		// Group ids are turned into names: 0 gives root, and a non-numeric id gives null.
		assertEquals("root", AAALinux.groupIdToName("0"));
		assertNull(AAALinux.groupIdToName("x"));
		assertNull(AAALinux.getPrimaryGroup("no-such-user"));
		assertTrue(AAALinux.getSecondaryGroups("no-such-user").isEmpty());
		// a member list of the real /etc/group, where the machine has one
		for (String line : Files.readAllLines(Paths.get("/etc/group"))) {
			String[] f = line.split(":");
			if (f.length > 3) {
				String member = f[3].split(",")[0];
				assertTrue(AAALinux.getSecondaryGroups(member).contains(f[0]));
				assertTrue(new AAALinux().getUserGroups(member).contains(f[0]));
			}
		}
	}
}
