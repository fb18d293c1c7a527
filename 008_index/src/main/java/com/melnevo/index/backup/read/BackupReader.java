/*
 * Imports a backup ZIP into the live index. All writes go through a transactional index layer that
 * wraps the live storage provider, and they reach the live store in one commit near the end. The
 * steps run in a fixed order. First the version entries are read, then global data is optionally
 * imported, and then project configurations are parsed, clash-renamed and sorted. Next, root
 * projects are created before child projects, and the store contents are imported per project in
 * parallel. Finding-lookup settings, server options and shadow mode are then set, and finally the
 * commit happens under a lock. Post-commit actions send scheduler reloads, and finding-exclusion
 * rollbacks are scheduled after the commit.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.StorageMigrator;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.backup.MigratedZipFile;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.migration.MigrateVersion117WriteSapSystemIdToSapSystemConnection;
import com.melnevo.index.s3.S3BackupImportHandler;
import com.melnevo.index.tracking.RemoteTrackingCircuitBreaker;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;

import jakarta.ws.rs.WebApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.AutoEncryptingStorageSystemProvider;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jspecify.annotations.Nullable;

/** Reads a backup ZIP file and imports its data. */
public class BackupReader {
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the folder for custom external findings. */
	public static final String CUSTOM_FINDINGS_FOLDER = "custom-external-findings";

	/** The suffix of the Project-Config entries in the backup-zip. */
	public static final String PROJECT_CONFIG_SUFFIX = "/Project-Config";

	/**
	 * Supplies the live index layer, the lock provider, the temp directory, the instance
	 * configuration and the user's import options.
	 */
	private final BackupReadingParameters parameters;
	private final ICancelable cancelable;
	private final StoreFactory storeFactory;
	/**
	 * Wraps the raw ZIP together with every file-path version newer than the one the backup
	 * declares; all later entry reads go through this wrapper.
	 */
	private final MigratedZipFile backupFile;
	private final EStorageSystemVersion sourceVersion;
	private final IParallelTaskExecutor parallelTaskExecutor;
	private final EBackupZipFileVersion filePathVersion;
	/**
	 * Decorates the live raw storage provider so that writes are held until commit() in
	 * commitImportTransaction.
	 */
	private final TransactionHandler transactionHandler;
	/** The minimum version of the project configurations that were imported. */
	private EProjectConfigurationVersion minimumSourceProjectConfigurationVersion = EProjectConfigurationVersion.CURRENT_VERSION;
	private final FindingExclusionRollbackScheduler findingExclusionRollbackScheduler;
	/**
	 * Every import write targets this layer rather than the live one. It has its own
	 * LocalMessageBroker and a cache provider built from that broker, separate from the live
	 * layer's broker.
	 */
	private final IndexLayer transactionalMigrationIndexLayer;
	private final EncryptionAwareStoreImporter storeImporter;

	/**
	 * Stores project ID mappings that were performed to resolve clashing public IDs of projects in the backup.
	 */
	private final Map<PublicProjectId, PublicProjectId> clashingProjectIdMappings = new HashMap<>();

	/** Stores actions that need to be run after commit. */
	private final List<RunnableWithException<StorageException>> postCommitActions = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Reads both version entries from the raw ZIP before wrapping it, so a backup without a
	 * readable storage version fails here with IOException before anything is written.
	 */
	private BackupReader(BackupReadingParameters parameters, ICancelable cancelable, ZipFile backupFile,
			StoreFactory storeFactory, IParallelTaskExecutor parallelTaskExecutor) throws IOException, StorageException {
		this.parameters = parameters;
		this.cancelable = cancelable;

		storeImporter = new EncryptionAwareStoreImporter(backupFile);

		this.storeFactory = storeFactory;
		this.filePathVersion = extractFilePathVersionEntry(backupFile);
		this.sourceVersion = extractVersionEntry(backupFile);
		this.parallelTaskExecutor = parallelTaskExecutor;

		// Ordinal-based, for example a backup declaring the first constant gets every later
		// constant, in declaration order.
		List<EBackupZipFileVersion> backupFileVersions = getNewerBackupFileVersions(filePathVersion);
		this.backupFile = new MigratedZipFile(backupFile, backupFileVersions);

		// Shares the live cache provider but stores through the temporary store factory until
		// commit.
		transactionHandler = new TransactionHandler(
				parameters.getIndexLayer().getStorageCacheProvider(),
				storeFactory
		);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		transactionalMigrationIndexLayer = new IndexLayer(
				new AutoEncryptingStorageSystemProvider(
						transactionHandler.decorate(
								parameters.getIndexLayer().getRawStorageSystemProvider()
						)
				),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);

		// Bound to the live layer; it captures pending rollbacks before commit and schedules them
		// after, in performImport.
		findingExclusionRollbackScheduler = new FindingExclusionRollbackScheduler(parameters.getIndexLayer());
	}

	/**
	 * Imports the data from the backup contained in the ZIP file into this storage factory, checking it
	 * according to the given {@link BackupReadingParameters}. Updates the given status with details and return it.
	 * <p>
	 * If importing fails, import is rolled back and the {@link EBackupStatus#FAILURE} status is returned, with details
	 * contained in the returned messages. If it succeeds, {@link EBackupStatus#SUCCESS} is returned. Any analysis in
	 * progress during import is terminated and re-scheduled after import.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static BackupImportStatus importBackupData(ZipFile backupFile,
													  BackupReadingParameters parameters,
													  ICancelable cancelable,
													  IParallelTaskExecutor parallelTaskExecutor) throws StorageException {

		// A fresh status with default options is created. Cancellation is turned into a FAILURE
		// result rather than thrown, while StorageException still propagates. finish() runs on
		// every path.
		BackupImportStatus status = new BackupImportStatus(new BackupImportOptions());

		try {
			BackupReader.importBackupData(backupFile, parameters, status, cancelable, parallelTaskExecutor);
		} catch (ExecutionCanceledException e) {
			status.setStatusAndMessage(EBackupStatus.FAILURE, e.getMessage());
		} finally {
			status.finish();
		}
		return status;
	}

	/**
	 * Imports the data from the backup contained in the ZIP file into this storage factory, checking it
	 * according to the given {@link BackupReadingParameters}. Updates the given status with details.
	 * <p>
	 * If importing fails, import is rolled back and the {@link EBackupStatus#FAILURE} status is reported,
	 * with details contained in the returned messages. If it succeeds, {@link EBackupStatus#SUCCESS} is reported.
	 * Any analysis in progress during import is terminated and re-scheduled after import.
	 *
	 * @return The ids of the projects which were updated with data from the backup.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Set<InternalProjectId> importBackupData(ZipFile backupFile,
														  BackupReadingParameters parameters,
														  BackupImportStatus backupImportStatus,
														  ICancelable cancelable,
														  IParallelTaskExecutor parallelTaskExecutor)
			throws StorageException, ExecutionCanceledException {

		// The import runs with a temporary on-disk store factory.
		try {
			// Filled from inside the lambda, because the reader and its status only exist for the
			// lifetime of the temporary store factory.
			Set<InternalProjectId> updatedProjects = new HashSet<>();
			// The temporary factory lives in a new "__import" directory under the configured temp
			// data directory, and the whole import, commit included, runs inside it.
			StoreFactory.runWithTemporaryOnDiskStoreFactory(
					storeFactory -> {
						BackupReader backupReader = new BackupReader(parameters, cancelable, backupFile, storeFactory, parallelTaskExecutor);
						backupReader.performImport(backupImportStatus);
						updatedProjects.addAll(backupImportStatus.getUpdateProjects());
					},
					StoreFactory
							.createTemporaryStorageDirectory(parameters.getTempDataStorageDirectory(), "__import"),
					parameters.getInstanceConfiguration().getDatabaseConfiguration());
			return updatedProjects;
		} catch (ExecutionCanceledException | StorageException e) {
			// Canceled and storage failures are rethrown as-is; any other exception, including the
			// IOException from performImport, is wrapped into a StorageException.
			throw e;
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	/**
	 * The notifications and scheduling below run only if runImport completed, that is after the
	 * commit; on an exception none of them run.
	 */
	private void performImport(BackupImportStatus backupImportStatus)
			throws IOException, ExecutionCanceledException {
		try {
			// Web, SolmeRio and migration failures become IOException here and then
			// StorageException in the static caller.
			runImport(backupImportStatus);
		} catch (WebApplicationException | SolmeRioException | MigrationException e) {
			throw new IOException(e);
		}

		IMessageBroker messageBroker = parameters.getIndexLayer().getMessageBroker();
		// The reload is sent with a null project ID on the live broker, followed by a
		// "backup-import-finished" message carrying the status name.
		ISchedulerCommunicator.getInstance().sendReloadCommand(messageBroker, null);
		messageBroker.sendMessage("backup-import-finished", backupImportStatus.getStatus().name());
		try {
			new UnprocessedSessionScheduler(parameters.getIndexLayer()).scheduleUnprocessedSessions(backupImportStatus);
		} catch (StorageException e) {
			// Scheduling unprocessed sessions is best-effort only: if it fails, those sessions will
			// be picked up on the next scheduled run.
			// Do not escalate to FAILURE since the data was already imported.
			LOGGER.error("Failed to schedule unprocessed external upload sessions after backup import. " +
					"Sessions will be processed on the next scheduled run.", e);
		}

		// Uses the rollbacks captured in runImport just before the commit.
		findingExclusionRollbackScheduler.scheduleCapturedRollbacks();
	}

	/**
	 * The order matters. Global data is imported first, so its user-and-group handler is available
	 * at commit. Projects must exist before finding lookup and rollback capture touch their
	 * indexes. Post-commit actions must run only after commit.
	 */
	private void runImport(BackupImportStatus backupImportStatus)
			throws IOException, SolmeRioException, MigrationException, ExecutionCanceledException {
		backupImportStatus.info("Backup file version: " + filePathVersion);
		backupImportStatus.info("Backup storage system version: " + sourceVersion);

		UserAndGroupHandler userAndGroupHandler = null;
		// Without global data, userAndGroupHandler stays null and commitImportTransaction skips
		// session invalidation.
		if (parameters.getBackupImportOptions().isImportGlobalData()) {
			// Built on the temporary store factory and the backup's storage version, and handed to
			// the global importer.
			StorageMigrator storageMigrator = new StorageMigrator(sourceVersion, storeFactory);
			GlobalStoreImporter globalStoreImporter =
					new GlobalStoreImporter(cancelable, transactionHandler, transactionalMigrationIndexLayer,
							backupFile, storeImporter, filePathVersion, parameters.getIndexLayer(),
							storageMigrator);
			userAndGroupHandler = globalStoreImporter.handleGlobalData(backupImportStatus);
		}
		
		List<ProjectConfiguration> projectConfigurations = getProjectConfigurations(backupImportStatus);
		importProjects(projectConfigurations, backupImportStatus);

		configureFindingLookup(projectConfigurations, parameters.getBackupImportOptions().getFindingLookupURL());
		// Validation failures are only reported as errors on the status; the import still goes on
		// to commit.
		validateServerOptionsAfterImport(backupImportStatus);
		setShadowMode(backupImportStatus);

		// Captured after importProjects(...) and before the commit.
		findingExclusionRollbackScheduler.capturePendingRollbacks(transactionalMigrationIndexLayer,
				backupImportStatus.getUpdateProjects());

		backupImportStatus.setStatusMessage("Committing results to storage system...");

		// Until this call nothing is visible in the live store; an exception before it leaves the
		// live data untouched.
		commitImportTransaction(userAndGroupHandler);
		runPostCommitActions();
	}

	/**
	 * Runs the queued reload commands in insertion order; the first failing action stops the rest
	 * and its StorageException propagates.
	 */
	private void runPostCommitActions() throws StorageException {
		synchronized (postCommitActions) {
			for (RunnableWithException<StorageException> postCommitAction : postCommitActions) {
				postCommitAction.run();
			}
		}
	}

	/**
	 * A null URL leaves every project untouched. Otherwise each configuration from the backup gets
	 * the URL in its remote tracking index, and its circuit breaker is reset through that index.
	 */
	private void configureFindingLookup(List<ProjectConfiguration> projectConfigurations,
										@Nullable URI findingLookupURL) throws StorageException {
		if (findingLookupURL == null) {
			return;
		}
		for (ProjectConfiguration projectConfiguration : projectConfigurations) {
			ProjectStorageSystem projectStorageLayer =
					transactionalMigrationIndexLayer.openProjectStorageSystem(projectConfiguration.getInternalId());
			RemoteTrackingStateIndex remoteTrackingStateIndex =
					projectStorageLayer.openProjectIndex(RemoteTrackingStateIndex.class, null);
			remoteTrackingStateIndex.setFindingLookupURL(findingLookupURL);
			RemoteTrackingCircuitBreaker circuitBreaker = new RemoteTrackingCircuitBreaker(remoteTrackingStateIndex);
			circuitBreaker.reset();
		}
	}

	/**
	 * Only options whose key starts with "server:" are checked, against the transactional global
	 * storage, so the just-imported values are the ones validated.
	 */
	private void validateServerOptionsAfterImport(BackupImportStatus backupImportStatus) throws StorageException {
		GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		PairList<String, IOption> serverOptions = serverOptionIndex.getOptionsStartingWith("server:");
		for (IOption option : serverOptions.getSecondList()) {
			String validationError = option.validate(getStorageInfo(globalStorageSystem),
					parameters.getInstanceConfiguration());
			if (validationError != null) {
				backupImportStatus.error(
						"Invalid server option value (Go to Admin > Settings to fix them): " + validationError);
			}
		}
	}

	/**
	 * Exposes only the global storage system; the project-level accessors return null, so validate
	 * must not need project context here.
	 */
	private static IStorageInfo getStorageInfo(GlobalStorageSystem globalStorageSystem) {
		return new IStorageInfo() {

			public InternalProjectId getInternalId() {
				return null;
			}

			public PublicProjectId getPrimaryPublicId() {
				return null;
			}

			@Override
			public ProjectStorageSystem getProjectStorageSystem() {
				return null;
			}

			@Override
			public GlobalStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}

		};
	}

	/**
	 * Commits the import transaction to the real store factory in a thread safe manner.
	 *
	 * We use the ProjectDiscoveryHelper lock to avoid race conditions during the commit.
	 */
	private void commitImportTransaction(@Nullable UserAndGroupHandler userAndGroupHandler) throws StorageException {
		Lock lock = parameters.getLockProvider().obtainLock("ProjectDiscoveryHelperLock");
		lock.lock();
		try {
			if (userAndGroupHandler != null) {
				userAndGroupHandler.invalidateCurrentAuthenticationSessions();
			}

			transactionHandler.commit();

			// Invalidate again to also cover sessions created during the commit
			if (userAndGroupHandler != null) {
				userAndGroupHandler.invalidateCurrentAuthenticationSessions();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The current value is read from the live global index, or a default is used when absent.
	 * Enabling happens only when requested, not already on and not overridden; an override yields
	 * an error instead. The value is always written back to the transactional index, even when
	 * unchanged.
	 */
	private void setShadowMode(BackupImportStatus backupImportStatus) throws StorageException {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();
		ShadowModeOption shadowModeOption =
				Optional.ofNullable(serverOptionRegistry.getServerOption("ts.shadow-mode", ShadowModeOption.class,
								parameters.getIndexLayer().openGlobalIndex(ServerOptionIndex.class)))
						.orElseGet(ShadowModeOption::new);
		if (!shadowModeOption.enabled && parameters.getBackupImportOptions().isEnableShadowMode()) {
			// For example, with shadow mode off, enabling requested and the key overridden by the
			// settings file, an error is reported and the disabled value is written as is.
			if (serverOptionRegistry.isOverridden("ts.shadow-mode")) {
				backupImportStatus.error("Cannot set shadow mode, as it is overridden by settings file.");
			} else {
				shadowModeOption.enabled = true;
			}
		}
		serverOptionRegistry.putOption("server", "ts.shadow-mode", null,
				shadowModeOption, true, transactionalMigrationIndexLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	/** Returns newer backup file versions in ascending order of their version. */
	private static List<EBackupZipFileVersion> getNewerBackupFileVersions(
			EBackupZipFileVersion backupZipFileVersion) {

		EBackupZipFileVersion[] versions = EBackupZipFileVersion.values();
		List<EBackupZipFileVersion> newerVersions = new ArrayList<>();

		int currentVersionIndex = backupZipFileVersion.ordinal() + 1;
		while (currentVersionIndex < versions.length) {
			newerVersions.add(versions[currentVersionIndex++]);
		}

		return newerVersions;
	}

	/** Returns the backup version stored inside the file if given, else throws an error. */
	public static EStorageSystemVersion extractVersionEntry(ZipFile backupFile) throws IOException {
		ZipArchiveEntry versionEntry = backupFile.getEntry("Melnevo-Version");
		if (versionEntry == null) {
			throw new IOException("Missing version entry!");
		}

		EStorageSystemVersion result;
		try (InputStream input = backupFile.getInputStream(versionEntry)) {
			result = EnumUtils.valueOf(EStorageSystemVersion.class, FileSystemUtils.readStreamUTF8(input));
		}
		if (result == null) {
			throw new IOException(MelnevoVersionContainer.createInvalidVersionErrorMessage("backup"));
		}
		return result;
	}

	/**
	 * Returns the version of the file path structure in this backup. If no version entry is present,
	 * assumes version 1 that did not have version entries.
	 */
	private static EBackupZipFileVersion extractFilePathVersionEntry(
			ZipFile backupFile) throws IOException {
		ZipArchiveEntry versionEntry = backupFile.getEntry("Backup-Zip-File-Version");
		if (versionEntry == null) {
			return EBackupZipFileVersion.FILE_VERSION_V1;
		}

		String versionString;
		try (InputStream input = backupFile.getInputStream(versionEntry)) {
			versionString = FileSystemUtils.readStreamUTF8(input);
		}
		EBackupZipFileVersion result = EnumUtils.valueOf(EBackupZipFileVersion.class, versionString);
		if (result == null) {
			throw new IOException("Unknown/unsupported file path version: " + versionString);
		}
		return result;
	}

	/** Creates the given projects and imports their backup data. */
	private void importProjects(List<ProjectConfiguration> projectConfigurations,
								BackupImportStatus backupImportStatus)
			throws StorageException, ExecutionCanceledException {
		createProjectsFromBackup(projectConfigurations, transactionalMigrationIndexLayer, parameters,
				backupImportStatus);
		importProjectBackupData(backupImportStatus);
	}

	/**
	 * Take a list of project configs in the backup and create the projects.
	 * This method creates first all parent projects and then projects that are children of these parent projects.
	 *
	 * Caution: this method currently only allows one additional layer of parenting, i.e., it is not possible to create
	 * children of the second-degree.
	 */
	private void createProjectsFromBackup(List<ProjectConfiguration> projectConfigurations,
										  IndexLayer indexLayer,
										  BackupReadingParameters parameters,
										  BackupImportStatus backupImportStatus)
			throws StorageException, ExecutionCanceledException {

		List<ProjectConfiguration> projectsWithoutParent = CollectionUtils.filter(projectConfigurations, projectConfiguration -> projectConfiguration.getParentProjectId() == null);
		List<ProjectConfiguration> projectsWithParent = CollectionUtils.filter(projectConfigurations, projectConfiguration -> projectConfiguration.getParentProjectId() != null);
		createProjects(projectsWithoutParent, indexLayer, parameters, backupImportStatus, projectConfigurations.size(), 0);
		createProjects(projectsWithParent, indexLayer, parameters, backupImportStatus, projectConfigurations.size(), projectsWithoutParent.size());
	}

	/**
	 * Collect all project configurations and sort afterwards. We need this to create parent projects before their
	 * child projects.
	 */
	private List<ProjectConfiguration> getProjectConfigurations(BackupImportStatus backupImportStatus)
			throws IOException, MigrationException, StorageException {
		List<ProjectConfiguration> projectConfigurations = new ArrayList<>();
		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			if (BackupUtils.isGlobalDataPath(entry.getName())) {
				continue;
			}

			if (entry.getName().endsWith(PROJECT_CONFIG_SUFFIX)) {
				byte[] data;
				try (InputStream input = backupFile.getInputStream(entry)) {
					data = FileSystemUtils.readStreamBinary(input);
				}
				// The configuration is parsed with the current configuration version as reference;
				// its stored version is only tracked through
				// updateMinimumProjectConfigurationVersion.
				ProjectConfiguration projectConfiguration =
						MelnevoVersionContainer.fromJson(data, null, ProjectConfiguration.class,
								EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
				// Creating the status entry here ensures even dropped configurations show up as
				// failed in the import report.
				BackupImportStatus.ImportProgress projectStatus =
						backupImportStatus.getOrCreateProjectStatus(projectConfiguration.getPrimaryPublicId());

				// The primary public ID of the configuration must match the project folder name.
				PublicProjectId publicProjectId = ProjectStoreImporter.parseProjectAndStoreName(entry.getName()).getFirst();
				if (!projectConfiguration.getPrimaryPublicId().equals(publicProjectId)) {
					projectStatus.setFailed("Primary project ID in Project-Config (" +
							projectConfiguration.getPrimaryPublicId() +
							") does not match folder name (" +
							publicProjectId + ")");
					continue;
				}

				// Remove duplicate public IDs.
				projectConfiguration.setPublicIds(
						projectConfiguration.getPublicIds().stream().distinct().collect(Collectors.toList()));

				// The raw bytes are passed because the stored version is read from the serialized
				// data, not from the parsed object.
				updateMinimumProjectConfigurationVersion(data);
				projectConfigurations.add(projectConfiguration);
			}
		}

		// Must run after duplicates inside each configuration were removed, otherwise a repeated
		// ID within one project would count as a clash.
		projectConfigurations = resolvePublicIdClashes(projectConfigurations);

		return CollectionUtils.sort(projectConfigurations, Comparator.comparing(ProjectConfiguration::getPrimaryPublicId));
	}

	/**
	 * Lowers the minimum project configuration version if the given configuration data has an older version.
	 */
	private void updateMinimumProjectConfigurationVersion(byte[] data) {
		Optional<EProjectConfigurationVersion> projectConfigurationVersion = MelnevoVersionContainer.extractVersion(data,
				EProjectConfigurationVersion.CURRENT_VERSION);
		if (projectConfigurationVersion.isPresent() &&
				projectConfigurationVersion.get().ordinal() < minimumSourceProjectConfigurationVersion.ordinal()) {
			minimumSourceProjectConfigurationVersion = projectConfigurationVersion.get();
		}
	}

	/**
	 * Currently we can't import multiple projects that use the same public id.
	 * In that case the project is renamed into "{name}_shadowed" with a suffix incrementing
	 * for each further conflict and a warning is logged.
	 */
	private List<ProjectConfiguration> resolvePublicIdClashes(List<ProjectConfiguration> projectConfigurations) {
		List<PublicProjectId> allPublicIds = projectConfigurations.stream()
				.map(ProjectConfiguration::getPublicIds)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());

		CounterSet<PublicProjectId> idCounterSet = new CounterSet<>(allPublicIds);

		PublicProjectId clashingProjectId = idCounterSet.getKeys()
				.stream()
				.filter(publicId -> idCounterSet.getValue(publicId) > 1)
				.findFirst().orElse(null);

		if (clashingProjectId == null) {
			return projectConfigurations;
		}

		Set<PublicProjectId> existingIds = new HashSet<>(allPublicIds);

		// Copy and _sort_ config list to prioritise single entries for modification.
		// Sorting by ascending number ensures to modify single id projects first (e.g., clashes '<prj>' and '<prj>, <prj>_2' are treated the same)
		List<ProjectConfiguration> result = CollectionUtils.sort(projectConfigurations,
				Comparator.comparingInt(o -> o.getPublicIds().size()));

		// Rename all but one entry.
		int clashingProjectCount = idCounterSet.getValue(clashingProjectId);
		// Each pass finds the first configuration still holding the ID; the one just renamed no
		// longer does, so the next pass moves on to another.
		for (int i = 1; i < clashingProjectCount; i++) {
			PublicProjectId renamedProjectId = createNonClashingProjectId(clashingProjectId, existingIds);
			ProjectConfiguration clashingConfiguration = result.stream()
					.filter(projectConfiguration -> projectConfiguration.getPublicIds().contains(clashingProjectId))
					.findFirst().get();
			List<PublicProjectId> publicIds = new ArrayList<>(clashingConfiguration.getPublicIds());
			publicIds.remove(clashingProjectId);
			publicIds.add(renamedProjectId);
			clashingConfiguration.setPublicIds(publicIds);
			existingIds.add(renamedProjectId);

			// With three or more clashes, put overwrites, so the map keeps the last name created
			// for that ID.
			clashingProjectIdMappings.put(clashingProjectId, renamedProjectId);
		}

		// Recursion is needed because a renamed ID or another original ID may still clash.
		return resolvePublicIdClashes(result);
	}

	/**
	 * Tries "<id>_shadowed" first, then "<id>_shadowed_2", "<id>_shadowed_3" and so on, until an
	 * ID not in the set is found. The caller adds the result to the set, so the next rename in the
	 * same loop picks the next suffix.
	 */
	private static PublicProjectId createNonClashingProjectId(PublicProjectId clashingProjectId,
															  Set<PublicProjectId> existingProjectIds) {
		PublicProjectId nonClashingProjectId = new PublicProjectId(clashingProjectId + "_shadowed");
		int i = 2;
		while (existingProjectIds.contains(nonClashingProjectId)) {
			nonClashingProjectId = new PublicProjectId(clashingProjectId + "_shadowed_" + i++);
		}
		LOGGER.warn("Found clashing project ID: '{}', renaming to '{}'", clashingProjectId, nonClashingProjectId);
		return nonClashingProjectId;
	}

	/**
	 * Each project follows one of five paths. A project found by its primary ID is marked updated.
	 * One found only by an alternate ID fails. One whose internal ID is already used fails. With
	 * skip-new-projects set, a project is reported successful without being created. Otherwise it
	 * is created, and a creation error marks only that project failed.
	 */
	private void createProjects(List<ProjectConfiguration> projectsToCreate,
								IndexLayer indexLayer,
								BackupReadingParameters parameters,
								BackupImportStatus backupImportStatus,
								int totalNumberOfProjects,
								int numberOfPreviouslyCreatedProjects)
			throws StorageException, ExecutionCanceledException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();

		for (int i = 0; i < projectsToCreate.size(); i++) {
			// Checked per project, so a cancel stops creation between projects and the
			// ExecutionCanceledException propagates.
			cancelable.verifyNotCanceled();

			ProjectConfiguration projectToCreate = projectsToCreate.get(i);
			PublicProjectId primaryPublicId = projectToCreate.getPrimaryPublicId();
			// tryResolveProject may also match an alternate public ID, which is why the returned
			// primary ID is compared below.
			Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(primaryPublicId);

			BackupImportStatus.ImportProgress projectImportStatus =
					backupImportStatus.getOrCreateProjectStatus(primaryPublicId);

			String projectDetails = projectToCreate.getName() + " (" + (i + 1 + numberOfPreviouslyCreatedProjects)
					+ "/" + totalNumberOfProjects + ")";
			if (projectInfo.isPresent()) {
				if (projectInfo.get().getPrimaryPublicId().equals(primaryPublicId)) {
					backupImportStatus.addUpdatedProject(projectInfo.get().getInternalId());
				} else {
					projectImportStatus.setFailed(
							"Project " + primaryPublicId +
									" from backup only matches alternate project ID for project " +
									projectInfo.get().getPrimaryPublicId() + ". Please ensure that " +
									"primary public IDs match between the projects or remove the project from the backup.");
					backupImportStatus.error("Failed to import project: " + projectDetails);
				}
			} else {
				Optional<ProjectInfo> projectWithSameInternalId =
						projectIndex.getProjectWithoutPublicIdResolution(projectToCreate.getInternalId());
				if (projectWithSameInternalId.isPresent()) {
					projectImportStatus.setFailed("Project " +
							projectWithSameInternalId.get().getPrimaryPublicId() +
							" already uses the " +
							"same internal ID " + projectToCreate.getInternalId() + ". Please " +
							"ensure that primary public IDs match between the projects or remove the project from the backup.");
					backupImportStatus.error("Failed to import project: " + projectDetails);
				} else if (parameters.getBackupImportOptions().isSkipNewProjects()) {
					projectImportStatus.setStatusMessage("Skipped creation of new project");
					projectImportStatus.setStatus(EBackupStatus.SUCCESS);
				} else {
					try {
						// Both validation flags come from the same skip-validation option, and the
						// project is created in the transactional layer passed in.
						new ProjectCreator(indexLayer, ConfigurationInitializationContext.EInitializationReason.BACKUP).createProject(projectToCreate,
								!parameters.getBackupImportOptions().isSkipValidation(), false,
								!parameters.getBackupImportOptions().isSkipValidation());
						backupImportStatus.addImportedProject(primaryPublicId);
						projectImportStatus.setStatusMessage("Project created, waiting for data import");
						backupImportStatus.info("Imported project: " + projectDetails);
					} catch (ProjectConfigurationException | TriggerCompilationException e) {
						projectImportStatus.setFailed(e.getMessage());
						LOGGER.error("Exception during project creation.", e);
						logCodeScopeViolationsIfNeeded(e);
						backupImportStatus.error("Failed to import project: " + projectDetails);
					}
				}
			}
		}
	}

	/**
	 * Only ProjectConfigurationException carries a code-scope message; trigger compilation errors
	 * are logged only by the caller.
	 */
	private static void logCodeScopeViolationsIfNeeded(Exception exception) {
		if (exception instanceof ProjectConfigurationException pce) {
			String message = pce.getCodeScopeViolationsMessage();
			if (message != null) {
				LOGGER.error("Code Scope misconfiguration:\n{}", message);
			}
		}
	}

	/** Imports the project store contents of all projects in the backup. */
	private void importProjectBackupData(BackupImportStatus backupImportStatus)
			throws StorageException, ExecutionCanceledException {

		MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator =
				new MigrateVersion117WriteSapSystemIdToSapSystemConnection(storeImporter, transactionalMigrationIndexLayer);

		ProjectIndex projectIndex = transactionalMigrationIndexLayer.openProjectIndex();
		List<Callable<Void>> projectImportCalls = new ArrayList<>();
		for (PublicProjectId projectId : getProjectIds()) {
			if (clashingProjectIdMappings.containsKey(projectId)) {
				projectId = clashingProjectIdMappings.get(projectId);
			}

			// Projects that were never created, for example skipped new ones, do not resolve here
			// and are only logged.
			Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);
			if (projectInfo.isEmpty()) {
				LOGGER.warn("Ignored store for non-existing project " + projectId);
				continue;
			}

			if (!projectInfo.get().getPrimaryPublicId().equals(projectId)) {
				// A match through an alternate ID was already marked failed in createProjects, so
				// reaching this branch with another status is an inconsistency.
				CCSMAssert.isTrue(backupImportStatus.getOrCreateProjectStatus(projectId).getStatus() == EBackupStatus.FAILURE,
						"Project import for match with alternate ID must fail.");
				continue;
			}

			BackupImportStatus.ImportProgress progress =
					backupImportStatus.getOrCreateProjectStatus(projectInfo.get().getPrimaryPublicId());
			if (progress.getStatus() == EBackupStatus.FAILURE) {
				LOGGER.warn("Skipping backup import for failed project: " + projectId);
				continue;
			}

			// Computed before the tasks run, from the projects createProjects found already
			// present.
			boolean projectExists = backupImportStatus.isUpdatedProject(projectInfo.get().getInternalId());

			projectImportCalls.add(() -> {
				importStoresForProject(projectInfo.get(), projectExists, progress, sapSystemIdMigrator);
				return null;
			});
		}
		runImportsInParallel(projectImportCalls);
	}

	/**
	 * Interruption is treated as cancellation. A task's canceled or storage exception is rethrown
	 * unchanged, and any other cause is wrapped. The cancel check after the run catches
	 * cancellations that tasks only logged as warnings.
	 */
	private void runImportsInParallel(List<Callable<Void>> projectImportCalls) throws ExecutionCanceledException,
			StorageException {
		try {
			parallelTaskExecutor.executeInParallel(projectImportCalls);
			cancelable.verifyNotCanceled();
		} catch (InterruptedException e) {
			throw new ExecutionCanceledException(e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ExecutionCanceledException executionCanceledException) {
				throw executionCanceledException;
			}
			if (cause instanceof StorageException storageException) {
				throw storageException;
			}
			throw new StorageException(cause);
		}
	}

	/** Imports stores for the given project and updates import status for that project. */
	private void importStoresForProject(ProjectInfo projectInfo,
										boolean projectExists,
										BackupImportStatus.ImportProgress progress,
										MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator)
			throws StorageException {
		// Tasks skip with a warning instead of throwing, so a cancel stops remaining work;
		// runImportsInParallel then raises it.
		if (cancelable.isCanceled()) {
			progress.warn("Skipped due to canceled trigger");
			return;
		}

		// A new importer is built per task, so nothing mutable is shared between threads except
		// the status, the mappings map and the postCommitActions list.
		ProjectStoreImporter projectStoreImporter =
				new ProjectStoreImporter(transactionalMigrationIndexLayer, cancelable, clashingProjectIdMappings, sourceVersion, storeFactory, storeImporter);
		projectStoreImporter.importStoresForProject(projectInfo, projectExists, progress, sapSystemIdMigrator, backupFile);

		// Only projects that already existed get the follow-up handlers. The S3 handler is given
		// the live index layer, while the merge request handler uses the transactional one.
		if (projectExists) {
			new S3BackupImportHandler(parameters.getIndexLayer(), projectInfo.getPrimaryPublicId(),
					ExternalStorageLookup.getInstance()).afterBackupImport();
			new MergeRequestBackupImportHandler(transactionalMigrationIndexLayer, projectInfo).afterBackupImport();
		}

		// Queued instead of sent now because the project's data is only visible after commit; it
		// runs in runPostCommitActions.
		postCommitActions.add(() ->
				ISchedulerCommunicator.getInstance().sendReloadCommand(parameters.getIndexLayer().getMessageBroker(), projectInfo.getInternalId())
		);
	}

	/** Returns all {@link PublicProjectId}s covered by this backup. */
	private Set<PublicProjectId> getProjectIds() throws StorageException {
		// A tree set ordered by string removes the repeated project IDs of the many entries per
		// project and gives a stable iteration order.
		Set<PublicProjectId> result = new TreeSet<>(Comparator.comparing(ProjectIdBase::toString));
		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			String entryName = entry.getName();
			if (ProjectStoreImporter.isProjectEntry(entry)) {
				result.add(ProjectStoreImporter.parseProjectAndStoreName(entryName).getFirst());
			}
		}

		return result;
	}
}
