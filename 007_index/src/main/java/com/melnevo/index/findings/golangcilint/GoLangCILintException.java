package com.melnevo.index.findings.golangcilint;

/**
 * Represents exception during GoLangCI-Lint execution.
 */
public class GoLangCILintException extends Exception {
	/**
	 * Fixed serial version, as required for a Serializable exception type.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param message message for exception
	 */
	public GoLangCILintException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 *
	 * @param message message to display
	 * @param e       exception
	 */
	public GoLangCILintException(String message, Exception e) {
		// Keeps the original exception as the cause so that its stack trace is not lost.
		super(message, e);
	}
}
