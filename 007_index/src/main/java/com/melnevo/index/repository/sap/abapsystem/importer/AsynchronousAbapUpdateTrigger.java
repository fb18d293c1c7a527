/*
 * Polls SAP systems for the results of scheduled asynchronous ABAP exports and, once a result is
 * available, writes it into the connection's Git repository and removes the export from the index.
 * execute opens the global storage and returns early in shadow or maintenance mode. Otherwise it
 * loads the server option index, the global SAP connection option and the export index into fields
 * that every per-export helper reads, so these must be set before any export is processed. Exports
 * are handled one by one. A SapSystemCommunicationException for one export is logged and the loop
 * continues, while a StorageException ends the whole run.
 */
package com.melnevo.index.repository.sap.abapsystem.importer;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.repository.SapConnectionStatusPersister;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.AsynchronousAbapExportFetcher;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SapSystemCommunicationException;

import java.time.Duration;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Queries all given {@link AsynchronousAbapExportIndex} entries and
 * extracts the results if they are available
 */
public class AsynchronousAbapUpdateTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private GlobalStorageSystem globalStorageSystem;

	private GlobalSapSystemConnectionOption globalSapConnectionOption;

	private ServerOptionIndex serverOptionIndex;

	private AsynchronousAbapExportIndex asynchronousAbapExportIndex;

	@Override
	public void execute() throws StorageException {
		// Kept in a field because updateAbapGitRepository later passes the same storage system to
		// AbapRepositoryUpdater.
		globalStorageSystem = indexLayer.openGlobalStorageSystem();

		// In shadow or maintenance mode nothing is polled, and the exports stay in the index for a
		// later run.
		if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem)
				|| AbapTriggerUtils.isInMaintenanceMode(indexLayer)) {
			return;
		}

		serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		globalSapConnectionOption = (GlobalSapSystemConnectionOption) ServerOptionRegistry.getInstance()
				.getServerOption("sap.abap.global", GlobalSapSystemConnectionOption.class,
						serverOptionIndex);

		asynchronousAbapExportIndex = globalStorageSystem
				.openGlobalIndex(AsynchronousAbapExportIndex.class);
		// Each export is processed on its own, so a communication failure for one SAP system does
		// not stop the others.
		for (AsynchronousAbapExport scheduledExport : asynchronousAbapExportIndex.getAllScheduledAbapExports()) {
			// Tags the log output produced while processing this export with its configuration ID.
			setLoggingContextInformation("ABAP System: " + scheduledExport.configurationId);
			try {
				processScheduledExport(scheduledExport);
			} catch (SapSystemCommunicationException e) {
				LOGGER.error("Error when fetching result for scheduled export " + scheduledExport, e);
			}
		}
	}

	private void processScheduledExport(AsynchronousAbapExport scheduledExport)
			throws StorageException, SapSystemCommunicationException {
		// Is null when no connection is configured for this ID; shouldFetchFromSapSystem handles
		// that case.
		AbapSystemDescription abapSystemDescription = AbapSystemDescription
				.getInstanceFromOptionIndex(scheduledExport.configurationId, serverOptionIndex);
		if (!shouldFetchFromSapSystem(abapSystemDescription, scheduledExport)) {
			return;
		}

		AsynchronousAbapExportFetcher exportFetcher = new AsynchronousAbapExportFetcher(scheduledExport.configurationId,
				abapSystemDescription, globalSapConnectionOption, scheduledExport.jobUnitId);
		// Runs after the fetcher is built and before the fetch below.
		removeJobsWaitingForLongTime(scheduledExport);

		updateRepositoryIfResultIsAvailable(scheduledExport, exportFetcher, abapSystemDescription);
	}

	private boolean shouldFetchFromSapSystem(AbapSystemDescription abapSystemDescription,
			AsynchronousAbapExport scheduledExport) throws StorageException {
		// A missing configuration can never produce a result, so the export is deleted instead of
		// being polled again on every run.
		if (abapSystemDescription == null) {
			LOGGER.error(
					"No SAP connection configured for id " + scheduledExport.configurationId + ". Removing leftover "
							+ "scheduled export.");

			deleteFromIndex(scheduledExport);
			return false;
		}

		// If fetching is switched off for this connection, the export is left in the index
		// untouched.
		return abapSystemDescription.fetchFromSapSystem;
	}

	private void updateRepositoryIfResultIsAvailable(AsynchronousAbapExport scheduledExport,
			AsynchronousAbapExportFetcher exportFetcher, AbapSystemDescription abapSystemDescription)
			throws StorageException, SapSystemCommunicationException {
		// When no result is present yet, the export stays in the index and is polled again on the
		// next run.
		boolean hasResult = exportFetcher.execute();
		if (!hasResult) {
			LOGGER.debug((Supplier<String>) () -> "Result fetched for export " + scheduledExport.toString()
					+ " is not present.");
			return;
		}
		LOGGER.debug((Supplier<String>) () -> "Got result for " + scheduledExport.toString() + ".");
		// If the repository update throws, the deletion below is skipped and the export remains
		// indexed, so it is fetched again on the next run.
		updateAbapGitRepository(exportFetcher.getZipContent(), scheduledExport, abapSystemDescription);
		deleteFromIndex(scheduledExport);
	}

	private void updateAbapGitRepository(byte[] zipContent, AsynchronousAbapExport scheduledExport,
			AbapSystemDescription abapSystemDescription) throws StorageException {

		// A null or empty archive cannot be imported, so the export is dropped and an error is
		// logged instead of updating the repository.
		if (zipContent == null) {
			String warning = "returned zip content is null";
			processErrorAndAbortFurtherQuerying(scheduledExport, warning);
			return;
		}

		if (zipContent.length == 0) {
			String warning = "returned zip content is empty";
			processErrorAndAbortFurtherQuerying(scheduledExport, warning);
			return;
		}

		AbapRepositoryUpdater repositoryUpdater = new AbapRepositoryUpdater(scheduledExport.configurationId,
				abapSystemDescription.clearTestCoverage, serverOptionIndex, globalStorageSystem,
				indexLayer);
		// The archive is saved as a working file in FULL mode, which counts as a full export and
		// enables Code Inspectors, before the repository update starts.
		repositoryUpdater.saveWorkingFile(zipContent, EUpdateMode.FULL);

		SapConnectionStatusPersister statusPersister = new SapConnectionStatusPersister(
				scheduledExport.configurationId, indexLayer, scheduledExport.configurationId);
		// A Git failure is first recorded as an ERROR status for the connection and then rethrown
		// as a StorageException, which ends the current execute run.
		try {
			repositoryUpdater.updateRepository(statusPersister);
		} catch (GitBridgeException e) {
			statusPersister.setStatus(SapConnectionStatusIndex.ESapConnectionState.ERROR, e.getMessage());

			throw new StorageException("Unable to update Git repository", e);
		}
	}

	private void deleteFromIndex(AsynchronousAbapExport scheduledExport) throws StorageException {
		asynchronousAbapExportIndex.removeScheduledAbapExport(scheduledExport);
	}

	private void removeJobsWaitingForLongTime(AsynchronousAbapExport scheduledExport) throws StorageException {
		// With maxAsynchronousWaitHours at 24, the limit is 86400 seconds. An export scheduled 25
		// hours ago has waited 90000 seconds and is removed. The 3600L keeps the multiplication in
		// long arithmetic.
		long waitTimeSeconds = Duration.between(scheduledExport.scheduleTime, Instant.now()).getSeconds();
		if (waitTimeSeconds > globalSapConnectionOption.maxAsynchronousWaitHours * 3600L) {
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"was scheduled more than " + globalSapConnectionOption.maxAsynchronousWaitHours + " hours ago");
		}
	}

	private void processErrorAndAbortFurtherQuerying(AsynchronousAbapExport scheduledExport, String errorMessage)
			throws StorageException {
		// The export is removed before logging, so it is never queried again even though the SAP
		// job may still be running.
		deleteFromIndex(scheduledExport);
		LOGGER.error("ABAP export background job " + scheduledExport.getKey() + " " + errorMessage
				+ " - Will not be queried anymore. Check in SAP system for errors.");
	}

}
