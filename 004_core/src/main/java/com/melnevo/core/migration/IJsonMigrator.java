package com.melnevo.core.migration;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Interface for migrating a given JSON data set to the next data version that is
 * able to read that data objects. Exceptions thrown during
 * {@link #migrate(String)} indicate that the data could not be migrated.
 */
public interface IJsonMigrator {

	/** Migrates the given JSON. */
	@NonNull
	String migrate(String json) throws MigrationException;
}
