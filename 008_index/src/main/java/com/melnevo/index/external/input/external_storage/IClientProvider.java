package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface that abstracts over how clients are created for different types of external storage configurations.
 * The returned clients can be used to upload data to external storages and/or are used when looking for data on external storages.
 */
@FunctionalInterface
public interface IClientProvider {

	/**
	 * Implementations may reach the storage while creating a client, so connection and
	 * configuration failures can surface here.
	 */
	SimpleArtifactStoreClientBase<?> createClient(IExternalStorageConfiguration externalStorageConfiguration)
			throws StorageException, ProjectConfigurationException, RepositoryException;
}
