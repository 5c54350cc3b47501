package com.motorola.adds;

import com.motorola.aaa.AAALogger;

import java.util.Enumeration;
import java.util.Hashtable;

public class AAAUser {

    /**
     * AD User object. Representation of Active Directory (or OpenLDAP) user.
     * 
     * Stores LDAP server entry attributes in a Hashtable<String,String>.
     * Besides them, the virtual attributes "realm", "userPrincipalName"
     * and "fullName" are derived from the stored ones.
     */

    protected static AAALogger log = new AAALogger("com.motorola.adds.AAAUser");

    private Hashtable<String, String> adValues;

    public AAAUser(Hashtable<String, String> vals) {
	// Copying the caller's table keeps the virtual attributes written below out of it. Later
	// changes to the caller's table are not seen here.
	adValues = new Hashtable<String, String>(vals);
	setVirtualFields();
    }

    private void setVirtualFields() {

	String fullName = "";
	String realm = "";
	/*
	 * Setting Realm
	 */
	String dn = adValues.get("distinguishedName");
	// With no DN the method returns early, so realm, userPrincipalName and fullName are not set
	// and their getters return "".
	if (null == dn) {
	    log
		    .warn("Failed to get DN attribute. probably attributes configuration is bad or missing\nThis will also prevents setting User's realm information");
	    return;
	}
	// Parts starting with "DC=", in any letter case, count. For example,
	// "CN=Bob,OU=Users,DC=corp,DC=example,DC=com" gives realm "corp.example.com". A DN with no DC
	// parts stores an empty realm.
	String[] dnParts = dn.split(",");
	for (int i = 0; i < dnParts.length; i++) {
	    if (dnParts[i].toUpperCase().startsWith("DC=")) {
		realm = realm + dnParts[i].split("=")[1];
		if (i + 1 < dnParts.length) {
		    realm = realm + ".";
		}
	    }
	}
	adValues.put("realm", realm);

	/*
	 * Setting UserPrincipalName
	 */
	String upn = adValues.get("userPrincipalName");
	if (null == upn) {
	    if (!realm.isEmpty()) {
		upn = getUser() + "@" + realm;
		adValues.put("userPrincipalName", upn);
	    }
	}
	/*
	 * Setting User Full name
	 */
	fullName = adValues.get("cn");

	if (fullName != null) {

	    adValues.put("fullName", fullName);

	}

    }

    public String getUser() {
	return basicSafeStringGetter("sAMAccountName");
    }

    public String getUserPrincipalName() {
	return basicSafeStringGetter("userPrincipalName");
    }

    public String getFullName() {
	return basicSafeStringGetter("fullName");
    }

    public String getRealm() {
	return basicSafeStringGetter("realm");
    }

    /**
     * Missing attributes read as "" here, while get() returns null for them.
     */
    private String basicSafeStringGetter(String attrName) {

	String attrVal = adValues.get(attrName);
	if (null == attrVal) {
	    attrVal = "";
	}
	return attrVal;
    }

    public String get(String attrName) {
	return adValues.get(attrName);
    }

    public Enumeration<String> getKeys() {
	return adValues.keys();
    }

    /*
     * ovverriding Object.hashCode() and Object.equals(Object).
     * 
     * User is identified by "sAMAccountName" + its "distinguishedName"
     * parts, converted to String representation.
     */
    @Override
    public int hashCode() {

	// Identity is sAMAccountName followed by the DN, and a missing DN appends "null". equals must
	// build the same string.
	String xval = this.getUser() + this.get("distinguishedName");
	System.out.println("AAAUser.hashCode(" + xval.hashCode() + ")");
	return xval.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

	if (null == obj)
	    return false;

	if (this == obj)
	    return true;

	if (this.getClass() != obj.getClass())
	    return false;

	AAAUser userObj = (AAAUser) obj;

	String xvalThis = this.getUser() + this.get("distinguishedName");
	String xvalObj = userObj.getUser() + userObj.get("distinguishedName");

	return xvalThis.equals(xvalObj);
    }

}
