/*
 * Static helpers that ask whether a project configuration involves S3. One keeps only the
 * project's connectors of the S3 repository type. The other resolves the project's selected
 * external storage backend through the given lookup and index, then compares its protocol with S3.
 */
package com.melnevo.index.s3;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;

import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods working with S3 connectors.
 */
public final class S3ProjectConfigurationUtils {

	/**
	 * Returns the S3 connectors of the given project configuration.
	 */
	public static List<ConnectorConfiguration> getS3Connectors(ProjectConfiguration projectConfig) {
		// Only connectors whose repository type is S3 pass the filter.
		return CollectionUtils.filter(
				projectConfig.getConnectors(),
				connector -> connector.isRepositoryType(ERepositoryConnector.S3)
		);
	}

	/**
	 * Checks whether the given project configuration uses an S3 external storage backend.
	 */
	public static boolean hasS3StorageBackend(
			ProjectConfiguration projectConfig,
			ExternalStorageBackendIndex externalStorageBackendIndex,
			ExternalStorageLookup externalStorageLookup
	) throws StorageException {
		// With no backend selected, the answer is false and the lookup is never queried.
		if (projectConfig.getExternalStorageBackend() == null) {
			return false;
		}
		Optional<ExternalStorageBackend> externalStorageBackend = externalStorageLookup.getStorageBackend(
				projectConfig,
				externalStorageBackendIndex
		);
		// A backend that is selected but cannot be resolved is an error, not a plain "no S3"
		// answer.
		if (externalStorageBackend.isEmpty()) {
			throw new NotFoundException("External storage '%s' selected in project %s not found.".formatted(
					projectConfig.getExternalStorageBackend(),
					projectConfig.getPrimaryPublicId()
			));
		}
		// The backend protocol alone decides the result, so any protocol other than S3 gives
		// false.
		return externalStorageBackend.get().backendProtocol() == EExternalStorageBackendProtocol.S3;
	}


	private S3ProjectConfigurationUtils() {
		// Throwing here means even reflective instantiation of this utility class fails.
		throw new UtilsInstantiationNotSupportedException();
	}
}
