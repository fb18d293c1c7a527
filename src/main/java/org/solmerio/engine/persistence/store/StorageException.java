package org.solmerio.engine.persistence.store;

import java.io.Serial;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Exception thrown when an operation on the storage fails.
 */
public class StorageException extends SolmeRioException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StorageException(String message) {
		super(message);
	}

	/** Constructor. */
	public StorageException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
