package com.motorola.aaa;

/**
 * AstroGroup defines the 'legacy' AAA GroupRight values 
 * for Console Apps
 */
@Deprecated
public class AstroGroup {
	/**
	 *  Group right for the UCM application
	 */	
	public static final String UCM_APP = "Prov_Mgr";
	
	/**
	 *  Group right for the Console DP application
	 */	
	public static final String CONSOLE_APP = "Cons_DP";
}
