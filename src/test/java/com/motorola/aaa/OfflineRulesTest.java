/*
 * Checks rules that need no directory or network: encryption round trips, the parts of the version
 * string, and how session classes and session ids are handled. It also covers the legacy attribute
 * files, AAAException codes and messages, turning realm names into DNs, and the parameter checks
 * of getNewPrincipal.
 */
package com.motorola.aaa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import org.junit.jupiter.api.Test;

/**
 * Offline rules: encryption, the version, session refusal and ids, the legacy attribute files,
 * errors, the local realm and principal refusals.
 */
class OfflineRulesTest {

	@Test
	void encryptionRoundTripsWithTheBuiltInAndTheDynamicKey() {
		AAAEncryption enc = new AAAEncryption();
		byte[] clear = "s3cret-Passw0rd".getBytes();
		byte[] builtIn = enc.encrypt(clear);
		// The cipher text must differ from the clear text and must decrypt back to it.
		assertFalse(java.util.Arrays.equals(clear, builtIn));
		assertArrayEquals(clear, enc.decrypt(builtIn));

		// The flag is static and applies to every AAAEncryption, so it is reset in finally to keep
		// other tests on the built-in key.
		AAAEncryption._USE_GENERIC_KS = true; // encryption.dynamic=TRUE
		try {
			byte[] dynamic = enc.encrypt(clear);
			// The other key gives different cipher text for the same input.
			assertFalse(java.util.Arrays.equals(builtIn, dynamic));
			assertArrayEquals(clear, enc.decrypt(dynamic));
		} finally {
			AAAEncryption._USE_GENERIC_KS = false;
		}
	}

	@Test
	void version() {
		AAAVersion v = new Version();
		// R07.00.07 splits into build type R, major 7, minor 0 and build 7.
		assertEquals("R07.00.07", v.version());
		assertEquals(7, v.major());
		assertEquals(0, v.minor());
		assertEquals(7, v.build());
		assertEquals("R", v.buildType());
	}

	@Test
	void unknownSessionTypeIsRefused() {
		// A class that exists but is not a session type gets the unrecognized message. A class
		// that does not exist gets error code 3.
		AAAException e = assertThrows(AAAException.class, () -> AAASession.getNewSession(null, "java.lang.String"));
		assertTrue(e.getMessage().contains("unrecognized"));
		assertEquals(3, assertThrows(AAAException.class,
				() -> AAASession.getNewSession(null, "com.motorola.adds.NoSuchSession")).getErrorCode());
	}

	@Test
	void sessionsMadeAtOnceGetTheirOwnIds() throws Exception {
		// Quiets the session logger for the 50000 creations; setLevel(null) afterwards lets it
		// inherit its level again.
		Logger.getLogger("com.motorola.aaa.AAASession").setLevel(Level.ERROR);
		Set<Double> ids = ConcurrentHashMap.newKeySet();
		// Two threads each make 25000 ADLDS sessions at the same time. Finding 50000 distinct ids
		// in the concurrent set means no two creations were given the same id.
		Runnable make = () -> {
			for (int i = 0; i < 25000; i++)
				try {
					ids.add(AAASession.getNewSession(null, AAASession.SESSION_TYPE_ADLDS).sessionId);
				} catch (AAAException e) {
					throw new IllegalStateException(e);
				}
		};
		Thread other = new Thread(make);
		other.start();
		make.run();
		other.join();
		// Releases all the sessions made here so they don't outlive the test.
		AAASession.closeAllSessions();
		Logger.getLogger("com.motorola.aaa.AAASession").setLevel(null);
		assertEquals(50000, ids.size());
	}

	@Test
	void legacyAttributeFiles() throws AAAException {
		// The legacy reader returns bare values, without the syntax= prefix that
		// AAAConfig.getUserAttributesValue keeps.
		Hashtable<Object, Object> attrs = AAAUserAttribute.getUserAttributesValue();
		assertEquals("AAA service account", attrs.get("description"));
		assertEquals("UnicodeString", AAAUserAttribute.getAttributesSyntax("description"));
		// An attribute with no syntax entry gives null.
		assertNull(AAAUserAttribute.getAttributesSyntax("nonexistent"));
	}

	@Test
	void exceptionCodesAndMessages() {
		AAAException e = new AAAException(AAAException.LDAP_ERROR);
		assertEquals(5, e.getErrorCode());
		assertEquals("LDAP Error", e.getMessage());
		// An unknown code falls back to a fixed message, and an exception made from a message
		// alone gets GENERAL_ERROR.
		assertEquals("AAAException without error message", new AAAException(99).getMessage());
		assertEquals(AAAException.GENERAL_ERROR, new AAAException("text").getErrorCode());
		assertEquals("Certificates Error", AAAException.getErrorMsg(12));
		// StackTrace returns the trace as text, which names this test class.
		assertTrue(e.StackTrace().contains("OfflineRulesTest"));
	}

	@Test
	void realmToDistinguishedName() {
		assertEquals("DC=corp,DC=example", AAARealmInformation.getBaseDN("corp.example"));
		// A trailing dot is dropped and each label becomes a DC= part, so corp.example gives
		// DC=corp,DC=example. A blank name gives an empty DN, and null throws.
		assertEquals("DC=corp,DC=example", AAARealmInformation.getBaseDN("corp.example."));
		assertEquals("", AAARealmInformation.getBaseDN(" "));
		// Returns only the first label; a name without dots is returned whole.
		assertEquals("corp", AAARealmInformation.getFirstDNFromRealm("corp.example"));
		assertEquals("single", AAARealmInformation.getFirstDNFromRealm("single"));
		assertThrows(NullPointerException.class, () -> AAARealmInformation.getBaseDN(null));
	}

	@Test
	void newPrincipalRefusesNullAndEmptyParameters() {
		assertTrue(assertThrows(AAAException.class,
				() -> AAAPrincipal.getNewPrincipal("u", "p".getBytes(), null)).getMessage().contains(" realm "));
		assertTrue(assertThrows(AAAException.class,
				() -> AAAPrincipal.getNewPrincipal(null, "p".getBytes(), "r")).getMessage().contains(" username "));
		assertTrue(assertThrows(AAAException.class,
				() -> AAAPrincipal.getNewPrincipal("u", null, "r")).getMessage().contains(" password "));
		// With all three parameters empty, one message names every bad parameter, not just the
		// first.
		String empty = assertThrows(AAAException.class,
				() -> AAAPrincipal.getNewPrincipal("", new byte[0], "")).getMessage();
		assertTrue(empty.contains(" realm ") && empty.contains(" password ") && empty.contains(" username "));
	}
}
