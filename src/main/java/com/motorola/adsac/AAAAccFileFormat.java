package com.motorola.adsac;

/**
 * Keys of an account's attribute table.
 */
public class AAAAccFileFormat extends AbstractAAAFileFormat {
	/**
	 * A group's members, which hold the DNs of the foreign security principals of remote users; for
	 * a new account, the groups it joins.
	 */
	public static final String MEMBER_OF = "member";
}
