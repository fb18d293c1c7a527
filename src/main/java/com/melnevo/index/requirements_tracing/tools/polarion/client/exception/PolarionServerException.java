package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

/**
 * Signals that a request to the Polarion server failed or that the server's reply could not be used, e.g. a
 * remote call raised an error or a requested element (space, plan, work item) was not found.
 */
public class PolarionServerException extends Exception {

	/**
	 * The exception has no state beyond Exception's, so a fixed version is used.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance with the given message.
	 */
	public PolarionServerException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance with the given message and the underlying cause.
	 */
	public PolarionServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
