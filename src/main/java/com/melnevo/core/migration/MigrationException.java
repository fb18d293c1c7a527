package com.melnevo.core.migration;

import java.io.Serial;

/**
 * Thrown when stored data (JSON, XML, store contents) cannot be migrated from its stored version to the version the
 * current code expects, e.g. because it cannot be parsed, has an unexpected type or is newer than the code.
 */
public class MigrationException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for failures that have no underlying exception. */
	public MigrationException(String message) {
		super(message);
	}

	/** Constructor wrapping the exception that made the migration fail. */
	public MigrationException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
