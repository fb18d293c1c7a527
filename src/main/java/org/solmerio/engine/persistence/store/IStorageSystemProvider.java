package org.solmerio.engine.persistence.store;

import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Provides the named {@link IStorageSystem}s of one database.
 */
public interface IStorageSystemProvider {

	/** Opens the storage system with the given name, creating it if it does not exist. */
	IStorageSystem openStorageSystem(String storageSystemName) throws StorageException;

	/** Removes the storage system with the given name together with all its stores. */
	void removeStorageSystem(String storageSystemName) throws StorageException;

	/** Closes the provider and releases the underlying database. */
	void close() throws StorageException;

	/** Returns the given capability if the underlying database supports it. */
	<T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability);

	/**
	 * Warms up the storage system of the project (named by its internal id): opens it, reads its index schema and
	 * opens all stores of the schema.
	 */
	default void warmUpStorageSystem(InternalProjectId projectId) throws StorageException {
		IStorageSystem storageSystem = openStorageSystem(projectId.toString());
		IndexSchema schema = new MetaIndex(storageSystem.openStore(MetaIndex.INDEX_NAME)).getValue(IndexSchema.class);
		if (schema == null) {
			return;
		}
		for (String storeName : schema.getEntryNames()) {
			storageSystem.openStore(storeName);
		}
	}
}
