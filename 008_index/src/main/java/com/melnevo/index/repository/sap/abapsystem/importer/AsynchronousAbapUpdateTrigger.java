/*
 * Collects the results of asynchronous ABAP batch exports scheduled by AbapSynchronizeTriggerBase.
 * Each run goes through every entry in AsynchronousAbapExportIndex. It removes entries whose
 * connector configuration is gone or that waited longer than the configured limit, and asks SAP
 * for the job result by job unit id. When a result is available, the zip is saved as a full
 * working file, the Git repository is updated and the entry is removed. execute stores the storage
 * system, option index, connection option and export index in fields that the helper methods read,
 * so those helpers only work after execute has set them.
 */
package com.melnevo.index.repository.sap.abapsystem.importer;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.SapConnectionStatusPersister;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.AsynchronousAbapExportFetcher;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SapSystemCommunicationException;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This trigger periodically checks for asynchronous batch jobs in SAP that are done and updates the local repositories
 * in the AsynchronousAbapExportIndex for these.
 */
public class AsynchronousAbapUpdateTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * These fields are set at the start of each execute call and reused by the helpers for the
	 * rest of the loop.
	 */
	private GlobalStorageSystem globalStorageSystem;
	private GlobalSapSystemConnectionOption globalSapConnectionOption;
	private ServerOptionIndex serverOptionIndex;
	private AsynchronousAbapExportIndex asynchronousAbapExportIndex;

	@Override
	public void execute() throws StorageException {
		this.globalStorageSystem = this.indexLayer.openGlobalStorageSystem();
		// In shadow or maintenance mode the run returns before opening any index or reading
		// options.
		if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem) || AbapTriggerUtils.isInMaintenanceMode(indexLayer)) {
			return;
		}
		this.serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		this.globalSapConnectionOption = (GlobalSapSystemConnectionOption) ServerOptionRegistry.getInstance()
				.getServerOption("sap.abap.global", GlobalSapSystemConnectionOption.class, serverOptionIndex);
		this.asynchronousAbapExportIndex = globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class);
		List<AsynchronousAbapExport> scheduledAsynchronousAbapExports =
				asynchronousAbapExportIndex.getAllScheduledAbapExports();
		// A communication error is logged per export so that one unreachable system does not stop
		// the others; a StorageException still ends the whole run.
		for (AsynchronousAbapExport scheduledExport : scheduledAsynchronousAbapExports) {
			setLoggingContextInformation("ABAP System: " + scheduledExport.configurationId);
			try {
				processScheduledExport(scheduledExport);
			} catch (SapSystemCommunicationException e) {
				LOGGER.error("Error when fetching result for scheduled export " + scheduledExport, e);
			}
		}
	}

	private void processScheduledExport(AsynchronousAbapExport scheduledExport) throws StorageException, SapSystemCommunicationException {
		AbapSystemDescription abapSystemDescription = AbapSystemDescription
				.getInstanceFromOptionIndex(scheduledExport.configurationId, serverOptionIndex);
		if (!shouldFetchFromSapSystem(abapSystemDescription, scheduledExport)) {
			return;
		}
		AsynchronousAbapExportFetcher exportFetcher = new AsynchronousAbapExportFetcher(scheduledExport.configurationId,
				abapSystemDescription, globalSapConnectionOption, scheduledExport.jobUnitId);
		removeJobsWaitingForLongTime(scheduledExport);
		updateRepositoryIfResultIsAvailable(scheduledExport, exportFetcher, abapSystemDescription);
	}

	private boolean shouldFetchFromSapSystem(AbapSystemDescription abapSystemDescription,
											 AsynchronousAbapExport scheduledExport) throws StorageException {
		// A null description means the connector's configuration no longer exists, so its entry is
		// removed. A connector with fetchFromSapSystem=false keeps its entry but is skipped.
		if (abapSystemDescription == null) {
			LOGGER.error("No SAP connection configured for id " + scheduledExport.configurationId
					+ ". Removing leftover scheduled export.");
			deleteFromIndex(scheduledExport);
			return false;
		}
		return abapSystemDescription.fetchFromSapSystem;
	}

	private void updateRepositoryIfResultIsAvailable(AsynchronousAbapExport scheduledExport,
													 AsynchronousAbapExportFetcher exportFetcher, AbapSystemDescription abapSystemDescription) throws StorageException, SapSystemCommunicationException {
		// A false result means no result exists yet; the entry stays and is queried again on the
		// next run.
		boolean hasResult = exportFetcher.execute();
		if (!hasResult) {
			LOGGER.debug(() -> "Result fetched for export " + scheduledExport.toString() + " is not present.");
			return;
		}

		LOGGER.debug(() -> "Got result for " + scheduledExport.toString() + ".");
		updateAbapGitRepository(exportFetcher.getZipContent(), scheduledExport, abapSystemDescription);
		// The entry is removed only after the repository update returns; if the update throws, the
		// entry stays.
		deleteFromIndex(scheduledExport);
	}

	private void updateAbapGitRepository(byte[] zipContent, AsynchronousAbapExport scheduledExport,
										 AbapSystemDescription abapSystemDescription) throws StorageException {

		// A null or empty zip stops further querying of this export: the entry is deleted and an
		// error is logged instead of updating the repository.
		if (zipContent == null) {
			String warning = "returned zip content is null";
			processErrorAndAbortFurtherQuerying(scheduledExport, warning);
			return;
		} else if (zipContent.length == 0) {
			String warning = "returned zip content is empty";
			processErrorAndAbortFurtherQuerying(scheduledExport, warning);
			return;
		}

		AbapRepositoryUpdater repositoryUpdater = new AbapRepositoryUpdater(scheduledExport.configurationId,
				abapSystemDescription.clearTestCoverage, serverOptionIndex, globalStorageSystem, indexLayer);
		// Only initial or full syncs are scheduled asynchronously, so the zip is saved as a FULL
		// export.
		repositoryUpdater.saveWorkingFile(zipContent, EUpdateMode.FULL);

		SapConnectionStatusPersister statusPersister =
				new SapConnectionStatusPersister(scheduledExport.configurationId, indexLayer);
		try {
			UpdateResult result = repositoryUpdater.updateRepository(statusPersister);
			if (result.getSapVersion().isPresent()) {
				SapVersionIndex versionIndex = globalStorageSystem.openGlobalIndex(SapVersionIndex.class);
				versionIndex.setVersion(scheduledExport.configurationId, result.getSapVersion().get());
			}
			globalStorageSystem.openGlobalIndex(AbapFullSyncCompletionIndex.class)
					.recordCompletion(scheduledExport.configurationId);
		} catch (GitBridgeException e) {
			statusPersister.setStatus(SapConnectionStatusIndex.ESapConnectionState.ERROR, e.getMessage());
			throw new StorageException("Unable to update Git repository", e);
		}
	}

	private void deleteFromIndex(AsynchronousAbapExport scheduledExport) throws StorageException {
		this.asynchronousAbapExportIndex.removeScheduledAbapExport(scheduledExport);
	}

	private void removeJobsWaitingForLongTime(AsynchronousAbapExport scheduledExport) throws StorageException {
		long waitTimeSeconds = Duration.between(scheduledExport.scheduleTime, Instant.now())
				.getSeconds();
		// The limit is converted from hours to seconds. For example, 24 hours gives 86400, so an
		// export scheduled 86401 seconds ago is over the limit.
		if (waitTimeSeconds > globalSapConnectionOption.maxAsynchronousWaitHours * 60L * 60) {
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"was scheduled more than " + globalSapConnectionOption.maxAsynchronousWaitHours + " hours ago");
		}
	}

	private void processErrorAndAbortFurtherQuerying(AsynchronousAbapExport scheduledExport,
													 String error) throws StorageException {
		deleteFromIndex(scheduledExport);
		// Logs by the entry key, which is the configuration id and not the job unit id.
		LOGGER.error("ABAP export background job " + scheduledExport.getKey() + " " + error
				+ " - Will not be queried anymore. Check in SAP system for errors.");
	}

}
