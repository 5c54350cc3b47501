package com.motorola.adsac;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An account to create in, or remove from, the local AD: its name, type, OU and attributes, each
 * attribute with a list of values.
 */
public class AAAAccount {
	public static final String GEN_KEYTAB_FILE = "generateKeytabFile";

	public static final int SERVICE_TYPE = 1;
	public static final int USER_TYPE = 2;
	public static final int GROUP_TYPE = 3;

	private String name;
	private int type;
	private boolean inGlobalOU;
	private Hashtable<String, Vector<String>> attributes;

	public AAAAccount(String name, int type, boolean inGlobalOU, Hashtable<String, Vector<String>> attributes) {
		this.name = name;
		this.type = type;
		this.inGlobalOU = inGlobalOU;
		this.attributes = (null == attributes) ? new Hashtable<String, Vector<String>>() : attributes;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean inGlobalOU() {
		return inGlobalOU;
	}

	public boolean isSvc() {
		return SERVICE_TYPE == type;
	}

	/** A user or a service account: both are AD user objects. */
	public boolean isUser() {
		return USER_TYPE == type || SERVICE_TYPE == type;
	}

	public String getObjectClass() {
		return (GROUP_TYPE == type) ? "group" : "user";
	}

	public Enumeration<String> getAttributeKeys() {
		return attributes.keys();
	}

	/**
	 * @param key attribute name, in any letter case as in the directory
	 * @return the values of the attribute, or null when the account has none
	 */
	public Vector<String> getAttributeVector(String key) {
		for (String name : attributes.keySet())
			if (name.equalsIgnoreCase(key))
				return attributes.get(name);
		return null;
	}

	/** Puts the naming attribute cn, the account name, into the table when it has none. */
	public void updateVariables() {
		if (null == attributes.get("cn")) {
			Vector<String> cn = new Vector<String>();
			cn.add(name);
			attributes.put("cn", cn);
		}
	}
}
