package com.melnevo.index.repository.sap.abapsystem.rfc;

/** Exception that signals a communication error with the SAP system. */
public class SapSystemCommunicationException extends Exception {

	/**
	 * Needed because Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SapSystemCommunicationException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public SapSystemCommunicationException(String message) {
		super(message);
	}

	/** Constructor. */
	public SapSystemCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
