package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for providing clients for external storage connectors.
 */
@FunctionalInterface
public interface IClientProvider {

	/**
	 * Creates a client for the given external storage.
	 *
	 * @param externalStorageBackend the storage to create a client for.
	 * @return the created client.
	 */
	SimpleArtifactStoreClientBase<?> createClient(ExternalStorageBackend externalStorageBackend) throws StorageException, ProjectConfigurationException, RepositoryException;

}
