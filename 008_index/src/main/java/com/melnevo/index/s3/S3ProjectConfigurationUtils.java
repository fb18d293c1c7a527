/*
 * Helps decide how a project uses S3: one method picks the connectors of S3 type, the other
 * resolves the project's configured external storage backend and checks whether it is an S3
 * configuration.
 */
package com.melnevo.index.s3;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;

import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

public final class S3ProjectConfigurationUtils {

	public static List<ConnectorConfiguration> getS3Connectors(ProjectConfiguration projectConfig) {
		return CollectionUtils.filter(projectConfig.getConnectors(),
				connector -> connector.isRepositoryType(ERepositoryConnector.S3));
	}

	public static boolean hasS3StorageBackend(ProjectConfiguration projectConfig,
			ExternalStorageBackendIndex externalStorageBackendIndex, ExternalStorageLookup externalStorageLookup)
			throws StorageException {
		// A project without a backend name needs no lookup and reports false.
		if (projectConfig.getExternalStorageBackend() == null) {
			return false;
		}
		Optional<IExternalStorageConfiguration> externalStorageBackend = externalStorageLookup.getStorageBackend(projectConfig,
				externalStorageBackendIndex);

		// A backend name that the lookup cannot resolve is an error (JAX-RS NotFoundException,
		// HTTP 404), not a false result.
		if (externalStorageBackend.isEmpty()) {
			throw new NotFoundException("External storage '%s' selected in project %s not found."
					.formatted(projectConfig.getExternalStorageBackend(), projectConfig.getPrimaryPublicId()));
		}
		return externalStorageBackend
				.get() instanceof S3ExternalStorageConfiguration;
	}

	private S3ProjectConfigurationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
