// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.exceptions;

/**
 * Thrown when a call to the Team Foundation Server fails, for example because the server cannot be
 * reached.
 */
public class TECoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message and cause. */
	public TECoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
