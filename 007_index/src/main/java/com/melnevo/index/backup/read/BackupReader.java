/*
 * Imports a backup ZIP into the live index through one transaction: the constructor reads the
 * backup's path-layout and storage versions from the raw archive, wraps it in a MigratedZipFile
 * that applies every newer path layout, and builds a private IndexLayer whose writes go through a
 * TransactionHandler. runImport then optionally imports global data, reads and de-clashes the
 * project configurations, creates missing projects, imports each project's stores in parallel
 * tasks, validates server options and sets shadow mode. The transaction is committed last, under a
 * shared lock. After that, scheduler reload and finish messages go to the live message broker.
 * Everything runs inside a temporary on-disk StoreFactory that lives only for one importBackupData
 * call.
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
import com.melnevo.index.backup.read.BackupImportStatus.ImportProgress;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.migration.MigrateVersion117WriteSapSystemIdToSapSystemConnection;

import jakarta.ws.rs.WebApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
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

/**
 * Reads a backup ZIP file and imports it into the system, including projects and global data, while also
 * handling compatibility and version differences.
 */
public class BackupReader {

	public static final String CUSTOM_FINDINGS_FOLDER = "custom-external-findings";

	/**
	 * Entries whose names end with this suffix are parsed as project configurations; the leading
	 * slash means only a final path segment named exactly Project-Config matches, for example
	 * "projA/Project-Config".
	 */
	public static final String PROJECT_CONFIG_SUFFIX = "/Project-Config";

	private static final Logger LOGGER = LogManager.getLogger();

	private final BackupReadingParameters parameters;
	private final ICancelable cancelable;
	/**
	 * Temporary on-disk factory supplied by runWithTemporaryOnDiskStoreFactory; it is valid only
	 * while that callback runs, which is the whole lifetime of a reader.
	 */
	private final StoreFactory storeFactory;

	/**
	 * View of the archive with newer path layouts applied; all entry listing and reading after
	 * construction goes through it, while storeImporter keeps the raw archive.
	 */
	private final MigratedZipFile backupFile;

	/**
	 * Storage format version of the backup, handed to the StorageMigrator for global data and to
	 * every ProjectStoreImporter.
	 */
	private final EStorageSystemVersion sourceVersion;

	private final IParallelTaskExecutor parallelTaskExecutor;

	/**
	 * There is a version for the file path within the zip file to add, remove or change folders in the backup zip-file.
	 * If no entry is present, every backup zip-file is a version 1 backup.
	 */
	private final EBackupZipFileVersion zipFileVersion;

	/**
	 * Collects all writes made through transactionalMigrationIndexLayer; they are applied only by
	 * commitImportTransaction at the very end of runImport.
	 */
	private final TransactionHandler transactionHandler;

	/**
	 * Starts at the current version and is only ever lowered, so after getProjectConfigurations it
	 * holds the oldest version found in any Project-Config entry.
	 */
	private EProjectConfigurationVersion sourceProjectConfigurationVersion = EProjectConfigurationVersion.CURRENT_VERSION;

	/**
	 * Index layer that every import step writes to; it has its own cache provider and a
	 * LocalMessageBroker rather than the live layer's broker.
	 */
	private final IndexLayer transactionalMigrationIndexLayer;
	/**
	 * Built from the raw, unwrapped archive in the constructor and shared by the global importer,
	 * every project importer and the system ID migrator.
	 */
	private final EncryptionAwareStoreImporter storeImporter;

	/** Maps clashing project IDs to their renamed IDs. */
	private final Map<PublicProjectId, PublicProjectId> clashingProjectIdMappings = new HashMap<>();

	/**
	 * Order matters: zipFileVersion must be read before getNewerBackupFileVersions uses it, and
	 * both version entries are read from the raw archive before it is wrapped.
	 */
	private BackupReader(BackupReadingParameters parameters, ICancelable cancelable, ZipFile backupFile,
						 StoreFactory storeFactory,
						 IParallelTaskExecutor parallelTaskExecutor) throws IOException, StorageException {
		this.parameters = parameters;
		this.cancelable = cancelable;
		this.storeImporter = new EncryptionAwareStoreImporter(backupFile);
		this.storeFactory = storeFactory;
		this.zipFileVersion = extractFilePathVersionEntry(backupFile);
		this.sourceVersion = extractVersionEntry(backupFile);
		this.parallelTaskExecutor = parallelTaskExecutor;
		List<EBackupZipFileVersion> newerBackupFileVersions = getNewerBackupFileVersions(zipFileVersion);
		// The wrapper gets every layout version after the backup's own; for example, a V1 backup
		// with V1, V2 and V3 defined gets [V2, V3], and a backup at the newest version gets an
		// empty list.
		this.backupFile = new MigratedZipFile(backupFile, newerBackupFileVersions);

		// The transaction handler shares the live layer's storage cache provider, while the writes
		// it decorates target the live layer's raw storage provider.
		this.transactionHandler =
				new TransactionHandler(parameters.getIndexLayer().getStorageCacheProvider(), storeFactory);

		IMessageBroker messageBroker = new LocalMessageBroker();
		// The raw provider is first decorated by the transaction handler and then wrapped for
		// automatic encryption, so stored data passes through encryption before reaching the
		// transaction.
		this.transactionalMigrationIndexLayer =
				new IndexLayer(new AutoEncryptingStorageSystemProvider(this.transactionHandler
						.decorate(parameters.getIndexLayer().getRawStorageSystemProvider())),
						StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
	}

	/**
	 * Imports a melnevo backup, using multiple threads for storing the data.
	 *
	 * @see #importBackupData(ZipFile, BackupReadingParameters, BackupImportStatus, ICancelable, IParallelTaskExecutor)
	 */
	public static BackupImportStatus importBackupData(ZipFile backupFile, BackupReadingParameters parameters,
													  ICancelable cancelable,
													  IParallelTaskExecutor parallelTaskExecutor)
			throws StorageException {
		// Creates a fresh status with default options, so the parameters' own import options are
		// what the reader consults. Cancellation becomes a FAILURE status instead of an exception,
		// and finish() runs on every path, including a propagating StorageException.
		BackupImportStatus backupImportStatus = new BackupImportStatus(new BackupImportOptions());
		try {
			importBackupData(backupFile, parameters, backupImportStatus, cancelable, parallelTaskExecutor);
		} catch (ExecutionCanceledException e) {
			backupImportStatus.setStatusAndMessage(EBackupStatus.FAILURE, e.getMessage());
			return backupImportStatus;
		} finally {
			backupImportStatus.finish();
		}
		return backupImportStatus;
	}

	/**
	 * Imports the backup data from the given zip file
	 *
	 * @return the internal IDs of already existing projects that were updated by the import.
	 */
	public static Set<InternalProjectId> importBackupData(ZipFile backupFile, BackupReadingParameters parameters,
														  BackupImportStatus backupImportStatus,
														  ICancelable cancelable,
														  IParallelTaskExecutor parallelTaskExecutor)
			throws StorageException, ExecutionCanceledException {
		try {
			// Filled from inside the callback, because the lambda cannot assign a local variable;
			// it holds the projects that already existed before the import.
			Set<InternalProjectId> updatedProjects = new HashSet<>();
			// The reader and its temporary stores exist only for the duration of this callback;
			// the temporary directory is created under the configured temp data directory.
			StoreFactory.runWithTemporaryOnDiskStoreFactory(storeFactory -> {
						BackupReader backupReader = new BackupReader(parameters, cancelable, backupFile, storeFactory,
								parallelTaskExecutor);
						backupReader.performImport(backupImportStatus);
						updatedProjects.addAll(backupImportStatus.getUpdateProjects());
					}, StoreFactory.createTemporaryStorageDirectory(parameters.getTempDataStorageDirectory(), "__import"),
				parameters.getInstanceConfiguration().getDatabaseConfiguration());
			return updatedProjects;
		} catch (ExecutionCanceledException | StorageException e) {
			// Cancellation and storage failures pass through unchanged; any other exception, such
			// as an IOException from reading the version entries, is wrapped in a
			// StorageException.
			throw e;
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	private void performImport(BackupImportStatus backupImportStatus) throws IOException, ExecutionCanceledException {
		try {
			runImport(backupImportStatus);
		} catch (WebApplicationException | SolmeRioException | MigrationException e) {
			// Narrows the failure types of runImport to IOException; the reload and finish message
			// below are sent only when runImport returns normally.
			throw new IOException(e);
		}

		// It is assumed, that new projects were created during the import. Therefore, the scheduler has to be reloaded.
		IMessageBroker messageBroker = parameters.getIndexLayer().getMessageBroker();
		// The reload is sent with a null project argument, unlike the per-project reload in
		// importStoresForProject.
		ISchedulerCommunicator.getInstance().sendReloadCommand(messageBroker, null);
		// Broadcasts the overall status name on the live broker, whether the status is success or
		// failure.
		messageBroker.sendMessage("backup-import-finished", backupImportStatus.getStatus().name());

	}

	private void runImport(BackupImportStatus backupImportStatus)
			throws IOException, SolmeRioException, MigrationException, ExecutionCanceledException {
		// Both versions are logged to the status before any data is touched.
		backupImportStatus.info("Backup file version: " + zipFileVersion);
		backupImportStatus.info("Backup storage system version: " + sourceVersion);

		// Global data is imported first and into the same transaction as the project data, using a
		// migrator built from the backup's storage version.
		if (parameters.getBackupImportOptions().isImportGlobalData()) {
			StorageMigrator storageMigrator = new StorageMigrator(sourceVersion, storeFactory);
			new GlobalStoreImporter(cancelable, transactionHandler, transactionalMigrationIndexLayer,
					backupFile, storeImporter, zipFileVersion, parameters.getIndexLayer(), storageMigrator)
					.handleGlobalData(backupImportStatus);
		}

		// Project configurations are read only after global data has been handled.
		List<ProjectConfiguration> projectConfigurations = getProjectConfigurations(backupImportStatus);

		importProjects(projectConfigurations, backupImportStatus);
		validateServerOptionsAfterImport(backupImportStatus);
		setShadowMode(backupImportStatus);

		backupImportStatus.setStatusMessage("Committing results to storage system...");
		// Commit is the last step; if any earlier step throws, it is never reached and the
		// transaction holding the imported writes is never committed.
		commitImportTransaction();
	}

	/**
	 * Validates the imported store for server option parameters.
	 */
	private void validateServerOptionsAfterImport(BackupImportStatus backupImportStatus) throws StorageException {
		// Reads through the transactional layer, so it sees the server options just imported, not
		// only the committed ones.
		GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);

		// Only options whose keys start with "server:" are checked.
		PairList<String, IOption> serverOptions = serverOptionIndex.getOptionsStartingWith("server:");
		for (IOption option : serverOptions.getSecondList()) {
			String optionValidationMessage =
					option.validate(getStorageInfo(globalStorageSystem), parameters.getInstanceConfiguration());
			if (optionValidationMessage != null) {
				// Invalid values are reported as status errors but do not stop the import; the
				// commit still follows.
				backupImportStatus.error(
						"Invalid server option value (Go to Admin > Settings to fix them): " + optionValidationMessage);
			}
		}
	}

	/**
	 * Builds a storage info that carries only the global storage system; the internal ID, primary
	 * public ID and project storage system accessors all return null.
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

	private void commitImportTransaction() throws StorageException {
		// make sure that no other import is simultaneously modifying the project IDs
		Lock lock = parameters.getLockProvider().obtainLock("ProjectDiscoveryHelperLock");
		// The lock is taken only around the commit itself; any other code that asks the lock
		// provider for the same name is excluded while the commit runs.
		lock.lock();
		try {
			transactionHandler.commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Enables shadow mode if the given backup import options specify so.
	 */
	private void setShadowMode(BackupImportStatus backupImportStatus) throws StorageException {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();
		// The current setting is read from the live layer's option index; when no option is stored
		// there, a freshly constructed ShadowModeOption is used.
		ShadowModeOption shadowModeOption = Optional.ofNullable(
						serverOptionRegistry.getServerOption("ts.shadow-mode", ShadowModeOption.class,
								parameters.getIndexLayer().openGlobalIndex(ServerOptionIndex.class)))
				.orElseGet(ShadowModeOption::new);

		// This can only turn shadow mode on, never off; if it is already enabled or the options
		// don't ask for it, the value is left as found.
		if (!shadowModeOption.enabled && parameters.getBackupImportOptions().isEnableShadowMode()) {
			// Backup should have shadow mode enabled but it is not yet enabled
			if (serverOptionRegistry.isOverridden("ts.shadow-mode")) {
				backupImportStatus.error("Cannot set shadow mode, as it is overridden by settings file.");
			} else {
				// enable shadow mode
				shadowModeOption.enabled = true;
			}
		}

		// The option is always written back, changed or not, into the transactional index, so it
		// is committed together with the rest of the import.
		serverOptionRegistry.putOption("server", "ts.shadow-mode", null, shadowModeOption, true,
				transactionalMigrationIndexLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	/**
	 * Get a list of all new {@link EBackupZipFileVersion} after a specific version.
	 */
	private static List<EBackupZipFileVersion> getNewerBackupFileVersions(EBackupZipFileVersion first) {
		EBackupZipFileVersion[] newerBackupFileVersions = EBackupZipFileVersion.values();
		List<EBackupZipFileVersion> result = new ArrayList<>();
		// Starts one past the given version's ordinal, so the given version itself is excluded and
		// every later enum constant is added in declaration order.
		int currentVersionOrdinal = first.ordinal() + 1;
		while (currentVersionOrdinal < newerBackupFileVersions.length) {
			result.add(newerBackupFileVersions[currentVersionOrdinal++]);
		}
		return result;
	}

	/**
	 * @return the storage system version of the given backup.
	 * @throws IOException if the version entry is missing or not a valid {@link EStorageSystemVersion}.
	 */
	public static EStorageSystemVersion extractVersionEntry(ZipFile zipFile) throws IOException {
		// A missing version entry is fatal here, unlike the file path version entry, which falls
		// back to V1.
		ZipArchiveEntry versionEntry = zipFile.getEntry("Melnevo-Version");
		if (versionEntry == null) {
			throw new IOException("Missing version entry!");
		}
		EStorageSystemVersion sourceVersion;
		try (InputStream versionStream = zipFile.getInputStream(versionEntry)) {
			// The whole entry is read as UTF-8 and must name an enum constant; an unknown name
			// yields null, which the check below turns into an IOException.
			sourceVersion =
					EnumUtils.valueOf(EStorageSystemVersion.class, FileSystemUtils.readStreamUTF8(versionStream));
		}
		if (sourceVersion == null) {
			throw new IOException(MelnevoVersionContainer.createInvalidVersionErrorMessage("backup"));
		}
		return sourceVersion;
	}

	/**
	 * @return the Zip File Path version of the given backup.
	 */
	private static EBackupZipFileVersion extractFilePathVersionEntry(ZipFile zipFile) throws IOException {
		ZipArchiveEntry versionEntry = zipFile.getEntry("Backup-Zip-File-Version");

		// If no entry is present, every backup zip-file is a version 1 backup.
		if (versionEntry == null) {
			return EBackupZipFileVersion.FILE_VERSION_V1;
		}

		String versionString;
		try (InputStream versionStream = zipFile.getInputStream(versionEntry)) {
			versionString = FileSystemUtils.readStreamUTF8(versionStream);
		}
		// A present but unrecognized value is an error rather than a fallback to V1.
		EBackupZipFileVersion version = EnumUtils.valueOf(EBackupZipFileVersion.class, versionString);
		if (version == null) {
			throw new IOException("Unknown/unsupported file path version: " + versionString);
		}
		return version;
	}

	/**
	 * Imports all projects to the available project stores. Projects are created if they don't exist yet and data
	 * is imported in parallel using the given parameters.
	 */
	private void importProjects(List<ProjectConfiguration> projectConfigurations, BackupImportStatus backupImportStatus)
			throws StorageException, ExecutionCanceledException {
		List<ProjectConfiguration> configurationsToCreate = projectConfigurations;
		// Projects are created first so that the store import below can resolve each project
		// through the transactional project index.
		createProjectsFromBackup(configurationsToCreate, transactionalMigrationIndexLayer, parameters,
				backupImportStatus);

		importProjectBackupData(backupImportStatus);
	}

	/**
	 * @param projectConfigurations          The configurations to be created.
	 * @param indexLayer                     The index layer to import to.
	 * @param parameters                     An instance of {@link BackupReadingParameters}, containing all importer
	 *                                       parameters.
	 * @param backupImportStatus             The status of the backup import
	 */
	private void createProjectsFromBackup(List<ProjectConfiguration> projectConfigurations, IndexLayer indexLayer,
										  BackupReadingParameters parameters,
										  BackupImportStatus backupImportStatus) throws StorageException,
			ExecutionCanceledException {
		// Projects without a parent are created before those with one, so a parent that is itself
		// in the backup is already in the index when its dependent projects are created.
		List<ProjectConfiguration> baseProjects =
				CollectionUtils.filter(projectConfigurations, config -> config.getParentProjectId() == null);
		List<ProjectConfiguration> dependentProjects =
				CollectionUtils.filter(projectConfigurations, config -> config.getParentProjectId() != null);

		// The offset keeps progress numbering continuous across both calls; for example, with 3
		// base and 2 dependent projects the base ones show 1/5 to 3/5 and the dependent ones 4/5
		// to 5/5.
		createProjects(baseProjects, indexLayer, parameters, backupImportStatus, projectConfigurations.size(), 0);
		createProjects(dependentProjects, indexLayer, parameters, backupImportStatus, projectConfigurations.size(),
				baseProjects.size());
	}

	/**
	 * Returns the configurations for all projects.
	 */
	private List<ProjectConfiguration> getProjectConfigurations(BackupImportStatus backupImportStatus)
			throws IOException, MigrationException, StorageException {
		List<ProjectConfiguration> projectConfigurations = new ArrayList<>();
		// Iterates the migrated archive, so entry names already follow the current path layout.
		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			if (BackupUtils.isGlobalDataPath(entry.getName())) {
				continue;
			}

			if (!entry.getName().endsWith(PROJECT_CONFIG_SUFFIX)) {
				continue;
			}

			byte[] projectConfigurationDataBytes;
			try (InputStream projectConfigurationDataInputStream = backupFile.getInputStream(entry)) {
				projectConfigurationDataBytes = FileSystemUtils.readStreamBinary(projectConfigurationDataInputStream);
			}

			// The bytes are parsed as a versioned container, with CURRENT_VERSION as the target
			// version.
			ProjectConfiguration projectConfiguration =
					MelnevoVersionContainer.fromJson(projectConfigurationDataBytes, ProjectConfiguration.class,
							EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
			// The status entry is created before the folder check so that a mismatch is recorded
			// under the configuration's primary ID.
			ImportProgress projectBackupData =
					backupImportStatus.getOrCreateProjectStatus(projectConfiguration.getPrimaryPublicId());
			PublicProjectId folderProjectId =
					ProjectStoreImporter.parseProjectAndStoreName(entry.getName()).getFirst();
			// The configuration's primary ID must equal the project folder it sits in; for
			// example, a config for "b" found at "a/Project-Config" is marked failed and dropped.
			if (!projectConfiguration.getPrimaryPublicId().equals(folderProjectId)) {
				projectBackupData.setFailed("Primary project ID in Project-Config (" +
						projectConfiguration.getPrimaryPublicId() + ") does not match folder name (" + folderProjectId +
						")");
				continue;
			}
			// Removes duplicate public IDs within one configuration, so the clash check below does
			// not count a project as clashing with itself.
			projectConfiguration.setPublicIds(
					projectConfiguration.getPublicIds().stream().distinct().collect(Collectors.toList()));

			// Only configurations that pass the folder check contribute to the oldest-version
			// tracking.
			updateMinimumProjectConfigurationVersion(projectConfigurationDataBytes);
			projectConfigurations.add(projectConfiguration);
		}

		projectConfigurations = resolvePublicIdClashes(projectConfigurations);
		// Sorting by primary ID fixes the order in which projects are created and numbered in the
		// progress messages.
		return CollectionUtils.sort(projectConfigurations, Comparator.comparing(ProjectConfiguration::getPrimaryPublicId));
	}

	private void updateMinimumProjectConfigurationVersion(byte[] projectConfigurationDataBytes) {
		Optional<EProjectConfigurationVersion> projectConfigurationVersion =
				MelnevoVersionContainer.extractVersion(projectConfigurationDataBytes,
						EProjectConfigurationVersion.CURRENT_VERSION);
		// Keeps the oldest version seen; a version older than the stored one replaces it, and a
		// missing version leaves it unchanged.
		if (projectConfigurationVersion.isPresent() &&
				projectConfigurationVersion.get().ordinal() < sourceProjectConfigurationVersion.ordinal()) {
			sourceProjectConfigurationVersion = projectConfigurationVersion.get();
		}
	}

	/**
	 * Checks if any public ID is assigned to more than one project configuration and remaps all public project ids found to
	 * reference a new id derived from the original.
	 */
	private List<ProjectConfiguration> resolvePublicIdClashes(List<ProjectConfiguration> projectConfigurations) {
		List<PublicProjectId> allPublicIds = projectConfigurations.stream().map(ProjectConfiguration::getPublicIds)
				.flatMap(Collection::stream).collect(Collectors.toList());
		CounterSet<PublicProjectId> counters = new CounterSet<>(allPublicIds);
		// Only the first ID that occurs more than once is handled per call; the recursive call at
		// the end handles the rest.
		PublicProjectId clashingId = counters.getKeys().stream().filter(key -> counters.getValue(key) > 1).findFirst()
				.orElse(null);
		if (clashingId == null) {
			return projectConfigurations;
		}

		// Starts from every public ID in the backup, so renamed IDs never collide with any
		// existing ID.
		Set<PublicProjectId> existingProjectIds = new HashSet<>(allPublicIds);
		// Sorted by number of public IDs, so the search below finds configurations with the fewest
		// IDs first and renames those.
		List<ProjectConfiguration> result = CollectionUtils.sort(projectConfigurations,
				Comparator.comparingInt(o -> o.getPublicIds().size()));

		int numberOfClashingIds = counters.getValue(clashingId);
		// An ID occurring n times is renamed in n - 1 configurations, and one keeps it; for
		// example, "p" in three configurations becomes "p_shadowed" in the first found,
		// "p_shadowed_2" in the second, and stays "p" in the third.
		for (int i = 1; i < numberOfClashingIds; i++) {
			PublicProjectId renamedId = createNonClashingProjectId(clashingId, existingProjectIds);

			// A configuration renamed in an earlier pass no longer contains the clashing ID, so
			// each pass finds the next one; the get() cannot fail, because at least n - i
			// configurations still hold the ID.
			ProjectConfiguration configuration =
					result.stream().filter(config -> config.getPublicIds().contains(clashingId))
							.findFirst().get();
			List<PublicProjectId> resolvedIds = new ArrayList<>(configuration.getPublicIds());
			resolvedIds.remove(clashingId);
			resolvedIds.add(renamedId);
			configuration.setPublicIds(resolvedIds);
			// Adding the new ID keeps later calls to createNonClashingProjectId from producing it
			// again.
			existingProjectIds.add(renamedId);
			clashingProjectIdMappings.put(clashingId, renamedId);
		}

		// Recursion ends once no ID is counted more than once; each pass removes one clash and
		// adds only IDs that were not yet used.
		return resolvePublicIdClashes(result);
	}

	private static PublicProjectId createNonClashingProjectId(PublicProjectId clashingId,
															  Set<PublicProjectId> existingProjectIds) {
		// Tries "<id>_shadowed" first, then "<id>_shadowed_2", "<id>_shadowed_3" and so on, until
		// the name is not yet used.
		PublicProjectId result = new PublicProjectId(clashingId + "_shadowed");
		int cnt = 2;

		while (existingProjectIds.contains(result)) {
			result = new PublicProjectId(clashingId + "_shadowed_" + cnt++);
		}

		LOGGER.warn("Found clashing project ID: " + clashingId + ", renaming to " + result);

		return result;
	}

	/**
	 * Takes a list of projects, represented by their {@link ProjectConfiguration}s, and adds those to Melnevo, which
	 * are not yet available there.
	 *
	 * @param projectsToCreate            The projects, names and configuration to be created.
	 * @param indexLayer                  The index layer to import to.
	 * @param parameters                  The {@link BackupReadingParameters}.
	 * @param backupImportStatus          The import status which is updated during the import. If some projects can not
	 *                                    be imported, it is documented here.
	 * @param totalNumberOfProjects       The total number of projects which is imported in all method calls. This
	 *                                    parameter is only provided to display the progress of the import for the
	 *                                    user.
	 * @param numberOfPreviouslyImported  The number of projects, which were already imported in previous method calls.
	 *                                    This parameter is only provided to display the progress of the import for
	 *                                    the user.
	 */
	private void createProjects(List<ProjectConfiguration> projectsToCreate, IndexLayer indexLayer,
								BackupReadingParameters parameters,
								BackupImportStatus backupImportStatus, int totalNumberOfProjects,
								int numberOfPreviouslyImported) throws StorageException, ExecutionCanceledException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		for (int i = 0; i < projectsToCreate.size(); i++) {
			// Cancellation is checked before each project, so a cancel stops creation between
			// projects and propagates as an exception.
			cancelable.verifyNotCanceled();
			ProjectConfiguration projectToCreate = projectsToCreate.get(i);
			PublicProjectId publicProjectId = projectToCreate.getPrimaryPublicId();

			// Resolution can match any public ID of an existing project; a primary ID match counts
			// as an update of that project, while an alternate ID match fails the project.
			Optional<ProjectInfo> projectFromIndex = projectIndex.tryResolveProject(publicProjectId);
			ImportProgress importProgress = backupImportStatus.getOrCreateProjectStatus(publicProjectId);
			String projectDetails =
					projectToCreate.getName() + " (" + (i + 1 + numberOfPreviouslyImported) + "/" + totalNumberOfProjects +
							")";
			if (projectFromIndex.isPresent()) {
				if (projectFromIndex.get().getPrimaryPublicId().equals(publicProjectId)) {
					backupImportStatus.addUpdatedProject(projectFromIndex.get().getInternalId());
				} else {
					importProgress.setFailed("Project " + publicProjectId + " from backup only matches alternate " +
							"project ID for project " + projectFromIndex.get().getPrimaryPublicId() + ". Please " +
							"ensure that primary public IDs match between the projects or remove the project from " +
							"the backup.");
					backupImportStatus.error("Failed to import project: " + projectDetails);
				}
				// Existing projects are never recreated; updated ones get their stores imported
				// later, and failed ones are skipped there.
				continue;
			}

			// A new primary ID whose internal ID is already taken by another project is rejected
			// instead of being created.
			Optional<ProjectInfo> projectWithInternalId =
					projectIndex.getProjectWithoutPublicIdResolution(projectToCreate.getInternalId());
			if (projectWithInternalId.isPresent()) {
				importProgress.setFailed("Project " + projectWithInternalId.get().getPrimaryPublicId() + " already " +
						"uses the same internal ID " + projectToCreate.getInternalId() + ". Please ensure " +
						"that primary public IDs match between the projects or remove the project from the backup.");
				backupImportStatus.error("Failed to import project: " + projectDetails);
				continue;
			}

			// Skipped new projects are marked successful but never created, so
			// importProjectBackupData later finds no project for their stores and ignores them
			// with a warning.
			if (parameters.getBackupImportOptions().isSkipNewProjects()) {
				importProgress.setStatusMessage("Skipped creation of new project");
				importProgress.setStatus(EBackupStatus.SUCCESS);
				continue;
			}

			try {
				// Both validation flags follow the skip-validation option, and the third argument
				// is always false.
				new ProjectCreator(indexLayer, ConfigurationInitializationContext.EInitializationReason.BACKUP)
						.createProject(projectToCreate,
								!parameters.getBackupImportOptions().isSkipValidation(), false,
								!parameters.getBackupImportOptions().isSkipValidation());
				backupImportStatus.addImportedProject(publicProjectId);
				importProgress.setStatusMessage("Project created, waiting for data import");
				backupImportStatus.info("Imported project: " + projectDetails);
			} catch (ProjectConfigurationException | TriggerCompilationException e) {
				importProgress.setFailed(e.getMessage());
				LOGGER.error("Exception during project creation.", e);
				backupImportStatus.error("Failed to import project: " + projectDetails);
			}
		}
	}

	/**
	 * Imports the measurement results for all projects from the given backup.
	 */
	private void importProjectBackupData(BackupImportStatus backupImportStatus)
			throws StorageException, ExecutionCanceledException {
		// One migrator instance is shared by every parallel project task.
		MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator =
				new MigrateVersion117WriteSapSystemIdToSapSystemConnection(storeImporter,
						transactionalMigrationIndexLayer);
		List<Callable<Void>> projectImports = new ArrayList<>();

		// Uses the transactional index, so projects created earlier in this import can be resolved
		// here.
		ProjectIndex projectIndex = transactionalMigrationIndexLayer.openProjectIndex();

		for (PublicProjectId projectId : getProjectIds()) {
			// Store folders still carry the original clashing ID, so they are redirected to the
			// renamed ID recorded during clash resolution.
			if (clashingProjectIdMappings.containsKey(projectId)) {
				projectId = clashingProjectIdMappings.get(projectId);
			}
			Optional<ProjectInfo> optionalProjectInfo = projectIndex.tryResolveProject(projectId);

			if (optionalProjectInfo.isEmpty()) {
				LOGGER.warn("Ignored store for non-existing project " + projectId);
				continue;
			}

			if (!optionalProjectInfo.get().getPrimaryPublicId().equals(projectId)) {
				// A match through an alternate ID has already been failed by createProjects, and
				// the assertion checks that before the project is skipped.
				CCSMAssert.isTrue(backupImportStatus.getOrCreateProjectStatus(projectId).getStatus() ==
						EBackupStatus.FAILURE, "Project import for match with alternate ID must fail.");
				continue;
			}

			ImportProgress progress =
					backupImportStatus.getOrCreateProjectStatus(optionalProjectInfo.get().getPrimaryPublicId());
			if (progress.getStatus() == EBackupStatus.FAILURE) {
				LOGGER.warn("Skipping backup import for failed project " + projectId);
				// Ignore Projects with failed status
				continue;
			}
			// True only for projects that existed before the import, as registered by
			// addUpdatedProject in createProjects, and false for projects created from the backup.
			boolean projectExists =
					backupImportStatus.isUpdatedProject(optionalProjectInfo.get().getInternalId());

			// The tasks are only collected here and all run later in runImportsInParallel; the
			// lambda captures effectively final locals for the project and its progress.
			projectImports.add(() -> {
				importStoresForProject(optionalProjectInfo.get(), projectExists, progress, sapSystemIdMigrator);
				return null;
			});
		}

		runImportsInParallel(projectImports);
	}

	private void runImportsInParallel(List<Callable<Void>> projectImports) throws ExecutionCanceledException, StorageException {
		try {
			// After the tasks finish, cancellation is checked again, because canceled tasks return
			// early instead of throwing.
			parallelTaskExecutor.executeInParallel(projectImports);
			cancelable.verifyNotCanceled();
		} catch (InterruptedException e) {
			throw new ExecutionCanceledException(e);
		} catch (ExecutionException e) {
			// Cancellation and storage errors from a task are rethrown unchanged, and any other
			// cause is wrapped in a StorageException.
			Throwable cause = e.getCause();
			if (cause instanceof ExecutionCanceledException) {
				throw (ExecutionCanceledException) cause;
			}
			if (cause instanceof StorageException) {
				throw (StorageException) cause;
			}
			throw new StorageException(cause);
		}
	}

	/**
	 * Imports the stores for a project.
	 *
	 * @param projectInfo        Information about the project
	 * @param projectExists      flag to indicate whether the project already exists or was created for importing the
	 *                           backup.
	 * @param progress           tracker for the import progress of the project.
	 * @param sapSystemIdMigrator The migrator for the SAP system ID.
	 */
	private void importStoresForProject(ProjectInfo projectInfo, boolean projectExists, ImportProgress progress,
										MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator)
			throws StorageException {
		// A canceled task records a warning on its project's progress and returns;
		// runImportsInParallel then raises the cancellation.
		if (cancelable.isCanceled()) {
			progress.warn("Skipped due to canceled trigger");
			return;
		}
		// A new ProjectStoreImporter is built for each task, while storeImporter, storeFactory and
		// the clash mappings are shared.
		ProjectStoreImporter projectStoreImporter = new ProjectStoreImporter(transactionalMigrationIndexLayer,
				cancelable, clashingProjectIdMappings, sourceVersion, parameters, storeFactory, storeImporter);
		projectStoreImporter.importStoresForProject(projectInfo, projectExists, progress, sapSystemIdMigrator,
				backupFile);
		// Each project's scheduler reload goes to the live broker as soon as that project's stores
		// are imported, before the final commit.
		ISchedulerCommunicator.getInstance()
				.sendReloadCommand(parameters.getIndexLayer().getMessageBroker(), projectInfo.getInternalId());
	}

	private Set<PublicProjectId> getProjectIds() throws StorageException {
		// The TreeSet, ordered by string form, yields each project once even when it has several
		// store entries, in a stable order.
		Set<PublicProjectId> projectIds = new TreeSet<>(Comparator.comparing(ProjectIdBase::toString));

		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			String absoluteFilename = entry.getName();
			if (!ProjectStoreImporter.isProjectEntry(entry)) {
				continue;
			}
			// Only the project part of the parsed entry path is kept; the store name is ignored
			// here.
			projectIds.add(ProjectStoreImporter.parseProjectAndStoreName(absoluteFilename).getFirst());
		}

		return projectIds;
	}

}
