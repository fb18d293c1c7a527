package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

/**
 * Signals that a session with the Polarion server could not be set up or ended, e.g. the login failed or the web
 * services could not be created.
 */
public class PolarionSessionException extends Exception {

	/**
	 * The exception has no state beyond Exception's, so a fixed version is used.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance with the given message.
	 */
	public PolarionSessionException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance with the given message and the underlying cause.
	 */
	public PolarionSessionException(String message, Throwable cause) {
		super(message, cause);
	}
}
