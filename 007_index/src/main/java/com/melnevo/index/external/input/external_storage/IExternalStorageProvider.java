package com.melnevo.index.external.input.external_storage;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for providing access to external storage by name.
 */
@FunctionalInterface
public interface IExternalStorageProvider {

	/**
	 * Retrieves an external storage by name.
	 *
	 * @param name The name of the external storage to retrieve.
	 * @return The external storage entity, or empty if not found.
	 */
	Optional<ExternalStorageBackend> getExternalStorageBackend(String name) throws StorageException;

}
