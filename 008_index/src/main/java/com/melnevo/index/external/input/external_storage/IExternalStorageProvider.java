/*
 * Looks up an external storage configuration by id; ExternalStorageBackendIndex implements it and
 * ExternalStorageLookup consumes it.
 */
package com.melnevo.index.external.input.external_storage;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Abstraction for providing external storage configurations.
 */
@FunctionalInterface
public interface IExternalStorageProvider {

	Optional<IExternalStorageConfiguration> getExternalStorageBackend(String storageId) throws StorageException;

}
