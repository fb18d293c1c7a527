package com.melnevo.index.ai.findings;

/**
 * Exception thrown when anything goes wrong in AI-based finding resolution that the user can influence.
 */
public class FindingResolutionException extends Exception {

	/**
	 * The exception has no state beyond Exception's, so a fixed version is used.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new instance with the given message.
	 */
	public FindingResolutionException(String message) {
		super(message);
	}

	/**
	 * Create a new instance with the given message and underlying throwable.
	 */
	public FindingResolutionException(String message, Throwable t) {
		super(message, t);
	}

}
