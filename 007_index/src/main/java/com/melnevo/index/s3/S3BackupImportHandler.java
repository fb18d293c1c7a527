/*
 * After a backup import, loads the project's configuration and, when the project stores data in an
 * S3 backend or has S3 connectors, calls setS3FullScan on a new S3ForceFullScan; otherwise it
 * returns without changes.
 */
package com.melnevo.index.s3;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.repository.artifact_store.s3.S3ForceFullScan;

import jakarta.ws.rs.NotFoundException;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.ObjectUtils;

/**
 * Performs S3-specific actions after a backup import.
 * At the moment this is just forcing a full scan of external S3 storages if the project uses any.
 */
public class S3BackupImportHandler {

	/**
	 * The index layer is used twice: to load the project configuration and to open the global
	 * external storage backend index.
	 */
	private final IndexLayer indexLayer;
	private final PublicProjectId projectId;
	private final ExternalStorageLookup externalStorageLookup;

	public S3BackupImportHandler(IndexLayer indexLayer, PublicProjectId projectId,
								 ExternalStorageLookup externalStorageLookup) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.externalStorageLookup = externalStorageLookup;
	}

	public void afterBackupImport() throws StorageException {
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		// A null configuration makes the lambda throw NotFoundException, so the S3 checks below
		// never receive null.
		ObjectUtils.requireNonNullElseThrow(projectConfiguration, () -> {
			throw new NotFoundException("Project with ID '%s' was not found.".formatted(projectId));
		});
		// Either condition suffices: the method returns early only when there is no S3 backend and
		// the connector list is empty.
		if (!S3ProjectConfigurationUtils.hasS3StorageBackend(projectConfiguration,
				indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class), externalStorageLookup)
				&& S3ProjectConfigurationUtils.getS3Connectors(projectConfiguration).isEmpty()) {
			return;
		}

		// A fresh S3ForceFullScan is built on each call from the same layer and lookup, with false
		// passed as the second argument.
		new S3ForceFullScan(indexLayer, externalStorageLookup).setS3FullScan(projectId, false);
	}
}
