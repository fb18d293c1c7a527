/*
 * Runs a scheduled ABAP synchronization for the configuration named by the job parameter. Nothing
 * happens in shadow mode or maintenance mode. Otherwise the run picks an update mode and then
 * either schedules an asynchronous batch export in the SAP system or fetches and imports an export
 * synchronously through an AbapRepositoryImporter. Every failure caught in execute sets an ERROR
 * connector status; storage and class-loading failures are rethrown with the configuration ID
 * prefixed, while SAP communication failures are only logged. When a synchronous fetch fails for a
 * reason other than lock contention, the export history lock is cleared before the error
 * propagates.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.sap.abapsystem.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchronousBatchJobExportScheduler;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;
import com.melnevo.index.repository.sap.abapsystem.rfc.SynchronousAbapExportRetriever;
import com.melnevo.index.repository.status.ProjectConnectorStatus;

import java.io.File;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class for triggers synchronizing ABAP sources from an SAP system. */
public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	private final static Logger LOGGER = LogManager.getLogger();
	/**
	 * Substring searched for in failure messages to recognise that another run currently holds the
	 * export lock, in which case the lock must be left alone.
	 */
	private static final String UNABLE_TO_OBTAIN_LOCK_MESSAGE = "Unable to lock export for configuration id";

	/** Returns whether to run an incremental or full update. */
	protected abstract EUpdateMode getTriggerMode();

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}

	@Override
	public void execute() throws StorageException {
		// Set before the early returns so any log output of this run carries the configuration ID.
		setLoggingContextInformation("ABAP System: " + getConfigurationId());
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		// In shadow mode the run ends here without touching the connector status or contacting the
		// SAP system.
		if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}
		if (AbapTriggerUtils.isInMaintenanceMode(indexLayer)) {
			return;
		}
		try {
			retrieveAndStoreDataFromSapSystem(globalStorageSystem);
		} catch (SapSystemCommunicationException e) {
			String message = "An error occurred while communicating with SAP system: " + e.getMessage();
			LOGGER.atError().withMarker(LoggingUtils.DOWN_CONNECTOR_STATUS).withThrowable(e).log(message);
			setConnectionDownStatus(message);
		} catch (StorageException e) {
			String message = e.getMessage();
			setConnectionDownStatus(message);
			throw createIdentifiableException(message, e);
		} catch (NoClassDefFoundError e) {
			String message =
					"SAP JCo library has not been loaded. Please refer to the Melnevo documentation.";
			setConnectionDownStatus(message);
			throw createIdentifiableException(message, e);
		}
	}

	private void retrieveAndStoreDataFromSapSystem(GlobalStorageSystem globalStorageSystem)
			throws StorageException, SapSystemCommunicationException {
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		File repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(getConfigurationId(), serverOptionIndex);
		// INITIAL whenever the repository identifier file is absent, otherwise the mode of the
		// concrete trigger.
		EUpdateMode updateMode = getUpdateMode(repositoryLocation);

		AbapSystemDescription abapSystemDescription = getTriggeringOption(AbapSystemDescription.class);

		// All three conditions are required, so an INITIAL run still takes the synchronous path
		// even when asynchronous full synchronization is configured.
		if (abapSystemDescription.fetchFromSapSystem && abapSystemDescription.executeFullSynchronizationAsynchronously
				&& updateMode == EUpdateMode.FULL) {
			scheduleAsynchronousExport(globalStorageSystem, abapSystemDescription, serverOptionIndex);
		} else {
			fetchAndImport(repositoryLocation, updateMode, globalStorageSystem, abapSystemDescription,
					serverOptionIndex);
		}
	}

	/**
	 * Clears the history id lock if an error unrelated to locking caused the current export to fail.
	 */
	private void clearAbapHistoryIdLockForLockingUnrelatedErrors(String errorMessage,
																 ServerOptionIndex serverOptionIndex,
																 AbapSystemDescription abapSystemDescription) {
		if (errorMessage.contains(UNABLE_TO_OBTAIN_LOCK_MESSAGE)) {
			// if we were unable to obtain the lock, clearing the export id would clear the lock from a currently running
			// process that obtained the lock
			return;
		}
		// Clearing is only attempted for configurations that fetch from the SAP system.
		if (!abapSystemDescription.fetchFromSapSystem) {
			return;
		}
		// Failures while clearing are logged and swallowed so they never replace the original
		// error that fetchAndImport rethrows.
		try {
			int returnCode =
					AbapRepositoryUtil.clearAbapHistoryIdLock(getConfigurationId(), serverOptionIndex,
							abapSystemDescription);
			if (returnCode == AbapRepositoryUtil.CLEAR_LOCK_SUCCESS_RETURN_CODE) {
				LOGGER.info("Successfully cleared ABAP history id lock after failed export.");
			} else {
				LOGGER.warn("Clearing ABAP history id lock after failed export returned non-zero return code: {}",
						returnCode);
			}
		} catch (StorageException | SapSystemCommunicationException e) {
			LOGGER.error("Unable to clear abap history id lock after failed export.", e);
		}
	}

	/**
	 * Checks whether the repository identifier (i.e., export history id) already exists. If yes, this is no initial
	 * update, so use the trigger-configured mode for updates. If not, this is treated as an initial update.
	 */
	private EUpdateMode getUpdateMode(File repositoryLocation) {
		// The AbapRepositoryUpdater constructor creates this file in the same root directory, so
		// once any updater has been built for the configuration, later runs use getTriggerMode.
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			return EUpdateMode.INITIAL;
		}
		return getTriggerMode();
	}

	private void scheduleAsynchronousExport(GlobalStorageSystem globalStorageSystem,
											AbapSystemDescription abapSystemDescription,
											ServerOptionIndex serverOptionIndex)
			throws StorageException, SapSystemCommunicationException {
		GlobalSapSystemConnectionOption globalSapConnectionOption = getSapConnectionOption(serverOptionIndex);
		// Building the updater creates the identifier file if it is absent, so the history ID sent
		// with the batch job is the one later synchronous imports read back.
		String exportHistoryId =
				getRepositoryUpdater(globalStorageSystem, abapSystemDescription, serverOptionIndex).getExportHistoryId();
		AsynchronousAbapExportIndex asynchronousAbapExportIndex = getAsynchronousAbapExportIndex(globalStorageSystem);
		String jobUnitId =
				scheduleAsynchronousBatchExport(abapSystemDescription, globalSapConnectionOption, exportHistoryId);
		// Only the job unit ID is recorded against the configuration here; no ZIP is imported in
		// this run.
		asynchronousAbapExportIndex.addScheduledAsynchronousAbapExport(jobUnitId, getConfigurationId());
		LOGGER.info("Scheduled asynchronous execution of ABAP export under unit id {}", jobUnitId);
	}

	private String scheduleAsynchronousBatchExport(AbapSystemDescription abapSystemDescription,
												   GlobalSapSystemConnectionOption globalSapConnectionOption,
												   String exportHistoryId) throws SapSystemCommunicationException {

		AsynchronousBatchJobExportScheduler exportScheduler = new AsynchronousBatchJobExportScheduler(getConfigurationId(),
				abapSystemDescription, globalSapConnectionOption, exportHistoryId);
		// The batch job name is only logged; the job unit ID is what gets returned and stored.
		String batchJob = exportScheduler.scheduleBatchJob();
		LOGGER.info("Scheduled batch job in SAP system under job {}", batchJob);

		return exportScheduler.getJobUnitId();
	}

	private static AsynchronousAbapExportIndex getAsynchronousAbapExportIndex(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class);
	}

	private void fetchAndImport(File repositoryLocation, EUpdateMode updateMode,
								GlobalStorageSystem globalStorageSystem, AbapSystemDescription abapSystemDescription,
								ServerOptionIndex serverOptionIndex)
			throws StorageException, SapSystemCommunicationException {
		try {
			GlobalSapSystemConnectionOption globalSapConnectionOption = getSapConnectionOption(serverOptionIndex);
			// One updater is shared by the importer and the retriever factory, so every retriever
			// uses the same export history ID that names the ZIP files in the working directory.
			AbapRepositoryUpdater repositoryUpdater =
					getRepositoryUpdater(globalStorageSystem, abapSystemDescription, serverOptionIndex);
			Function<EUpdateMode, SynchronousAbapExportRetriever> abapExportRetrieverFactory =
					getExportRetrieverFactory(abapSystemDescription, globalSapConnectionOption, repositoryUpdater);
			AbapRepositoryImporter abapRepositoryImporter = new AbapRepositoryImporter(repositoryUpdater,
					abapExportRetrieverFactory,
					new AbapScovRestarter(getConfigurationId(), abapSystemDescription, globalSapConnectionOption),
					abapSystemDescription);

			UpdateResult result =
					abapRepositoryImporter.fetchAndImport(updateMode, repositoryLocation, this::setConnectionStatus);

			// The version is stored only when some processed export reported one; otherwise the
			// previously stored version stays.
			if (result.getSapVersion().isPresent()) {
				storeSystemVersion(getConfigurationId(), result.getSapVersion().get(), globalStorageSystem);
			}
		} catch (StorageException | SapSystemCommunicationException e) {
			String message = e.getMessage();
			// The check uses the exception message; the exception is then rethrown so execute can
			// set the ERROR status, rethrowing StorageException but only logging
			// SapSystemCommunicationException.
			clearAbapHistoryIdLockForLockingUnrelatedErrors(message, serverOptionIndex, abapSystemDescription);
			throw e;
		}
	}

	/** Returns a name for this synchronizer when creating status messages for the synchronization. */
	protected abstract String getSynchronizerName();

	/** Sets the connection status to the error status with the given message. */
	private void setConnectionDownStatus(String message) {
		setConnectionStatus(ProjectConnectorStatus.EConnectorStatus.ERROR, message);
	}

	/** Sets the connection status, prefixing the message with the synchronizer name unless the status is healthy. */
	private void setConnectionStatus(ProjectConnectorStatus.EConnectorStatus status, String message) {
		String messageWithSynchronizerName = message;
		// For example, ERROR with "timeout" is stored as the synchronizer name, a colon and
		// "timeout", while a HEALTHY message is stored unchanged.
		if (status != ProjectConnectorStatus.EConnectorStatus.HEALTHY) {
			// successful statuses have no synchronizer prefix
			messageWithSynchronizerName = getSynchronizerName() + ": " + message;
		}

		try {
			AbapConnectorHealthStatusPersister.setConnectionStatus(indexLayer, getConfigurationId(), status,
					messageWithSynchronizerName);
		} catch (StorageException e) {
			LOGGER.error("Could not save status of connection to SAP system, " + getConfigurationId() + ": " + e);
		}
	}

	/**
	 * Stores the current SAP system version in a separate index.
	 */
	private static void storeSystemVersion(String connection, SapVersion version,
										   GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		SapVersionIndex versionIndex = globalStorageSystem.openGlobalIndex(SapVersionIndex.class);
		versionIndex.setVersion(connection, version);
	}

	private static GlobalSapSystemConnectionOption getSapConnectionOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		// The connection settings are read from one global server option, looked up without the
		// configuration ID.
		return ServerOptionRegistry.getInstance().getServerOption("sap.abap.global",
				GlobalSapSystemConnectionOption.class, serverOptionIndex);
	}

	private AbapRepositoryUpdater getRepositoryUpdater(GlobalStorageSystem globalStorageSystem,
													   AbapSystemDescription abapSystemDescription,
													   ServerOptionIndex serverOptionIndex) throws StorageException {
		// clearTestCoverage becomes the updater's isAllDelta flag, which the updater passes on to
		// the AbapGitImporter it creates.
		return new AbapRepositoryUpdater(getConfigurationId(), abapSystemDescription.clearTestCoverage,
				serverOptionIndex, globalStorageSystem, indexLayer);
	}

	private Function<EUpdateMode, SynchronousAbapExportRetriever> getExportRetrieverFactory(
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapConnectionOption,
			AbapRepositoryUpdater repositoryUpdater) {

		// Construction is deferred so the importer chooses the mode; each call creates a new
		// retriever.
		return mode -> new SynchronousAbapExportRetriever(getConfigurationId(), abapSystemDescription,
				globalSapConnectionOption,
				repositoryUpdater.getExportHistoryId(), mode);
	}

	private String getConfigurationId() {
		// Throws IllegalStateException when the job has no parameter; otherwise the configuration
		// ID is the selector part parsed from that parameter.
		Preconditions.checkState(jobDescriptor.getParameter() != null,
				"The parameter needs to be set to get the configurationId.");
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}

	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(getConfigurationId() + ": " + message, cause);
	}
}
