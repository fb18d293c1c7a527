package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * This exception is thrown in order to signalize, that some temporary error occurred during
 * repository updates, which could be retried.
 */
public class RepositoryNeedsRescheduleException extends RepositoryException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param cause
	 *            the initial excepion.
	 */
	public RepositoryNeedsRescheduleException(Throwable cause) {
		// Kept as a repository exception so that existing handlers still catch it, while the
		// distinct type lets callers tell a retryable failure from a permanent one.
		super(cause);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            an explicit message.
	 */
	public RepositoryNeedsRescheduleException(String message) {
		super(message);
	}

}
