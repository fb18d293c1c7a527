package org.solmerio.lib.commons.resources;

import java.io.Serial;

/**
 * Unchecked exception thrown when a class path {@link Resource} is missing or cannot be read.
 */
public class ResourceException extends RuntimeException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor with a message. */
	public ResourceException(String message) {
		super(message);
	}

	/** Constructor wrapping the failure that occurred while reading a resource. */
	public ResourceException(String message, Exception cause) {
		super(message, cause);
	}
}
