package com.motorola.aaa;

/**
 * The AAA version
 *
 */
public interface AAAVersion {
	/**
	 * @return The version string
	 */
	String version();
	/**
	 * 
	 * @return The major version number
	 */
	int major();
	/**
	 * 
	 * @return The minor version number
	 */
	int minor();
	/**
	 * 
	 * @return The build number
	 */
	int build();	
	/**
	 * 
	 * @return The build type
	 */
	String buildType();
	/**
	 * 
	 * @return description of the version.
	 */
	String description();
	/**
	 * 
	 * @return comment on the build
	 */
	String buildComment();
	/**
	 * 
	 * @return build date and time
	 */
	String buildTime();	
}
