/*
 * Checked exception that a results migrator throws when it cannot migrate; migrateResults logs it
 * and continues with the next migrator.
 */
package com.melnevo.index.external.input.external_storage.migration;

import java.io.Serial;

/**
 * Thrown when a migration fails.
 */
public class StorageBackendMigrationException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	public StorageBackendMigrationException(Throwable cause) {
		super(cause);
	}

	public StorageBackendMigrationException(String message) {
		super(message);
	}
}
