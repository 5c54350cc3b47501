package com.motorola.aaa;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import com.motorola.adds.ADLDSSession;

/**
 * In a JVM of its own, with -Dssl=FALSE -Dadlds.ssl=FALSE: the clear ports 389 and 49281; and,
 * before the local realm is set, the refusal of a realm already added as remote.
 */
class ClearPortTest {

	@Test
	void loginAndADLDSOnTheClearPorts() throws Exception {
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
		assertFalse(CorpRealm.login("alice", "wrong").authenticate());
	}
}
