/*
 * Reports the fixed version string, build time, description and build comment of this AAA build,
 * and derives the major, minor and build numbers and the build type by slicing the version string
 * at fixed character positions.
 */
package com.motorola.aaa;

//
// Version
//
// This is the version object module
//
public class Version implements AAAVersion {

    private final static String AAAVERSION_VERSION_STRING = "R07.00.07";
    private final static String AAAVERSION_BUILD_DATE = "2018-09-24T13:57:50";
    private final static String AAAVERSION_DESCRIPTION =  "Vendor AAA API Java Implementation";
    private final static String AAAVERSION_BUILD_COMMENT =  "Generic build";

    //
	// Normal methods
	//
	
    public String version() {
    	return AAAVERSION_VERSION_STRING ;
    }

    public int major() {
    	// Characters 1 and 2 of R07.00.07 give "07", parsed to 7; minor and build read positions
    	// 4-5 and 7-8 the same way.
    	String majorStr = AAAVERSION_VERSION_STRING.substring(1,3);
    	return Integer.parseInt(majorStr);
    }
    
    public int minor() {
    	String minorStr = AAAVERSION_VERSION_STRING.substring(4,6);
    	return Integer.parseInt(minorStr);
    }
    
    public int build() {
    	String bldStr = AAAVERSION_VERSION_STRING.substring(7,9);
    	return Integer.parseInt(bldStr);
    }
    
    public String buildType() {
    	return AAAVERSION_VERSION_STRING.substring(0,1);
    }
    
    public String description() { return AAAVERSION_DESCRIPTION; }

    public String buildComment() { return AAAVERSION_BUILD_COMMENT; }

    public String buildTime() {
    	return AAAVERSION_BUILD_DATE;
    }
    
}
