/*
 * Checked exception carrying only a message for SNC setup failures.
 */
package com.melnevo.index.repository.sap.abapsystem.snc;

public class SncException extends Exception {

	private static final long serialVersionUID = 1L;

	public SncException(String message) {
		super(message);
	}

}
