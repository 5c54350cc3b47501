/*
 * Wraps a group type bit mask and reports which of five flags are set, both as boolean tests and
 * as a readable string.
 */
package com.motorola.adds;

public class GroupType {
	private long groupType;
	
	public static final long BUILTIN_GROUP	= 0x00000001;
	public static final long GLOBAL_GROUP		= 0x00000002;
	public static final long LOCAL_GROUP		= 0x00000004;
	public static final long UNIVERSAL_GROUP	= 0x00000008;
	/**
	 * 0x80000000 is an int literal, so it widens to 0xFFFFFFFF80000000L; a test matches only when
	 * groupType has all of those bits, as a negative int widened to long does.
	 */
	public static final long SECURITY_GROUP	= 0x80000000;

	public GroupType(long groupTypeID) {
		this.groupType = groupTypeID;
	}

	@Override
	public String toString() {
		String groupTypeString = "";

		if ((groupType & BUILTIN_GROUP) == BUILTIN_GROUP) {
			groupTypeString = groupTypeString + "|BUILTIN_GROUP";
		}

		if ((groupType & GLOBAL_GROUP) == GLOBAL_GROUP) {
			groupTypeString = groupTypeString + "|GLOBAL_GROUP";
		}

		if ((groupType & LOCAL_GROUP) == LOCAL_GROUP) {
			groupTypeString = groupTypeString + "|LOCAL_GROUP";
		}

		if ((groupType & UNIVERSAL_GROUP) == UNIVERSAL_GROUP) {
			groupTypeString = groupTypeString + "|UNIVERSAL_GROUP";
		}

		if ((groupType & SECURITY_GROUP) == SECURITY_GROUP) {
			groupTypeString = groupTypeString + "|SECURITY_GROUP";
		}


		// Drops the leading bar and adds parentheses; a value with GLOBAL_GROUP and SECURITY_GROUP
		// gives "( GLOBAL_GROUP|SECURITY_GROUP )", and one with none of the flags gives "".
		if (!groupTypeString.contentEquals("")) {
			groupTypeString = groupTypeString.substring(1);
			groupTypeString = "( " + groupTypeString + " )"; 
		}

		return groupTypeString;
	}

	public long getGroupType() {
		return groupType;
	}

	public boolean isBUILTIN() {
		if ((groupType & BUILTIN_GROUP) == BUILTIN_GROUP) {
			return true;
		}
		return false;
	}
	public boolean isGLOBAL() {
		if ((groupType & GLOBAL_GROUP) == GLOBAL_GROUP) {
			return true;
		}
		return false;
	}
	public boolean isLOCAL() {
		if ((groupType & LOCAL_GROUP) == LOCAL_GROUP) {
			return true;
		}
		return false;
	}
	public boolean isUNIVERSAL() {
		if ((groupType & UNIVERSAL_GROUP) == UNIVERSAL_GROUP) {
			return true;
		}
		return false;
	}
	public boolean isSECURITY() {
		if ((groupType & SECURITY_GROUP) == SECURITY_GROUP) {
			return true;
		}
		return false;
	}

}
