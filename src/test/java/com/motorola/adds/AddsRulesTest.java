/*
 * Checks offline parts of the directory package: decoding group type flags, and how AAAUser
 * derives its realm and principal name and what its equality rests on. It also covers turning a
 * binary objectSid into S- text, and NamingEnumeratingVector used as an enumeration.
 */
package com.motorola.adds;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** Offline rules of the directory queries: GroupType decoding, AAAUser, SIDs, NamingEnumeratingVector. */
class AddsRulesTest {

	@Test
	void groupTypeDecodesANegativeADValue() {
		// AD reports a global security group as the signed 32-bit value -2147483646
		GroupType t = new GroupType(-2147483646L);
		// Only GLOBAL and SECURITY are set. toString lists the set flags joined by | inside
		// parentheses, and zero gives an empty string.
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
		// The realm is built from the DC= parts of distinguishedName. With no userPrincipalName,
		// the principal name is sAMAccountName@realm, and the derived realm is not written back
		// into the table.
		assertEquals("corp.example", bob.getRealm());
		assertEquals("bob@corp.example", bob.getUserPrincipalName());
		assertEquals("Bob Builder", bob.getFullName());
		assertNull(vals.get("realm"));

		vals.put("userPrincipalName", "robert@corp.example");
		vals.put("cn", "Other");
		AAAUser same = new AAAUser(vals);
		// An explicit userPrincipalName wins. Users that differ only in cn and userPrincipalName
		// are equal with equal hash codes, yet a different distinguishedName makes them unequal.
		assertEquals("robert@corp.example", same.getUserPrincipalName());
		assertEquals(bob, same);
		assertEquals(bob.hashCode(), same.hashCode());

		vals.put("distinguishedName", "CN=bob,CN=Users,DC=remote,DC=example");
		assertNotEquals(bob, new AAAUser(vals));

		Hashtable<String, String> noDn = new Hashtable<String, String>();
		noDn.put("sAMAccountName", "x");
		// Without a distinguishedName the realm is empty.
		assertEquals("", new AAAUser(noDn).getRealm());
	}

	@Test
	void objectSidAsString() throws Exception {
		// S-1-5-32-544: revision 1, 2 sub-authorities, authority 5 (bytes 2 to 7, big-endian),
		// then each sub-authority little-endian
		byte[] sid = { 1, 2, 0, 0, 0, 0, 0, 5, 32, 0, 0, 0, 0x20, 0x02, 0, 0 };
		// The converter is private, so reflection reaches it. The session is built with a null
		// principal and an empty table only so the method can be called.
		java.lang.reflect.Method m = ActiveDirectorySession.class.getDeclaredMethod("getObjectSIDasString", byte[].class);
		m.setAccessible(true);
		assertEquals("S-1-5-32-544", m.invoke(new ActiveDirectorySession(null, new Hashtable<String, Object>()), sid));
	}

	@Test
	void namingEnumeratingVectorEnumeratesOnceAndCloseEmptiesIt() throws Exception {
		NamingEnumeratingVector<String> v = new NamingEnumeratingVector<String>();
		v.add("a");
		v.add("b");
		// hasMore/next and hasMoreElements/nextElement move the same cursor: a, then b, then
		// nothing left.
		assertTrue(v.hasMore());
		assertEquals("a", v.next());
		assertEquals("b", v.nextElement());
		assertFalse(v.hasMoreElements());
		// close removes the elements themselves, not only the enumeration position.
		v.close();
		assertTrue(v.isEmpty());
	}
}
