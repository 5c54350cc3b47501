package com.motorola.aaa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * In a JVM of its own: AD on the clear port, ADLDS over LDAPS to a certificate this JVM does not
 * trust, so ADLDS cannot be reached.
 */
class AdldsDownTest {

	@BeforeAll
	static void join() throws Exception {
		CorpRealm.join();
	}

	@Test
	void groupsNeedADLDS() throws Exception {
		AAAPrincipal alice = CorpRealm.login("alice", "alice-pw");
		assertTrue(alice.authenticate());
		assertEquals(5, assertThrows(AAAException.class, () -> alice.authenticate(true)).getErrorCode());
		assertEquals(5, assertThrows(AAAException.class, () -> alice.isMemberOfGroup("Engineers")).getErrorCode());
	}
}
