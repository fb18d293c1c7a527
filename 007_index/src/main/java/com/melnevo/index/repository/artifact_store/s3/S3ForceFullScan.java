/*
 * Marks a project's S3 archive indexes for a forced full scan and, if asked, schedules the
 * matching change-retriever triggers right away. setS3FullScan loads the project configuration and
 * first handles the external analysis data store, then each S3 connector. Both paths go through
 * scheduleFullScan, which sets the force flag under the index's incremental scan lock and then
 * optionally schedules the trigger. An unknown project, or one with neither source, raises
 * NotFoundException.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.s3.S3ProjectConfigurationUtils;

import jakarta.ws.rs.NotFoundException;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.ObjectUtils;

public class S3ForceFullScan {

	private final IndexLayer indexLayer;
	/**
	 * Its overwrite flag alone is enough to schedule the external storage scan; the backend check
	 * itself uses ExternalStorageLookup.getInstance().
	 */
	private final ExternalStorageLookup externalStorageLookup;

	public S3ForceFullScan(IndexLayer indexLayer, ExternalStorageLookup externalStorageLookup) {
		this.indexLayer = indexLayer;
		this.externalStorageLookup = externalStorageLookup;
	}

	/**
	 * Sets S3-full scan for a project.
	 */
	public void setS3FullScan(PublicProjectId projectId, boolean scheduleS3ChangeRetrieverTrigger)
			throws StorageException {
		ProjectConfiguration projectConfiguration = getProjectConfig(projectId);
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);

		// This runs before the connector check, so a project whose only source is the external
		// storage backend still passes it.
		boolean externalStorageScanWasScheduled = scheduleExternalStorageFullScan(projectStorageSystem, projectId,
				projectConfiguration, scheduleS3ChangeRetrieverTrigger);

		List<ConnectorConfiguration> s3Connectors = S3ProjectConfigurationUtils.getS3Connectors(projectConfiguration);
		// The project fails only when it has no S3 connectors and no external storage scan was
		// scheduled.
		if (s3Connectors.isEmpty() && !externalStorageScanWasScheduled) {
			throw new NotFoundException("No S3 connectors or external storage backend found in project '" + projectId + "'.");
		}

		for (ConnectorConfiguration connector : s3Connectors) {
			scheduleFullScan(
					projectStorageSystem,
					projectId,
					connector.getIdentifier(),
					TriggerBuilder.buildTriggerName(connector.getIdentifier(),
							TriggerBuilder.getSimpleTriggerName(S3ChangeRetriever.class)),
					scheduleS3ChangeRetrieverTrigger);
		}
	}

	private boolean scheduleExternalStorageFullScan(
			ProjectStorageSystem projectStorageSystem, PublicProjectId projectId, ProjectConfiguration projectConfig,
			boolean scheduleS3ChangeRetrieverTrigger) throws StorageException {
		ExternalStorageBackendIndex externalStorageBackendIndex = indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class);

		// With no S3 storage backend and overwrite disabled, nothing is flagged or scheduled and
		// false is returned.
		if (!S3ProjectConfigurationUtils.hasS3StorageBackend(projectConfig, externalStorageBackendIndex,
				ExternalStorageLookup.getInstance())
				&& !externalStorageLookup.isOverwriteEnabled()) {
			return false;
		}

		// The external store uses a fixed index identifier and the S3 protocol's own retriever
		// trigger name, not a per-connector name.
		scheduleFullScan(projectStorageSystem, projectId,
				"external-analysis-data",
				EExternalStorageBackendProtocol.S3.getChangeRetrieverTriggerName(),
				scheduleS3ChangeRetrieverTrigger);
		return true;
	}

	private void scheduleFullScan(ProjectStorageSystem projectStorageSystem,
								  PublicProjectId projectId,
								  String connectorIdentifier,
								  String changeRetrieverName,
								  boolean scheduleS3ChangeRetrieverTrigger)
			throws StorageException {
		// The flag is written while holding the incremental scan lock, so the write is serialized
		// with other work that takes that lock.
		S3ArchiveIndex.open(projectStorageSystem, connectorIdentifier).runWithIncrementalScanLock(
				index -> index.setForceFullScan(true));
		// When false, only the flag is stored and no trigger is scheduled.
		if (scheduleS3ChangeRetrieverTrigger) {
			ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(
					indexLayer,
					indexLayer.resolveToInternalProjectId(projectId),
					changeRetrieverName
			);
		}
	}

	private ProjectConfiguration getProjectConfig(PublicProjectId projectId) throws StorageException {
		// A null configuration makes the supplier throw NotFoundException instead of returning a
		// fallback value.
		return ObjectUtils.requireNonNullElseThrow(ProjectUtils.retrieveProjectConfig(projectId, indexLayer),
				() -> {
					throw new NotFoundException("Project with ID '" + projectId + "' was not found.");
				});
	}

}
