package com.melnevo.core.migration.store;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Storage migrator implementation that covers more than one store for migration. */
public non-sealed interface IMultiStoreMigrator extends IStorageMigrator {

	/**
	 * Names of the stores that should be used as input for the migration.
	 */
	Set<String> getInputStoreNames();

	/**
	 * Names of the stores to which the migrated data should be written.
	 */
	Set<String> getOutputStoreNames();

	/**
	 * Perform the actual migration of data.
	 *
	 * @param inputs  map mapping from the input store name to the respective {@link IStore} instance.
	 * @param outputs map mapping from the output store name to the respective {@link IStore} instance.
	 * @throws StorageException if there is a problem while reading or writing data.
	 */
	void migrate(Map<String, IStore> inputs, Map<String, IStore> outputs) throws StorageException;

}
