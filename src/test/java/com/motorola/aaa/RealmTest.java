/*
 * Tests realm discovery and domain controller handling after joining corp.example. It covers the
 * realms found in DNS, the order of the DCs, refusals with error code 8, adding remote realms, and
 * marking DCs bad and voting a new current one.
 */
package com.motorola.aaa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Realm discovery, the local and remote realms and their DCs, against the DNS and LDAP
 * stand-ins.
 */
class RealmTest {

	@BeforeAll
	static void join() throws Exception {
		CorpRealm.join();
	}

	/**
	 * Collects host names in list order so the whole order can be compared as one string.
	 */
	private static Vector<String> names(RealmDCs dcs) {
		Vector<String> names = new Vector<String>();
		for (DCInfo dc : dcs.getRealmDCs())
			names.add(dc.hostName());
		return names;
	}

	/**
	 * Finds a DC by its exact host name, or returns null.
	 */
	private static DCInfo dc(RealmDCs dcs, String name) {
		for (DCInfo dc : dcs.getRealmDCs())
			if (dc.hostName().equals(name))
				return dc;
		return null;
	}

	@Test
	void realmsFromTheADDNRecord() throws AAAException {
		// The result of the first call is discarded; calling twice shows whether a repeat call
		// adds realms again.
		AAARealmInformation.getActiveDirectoryDomains();
		Vector<String> realms = AAARealmInformation.getActiveDirectoryDomains();
		assertTrue(realms.contains("corp.example"));
		assertTrue(realms.contains("remote.example"));
		assertEquals(2, realms.size(), "a second call repeats no realm");
	}

	@Test
	void localRealmDCsOrderedByProximityWithTheUcsDCSecond() throws AAAException {
		assertEquals("corp.example", AAARealmInformation.getLocalHostRealm());
		// Mixed case and a trailing space still find corp.example, so the name is trimmed and
		// compared without regard to case.
		RealmDCs dcs = AAARealmInformation.getDomainControllers("Corp.Example ");
		// dc2 shares 3 bytes, dc1 1; dc3 and ucs-dc01.ucs differ in the third byte: 0
		assertEquals("[dc2.corp.example, ucs-dc01.ucs, dc1.corp.example, dc3.corp.example]", names(dcs).toString());
		assertEquals(3, dc(dcs, "dc2.corp.example").proximity());
		assertEquals(1, dc(dcs, "dc1.corp.example").proximity());
		assertEquals(0, dc(dcs, "dc3.corp.example").proximity());
		assertEquals("127.10.9.14", dc(dcs, "ucs-dc01.ucs").ipAddrStr());
		assertNotNull(AAARealmInformation.getCurrentDC(AAAConfig.getConfigValue(AAAConfig.LOCAL_REALM)));
	}

	@Test
	void localRealmRefusals() {
		// A blank name, a realm already added as remote, the local realm in another case, and an
		// unknown realm all give error code 8.
		assertEquals(8, assertThrows(AAAException.class, () -> AAARealmInformation.setLocalHostRealm(" ")).getErrorCode());
		assertEquals(8, assertThrows(AAAException.class,
				() -> AAARealmInformation.setLocalHostRealm("remote.example")).getErrorCode());
		assertEquals(8, assertThrows(AAAException.class, () -> AAARealmInformation.addRemoteRealm("CORP.example")).getErrorCode());
		assertEquals(8, assertThrows(AAAException.class, () -> AAARealmInformation.getDomainControllers("unknown.example")).getErrorCode());
	}

	@Test
	void remoteRealm() throws AAAException {
		// Adding the same realm in two letter cases keeps a single lower-case entry.
		AAARealmInformation.addRemoteRealm("Remote.Example");
		AAARealmInformation.addRemoteRealm("remote.example");
		assertEquals(1, AAARealmInformation.getRemoteHostRealm().stream().filter("remote.example"::equals).count());
		assertEquals("[dc1.remote.example]", names(AAARealmInformation.getDomainControllers("remote.example")).toString());
		// null throws NullPointerException, while empty or blank names give error code 8 and are
		// not stored.
		assertThrows(NullPointerException.class, () -> AAARealmInformation.addRemoteRealm(null));
		assertEquals(8, assertThrows(AAAException.class, () -> AAARealmInformation.addRemoteRealm("")).getErrorCode());
		assertEquals(8, assertThrows(AAAException.class, () -> AAARealmInformation.addRemoteRealm("   ")).getErrorCode());
		assertFalse(AAARealmInformation.getRemoteHostRealm().contains(""));
	}

	@Test
	void deadDCIsPassedOverAndRecheckedAfterItsExpiry() throws AAAException {
		RealmDCs dcs = AAARealmInformation.getDomainControllers("corp.example");
		DCInfo dead = dc(dcs, "dc2.corp.example"), ucs = dc(dcs, "ucs-dc01.ucs"), dc1 = dc(dcs, "dc1.corp.example");
		// updateDCStatus returns true for dc2, which is down, and false for dc1, which answers.
		// updateAllDCStatus then refreshes the status of every DC in the list.
		assertTrue(dead.updateDCStatus());
		assertFalse(dc1.updateDCStatus());
		dcs.updateAllDCStatus();
		assertTrue(dead.getDCStatus());
		assertFalse(ucs.getDCStatus());

		// With an expiry of 0 ms, dc2's dead mark counts as expired, so dc2 is checked again,
		// found still dead, and ucs-dc01.ucs stays current.
		dcs.voteNewCurrentDC(0L); // dead for longer than 0 ms: rechecked, still dead
		assertSame(ucs, dcs.getCurrentDC());
		assertTrue(dead.getDCStatus());

		// Marking the current DC bad returns false and votes dc1 in. After markDCasBad(false), the
		// next vote puts ucs-dc01.ucs back ahead of dc1, which is lower on the list.
		assertFalse(ucs.markDCasBad()); // the current one: a new one is voted
		assertSame(dc1, dcs.getCurrentDC());
		assertTrue(ucs.markDCasBad(false));
		dcs.voteNewCurrentDC(); // a good DC higher on the list wins again
		assertSame(ucs, dcs.getCurrentDC());
	}
}
