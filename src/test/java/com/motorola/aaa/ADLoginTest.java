/*
 * Tests logging in a corp.example user against the directory after a single @BeforeAll join. It
 * covers the password check, passing over a domain controller that can't be reached, and group
 * expansion through nested, primary and ADLDS groups. Each test makes its own principal through
 * CorpRealm.login, so the only state the tests share is what join sets.
 */
package com.motorola.aaa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A local-realm AD user over LDAPS, its groups and ADLDS authorization groups. */
class ADLoginTest {

	@BeforeAll
	static void join() throws Exception {
		// The host address set here ranks dc2 first, so the first login in this JVM tries that
		// dead DC.
		CorpRealm.join();
	}

	@Test
	void passwordLoginFailsOverPastTheDeadDC() throws Exception {
		// The name is given with a capital letter but is expected back from getUsername as alice.
		AAAPrincipal alice = CorpRealm.login("Alice", "alice-pw");
		assertTrue(alice instanceof LocalPrincipal);
		assertTrue(alice.authenticate());
		assertEquals("alice", alice.getUsername());
		RealmDCs dcs = AAARealmInformation.getDomainControllers("corp.example");
		// Index 0 is dc2, the nearest DC by address. A status of true means the login marked it
		// bad and moved the current DC to ucs-dc01.ucs, which is second in the list.
		assertTrue(dcs.getRealmDCs().get(0).getDCStatus(), "dc2 was tried and marked bad");
		assertEquals("ucs-dc01.ucs", dcs.getCurrentDC().hostName());
	}

	@Test
	void aWrongPasswordGivesFalse() throws Exception {
		// A wrong password and an unknown user both give false, not an exception. The local OS
		// realm name is refused outright, because the local realm here is an AD realm.
		assertFalse(CorpRealm.login("alice", "wrong").authenticate(true));
		assertFalse(CorpRealm.login("nobody", "x").authenticate());
		AAAException e = assertThrows(AAAException.class,
				() -> AAAPrincipal.getNewPrincipal("alice", "pw".getBytes(), AAAPrincipal.LOCAL_AUTHENTICATION));
		assertTrue(e.getMessage().contains("Local OS Auth is not supported"));
	}

	@Test
	void groupsNestedPrimaryAndADLDSExpanded() throws Exception {
		AAAPrincipal alice = CorpRealm.login("alice", "alice-pw");
		assertTrue(alice.authenticate(true));
		// Engineers directly, Staff through Engineers, Domain Users as primary group, Auditors
		// through the ADLDS group Engineers; AppViewers and AppEditors are not AD groups
		assertEquals(new HashSet<String>(Arrays.asList("Engineers", "Staff", "Domain Users", "Auditors")),
				new HashSet<String>(alice.getGroups()));
		// Group names are matched without regard to letter case. The ADLDS authorization groups
		// count for isMemberOfGroup even though getGroups leaves them out.
		assertTrue(alice.isMemberOfGroup("appviewers"));
		assertTrue(alice.isMemberOfGroup("AppEditors"), "Engineers -> Auditors -> AppEditors");
		assertFalse(alice.isMemberOfGroup("Operators"));
		// A vector asks whether the user is in any of its groups. An empty vector gives false, and
		// null raises error code 2.
		assertTrue(alice.isMemberOfGroup(new Vector<String>(Arrays.asList("Operators", "Staff"))));
		assertFalse(alice.isMemberOfGroup(new Vector<String>()));
		assertEquals(2, assertThrows(AAAException.class, () -> alice.isMemberOfGroup((Vector<String>) null)).getErrorCode());
		alice.logOff();
		// Membership can still be read after logOff.
		assertTrue(alice.isMemberOfGroup("Staff"));
	}

	@Test
	void groupsCollectedLazily() throws Exception {
		AAAPrincipal bob = CorpRealm.login("bob", "bob-pw");
		// No groups are loaded before authenticate, so the list is empty. They are gathered by the
		// first successful authenticate, even without the true flag.
		assertTrue(bob.getGroups().isEmpty());
		assertTrue(bob.authenticate());
		assertEquals(new HashSet<String>(Arrays.asList("Operators", "Domain Users")), new HashSet<String>(bob.getGroups()));
		assertTrue(bob.isMemberOfGroup("Parade"), "through the ADLDS group operators, named in another letter case");
	}
}
