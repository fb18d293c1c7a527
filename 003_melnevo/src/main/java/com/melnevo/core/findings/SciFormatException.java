package com.melnevo.core.findings;

/** Thrown when a problem during parsing of SCI findings is encountered. */
public class SciFormatException extends Exception {

	/**
	 * Needed because Exception is serializable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public SciFormatException(String message) {
		super(message);
	}

	/** Constructor */
	public SciFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
