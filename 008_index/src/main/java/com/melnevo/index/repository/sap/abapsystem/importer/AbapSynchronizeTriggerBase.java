/*
 * Runs one synchronization of an ABAP connector, whose id is the selector part of the job
 * parameter. execute does nothing in shadow or maintenance mode. Otherwise it chooses a path for
 * the run. When the connector fetches from SAP, asynchronous full sync is enabled and the mode is
 * initial or full, it schedules a batch job in SAP and records it in AsynchronousAbapExportIndex
 * for later collection. In every other case it fetches and imports the export synchronously
 * through AbapRepositoryImporter. Running synchronous full exports are tracked in a static map
 * shared by all instances, and failures are written to the connector's connection status.
 */
package com.melnevo.index.repository.sap.abapsystem.importer;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.SapConnectionStatusPersister;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.AsynchronousBatchJobExportScheduler;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SapSystemCommunicationException;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SynchronousAbapExportRetriever;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryUtil;

import java.io.File;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Base for triggers that synchronize an ABAP system, i.e. fetch the repository from the according ABAP system
 * (synchronously or as asynchronous batch job) and apply it to the local Git repository.
 */
public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * In memory map to store which sync exports are currently running, which means on the Melnevo side. The stored
	 * {@link Instant} holds the time since the export was running. Only the configurationIds should be used as
	 * keys, not the job ids because they change between async & sync export.
	 */
	private static final ConcurrentHashMap<String, Instant> RUNNING_SYNC_EXPORTS = new ConcurrentHashMap<>();

	/**
	 * Per-configuration-id locks shared by all instances of this class; they serialize the
	 * pending-export check and the scheduling in scheduleAsynchronousExportIfNotPending.
	 */
	private static final LocalLockProvider ASYNC_SCHEDULE_LOCKS = new LocalLockProvider();

	/**
	 * Marker text looked for in an export error message; when it is present,
	 * clearAbapHistoryIdLockForLockingUnrelatedErrors leaves the history id lock in place.
	 */
	private static final String UNABLE_TO_OBTAIN_LOCK_MESSAGE = "Unable to lock export for configuration id";

	/** The default mode in which the repository is updated (Initial, Full or Incremental). */
	protected abstract EUpdateMode getTriggerMode();

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}

	@Override
	public void execute() throws StorageException {
		// Tags later log output with the connector id; getConfigurationId throws
		// IllegalStateException when the job has no parameter.
		setLoggingContextInformation("ABAP System: " + getConfigurationId());
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		// In shadow or maintenance mode the run returns at once, without contacting SAP and
		// without changing the connection status.
		if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem) || AbapTriggerUtils.isInMaintenanceMode(indexLayer)) {
			return;
		}
		try {
			retrieveAndStoreDataFromSapSystem(globalStorageSystem);
		} catch (SapSystemCommunicationException e) {
			String message = "An error occurred while communicating with SAP system: " + e.getMessage();
			LOGGER.atError()
					.withThrowable(e)
					.log(message);
			setConnectionDownStatus(message);
		} catch (StorageException e) {
			String message = e.getMessage();
			setConnectionDownStatus(message);
			throw createIdentifiableException(message, e);
		} catch (NoClassDefFoundError e) {
			String message = "SAP JCo library has not been loaded. Please refer to the Melnevo documentation.";
			setConnectionDownStatus(message);
			throw createIdentifiableException(message, e);
		}
	}

	private void retrieveAndStoreDataFromSapSystem(GlobalStorageSystem globalStorageSystem)
			throws StorageException, SapSystemCommunicationException {
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		File repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(getConfigurationId(), serverOptionIndex);
		EUpdateMode updateMode = getUpdateMode(repositoryLocation);

		AbapSystemDescription abapSystemDescription = getTriggeringOption(AbapSystemDescription.class);

		// All three conditions must hold for the asynchronous path. For example,
		// fetchFromSapSystem=true with the async flag set but mode INCREMENTAL gives false and
		// runs synchronously. Any connector with fetchFromSapSystem=false also runs synchronously.
		var isAsyncFullExport =
				abapSystemDescription.fetchFromSapSystem && abapSystemDescription.executeFullSynchronizationAsynchronously &&
						(updateMode == EUpdateMode.INITIAL || updateMode == EUpdateMode.FULL);
		if (isAsyncFullExport) {
			scheduleAsynchronousExportIfNotPending(globalStorageSystem, abapSystemDescription, serverOptionIndex);
		} else {
			fetchAndImport(repositoryLocation, updateMode, globalStorageSystem, abapSystemDescription, serverOptionIndex);
		}
	}

	/**
	 * Schedules an asynchronous export if no export is running or waiting for the connector with the given ID. The
	 * check for an existing pending export and the scheduling itself are done under the same lock, so concurrent calls
	 * do not run into double scheduling.
	 */
	private void scheduleAsynchronousExportIfNotPending(GlobalStorageSystem globalStorageSystem,
														AbapSystemDescription abapSystemDescription,
														ServerOptionIndex serverOptionIndex) throws StorageException, SapSystemCommunicationException {
		// The lock is keyed by configuration id, so different connectors can schedule at the same
		// time while two runs for one connector wait for each other.
		Lock lock = ASYNC_SCHEDULE_LOCKS.obtainLock(getConfigurationId());
		lock.lock();
		try {
			// Test directly inside the locked block, in order to prevent the check-then-act issue.
			// Otherwise, the whole method could still be executed multiple times.
			if (getAsynchronousAbapExportIndex(globalStorageSystem).hasScheduledExportFor(getConfigurationId())) {
				LOGGER.info("Skipping: async export already pending for connector {}", getConfigurationId());
				return;
			}
			scheduleAsynchronousExport(globalStorageSystem, abapSystemDescription, serverOptionIndex);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Called after a failed synchronous fetch to release the export history id lock in SAP. It
	 * does nothing when the message contains the lock-failure marker or when the connector does
	 * not fetch from SAP. Failures while clearing are only logged, so fetchAndImport still
	 * rethrows the original exception.
	 */
	private void clearAbapHistoryIdLockForLockingUnrelatedErrors(String errorMessage, ServerOptionIndex serverOptionIndex,
																 AbapSystemDescription abapSystemDescription) {
		if (errorMessage.contains(UNABLE_TO_OBTAIN_LOCK_MESSAGE)) {
			return;
		}
		if (!abapSystemDescription.fetchFromSapSystem) {
			return;
		}
		try {
			int returnCode = AbapRepositoryUtil.clearAbapHistoryIdLock(getConfigurationId(), serverOptionIndex, abapSystemDescription);
			// Only CLEAR_LOCK_SUCCESS_RETURN_CODE counts as success; any other code is logged as a
			// warning and otherwise ignored.
			if (AbapRepositoryUtil.CLEAR_LOCK_SUCCESS_RETURN_CODE == returnCode) {
				LOGGER.info("Successfully cleared ABAP history id lock after failed export.");
			} else {
				LOGGER.warn("Clearing ABAP history id lock after failed export returned non-zero return code: {}", returnCode);
			}
		} catch (StorageException | SapSystemCommunicationException e) {
			LOGGER.error("Unable to clear abap history id lock after failed export.", e);
		}
	}

	/**
	 * Returns the initial update mode if the repository has no local copy yet, otherwise the default mode of this
	 * trigger.
	 */
	private EUpdateMode getUpdateMode(File repositoryLocation) {
		// With no repository identifier at the location there is no local copy yet, so the run is
		// INITIAL whatever getTriggerMode returns.
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			return EUpdateMode.INITIAL;
		}
		return getTriggerMode();
	}

	/**
	 * Builds an updater only to read the export history id, schedules the batch job with that id,
	 * and then stores the returned job unit id under the configuration id. The index entry is
	 * written only after scheduling succeeds. addScheduledAsynchronousAbapExport throws if an
	 * entry already exists, which is why the caller checks first under its lock.
	 */
	private void scheduleAsynchronousExport(GlobalStorageSystem globalStorageSystem,
											AbapSystemDescription abapSystemDescription,
											ServerOptionIndex serverOptionIndex) throws StorageException, SapSystemCommunicationException {
		GlobalSapSystemConnectionOption globalSapConnectionOption = getSapConnectionOption(serverOptionIndex);
		String exportHistoryId =
				getRepositoryUpdater(globalStorageSystem, abapSystemDescription, serverOptionIndex).getExportHistoryId();
		AsynchronousAbapExportIndex asynchronousAbapExportIndex = getAsynchronousAbapExportIndex(globalStorageSystem);
		String jobUnitId = scheduleAsynchronousBatchExport(abapSystemDescription, globalSapConnectionOption, exportHistoryId);

		asynchronousAbapExportIndex.addScheduledAsynchronousAbapExport(jobUnitId, getConfigurationId());
		LOGGER.info("Scheduled asynchronous execution of ABAP export for configuration id {}", getConfigurationId());
	}

	/**
	 * Returns the job unit id, not the batch job value from scheduleBatchJob;
	 * AsynchronousAbapUpdateTrigger later uses the job unit id to fetch the result.
	 */
	private String scheduleAsynchronousBatchExport(AbapSystemDescription abapSystemDescription,
												   GlobalSapSystemConnectionOption globalSapConnectionOption, String exportHistoryId)
			throws SapSystemCommunicationException {
		AsynchronousBatchJobExportScheduler exportScheduler = new AsynchronousBatchJobExportScheduler(getConfigurationId(),
				abapSystemDescription, globalSapConnectionOption, exportHistoryId);
		String batchJob = exportScheduler.scheduleBatchJob();
		LOGGER.info("Scheduled batch job in SAP system under job {}", batchJob);
		return exportScheduler.getJobUnitId();
	}

	private static AsynchronousAbapExportIndex getAsynchronousAbapExportIndex(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class);
	}

	/** Retrieves and imports the data from the ABAP system. */
	private void fetchAndImport(File repositoryLocation, EUpdateMode updateMode,
								GlobalStorageSystem globalStorageSystem, AbapSystemDescription abapSystemDescription,
								ServerOptionIndex serverOptionIndex) throws StorageException, SapSystemCommunicationException {

		// Only full exports that really fetch from SAP are registered with their start time. The
		// finally block removes them again, including when the import fails.
		boolean isFullSyncExport = updateMode.isFullExport() && abapSystemDescription.fetchFromSapSystem;
		if (isFullSyncExport) {
			RUNNING_SYNC_EXPORTS.put(getConfigurationId(), Instant.now());
		}
		try {
			GlobalSapSystemConnectionOption globalSapConnectionOption = getSapConnectionOption(serverOptionIndex);
			AbapRepositoryUpdater repositoryUpdater =
					getRepositoryUpdater(globalStorageSystem, abapSystemDescription, serverOptionIndex);
			// The importer supplies the mode for each retriever it builds; every retriever shares
			// this updater's export history id.
			Function<EUpdateMode, SynchronousAbapExportRetriever> abapExportRetrieverFactory =
					getExportRetrieverFactory(abapSystemDescription, globalSapConnectionOption, repositoryUpdater);
			AbapRepositoryImporter abapRepositoryImporter =
					new AbapRepositoryImporter(repositoryUpdater, abapExportRetrieverFactory,
							new AbapScovRestarter(getConfigurationId(), abapSystemDescription, globalSapConnectionOption),
							abapSystemDescription);
			UpdateResult result =
					abapRepositoryImporter.fetchAndImport(updateMode, repositoryLocation, new SapConnectionStatusPersister(getConfigurationId(), indexLayer));
			// The SAP version is stored only when the import result reports one.
			if (result.getSapVersion().isPresent()) {
				storeSystemVersion(getConfigurationId(), result.getSapVersion().get(), globalStorageSystem);
			}
			// A full synchronous export records completion; any other run records it only when the
			// result says a full export was processed.
			if (isFullSyncExport) {
				globalStorageSystem.openGlobalIndex(AbapFullSyncCompletionIndex.class)
						.recordCompletion(getConfigurationId());
			} else if (result.isFullExportProcessed()) {
				// A full export was processed although this was not a full sync export, so the completion is
				// recorded as well.
				globalStorageSystem.openGlobalIndex(AbapFullSyncCompletionIndex.class)
						.recordCompletion(getConfigurationId());
			}
		} catch (StorageException | SapSystemCommunicationException e) {
			// Tries to clear the history id lock, then rethrows the original exception so execute
			// can record the connection status.
			String message = e.getMessage();
			clearAbapHistoryIdLockForLockingUnrelatedErrors(message, serverOptionIndex, abapSystemDescription);
			throw e;
		} finally {
			if (isFullSyncExport) {
				RUNNING_SYNC_EXPORTS.remove(getConfigurationId());
			}
		}
	}

	/**
	 * Writes the ERROR state with the given message for this connector; execute calls it in each
	 * of its failure branches.
	 */
	private void setConnectionDownStatus(String message) {
		new SapConnectionStatusPersister(getConfigurationId(), indexLayer)
				.setStatus(SapConnectionStatusIndex.ESapConnectionState.ERROR, message);
	}

	private static void storeSystemVersion(String connection, SapVersion version,
										   GlobalStorageSystem globalStorageSystem) throws StorageException {
		SapVersionIndex versionIndex = globalStorageSystem.openGlobalIndex(SapVersionIndex.class);
		versionIndex.setVersion(connection, version);
	}

	private static GlobalSapSystemConnectionOption getSapConnectionOption(
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// Reads the global SAP connection option registered under "sap.abap.global"; the cast
		// relies on the registry returning that option type.
		return (GlobalSapSystemConnectionOption) ServerOptionRegistry.getInstance()
				.getServerOption("sap.abap.global", GlobalSapSystemConnectionOption.class, serverOptionIndex);
	}

	/**
	 * Each call builds a new updater, so scheduleAsynchronousExport and fetchAndImport each work
	 * with their own instance.
	 */
	private AbapRepositoryUpdater getRepositoryUpdater(GlobalStorageSystem globalStorageSystem,
													   AbapSystemDescription abapSystemDescription,
													   ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return new AbapRepositoryUpdater(getConfigurationId(), abapSystemDescription.clearTestCoverage,
				serverOptionIndex, globalStorageSystem, indexLayer);
	}

	private Function<EUpdateMode, SynchronousAbapExportRetriever> getExportRetrieverFactory(
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapConnectionOption,
			AbapRepositoryUpdater repositoryUpdater) {
		// getExportHistoryId is read each time the factory is invoked, not when the factory is
		// created.
		return mode -> new SynchronousAbapExportRetriever(getConfigurationId(), abapSystemDescription,
				globalSapConnectionOption, repositoryUpdater.getExportHistoryId(), mode);
	}

	private String getConfigurationId() {
		// Without a job parameter this fails with IllegalStateException; with one, the connector
		// id is the selector that extractOptionNameAndSelector splits off.
		Preconditions.checkState(jobDescriptor.getParameter() != null,
				"The parameter needs to be set to get the configurationId.");
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}

	/**
	 * Creates an exception whose message contains the respective connection identifier in order to be able to determine
	 * which connection failed.
	 */
	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(getConfigurationId() + ": " + message, cause);
	}

	/** Retrieves the running sync export start time if available, otherwise {@code null}. */
	public static @Nullable Instant getRunningSyncExportStartTime(String configurationId) {
		// Returns null when no synchronous full export is running for the id, including for
		// connectors that do not fetch from SAP, because those are never registered.
		return RUNNING_SYNC_EXPORTS.get(configurationId);
	}
}
