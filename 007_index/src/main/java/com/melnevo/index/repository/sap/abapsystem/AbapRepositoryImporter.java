/*
 * Runs one fetch-and-import cycle for an ABAP system repository. When the system description turns
 * fetching off, the updater runs directly without contacting the SAP system. Otherwise a retriever
 * built for the update mode downloads a zip export, which the updater saves as a working file
 * before applying it. An empty export cancels pending synchronizations and reports that nothing
 * was updated. A failed incremental import is retried once as a recovery export after the oldest
 * zip is archived, and outdated or missing coverage data triggers a best-effort SCOV restart.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.sap.abapsystem.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;
import com.melnevo.index.repository.sap.abapsystem.rfc.SynchronousAbapExportRetriever;
import com.melnevo.index.repository.status.ProjectConnectorStatus;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Importer for ABAP system repositories
 */
class AbapRepositoryImporter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final AbapSystemDescription abapSystemDescription;
	/**
	 * Builds a retriever on each call, keyed by mode, so the recovery retry can request a
	 * different export than the failed increment.
	 */
	private final Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory;
	private final AbapRepositoryUpdater repositoryUpdater;
	private final AbapScovRestarter abapScovRestarter;

	AbapRepositoryImporter(AbapRepositoryUpdater repositoryUpdater,
						   Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory,
						   AbapScovRestarter abapScovRestarter,
						   AbapSystemDescription abapSystemDescription) {
		this.abapSystemDescription = abapSystemDescription;
		this.synchronousAbapExportRetrieverFactory = synchronousAbapExportRetrieverFactory;
		this.repositoryUpdater = repositoryUpdater;
		this.abapScovRestarter = abapScovRestarter;
	}

	/**
	 * Performs an ABAP system repository fetch-import cycle in the working directory.
	 */
	UpdateResult fetchAndImport(EUpdateMode updateMode, File repositoryLocation,
								BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> fetchImportStatusReporter)
			throws StorageException, SapSystemCommunicationException {

		// On this path only the updater runs: a git failure becomes a StorageException, with no
		// recovery retry and no coverage check.
		if (!abapSystemDescription.fetchFromSapSystem) {
			try {
				return repositoryUpdater.updateRepository(fetchImportStatusReporter);
			} catch (GitBridgeException e) {
				throw new StorageException("Unable to update ABAP repository at '" + repositoryLocation + "'.", e);
			}
		}

		try {
			UpdateResult lastResult = executeSynchronousUpdate(updateMode, fetchImportStatusReporter);

			// Checked only after a successful update on the fetching path, and a restart failure
			// is logged without changing the returned result.
			if (lastResult.isCoverageDataOutdatedOrMissing()) {
				tryRestartScov();
			}

			return lastResult;
		} catch (GitBridgeException e) {
			// Only INCREMENT failures get a recovery attempt; a git failure in any other mode goes
			// straight to StorageException.
			if (updateMode == EUpdateMode.INCREMENT) {
				return retryWithRecoveryExport(repositoryLocation, e, fetchImportStatusReporter);
			}

			throw new StorageException(
					"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with full update.", e);
		}
	}

	private UpdateResult executeSynchronousUpdate(EUpdateMode updateMode,
												  BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> fetchImportStatusReporter)
			throws StorageException, GitBridgeException, SapSystemCommunicationException {
		CanonicalFile zipFile = fetchUpdateFromSapSystem(updateMode);
		// A null or zero-length export both arrive here as null, so no working file is saved and
		// the repository is not updated.
		if (zipFile == null) {
			LOGGER.info("No ABAP code changes from SAP system to update.");
			repositoryUpdater.cancelSynchronizations();
			return UpdateResult.nothingUpdated();
		}

		return repositoryUpdater.updateRepository(fetchImportStatusReporter);
	}

	private CanonicalFile fetchUpdateFromSapSystem(EUpdateMode updateMode)
			throws StorageException, SapSystemCommunicationException {
		SynchronousAbapExportRetriever retriever = synchronousAbapExportRetrieverFactory.apply(updateMode);
		byte[] zipContent = retriever.getZipContent();
		// Treats null and empty arrays alike, so the caller only has to test for null.
		if (zipContent == null || zipContent.length == 0) {
			return null;
		}

		// The export is saved through the updater together with its mode, and this happens before
		// updateRepository runs in executeSynchronousUpdate.
		return repositoryUpdater.saveWorkingFile(zipContent, updateMode);
	}

	private void tryRestartScov() {
		try {
			// SapSystemCommunicationException is caught below, so a SCOV problem never fails the
			// import.
			AbapScovRestarter.ScovRestartResponse response = abapScovRestarter.restartScov();
			if (response.restartSuccess) {
				LOGGER.warn("Coverage data is outdated. SCOV was restarted: " + response.statusMessage);
			} else {
				LOGGER.error("Coverage data is outdated. Restarting SCOV failed: " + response.statusMessage);
			}
		} catch (SapSystemCommunicationException e) {
			LOGGER.error("Coverage data is outdated. Restarting SCOV failed with Exception: " + e.getMessage(), e);
		}
	}

	private UpdateResult retryWithRecoveryExport(File repositoryLocation, GitBridgeException e,
												 BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> fetchImportStatusReporter)
			throws StorageException, SapSystemCommunicationException {
		try {
			LOGGER.warn(
					"Error during incremental update of ABAP repository at '" + repositoryLocation + "'. "
							+ "Trying to synchronize repository by requesting a full update.", e);

			// The oldest zip is archived before the recovery export is requested, and the original
			// exception is only logged, never rethrown.
			repositoryUpdater.archiveOldestZip();

			// run recovery export:
			return executeSynchronousUpdate(EUpdateMode.RECOVERY, fetchImportStatusReporter);
		} catch (GitBridgeException eRetry) {
			// A second git failure during recovery ends the cycle; only eRetry is attached as the
			// cause, and the first error survives only in the log.
			throw new StorageException(
					"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with recovery update.", eRetry);
		}
	}

}
