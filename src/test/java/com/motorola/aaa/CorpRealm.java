package com.motorola.aaa;

import java.net.InetAddress;

/** Joins this JVM to the local realm corp.example of the stand-ins, as a caller starts. */
public final class CorpRealm {
	public static final String REALM = "corp.example";
	/** Host address: 3 bytes shared with dc2 (dead), 1 with dc1, 0 with dc3 and ucs-dc01.ucs. */
	public static final String HOST_IP = "127.10.1.100";

	private CorpRealm() {}

	public static void join() throws Exception {
		AAARealmInformation.setHostIpAddress(InetAddress.getByName(HOST_IP));
		AAARealmInformation.setLocalHostRealm(REALM);
	}

	public static AAAPrincipal login(String user, String password) throws AAAException {
		return AAAPrincipal.getNewPrincipal(user, password.getBytes(), REALM);
	}
}
