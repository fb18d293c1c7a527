package com.melnevo.core.migration.store;

/** The type of migrator this is, which determines the scope in which this migration is done. */
public enum EStorageMigratorType {
	/**
	 * Migrations for stores that are shared across all server projects.
	 */
	GLOBAL,

	/**
	 * Migrators for stores that are per project.
	 */
	PROJECT
}
