/*
 * Exercises an ActiveDirectorySession against the realm that CorpRealm joins once before any test.
 * Each test opens an admin session through open(), queries or changes directory entries, and
 * closes it again. The entry and groupsOf helpers read accounts back by LDAP filter, so each
 * change is checked against what the directory stored rather than against what the session method
 * returned. Accounts that a test creates are removed again within that same test. The last test
 * checks that one static call closes every open session, after which any search fails with error
 * code 9.
 */
package com.motorola.adds;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.motorola.aaa.AAAException;
import com.motorola.aaa.AAAPrincipal;
import com.motorola.aaa.AAASession;
import com.motorola.aaa.CorpRealm;
import com.motorola.adsac.AAAAccount;

/**
 * Directory queries, account administration and closing all sessions, on an open
 * ActiveDirectorySession of the test admin.
 */
class DirectoryTest {
	/**
	 * Serves both as the search base in entry() and as the realm argument of the group queries.
	 */
	private static final String REALM = CorpRealm.REALM;

	/**
	 * Runs once before any test, so that open() can log in.
	 */
	@BeforeAll
	static void join() throws Exception {
		CorpRealm.join();
	}

	/**
	 * Logs in as the admin and asks the session factory for an ADDS session, which is then cast.
	 * The assertion makes a test fail here, not later, when open() returns false. The caller owns
	 * the returned open session and must close it.
	 */
	private static ActiveDirectorySession open() throws AAAException {
		AAAPrincipal admin = CorpRealm.login("aaaadmin", "aaa-admin-pw");
		ActiveDirectorySession s = (ActiveDirectorySession) AAASession.getNewSession(admin, AAASession.SESSION_TYPE_ADDS);
		assertTrue(s.open());
		return s;
	}

	/**
	 * Keeps only the account names, so comparisons ignore the order in which users come back.
	 */
	private static Set<String> users(Vector<AAAUser> users) {
		Set<String> names = new HashSet<String>();
		for (AAAUser u : users)
			names.add(u.getUser());
		return names;
	}

	/**
	 * Requests every attribute through "*", plus distinguishedName and memberOf by name. It
	 * returns the attributes of the first hit only, or null when nothing matches, and tests use
	 * that null to prove an account is gone.
	 */
	private static Attributes entry(ActiveDirectorySession s, String filter) throws Exception {
		NamingEnumeration<SearchResult> r = s.search(REALM, new String[] { "*", "distinguishedName", "memberOf" }, filter);
		return r.hasMore() ? r.next().getAttributes() : null;
	}

	/**
	 * Cuts each memberOf DN from index 3 to the first comma: CN=Staff,CN=Users,DC=corp,DC=example
	 * gives Staff. This relies on a three-character prefix such as CN=. Sorting lets the result be
	 * compared with fixed expected lists. If the account does not exist, entry returns null and
	 * the next line throws NullPointerException.
	 */
	private static Vector<String> groupsOf(ActiveDirectorySession s, String account) throws Exception {
		Vector<String> groups = new Vector<String>();
		Attributes e = entry(s, "(sAMAccountName=" + account + ")");
		// An account without a memberOf attribute yields an empty list.
		if (e.get("memberOf") != null)
			for (Object dn : java.util.Collections.list(e.get("memberOf").getAll()))
				groups.add(dn.toString().substring(3, dn.toString().indexOf(',')));
		java.util.Collections.sort(groups);
		return groups;
	}

	@Test
	void queries() throws Exception {
		ActiveDirectorySession s = open();
		try {
			// A lookup by UPN must lead back to the matching sAMAccountName.
			assertEquals("alice", entry(s, "(userPrincipalName=alice@corp.example)").get("sAMAccountName").get());
			// The realm is passed in mixed case here, and the lookup is expected to accept it.
			assertEquals(new HashSet<String>(Arrays.asList("Engineers", "Staff", "Domain Users", "Auditors")),
					new HashSet<String>(s.getUserGroups("alice", "CORP.example")));
			// AppViewers is dropped, so only names that exist as AD groups remain.
			assertEquals(Arrays.asList("Engineers"), s.stripNonADGroups(new Vector<String>(Arrays.asList("Engineers", "AppViewers"))));
			GroupType t = s.getGroupType("Operators");
			assertTrue(t.isLOCAL() && t.isSECURITY() && !t.isGLOBAL());
			assertNull(s.getGroupType("NoSuchGroup"));
			// A held SPN returns the accounts holding it; an unused one gives an empty list, not
			// null.
			assertEquals(Arrays.asList("carol"), s.checkIfSPNExists("HTTP/web.corp.example"));
			assertTrue(s.checkIfSPNExists("HTTP/none.corp.example").isEmpty());
		} finally {
			s.close();
		}
		// Once closed, the session must refuse queries with error code 9.
		assertEquals(9, assertThrows(AAAException.class, () -> s.getUserGroups("alice", REALM)).getErrorCode());
	}

	@Test
	void usersInGroupsNestedAndBackwardsWithTheirSyntaxes() throws Exception {
		ActiveDirectorySession s = open();
		Vector<String> staff = new Vector<String>(Arrays.asList("Staff"));
		Vector<AAAUser> users = s.getUsersInGroups(staff, REALM);
		assertEquals(new HashSet<String>(Arrays.asList("alice", "carol")), users(users));
		// Expanding nested groups must leave the caller's vector unchanged.
		assertEquals(Arrays.asList("Staff"), staff);
		// Result order is not fixed, so alice is picked out of the two entries by name.
		AAAUser alice = users.get(users.get(0).getUser().equals("alice") ? 0 : 1);
		// Attributes come back as text: objectSid in its S- form, and accountExpires as Never for
		// a non-expiring account.
		assertEquals("S-1-5-21-1000-2000-3000-1001", alice.get("objectSid"));
		assertEquals("Never", alice.get("accountExpires"));
		assertEquals("user", alice.get("objectClass"));
		assertEquals("Alice Liddell", alice.get("displayName"));
		assertEquals("alice@corp.example", alice.getUserPrincipalName());
		// AppEditors is an ADLDS group implied by Auditors, itself implied by the AD group Engineers
		assertEquals(new HashSet<String>(Arrays.asList("alice")),
				users(s.getUsersInGroups(new Vector<String>(Arrays.asList("AppEditors")), REALM)));
		AAAUser bob = s.getUsersInGroups(new Vector<String>(Arrays.asList("Operators")), REALM).get(0);
		// Passing the value as the failure message shows the rendered date if the check fails.
		assertTrue(bob.get("accountExpires").contains("2022"), bob.get("accountExpires"));
		// An unknown group gives an empty vector rather than an exception.
		assertTrue(s.getUsersInGroups(new Vector<String>(Arrays.asList("NoSuchGroup")), REALM).isEmpty());
		// more users than one page of the paged search
		Vector<AAAUser> everyone = s.getUsersInGroups(new Vector<String>(Arrays.asList("Everyone")), REALM);
		// This passes only if every page of the paged search is read, not just the first.
		assertEquals(1100, everyone.size());
		// these users have no userPrincipalName: it is made from the realm of their DN
		assertEquals("corp.example", everyone.get(0).getRealm());
		assertEquals(everyone.get(0).getUser() + "@corp.example", everyone.get(0).getUserPrincipalName());
		s.close();
	}

	@Test
	void accountAdministration() throws Exception {
		ActiveDirectorySession s = open();
		try {
			Hashtable<String, Vector<String>> attrs = new Hashtable<String, Vector<String>>();
			attrs.put("passwordNeverExpires", new Vector<String>(Arrays.asList("TRUE")));
			attrs.put("member", new Vector<String>(Arrays.asList("Operators")));
			attrs.put("primaryGroup", new Vector<String>(Arrays.asList("Operators")));
			// dave is a user account whose attributes ask for a non-expiring password, Operators
			// membership and Operators as the primary group.
			AAAAccount dave = new AAAAccount("dave", AAAAccount.USER_TYPE, true, attrs);
			s.createNewAccount(dave, "Dave-pw1", null, false);
			Attributes d = entry(s, "(sAMAccountName=dave)");
			// The control value and primary group id are the values the directory must store for
			// these attributes. The UPN and displayName, which attrs does not set, are filled in
			// from the name and the realm.
			assertEquals("66048", d.get("userAccountControl").get());
			assertEquals("dave@corp.example", d.get("userPrincipalName").get());
			assertEquals("dave", d.get("displayName").get());
			assertEquals("1103", d.get("primaryGroupID").get());
			assertNotNull(d.get("unicodePwd"));
			assertEquals(Arrays.asList("Operators"), groupsOf(s, "dave"));

			// an existing account is updated instead
			attrs.put("displayName", new Vector<String>(Arrays.asList("Dave Updated")));
			// Creating the same name again takes the update path, so the new displayName is
			// written; an empty container string is passed instead of null.
			s.createNewAccount(dave, "Dave-pw2", "", false);
			assertEquals("Dave Updated", entry(s, "(sAMAccountName=dave)").get("displayName").get());

			// Group names go in one comma-separated string. groupsOf sorts its result, so the
			// expected lists are alphabetical.
			s.addGroupsToAccount("dave", "Staff,Engineers");
			assertEquals(Arrays.asList("Engineers", "Operators", "Staff"), groupsOf(s, "dave"));
			s.removeGroupsFromAccount("dave", "Engineers,Operators");
			assertEquals(Arrays.asList("Staff"), groupsOf(s, "dave"));
			// The request is rejected as a whole when any name is unknown, so Engineers is not
			// added either.
			s.addGroupsToAccount("dave", "Engineers,NoSuchGroup"); // one unknown name: no change
			assertEquals(Arrays.asList("Staff"), groupsOf(s, "dave"));
			BasicAttributes desc = new BasicAttributes(true);
			desc.put("description", "changed");
			s.modifyAccountAttributes("dave", desc);
			assertEquals("changed", entry(s, "(sAMAccountName=dave)").get("description").get());

			// Removal is given the container the account lives in; afterwards entry returns null
			// for it.
			s.removeAccount(dave, "Users");
			assertNull(entry(s, "(sAMAccountName=dave)"));
			// Removing an account that no longer exists must not throw.
			s.removeAccount(dave, null); // already gone: only logged
		} finally {
			s.close();
		}
	}

	@Test
	void serviceAndGroupAccounts() throws Exception {
		ActiveDirectorySession s = open();
		try {
			Hashtable<String, Vector<String>> attrs = new Hashtable<String, Vector<String>>();
			attrs.put("servicePrincipalNames", new Vector<String>(Arrays.asList("HTTP/svc1.corp.example", "HOST/svc1")));
			AAAAccount svc = new AAAAccount("svc1", AAAAccount.SERVICE_TYPE, false, attrs);
			// The container Sales\East is read from the outer OU inward, giving OU=East,OU=Sales
			// under the domain; the DN is compared ignoring case.
			s.createNewAccount(svc, "Svc-pw1", "Sales\\East", true);
			Attributes e = entry(s, "(sAMAccountName=svc1)");
			assertTrue(e.get("distinguishedName").get().toString().equalsIgnoreCase("CN=svc1,OU=East,OU=Sales,DC=corp,DC=example"));
			assertEquals(2, e.get("servicePrincipalName").size());
			// attrs sets no description, so the expected text must come from SVC_Attrib.conf, as
			// the failure message says.
			assertEquals("AAA service account", e.get("description").get(), "from SVC_Attrib.conf");
			assertEquals(Arrays.asList("svc1"), s.checkIfSPNExists("HOST/svc1"));

			s.allowDelegation("svc1");
			// allowDelegation must add 0x80000 to the stored 0x200 value, and fail with error code
			// 1 for an unknown account.
			assertEquals(String.valueOf(0x200 | 0x80000), entry(s, "(sAMAccountName=svc1)").get("userAccountControl").get());
			assertEquals(1, assertThrows(AAAException.class, () -> s.allowDelegation("nobody")).getErrorCode());

			Hashtable<String, Vector<String>> dup = new Hashtable<String, Vector<String>>();
			dup.put("servicePrincipalNames", new Vector<String>(Arrays.asList("HTTP/web.corp.example")));
			// The SPN is already held by carol, so creation must fail with this message, and svc2
			// must not exist afterwards.
			AAAException refused = assertThrows(AAAException.class,
					() -> s.createNewAccount(new AAAAccount("svc2", AAAAccount.SERVICE_TYPE, true, dup), "pw", null, true));
			assertTrue(refused.getMessage().contains("SPN is not unique"));
			assertNull(entry(s, "(sAMAccountName=svc2)"));

			Hashtable<String, Vector<String>> g = new Hashtable<String, Vector<String>>();
			g.put("groupType", new Vector<String>(Arrays.asList("-2147483646")));
			AAAAccount testers = new AAAAccount("Testers", AAAAccount.GROUP_TYPE, true, g);
			// A group account takes no password and gets no userPrincipalName, and its groupType
			// value must read back as global.
			s.createNewAccount(testers, null, null, false);
			assertTrue(s.getGroupType("Testers").isGLOBAL());
			assertNull(entry(s, "(sAMAccountName=Testers)").get("userPrincipalName"));

			// Each account is removed with the container it was created in; the group was created
			// with null and is removed with null.
			s.removeAccount(svc, "Sales\\East");
			s.removeAccount(testers, null);
			assertNull(entry(s, "(sAMAccountName=svc1)"));
			assertNull(s.getGroupType("Testers"));
		} finally {
			s.close();
		}
	}

	@Test
	void closeAllSessionsClosesEveryOpenSession() throws Exception {
		// Two sessions are open at once, and neither is closed individually.
		ActiveDirectorySession a = open(), b = open();
		AAASession.closeAllSessions();
		// After the static close, both sessions must reject searches with error code 9.
		assertEquals(9, assertThrows(AAAException.class, () -> a.search(REALM, null, "(cn=*)")).getErrorCode());
		assertEquals(9, assertThrows(AAAException.class, () -> b.search(REALM, null, "(cn=*)")).getErrorCode());
	}
}
