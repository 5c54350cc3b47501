/*
 * Immutable value holding one zone's number and three flags (DSR enabled, collocated and phantom).
 * The constructors set them, and the getters only read them.
 */
package com.motorola.infrastructure;

public class AstroZone {
	private int zoneNumber = 0;
	private boolean dsrEnabled = false;
	private boolean isCollocated = false;
	private boolean isPhantomZone = false;
	
	public AstroZone(int zoneNum, boolean dsr, boolean isColl, boolean phantom) {
		this.zoneNumber = zoneNum;
		this.dsrEnabled = dsr;
		this.isCollocated = isColl;
		this.isPhantomZone = phantom;
	}
	
	/**
	 * The three-argument form always leaves the phantom flag false.
	 */
	public AstroZone(int zoneNum, boolean dsr, boolean isColl) {
		this.zoneNumber = zoneNum;
		this.dsrEnabled = dsr;
		this.isCollocated = isColl;
		this.isPhantomZone = false;
	}
	
	public int getZoneNumber() {
		return zoneNumber;
	}
	public boolean dsrEnabled() {
		return dsrEnabled;
	}
	public boolean isCollocated() {
		return isCollocated;
	}
	public boolean isPhantomZone() {
		return isPhantomZone;
	}
}
