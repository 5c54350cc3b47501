/*
 * Tests Kerberos logins: a principal built from a JAAS Subject, users of the trusted remote realm,
 * and the local corp.example groups reached through their SIDs. The order in @BeforeAll matters.
 * The configuration is loaded first so the Kerberos settings are in place, then the local realm is
 * joined, and only then is remote.example added as a trusted realm, which the remote-user tests
 * rely on.
 */
package com.motorola.aaa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.motorola.adds.AAAUser;
import com.motorola.adds.ActiveDirectorySession;

/**
 * Kerberos logins, users of the trusted remote realm and their groups, against the KDC stand-in
 * and GSSAPI on the DCs.
 */
class KerberosTest {

	@BeforeAll
	static void join() throws Exception {
		AAAConfig.setConfigFileAndLoad("aaa_api.conf"); // points java.security.krb5.conf at conf/krb5.ini
		CorpRealm.join();
		AAARealmInformation.addRemoteRealm("remote.example");
	}

	/**
	 * Groups are compared as sets because their order is not part of what is checked.
	 */
	private static Set<String> set(Vector<String> v) {
		return new HashSet<String>(v);
	}

	@Test
	void subjectOfAJaasKerberosLogin() throws Exception {
		// A JAAS configuration built in code that gives every application name one required
		// Krb5LoginModule with no options, so no JAAS file is needed.
		Configuration krb5 = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of()) };
			}
		};
		Subject subject = new Subject();
		// The handler answers the name callback with the principal in the upper-case realm and
		// treats every other callback as a password callback. It expects only those two kinds of
		// callback to arrive.
		new LoginContext("aaa", subject, callbacks -> {
			for (Callback c : callbacks)
				if (c instanceof NameCallback)
					((NameCallback) c).setName("alice@CORP.EXAMPLE");
				else
					((PasswordCallback) c).setPassword("alice-pw".toCharArray());
		}, krb5).login();

		// The realm is taken from the Subject and comes back lower-cased. It yields a
		// LocalPrincipal because corp.example is the local realm.
		AAAPrincipal alice = AAAPrincipal.getNewPrincipal(subject);
		assertTrue(alice instanceof LocalPrincipal);
		assertEquals("corp.example", alice.getRealm());
		assertTrue(alice.authenticate(true));
		assertEquals(new HashSet<String>(Arrays.asList("Engineers", "Staff", "Domain Users", "Auditors")), set(alice.getGroups()));
		assertTrue(alice.isMemberOfGroup("AppEditors"));
	}

	@Test
	void remoteRealmUserGetsTheLocalGroupsOfItsSIDs() throws Exception {
		AAAPrincipal rita = AAAPrincipal.getNewPrincipal("rita", "rita-pw".getBytes(), "remote.example");
		// A realm added as remote yields a RemotePrincipal.
		assertTrue(rita instanceof RemotePrincipal);
		assertTrue(rita.authenticate(true));
		// Contractors holds rita's SID, Partners the SID of her group RemoteEngineers, Staff holds Partners;
		// Vendors holds the SID of rolf, which begins with rita's
		assertEquals(new HashSet<String>(Arrays.asList("Contractors", "Partners", "Staff")), set(rita.getGroups()));
		// Letter case is ignored for remote users' groups too.
		assertTrue(rita.isMemberOfGroup("partners"));
		assertFalse(rita.isMemberOfGroup("Engineers"));
		// a failed Kerberos login leaves no subject behind: the second try logs in again
		AAAPrincipal wrong = AAAPrincipal.getNewPrincipal("rita", "wrong".getBytes(), "remote.example");
		// Each of the two tries must throw error code 10; a wrong remote password does not give
		// false the way a wrong local one does.
		for (int i = 0; i < 2; i++)
			assertEquals(10, assertThrows(AAAException.class, wrong::authenticate).getErrorCode());
	}

	@Test
	void localGroupsListTheirRemoteUsers() throws Exception {
		AAAPrincipal rita = AAAPrincipal.getNewPrincipal("rita", "rita-pw".getBytes(), "remote.example");
		assertTrue(rita.authenticate());
		// The session is opened with rita's credentials but searches corp.example, the local
		// realm.
		ActiveDirectorySession s = (ActiveDirectorySession) AAASession.getNewSession(rita, AAASession.SESSION_TYPE_ADDS);
		assertTrue(s.open());
		try {
			// Vendors holds the SID of rolf, which begins with rita's
			for (String[] group : new String[][] { { "Partners", "rita" }, { "Contractors", "rita" }, { "Vendors", "rolf" } }) {
				// Queries one group at a time. Each group holds exactly one remote user, reported
				// with a userPrincipalName in remote.example.
				Vector<AAAUser> users = s.getUsersInGroups(new Vector<String>(Arrays.asList(group[0])), "corp.example");
				assertEquals(1, users.size(), group[0]);
				assertEquals(group[1] + "@remote.example", users.get(0).getUserPrincipalName());
			}
			// Staff mixes local users with rita, who reaches it through Partners, so nested
			// membership counts when users are listed.
			Set<String> staff = new HashSet<String>();
			for (AAAUser u : s.getUsersInGroups(new Vector<String>(Arrays.asList("Staff")), "corp.example"))
				staff.add(u.getUser());
			assertEquals(new HashSet<String>(Arrays.asList("alice", "carol", "rita")), staff);
		} finally {
			// Closed in finally so that a failed assertion does not leave the session open.
			s.close();
		}
	}
}
