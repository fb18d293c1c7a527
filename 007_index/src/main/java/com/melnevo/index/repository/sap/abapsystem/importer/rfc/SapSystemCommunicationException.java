package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

/** Thrown in case of communication problems with the ABAP system. */
public class SapSystemCommunicationException extends Exception {

	/**
	 * Exceptions are Serializable, so a fixed version id is declared.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param cause the underlying cause, can be null.
	 */
	public SapSystemCommunicationException(Throwable cause) {
		// The cause may be null; the message then comes from the cause, or is null.
		super(cause);
	}

	/**
	 * Constructor
	 * 
	 * @param message explanatory message
	 */
	public SapSystemCommunicationException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param message explanatory message
	 * @param cause the underlying cause, can be null.
	 */
	public SapSystemCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
