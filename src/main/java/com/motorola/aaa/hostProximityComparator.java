/*
 * Orders host addresses by the proximity grade AAARealmInformation gives each one.
 */
package com.motorola.aaa;

import java.net.InetAddress;
import java.util.Comparator;

class hostProximityComparator implements Comparator<InetAddress> {

	public int compare(InetAddress host1, InetAddress host2) {
		int rc = 0;
		boolean reverse = true; // reverse order unless configured otherwise
		if (AAAConfig.getConfigValue("testing.comperator.reverse","true").equalsIgnoreCase("false"))
			reverse = false;
		
		
		int score_h1 = AAARealmInformation.gradeHostProximity(host1);
		int score_h2 = AAARealmInformation.gradeHostProximity(host2);

		if (score_h1 > score_h2)
			rc = 1;
		else if (score_h1 < score_h2)
			rc = -1;
		
		// Reversal is on unless testing.comperator.reverse is false: grades 5 and 2 give 1,
		// negated to -1, so the higher grade sorts first.
		if (reverse)
			rc = -rc;

		return rc;
	} // compare method

} // class
