/*
 * Checks ADLDS sessions opened anonymously and with a user's login, and the zone data that
 * SystemInfo reads from ADLDS, after joining the realm once. The anonymous session reads the base
 * DN, the map of authorization groups and the zone entries. Changing the base DN moves where later
 * group reads look. A wrong password must make open() return false rather than throw.
 */
package com.motorola.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.motorola.aaa.AAASession;
import com.motorola.aaa.CorpRealm;
import com.motorola.adds.ADLDSSession;

/** ADLDS sessions and the system information read from ADLDS. */
class AdldsTest {

	@BeforeAll
	static void join() throws Exception {
		CorpRealm.join();
	}

	@Test
	void anonymousAndDigestSessions() throws Exception {
		// A null principal gives an anonymous session.
		ADLDSSession anonymous = (ADLDSSession) AAASession.getNewSession(null, AAASession.SESSION_TYPE_ADLDS);
		assertTrue(anonymous.open());
		assertEquals("O=sysData,C=astro", anonymous.getAdldsBaseDN());
		// The map gives, for each group, the ADLDS groups it implies. Engineers implies two
		// groups, so they are sorted before comparing.
		Hashtable<String, Vector<String>> groups = anonymous.getAuthGroups();
		assertEquals(Arrays.asList("AppViewers", "Auditors"), sorted(groups.get("Engineers")));
		assertEquals(Arrays.asList("AppEditors"), groups.get("Auditors"));
		assertEquals(3, groups.size(), "groups without members are left out");
		// A null base is passed, and the search is expected to find the three zone entries.
		NamingEnumeration<SearchResult> zones = anonymous.search(null, new String[] { "astroZoneID" }, "(astroZoneID=*)");
		int count = 0;
		while (zones.hasMore()) {
			zones.next();
			count++;
		}
		assertEquals(3, count);
		// Once the base DN points at the AstroSysInfo entry, the group read finds nothing and
		// returns an empty map.
		anonymous.setAdldsBaseDN("CN=AstroSysInfo,O=sysData,C=astro");
		assertTrue(anonymous.getAuthGroups().isEmpty());
		anonymous.close();

		ADLDSSession alice = (ADLDSSession) AAASession.getNewSession(CorpRealm.login("alice", "alice-pw"),
				AAASession.SESSION_TYPE_ADLDS);
		assertTrue(alice.open());
		// The authenticated session must see the same map as the anonymous one.
		assertEquals(groups, alice.getAuthGroups());
		alice.close();
		assertFalse(((ADLDSSession) AAASession.getNewSession(CorpRealm.login("alice", "wrong"),
				AAASession.SESSION_TYPE_ADLDS)).open());
	}

	@Test
	void zones() throws Exception {
		assertEquals(3, SystemInfo.getNumberZones());
		Vector<AstroZone> zones = SystemInfo.getAstroZones();
		assertEquals(3, zones.size());
		for (AstroZone z : zones) {
			// In the test data each flag belongs to exactly one zone number: zone 1 is DSR
			// enabled, zone 2 is collocated and zone 3 is a phantom zone.
			assertEquals(z.getZoneNumber() == 1, z.dsrEnabled());
			assertEquals(z.getZoneNumber() == 2, z.isCollocated());
			assertEquals(z.getZoneNumber() == 3, z.isPhantomZone());
		}
		Vector<AstroZone> dsr = SystemInfo.getDsrEnabledZones();
		// The test expects all three zones here, including those whose dsrEnabled is false.
		assertEquals(3, dsr.size());
		for (AstroZone z : dsr) {
			assertEquals(z.getZoneNumber() == 1, z.dsrEnabled());
			assertEquals(z.getZoneNumber() == 2, z.isCollocated());
		}
	}

	/**
	 * Sorts a copy, so the vector held in the group map is left unchanged.
	 */
	private static Vector<String> sorted(Vector<String> v) {
		Vector<String> s = new Vector<String>(v);
		java.util.Collections.sort(s);
		return s;
	}
}
