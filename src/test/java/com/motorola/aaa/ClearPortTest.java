package com.motorola.aaa;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.motorola.adds.ADLDSSession;
import com.motorola.adds.ActiveDirectorySession;
import com.motorola.infrastructure.SystemInfo;

/**
 * In a JVM of its own, with -Dssl=FALSE -Dadlds.ssl=FALSE: the clear ports 389 and 49281; and,
 * before the local realm is set, the refusal of a realm already added as remote and an ADLDS that
 * can't be reached yet. -Dadds.force.paged.search=FALSE: the local realm's searches not paged.
 */
@TestMethodOrder(MethodOrderer.MethodName.class) // the first joins the realms
class ClearPortTest {

	@Test
	void loginAndADLDSOnTheClearPorts() throws Exception {
		AAAConfig.setConfigFileAndLoad("aaa_api.conf"); // points java.security.krb5.conf at conf/krb5.ini
		assertThrows(AAAException.class, SystemInfo::getNumberZones); // no local realm, no ADLDS
		AAARealmInformation.setHostIpAddress(InetAddress.getByName(CorpRealm.HOST_IP));
		AAARealmInformation.addRemoteRealm("remote.example");
		AAAException e = assertThrows(AAAException.class, () -> AAARealmInformation.setLocalHostRealm("remote.example"));
		assertEquals(8, e.getErrorCode());
		assertTrue(e.getMessage().contains("already added as remote"));

		CorpRealm.join();
		AAAPrincipal alice = CorpRealm.login("alice", "alice-pw");
		assertTrue(alice.authenticate(true));
		assertTrue(alice.isMemberOfGroup("AppEditors"));
		ADLDSSession adlds = (ADLDSSession) AAASession.getNewSession(null, AAASession.SESSION_TYPE_ADLDS);
		assertTrue(adlds.open());
		assertEquals(3, adlds.getAuthGroups().size());
		adlds.close();
		assertEquals(3, SystemInfo.getNumberZones(), "reconnects once ADLDS can be reached");
		assertFalse(CorpRealm.login("alice", "wrong").authenticate());
	}

	@Test
	void remoteSearchesPagedByTheRemoteRealm() throws Exception {
		AAAPrincipal rita = AAAPrincipal.getNewPrincipal("rita", "rita-pw".getBytes(), "remote.example");
		assertTrue(rita.authenticate());
		ActiveDirectorySession s = (ActiveDirectorySession) AAASession.getNewSession(rita, AAASession.SESSION_TYPE_ADDS);
		assertTrue(s.open()); // the remote realm opened first, then the local one
		NamingEnumeration<SearchResult> users = s.search("remote.example", new String[] { "sAMAccountName" }, "(objectClass=user)");
		int count = 0;
		while (users.hasMore()) {
			users.next();
			count++;
		}
		s.close();
		assertEquals(1102, count, "rita, rolf and 1100 more: over one page");
	}
}
