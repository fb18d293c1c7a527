/*
 * Wraps failures from TFS library calls as repository exceptions, reusing the message of a wrapped
 * cause.
 */
package com.melnevo.core.tfs;

import com.melnevo.core.repository.RepositoryException;

/** Thrown by TFS Library calls. */
public class TfsException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TfsException(Throwable cause) {
		// The cause must be non-null, since its message is read here.
		super(cause.getMessage(), cause);
	}

	/** Constructor. */
	public TfsException(String message) {
		super(message);
	}
}
