package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.s3.S3ProjectConfigurationUtils;

import jakarta.ws.rs.NotFoundException;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.ObjectUtils;

/**
 * Forces a full scan for all S3 connectors of a project (and its S3 external storage backend, if any) via
 * {@link S3ArchiveIndex.LockedIncrementalScanIndex#forceFullScanWithoutCache}.
 */
public class S3ForceFullScan {

	private final IndexLayer indexLayer;
	private final ExternalStorageLookup externalStorageLookup;

	public S3ForceFullScan(IndexLayer indexLayer, ExternalStorageLookup externalStorageLookup) {
		this.indexLayer = indexLayer;
		this.externalStorageLookup = externalStorageLookup;
	}

	/**
	 * Forces a full scan for each S3 connector of the project. Also schedules the change-retriever trigger if
	 * {@code scheduleS3ChangeRetrieverTrigger} is true. If the project has an S3 storage backend or the external
	 * storage overwrite is enabled, this also forces a full scan of the external analysis data.
	 *
	 * @throws NotFoundException if the project does not exist, or if neither S3 connectors nor an external
	 *                           storage backend are found.
	 */
	public void setS3FullScan(PublicProjectId projectId, boolean scheduleS3ChangeRetrieverTrigger)
			throws StorageException {
		// Done first so a missing project fails with NotFoundException before any storage is
		// opened.
		ProjectConfiguration projectConfiguration = getProjectConfig(projectId);
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// Runs before the connector check, so the external storage scan is forced even when the
		// project has no S3 connectors.
		boolean externalStorageScanWasScheduled = scheduleExternalStorageFullScan(
				projectStorageSystem,
				projectId,
				projectConfiguration,
				scheduleS3ChangeRetrieverTrigger);
		List<ConnectorConfiguration> s3Connectors = S3ProjectConfigurationUtils.getS3Connectors(projectConfiguration);
		// The exception is thrown only after the external storage scan may already have been
		// forced, so it does not mean nothing happened.
		if (s3Connectors.isEmpty() && !externalStorageScanWasScheduled) {
			throw new NotFoundException("No S3 connectors or external storage backend found in project '" + projectId +
					"'.");
		}
		for (ConnectorConfiguration connector : s3Connectors) {
			// The trigger name combines the connector identifier with the simple name of
			// S3ChangeRetriever, matching the per-connector retriever trigger.
			scheduleFullScan(projectStorageSystem, projectId, connector.getIdentifier(),
					TriggerBuilder.buildTriggerName(connector.getIdentifier(),
							TriggerBuilder.getSimpleTriggerName(S3ChangeRetriever.class)),
					scheduleS3ChangeRetrieverTrigger);
		}
	}

	/**
	 * Returns true only when a full scan of the external analysis data was forced.
	 */
	private boolean scheduleExternalStorageFullScan(
			ProjectStorageSystem projectStorageSystem, PublicProjectId projectId,
			ProjectConfiguration projectConfig, boolean scheduleS3ChangeRetrieverTrigger)
			throws StorageException {
		var globalExternalStorageIndex = indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class);
		// The overwrite flag alone is enough to force the scan, even without an S3 storage
		// backend. Note that the backend check uses the global lookup instance rather than the
		// injected one.
		if (!S3ProjectConfigurationUtils.hasS3StorageBackend(projectConfig, globalExternalStorageIndex,
				ExternalStorageLookup.getInstance()) && !externalStorageLookup.isOverwriteEnabled()) {
			return false;
		}
		// The external analysis data has its own archive index under this fixed identifier.
		scheduleFullScan(projectStorageSystem, projectId, "external-analysis-data",
				ExternalStorageConstants.getChangeRetrieverTriggerName(S3ChangeRetriever.class),
				scheduleS3ChangeRetrieverTrigger);
		return true;
	}

	private void scheduleFullScan(
			ProjectStorageSystem projectStorageSystem, PublicProjectId projectId,
			String connectorIdentifier, String changeRetrieverName,
			boolean scheduleS3ChangeRetrieverTrigger) throws StorageException {
		// Forces the full scan while holding the incremental scan lock of the connector's index
		var index = S3ArchiveIndex.open(projectStorageSystem, connectorIdentifier);
		// The lock keeps the forced full scan from interleaving with a running incremental scan of
		// the same index.
		index.runWithIncrementalScanLock(S3ArchiveIndex.LockedIncrementalScanIndex::forceFullScanWithoutCache);
		// Without this, the forced scan takes effect only on the next regular run of the change
		// retriever.
		if (scheduleS3ChangeRetrieverTrigger) {
			// The scheduler needs the internal project ID, so the public ID is resolved here.
			ISchedulerCommunicator.getInstance().scheduleExternallyStartedPeriodicTrigger(
					indexLayer, indexLayer.resolveToInternalProjectId(projectId),
					changeRetrieverName, SchedulingReason.of("S3 full scan forced")
			);
		}
	}

	private ProjectConfiguration getProjectConfig(PublicProjectId projectId) throws StorageException {
		// A missing project configuration becomes a NotFoundException.
		return ObjectUtils.requireNonNullElseThrow(ProjectUtils.retrieveProjectConfig(projectId, indexLayer),
				() -> {
					throw new NotFoundException("Project with ID '" + projectId + "' was not found.");
				});

	}
}
