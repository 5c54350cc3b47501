/*
 * Checked exception with a message, declared by the native Windows methods.
 */
package com.garnera.wrs.security.AAA;

public class AAAException extends Exception {

	private static final long serialVersionUID = 9003842134839561046L;

	public AAAException(String string) {
		super(string);
	}

}
