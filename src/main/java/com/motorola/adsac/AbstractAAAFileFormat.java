package com.motorola.adsac;

/**
 * Keys under which an account's attribute table holds the lists that are not plain directory
 * attributes.
 */
public abstract class AbstractAAAFileFormat {
	/** The account's list of service principal names. */
	public static final String AAA_SPN_VEC = "servicePrincipalNames";
	/** The account's list of scripts. */
	public static final String AAA_SCRIPTS_VEC = "scripts";
}
