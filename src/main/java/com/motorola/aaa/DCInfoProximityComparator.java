/*
 * Orders domain controllers by proximity grade, highest first, unless the
 * testing.comperator.reverse setting is "false", which gives lowest first.
 */
package com.motorola.aaa;

import java.util.Comparator;

class DCInfoProximityComparator implements Comparator<DCInfo> {
	@Override
	public int compare(DCInfo dci1, DCInfo dci2) {
		int rc = 0;	

		boolean reverse = true;
		// The setting is looked up on each compare call; any value but "false" keeps descending
		// order.
		if (AAAConfig.getConfigValue("testing.comperator.reverse", "true").equalsIgnoreCase("false"))
			reverse = false;
		
		if (dci1.proximity > dci2.proximity) rc = 1;
		else if (dci1.proximity < dci2.proximity) rc = -1;
		if (reverse) rc = -rc;
		
		return rc;
	}	
}
