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
 * An importer that fetches exports from the SAP system and imports them into the Git clone of the ABAP repository.
 */
class AbapRepositoryImporter {
	/**
	 * Shared logger for all importer instances.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private final AbapSystemDescription abapSystemDescription;
	/**
	 * Builds a retriever per call, because the recovery retry needs a retriever with a different
	 * mode than the first attempt.
	 */
	private final Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory;
	private final AbapRepositoryUpdater repositoryUpdater;
	private final AbapScovRestarter abapScovRestarter;

	/** Constructor. */
	AbapRepositoryImporter(AbapRepositoryUpdater repositoryUpdater,
						   Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory,
						   AbapScovRestarter abapScovRestarter,
						   AbapSystemDescription abapSystemDescription) {
		this.abapSystemDescription = abapSystemDescription;
		this.synchronousAbapExportRetrieverFactory = synchronousAbapExportRetrieverFactory;
		this.repositoryUpdater = repositoryUpdater;
		this.abapScovRestarter = abapScovRestarter;
	}

	/** Retrieves diff files from the SAP system and imports them. In case of failure try with recovery update. */
	UpdateResult fetchAndImport(EUpdateMode updateMode, File repositoryLocation, SapConnectionStatusPersister fetchImportStatusReporter) throws StorageException,
			SapSystemCommunicationException {
		// With fetching disabled, only zips already present in the working directory are imported
		// and SAP is not contacted.
		if (!abapSystemDescription.fetchFromSapSystem) { // fetching from SAP was disabled
			try {
				return repositoryUpdater.updateRepository(fetchImportStatusReporter);
			} catch (GitBridgeException e) {
				throw new StorageException("Unable to update ABAP repository at '" + repositoryLocation + "'.", e);
			}
		}
		try {
			UpdateResult lastResult = executeSynchronousUpdate(updateMode, fetchImportStatusReporter);
			// A SCOV restart is attempted only after a successful update; failures there are
			// logged and never fail the import.
			if(lastResult.isCoverageDataOutdatedOrMissing()) {
				tryRestartScov();
			}
			return lastResult;
		} catch (GitBridgeException e) {
			// Only increments fall back to recovery; full and recovery failures are wrapped and
			// rethrown.
			if (updateMode == EUpdateMode.INCREMENT) { // we currently do not retry other update modes
				return retryWithRecoveryExport(repositoryLocation, e, fetchImportStatusReporter);
			} else {
				throw new StorageException("Unable to synchronize ABAP repository at '" + repositoryLocation + "' with full update.", e);
			}
		}
	}

	/**  Retrieves diff files from the SAP system and imports them. */
	private UpdateResult executeSynchronousUpdate(EUpdateMode updateMode, SapConnectionStatusPersister fetchImportStatusReporter) throws StorageException, GitBridgeException, SapSystemCommunicationException {
		UpdateResult lastResult;
		CanonicalFile zipFile = fetchUpdateFromSapSystem(updateMode);
		// An empty export cancels pending syncs and marks the connection healthy without touching
		// Git.
		if (zipFile == null) { // nothing to do if there was no update from SAP
			LOGGER.info("No ABAP code changes from SAP system to update.");
			repositoryUpdater.cancelSynchronizations();
			fetchImportStatusReporter.setStatus(SapConnectionStatusIndex.ESapConnectionState.HEALTHY, "");
			lastResult = UpdateResult.nothingUpdated();
		} else { // we have a potential update if there was an update
			lastResult = repositoryUpdater.updateRepository(fetchImportStatusReporter);
		}
		return lastResult;
	}

	/** Retrieves diff files from the SAP system for a given update mode. */
	private CanonicalFile fetchUpdateFromSapSystem(EUpdateMode updateMode) throws StorageException, SapSystemCommunicationException {
		SynchronousAbapExportRetriever retriever = synchronousAbapExportRetrieverFactory.apply(updateMode);
		byte[] zipContent = retriever.getZipContent();
		// Null and zero length content are both treated as "no changes".
		if (zipContent == null || zipContent.length == 0) {
			return null;
		} else {
			return repositoryUpdater.saveWorkingFile(zipContent, updateMode);
		}
	}

	/**
	 * Tries to restart the SCOV run.
	 * Does not throw, only logs
	 */
	private void tryRestartScov() {
		try {
			// Reports its outcome in the response, apart from communication exceptions.
			AbapScovRestarter.ScovRestartResponse response  =abapScovRestarter.restartScov();
			if (response.restartSuccess) {
				LOGGER.warn("Coverage data is outdated. SCOV was restarted: " + response.statusMessage);
			} else {
				LOGGER.error("Coverage data is outdated. Restarting SCOV failed: " +  response.statusMessage);
			}

		} catch (SapSystemCommunicationException e) {
			LOGGER.error("Coverage data is outdated. Restarting SCOV failed with Exception: " + e.getMessage(), e);
		}
	}

	/** Retries by archiving oldest push (potentially broken) zip and triggering recovery export. */
	private UpdateResult retryWithRecoveryExport(File repositoryLocation, GitBridgeException e, SapConnectionStatusPersister fetchImportStatusReporter) throws StorageException,
			SapSystemCommunicationException {
		try {
			LOGGER.warn("Error during incremental update of ABAP repository at '" + repositoryLocation + "'. Trying to synchronize repository by requesting a full update.", e);
			// The oldest zip is archived first so the recovery import does not fail again on the
			// same, possibly broken, export.
			repositoryUpdater.archiveOldestZip();
			return executeSynchronousUpdate(EUpdateMode.RECOVERY, fetchImportStatusReporter);
		} catch (GitBridgeException eRetry) {
			// A second failure is not retried again; it is surfaced as a storage error.
			throw new StorageException("Unable to synchronize ABAP repository at '" + repositoryLocation + "' with recovery update.", eRetry);
		}
	}
}
