package com.melnevo.index.repository.sap.abapsystem.importer.snc;

/** Indicates that the SNC environment could not be set up properly. */
public class SncException extends Exception {

	/**
	 * Exceptions are Serializable, so a fixed version id is declared.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message explanatory message
	 */
	public SncException(String message) {
		super(message);
	}
}
