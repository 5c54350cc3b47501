package com.garnera.wrs.security.AAA;

// Holds a native ticket handle passed to and from the JNI layer, kept as a 64-bit value.
public class AAATicketHandle {
  /**
   * Stays 0 until setHandle stores a value.
   */
  private long handle = 0;

  public void setHandle(long handle) {
    this.handle = handle;
  }

  public long getHandle() {
    return handle;
  }
}
