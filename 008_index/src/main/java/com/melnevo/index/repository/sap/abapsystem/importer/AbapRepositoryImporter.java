/*
 * Drives one synchronization of an ABAP system's local Git repository. Without SAP fetching, it
 * only imports the ZIP exports already waiting in the updater's working directory. With fetching,
 * it asks a retriever built for the requested update mode for a ZIP export and saves it into that
 * directory. It then lets AbapRepositoryUpdater import every waiting ZIP. If an import fails in
 * INCREMENT mode, it archives one ZIP and retries once in RECOVERY mode. When the result reports
 * outdated or missing coverage data, it triggers a best-effort SCOV restart.
 */
package com.melnevo.index.repository.sap.abapsystem.importer;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.SapConnectionStatusPersister;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SapSystemCommunicationException;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SynchronousAbapExportRetriever;

import java.io.File;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Role that handles the communication with the ABAP extractor via execution of
 * a ABAP function module.
 */
class AbapRepositoryImporter {

	private final AbapSystemDescription abapSystemDescription;

	/**
	 * A new retriever is built for every fetch, so each call carries the update mode it was
	 * created for (INCREMENT, FULL or RECOVERY).
	 */
	private final Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory;

	private final AbapRepositoryUpdater repositoryUpdater;

	private final AbapScovRestarter abapScovRestarter;

	private static final Logger LOGGER = LogManager.getLogger();

	AbapRepositoryImporter(AbapRepositoryUpdater repositoryUpdater,
			Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory,
			AbapScovRestarter abapScovRestarter, AbapSystemDescription abapSystemDescription) {
		this.abapSystemDescription = abapSystemDescription;
		this.synchronousAbapExportRetrieverFactory = synchronousAbapExportRetrieverFactory;
		this.repositoryUpdater = repositoryUpdater;
		this.abapScovRestarter = abapScovRestarter;
	}

	/** Updates the local repository from a given source. */
	UpdateResult fetchAndImport(EUpdateMode updateMode, File repositoryLocation,
			SapConnectionStatusPersister fetchImportStatusReporter) throws StorageException, SapSystemCommunicationException {
		// Without fetching from the SAP system there is no recovery retry and no SCOV restart. A
		// Git bridge failure is simply wrapped with the repository location.
		if (!abapSystemDescription.fetchFromSapSystem) {
			try {
				return repositoryUpdater.updateRepository(fetchImportStatusReporter);
			} catch (GitBridgeException e) {
				throw new StorageException("Unable to update ABAP repository at '" + repositoryLocation + "'.", e);
			}
		}

		try {
			UpdateResult lastResult = executeSynchronousUpdate(updateMode, fetchImportStatusReporter);
			// A failed or unsuccessful SCOV restart is only logged and does not change the
			// returned result.
			if (lastResult.isCoverageDataOutdatedOrMissing()) {
				tryRestartScov();
			}
			return lastResult;
		} catch (GitBridgeException e) {
			// Only an incremental update gets a second attempt. A failure in FULL mode ends here
			// as a StorageException. SapSystemCommunicationException is not caught and passes
			// straight to the caller.
			if (updateMode == EUpdateMode.INCREMENT) {
				return retryWithRecoveryExport(repositoryLocation, e, fetchImportStatusReporter);
			}
			throw new StorageException("Unable to synchronize ABAP repository at '" + repositoryLocation
					+ "' with full update.", e);
		}
	}

	private UpdateResult executeSynchronousUpdate(EUpdateMode updateMode,
			SapConnectionStatusPersister fetchImportStatusReporter) throws StorageException, GitBridgeException, SapSystemCommunicationException {
		CanonicalFile zipFile = fetchUpdateFromSapSystem(updateMode);
		// A null file means the SAP system returned no content. Pending synchronizations are then
		// cancelled and the connection is reported HEALTHY with an empty message. A saved ZIP
		// triggers the updater, which imports every ZIP in the working directory, not just the new
		// one.
		if (zipFile == null) {
			LOGGER.info("No ABAP code changes from SAP system to update.");
			repositoryUpdater.cancelSynchronizations();
			fetchImportStatusReporter.setStatus(SapConnectionStatusIndex.ESapConnectionState.HEALTHY, "");
			return UpdateResult.nothingUpdated();
		} else {
			return repositoryUpdater.updateRepository(fetchImportStatusReporter);
		}
	}

	private CanonicalFile fetchUpdateFromSapSystem(EUpdateMode updateMode) throws StorageException, SapSystemCommunicationException {
		SynchronousAbapExportRetriever retriever = synchronousAbapExportRetrieverFactory.apply(updateMode);
		byte[] zipContent = retriever.getZipContent();
		// A null array and a zero-length array are both treated as "no changes", so no empty ZIP
		// file is written.
		if (zipContent == null || zipContent.length == 0) {
			return null;
		} else {
			return repositoryUpdater.saveWorkingFile(zipContent, updateMode);
		}
	}

	/**
	 * Only SapSystemCommunicationException is caught here. Any other exception from the restart
	 * propagates to fetchAndImport.
	 */
	private void tryRestartScov() {
		try {
			AbapScovRestarter.ScovRestartResponse response = abapScovRestarter.restartScov();
			if (response.restartSuccess) {
				LOGGER.warn("Coverage data is outdated. SCOV was restarted: " + response.statusMessage);
			} else {
				LOGGER.error(
						"Coverage data is outdated. Restarting SCOV failed: " + response.statusMessage);
			}
		} catch (SapSystemCommunicationException e) {
			LOGGER.error("Coverage data is outdated. Restarting SCOV failed with Exception: "
					+ e.getMessage(), e);
		}
	}

	private UpdateResult retryWithRecoveryExport(File repositoryLocation, GitBridgeException e,
												 SapConnectionStatusPersister fetchImportStatusReporter) throws StorageException, SapSystemCommunicationException {
		try {
			LOGGER.error("Error during incremental update of ABAP repository at '" + repositoryLocation
					+ "'. Trying to synchronize repository by requesting a full update.", e);
			// This moves the first ZIP of the sorted working-directory list into the archive, so
			// the RECOVERY import does not start from it again. A failure during the retry is not
			// retried further.
			repositoryUpdater.archiveOldestZip();
			return executeSynchronousUpdate(EUpdateMode.RECOVERY, fetchImportStatusReporter);
		} catch (GitBridgeException eRetry) {
			throw new StorageException("Unable to synchronize ABAP repository at '" + repositoryLocation
					+ "' with recovery update.", eRetry);
		}
	}
}
