package com.motorola.adds;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** Offline rules under jobs 14: GroupType decoding, AAAUser, NamingEnumeratingVector. */
class AddsRulesTest {

	@Test
	void groupTypeDecodesANegativeADValue() {
		// AD reports a global security group as the signed 32-bit value -2147483646
		GroupType t = new GroupType(-2147483646L);
		assertTrue(t.isGLOBAL() && t.isSECURITY());
		assertFalse(t.isLOCAL() || t.isUNIVERSAL() || t.isBUILTIN());
		assertEquals("( GLOBAL_GROUP|SECURITY_GROUP )", t.toString());
		assertEquals("", new GroupType(0).toString());
	}

	@Test
	void aaaUserVirtualFieldsAndEquality() {
		Hashtable<String, String> vals = new Hashtable<String, String>();
		vals.put("sAMAccountName", "bob");
		vals.put("cn", "Bob Builder");
		vals.put("distinguishedName", "CN=Bob Builder,CN=Users,DC=corp,DC=example");
		AAAUser bob = new AAAUser(vals);
		assertEquals("corp.example", bob.getRealm());
		assertEquals("bob@corp.example", bob.getUserPrincipalName());
		assertEquals("Bob Builder", bob.getFullName());
		assertNull(vals.get("realm"));

		vals.put("userPrincipalName", "robert@corp.example");
		vals.put("cn", "Other");
		AAAUser same = new AAAUser(vals);
		assertEquals("robert@corp.example", same.getUserPrincipalName());
		assertEquals(bob, same);
		assertEquals(bob.hashCode(), same.hashCode());

		vals.put("distinguishedName", "CN=bob,CN=Users,DC=remote,DC=example");
		assertNotEquals(bob, new AAAUser(vals));

		Hashtable<String, String> noDn = new Hashtable<String, String>();
		noDn.put("sAMAccountName", "x");
		assertEquals("", new AAAUser(noDn).getRealm());
	}

	@Test
	void namingEnumeratingVectorEnumeratesOnceAndCloseEmptiesIt() throws Exception {
		NamingEnumeratingVector<String> v = new NamingEnumeratingVector<String>();
		v.add("a");
		v.add("b");
		assertTrue(v.hasMore());
		assertEquals("a", v.next());
		assertEquals("b", v.nextElement());
		assertFalse(v.hasMoreElements());
		v.close();
		assertTrue(v.isEmpty());
	}
}
