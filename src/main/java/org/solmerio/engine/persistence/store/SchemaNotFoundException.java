package org.solmerio.engine.persistence.store;

import java.io.Serial;

/**
 * Exception thrown when the schema of a storage system could not be found.
 */
public class SchemaNotFoundException extends StorageException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SchemaNotFoundException(String message) {
		super(message);
	}

	/** Constructor. */
	public SchemaNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
