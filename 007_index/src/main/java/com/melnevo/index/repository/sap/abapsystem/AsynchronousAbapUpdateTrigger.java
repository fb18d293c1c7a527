/*
 * Polls the SAP systems for results of asynchronous ABAP exports recorded in the export index and
 * imports finished results into the ABAP Git repository. execute opens the global storage, the
 * server options, the global SAP connection option and the export index into fields that the
 * private helpers then read, so those helpers work only after execute has set them. For each
 * recorded export it drops entries without a configured system, removes those waiting past the
 * configured limit, fetches the result, and, when one is present, updates the repository and
 * removes the entry. Entries with no result yet stay in the index for the next run.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchronousAbapExportFetcher;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;
import com.melnevo.index.repository.status.ProjectConnectorStatus;

import java.time.Duration;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Updates the ABAP repositories that have completed their async ABAP exports. */
public class AsynchronousAbapUpdateTrigger extends OptionScheduledTriggerBase {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set anew on each execute call and shared with the helper methods for that run.
     */
    private GlobalStorageSystem globalStorageSystem;
    private GlobalSapSystemConnectionOption globalSapConnectionOption;
    private ServerOptionIndex serverOptionIndex;
    private AsynchronousAbapExportIndex asynchronousAbapExportIndex;

    @Override
    public void execute() throws StorageException {
        globalStorageSystem = indexLayer.openGlobalStorageSystem();
        // In shadow mode or maintenance mode the run ends here, before the export index is read or
        // any SAP system is contacted.
        if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem) || AbapTriggerUtils.isInMaintenanceMode(indexLayer)) {
            return;
        }

        serverOptionIndex = (ServerOptionIndex) globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
        globalSapConnectionOption = (GlobalSapSystemConnectionOption) ServerOptionRegistry.getInstance()
                .getServerOption(GlobalSapSystemConnectionOption.OPTION_ID, GlobalSapSystemConnectionOption.class, serverOptionIndex);
        asynchronousAbapExportIndex = (AsynchronousAbapExportIndex) globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class);

        for (AsynchronousAbapExport scheduledExport : asynchronousAbapExportIndex.getAllScheduledAbapExports()) {
            setLoggingContextInformation("ABAP System: " + scheduledExport.configurationId);
            // A communication failure only skips this export, which stays in the index; a
            // StorageException leaves execute and ends the loop for the remaining exports.
            try {
                processScheduledExport(scheduledExport);
            } catch (SapSystemCommunicationException e) {
                LOGGER.error("Error when fetching result for scheduled export " + scheduledExport, e);
            }
        }
    }

    private void processScheduledExport(AsynchronousAbapExport scheduledExport)
            throws StorageException, SapSystemCommunicationException {
        AbapSystemDescription abapSystemDescription = AbapSystemDescription
                .getInstanceFromOptionIndex(scheduledExport.configurationId, serverOptionIndex);

        if (!shouldFetchFromSapSystem(abapSystemDescription, scheduledExport)) {
            return;
        }

        AsynchronousAbapExportFetcher exportFetcher = new AsynchronousAbapExportFetcher(scheduledExport.configurationId,
                abapSystemDescription, globalSapConnectionOption, scheduledExport.jobUnitId);

        // The timeout check comes before the fetch but does not return early, so an export removed
        // here for waiting too long is still fetched once in this run.
        removeJobsWaitingForLongTime(scheduledExport);
        updateRepositoryIfResultIsAvailable(scheduledExport, exportFetcher, abapSystemDescription);
    }

    /**
     * Prefixes the message with the simple name of AbapFullSynchronizeTrigger and logs, rather
     * than throws, a storage failure, so status reporting cannot abort the update.
     */
    private void setConnectionStatus(String sapSystemName, ProjectConnectorStatus.EConnectorStatus status, String message) {
        try {
            AbapConnectorHealthStatusPersister.setConnectionStatus(indexLayer, sapSystemName, status,
                    AbapFullSynchronizeTrigger.class.getSimpleName() + ": " + message);
        } catch (StorageException e) {
            LOGGER.warn("Could not save connection status to SAP System {}: {}", sapSystemName, e);
        }
    }

    private boolean shouldFetchFromSapSystem(AbapSystemDescription abapSystemDescription, AsynchronousAbapExport scheduledExport)
            throws StorageException {
        if (abapSystemDescription == null) {
            LOGGER.error("No SAP connection configured for id " + scheduledExport.configurationId
                    + ". Removing leftover scheduled export.");
            deleteFromIndex(scheduledExport);
            return false;
        }
        // When the description disables fetching, the export is skipped but kept in the index.
        return abapSystemDescription.fetchFromSapSystem;
    }

    private void updateRepositoryIfResultIsAvailable(AsynchronousAbapExport scheduledExport,
            AsynchronousAbapExportFetcher exportFetcher, AbapSystemDescription abapSystemDescription) throws StorageException, SapSystemCommunicationException {
        // false means no result is present yet; the entry stays in the index for a later run.
        boolean hasResult = exportFetcher.execute();
        if (!hasResult) {
            LOGGER.debug(() -> "Result fetched for export " + scheduledExport.toString() + " is not present.");
            return;
        }
        LOGGER.debug(() -> "Got result for " + scheduledExport.toString() + ".");
        updateAbapGitRepository(exportFetcher.getZipContent(), scheduledExport, abapSystemDescription);
        // Reached only when the repository update returned normally, since a failure there throws;
        // in that case the export is kept and tried again next run.
        deleteFromIndex(scheduledExport);
    }

    private void updateAbapGitRepository(byte[] zipContent, AsynchronousAbapExport scheduledExport,
            AbapSystemDescription abapSystemDescription) throws StorageException {
        // A null or empty zip counts as a final error: the export is removed so it is not polled
        // again.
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

        AbapRepositoryUpdater repositoryUpdater = new AbapRepositoryUpdater(scheduledExport.configurationId, abapSystemDescription.clearTestCoverage, serverOptionIndex, globalStorageSystem, indexLayer);
        // The result is stored as a working file in FULL mode before updateRepository runs; the
        // callback persists each status the updater reports.
        repositoryUpdater.saveWorkingFile(zipContent, EUpdateMode.FULL);
        try {
            repositoryUpdater.updateRepository((status, message) -> setConnectionStatus(scheduledExport.configurationId, status, message));
        } catch (GitBridgeException e) {
            // The Git failure is recorded as ERROR status before being rethrown as a
            // StorageException, which ends execute.
            setConnectionStatus(scheduledExport.configurationId, ProjectConnectorStatus.EConnectorStatus.ERROR, e.getMessage());
            throw new StorageException("Unable to update Git repository", e);
        }
    }

    private void deleteFromIndex(AsynchronousAbapExport scheduledExport) throws StorageException {
        this.asynchronousAbapExportIndex.removeScheduledAbapExport(scheduledExport);
    }

    private void removeJobsWaitingForLongTime(AsynchronousAbapExport scheduledExport) throws StorageException {
        long waitTimeSeconds = Duration.between(scheduledExport.scheduleTime, Instant.now()).getSeconds();
        // Compares seconds with hours times 3600, the long literal keeping the product in long
        // arithmetic; with the default 24 hours the limit is 86400 seconds, so an export scheduled
        // 25 hours ago (90000 seconds) is removed.
        if (waitTimeSeconds > globalSapConnectionOption.maxAsynchronousWaitHours * 3600L) {
            processErrorAndAbortFurtherQuerying(scheduledExport,
                    "was scheduled more than " + globalSapConnectionOption.maxAsynchronousWaitHours
                            + " hours ago");
        }
    }

    /**
     * Removes the export first, then logs at error level, so the entry is not fetched in later
     * runs.
     */
    private void processErrorAndAbortFurtherQuerying(AsynchronousAbapExport scheduledExport, String errorMessage)
            throws StorageException {
        deleteFromIndex(scheduledExport);
        LOGGER.error("ABAP export background job " + scheduledExport.getKey() + " " + errorMessage
                + " - Will not be queried anymore. Check in SAP system for errors.");
    }
}
