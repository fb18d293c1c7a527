/*
 * Imports the stores of one project from a backup zip into the storage system being migrated.
 * importStoresForProject opens a migrating project storage system and walks every archive entry.
 * Each entry is parsed into a public project ID and a store name, remapped through the clashing-ID
 * map, and filtered to this project. importProjectStore then routes each store to one of four
 * handlers: the SAP system ID migration, a skip, the external upload merge with validation and
 * repair, or a plain streamed import. Batched migrations of the shared StorageMigrator are flushed
 * only after all stores of the project are imported.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.StorageMigrator;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.ExternalUploadIndexRepairer;
import com.melnevo.index.backup.MigratedZipFile;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.migration.MigrateVersion117WriteSapSystemIdToSapSystemConnection;
import com.melnevo.index.reviews.ElementReviewUploadIndex;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.SingleStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Handles importing stores of a single project. */
public class ProjectStoreImporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Store name -> store class compatibility for external upload indices */
	private static final Map<String, Class<? extends ExternalUploadIndexBase<? extends Serializable>>> UPLOAD_STORES = new HashMap<>();

	static {
		UPLOAD_STORES.put("element-review-uploads", ElementReviewUploadIndex.class);
		UPLOAD_STORES.put("external-analysis-results", ExternalAnalysisResultIndex.class);
		UPLOAD_STORES.put("finding-blacklist-staging", FindingBlacklistStagingIndex.class);
		UPLOAD_STORES.put("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
	}
	private final IndexLayer transactionalMigrationIndexLayer;
	private final StorageMigrator storageMigrator;
	private final ICancelable cancelable;
	/**
	 * Maps a project ID found in the backup to the ID it is imported under, for IDs that clash
	 * with existing projects; IDs without an entry are used unchanged.
	 */
	private final Map<PublicProjectId, PublicProjectId> clashingProjectIdMappings;
	private final EStorageSystemVersion sourceVersion;

	private final BackupReadingParameters parameters;

	private final StoreFactory storeFactory;
	private final EncryptionAwareStoreImporter storeImporter;

	public ProjectStoreImporter(IndexLayer transactionalMigrationIndexLayer, ICancelable cancelable,
								Map<PublicProjectId, PublicProjectId> clashingProjectIdMappings,
								EStorageSystemVersion sourceVersion, BackupReadingParameters parameters,
								StoreFactory storeFactory, EncryptionAwareStoreImporter storeImporter)
			throws StorageException {
		this.transactionalMigrationIndexLayer = transactionalMigrationIndexLayer;
		// One migrator is shared by all stores of a project and is flushed once, in
		// importStoresForProject, after they are all imported.
		this.storageMigrator = new StorageMigrator(sourceVersion, storeFactory);
		this.cancelable = cancelable;
		this.clashingProjectIdMappings = clashingProjectIdMappings;
		this.sourceVersion = sourceVersion;
		this.parameters = parameters;
		this.storeFactory = storeFactory;
		this.storeImporter = storeImporter;
	}

	/** Imports all project stores for a project. */
	public void importStoresForProject(ProjectInfo projectInfo, boolean projectExists,
									   BackupImportStatus.ImportProgress projectImportProgress,
									   MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator,
									   MigratedZipFile backupFile) throws StorageException {
		// A FAILURE status set by another part of the same import stops this project before any
		// storage system is opened.
		if (projectImportProgress.getStatus() == EBackupStatus.FAILURE) {
			// abort import if another component of this import has failed.
			return;
		}
		SchemaAwareStorageSystem migratingProjectStorageSystem = storageMigrator.decorate(transactionalMigrationIndexLayer)
				.openProjectStorageSystem(projectInfo.getInternalId());
		try {
			importProjectStores(projectInfo, projectExists, projectImportProgress, sapSystemIdMigrator,
					migratingProjectStorageSystem, backupFile);
		} catch (Throwable e) {
			// Every Throwable, including cancellation and MigrationException, is rethrown as a
			// StorageException that names the project. In that case the flush and the SUCCESS
			// status below are skipped.
			throw new StorageException("Importing stores failed for project \"" + projectInfo.getName() + "\" (ID " + projectInfo.getPrimaryPublicId() + ")\n", e);
		}
		// Batched migrations collected while importing this project's stores are written here.
		// Status is set to SUCCESS only after the flush returns.
		storageMigrator.flushBatchMigrationsForOpenStorageSystems();
		projectImportProgress.setStatusMessage("Import completed");
		projectImportProgress.setStatus(EBackupStatus.SUCCESS);
	}

	private void importProjectStores(ProjectInfo projectInfo, boolean projectExists,
								   BackupImportStatus.ImportProgress projectImportProgress, MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator,
								   SchemaAwareStorageSystem migratingProjectStorageSystem, MigratedZipFile backupFile) throws IOException,
			ExecutionCanceledException, StorageException, MigrationException {
		// A child project whose configuration is not completed gets none of its stores imported;
		// the method only logs and returns.
		if (projectInfo.getParentProjectId().isPresent() && !projectInfo.isConfigurationCompleted()) {
			// skip import of this project's stores
			LOGGER.error("Ignored importing stores for project {}, Parent project does not exist.",
					projectInfo.getName());
			return;
		}

		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			// Cancellation is checked once per archive entry, including entries that are skipped
			// later.
			cancelable.verifyNotCanceled();

			// This call can throw StorageException for a malformed path. That exception is not
			// caught by the per-store handler below and propagates unwrapped to
			// importStoresForProject.
			Optional<Pair<PublicProjectId, String>> maybeProjectAndStoreName = getProjectAndStoreName(entry);
			if (maybeProjectAndStoreName.isEmpty()) {
				continue;
			}

			Pair<PublicProjectId, String> projectAndStoreName = maybeProjectAndStoreName.get();

			PublicProjectId projectIdFromEntry = projectAndStoreName.getFirst();
			// The remap must happen before the membership check. For example, with a mapping abc
			// to abc-2, entry "abc/some-store" is imported only if this project's public IDs
			// contain abc-2.
			if (clashingProjectIdMappings.containsKey(projectIdFromEntry)) {
				projectIdFromEntry = clashingProjectIdMappings.get(projectIdFromEntry);
			}
			String storeNameFromEntry = projectAndStoreName.getSecond();
			if (!projectInfo.getPublicIds().contains(projectIdFromEntry)
					|| !storageMigrator.shouldImportStore(storeNameFromEntry)) {
				// we only import the stores that the migrator should currently import and that
				// belong to the project we are actually importing
				continue;
			}

			projectImportProgress.setStatusMessage("Importing store '" + storeNameFromEntry + "' ...");
			try {
				importProjectStore(backupFile, entry, projectImportProgress, projectIdFromEntry,
						projectInfo.getInternalId(), projectExists, migratingProjectStorageSystem, storeNameFromEntry,
						sapSystemIdMigrator);
			} catch (StorageException | IOException e) {
				// Only StorageException and IOException are wrapped here, to name the failing
				// store. Cancellation and MigrationException pass through unchanged.
				throw new IOException("Error importing store '" + storeNameFromEntry + "' for project "
						+ projectImportProgress.getProject(), e);
			}
		}
	}

	private void importProjectStore(MigratedZipFile backupFile, ZipArchiveEntry entry,
									BackupImportStatus.ImportProgress projectImportProgress, PublicProjectId publicProjectId,
									InternalProjectId internalProjectId, boolean projectExists,
									SchemaAwareStorageSystem migratingProjectStorageSystem, String storeName,
									MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator)
			throws StorageException, IOException, ExecutionCanceledException, MigrationException {
		// The order of these branches matters. project-options from a source older than V117 goes
		// to the SAP system ID migration even before the index check. Existing projects then skip
		// git-repository-infos stores before the upload check is reached.
		if (storeName.equals("project-options") && sourceVersion.ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V117.ordinal()) {
			sapSystemIdMigrator.importProjectOptionsStoreAndMigrateSapSystemId(backupFile, entry, publicProjectId,
					migratingProjectStorageSystem, storeName, projectImportProgress);
		} else if (!migratingProjectStorageSystem.hasIndex(storeName)) {
			LOGGER.error("Ignored store " + storeName + " (not configured in project " + publicProjectId
					+ ")");
		} else if (projectExists && isStoreIgnoredForIncrementalUpdate(storeName)) {
			LOGGER.info("Ignored store " + storeName
					+ " as this is only imported when project does not yet exist.");
		} else if (isExternalUploadStore(storeName)) {
			// Upload stores are merged into the plain project storage system from the index layer,
			// not the migrating one. Migration for them happens separately, in
			// importStoreWithMigration, into a temporary system.
			importExternalUploadIndex(entry, publicProjectId, internalProjectId,
					transactionalMigrationIndexLayer.openProjectStorageSystem(
							internalProjectId), storeName, projectExists, projectImportProgress);
		} else {
			// All remaining stores are streamed from the archive entry straight into the migrating
			// store.
			storeImporter.importStore(entry, migratingProjectStorageSystem.openStore(storeName), cancelable);
		}
	}


	/**
	 * Loads the given upload index store from the backup into a temporary storage
	 * system, merges the relevant data into our current storage system, and repairs
	 * the commit data if necessary
	 */
	private void importExternalUploadIndex(ZipArchiveEntry entry, PublicProjectId publicProjectId,
										   InternalProjectId internalProjectId,
										   SchemaAwareStorageSystem existingUpToDateProjectStorageSystem, String storeName,
										   boolean projectExists, BackupImportStatus.ImportProgress projectImportProgress) throws IOException, StorageException, ExecutionCanceledException {
		// Step 1 migrates the backup store into an isolated temporary system. Steps 2 and 3
		// snapshot the existing store and then write the migrated entries over it. The merged
		// result is validated, and on failure it is rolled back and repaired.
		cancelable.verifyNotCanceled();
		LOGGER.trace(
				"importExternalUploadIndex: publicProjectId='{}', internalProjectId='{}', storeName='{}', projectExists={}",
				publicProjectId, internalProjectId, storeName, projectExists);

		IStorageSystem temporaryStorageSystem = new PartitionedStorageSystem.SingleStoreBasedStorageSystem(storeFactory.create(), 0);
		// migrations may need information from the _meta store, therefore we need to
		// preload it in the temporary store as it otherwise doesn't exist yet
		StorageUtils.copyStore(existingUpToDateProjectStorageSystem.openStore("_meta"),
				temporaryStorageSystem.openStore("_meta"));
		projectImportProgress.setStatusMessage("Importing '" + storeName + "' Step 1/3 (Loading store from archive) ...");
		importStoreWithMigration(entry, internalProjectId, storeName, temporaryStorageSystem);

		IStore migratedStore = temporaryStorageSystem.openStore(storeName);
		IStore existingStore = existingUpToDateProjectStorageSystem.openStore(storeName);
		projectImportProgress.setStatusMessage("Importing '" + storeName
				+ "' Step 2/3 (Creating temporary backup of existing store) ...");
		// The snapshot must be taken before the merge at the next copy; it is the only pre-merge
		// state that can be written back during repair.
		IStore tempOriginalStore = storeFactory.create();
		StorageUtils.copyStore(existingStore, tempOriginalStore);
		projectImportProgress.setStatusMessage("Importing '" + storeName + "' Step 3/3 (Merging imported and existing stores) ...");
		StorageUtils.copyStore(migratedStore, existingStore);
		// validation and rollback work on a compressing view of the merged store
		CompressingStore compressingOutputStore = new CompressingStore(existingStore);
		ExternalUploadIndexRepairer.ExternalUploadStoreValidationResult externalUploadStoreValidationResult = ExternalUploadIndexRepairer.validateStore(compressingOutputStore);
		// A store that passes validation keeps the merged content and needs no further work.
		if (!externalUploadStoreValidationResult.needsRepair()) {
			return;
		}

		LOGGER.warn("Rollback is necessary for '{}' during import of '{}'", storeName, publicProjectId);
		projectImportProgress.setStatusMessage("Repairing store '" + storeName + "' ...");

		cancelable.verifyNotCanceled();

		Map<String, Long> inconsistentCommitsByBranch = externalUploadStoreValidationResult.invalidParentRelations();
		// Rollback runs on the compressing view of the merged store, branch by branch, using the
		// commit values that validation reported for the inconsistent parent relations. Afterwards
		// the pre-merge snapshot is copied back into the existing store.
		ExternalUploadIndexRepairer.performRollbackForInconsistentBranches(compressingOutputStore, inconsistentCommitsByBranch);
		StorageUtils.copyStore(tempOriginalStore, existingStore);

		// With this toggle on, the store is left as it is after rollback and snapshot restore, and
		// no repair is attempted.
		if (EFeatureToggle.DISABLE_AUTO_REPAIR_INCONSISTENT_COMMITS_ON_BACKUP_IMPORT.isEnabled()) {
			LOGGER.warn(
					"Inconsistency in store '{}' for project '{}' will not be repaired because the feature toggle '{}' is active. We recommend not using this feature toggle as it can lead to further problems with backups and, potentially, loss of data.",
					storeName, publicProjectId, EFeatureToggle.DISABLE_AUTO_REPAIR_INCONSISTENT_COMMITS_ON_BACKUP_IMPORT.getId());
			return;
		}
		LOGGER.warn("Attempting to repair inconsistency in store '{}' during import of '{}'", storeName, publicProjectId);
		// Repair reads the migrated backup content through a fresh compressing view. It uses the
		// index class registered for this store name and reports progress through the import
		// status message.
		ExternalUploadIndexRepairer.repair(externalUploadStoreValidationResult, new CompressingStore(migratedStore), existingUpToDateProjectStorageSystem, parameters.getIndexLayer(), internalProjectId, projectExists, storeName, getUploadIndexClass(storeName), cancelable, projectImportProgress::setStatusMessage, storeFactory);
	}

	private void importStoreWithMigration(ZipArchiveEntry entry, InternalProjectId internalProjectId, String storeName,
										  IStorageSystem temporaryStorageSystem)
			throws StorageException, IOException, ExecutionCanceledException {
		// This migrator is separate from the field, so its batched migrations target only the
		// temporary system. It is flushed on its own below, before the caller opens the migrated
		// store.
		StorageMigrator migrator = new StorageMigrator(sourceVersion, storeFactory);
		IStore migratingImportStore = migrator
				.decorate(new SingleStorageSystemProvider(temporaryStorageSystem),
						transactionalMigrationIndexLayer.getStorageCacheProvider())
				.openProjectStorageSystem(internalProjectId).openStore(storeName);
		storeImporter.importStore(entry, migratingImportStore, cancelable);

		migrator.flushBatchMigrationsForOpenStorageSystems();
	}

	private static boolean isExternalUploadStore(String storeName) {
		return UPLOAD_STORES.containsKey(storeName);
	}

	@SuppressWarnings("unchecked")
	private static <COMMIT extends Serializable> Class<? extends ExternalUploadIndexBase<COMMIT>> getUploadIndexClass(
			String storeName) {
		// The cast goes through Class<?> because the map's wildcard value type cannot be cast
		// directly to the caller's COMMIT type. Unknown names return null, so this is only called
		// after isExternalUploadStore has matched.
		return (Class<? extends ExternalUploadIndexBase<COMMIT>>) (Class<?>) UPLOAD_STORES.get(storeName);
	}

	/**
	 * Returns whether the store is only imported when the project does not yet
	 * exist (e.g. the git repository infos).
	 */
	private static boolean isStoreIgnoredForIncrementalUpdate(String storeName) {
		// The test is a suffix match, so any store name ending in this text is skipped for
		// projects that already exist.
		return storeName.endsWith("git-repository-infos");
	}

	/**
	 * Returns the name of the project and store the entry corresponds to, or
	 * {@link Optional#empty()} if the entry does not correspond to a project
	 * store.
	 */
	private static Optional<Pair<PublicProjectId, String>> getProjectAndStoreName(ZipArchiveEntry entry)
			throws StorageException {
		String entryName = entry.getName();
		// Paths ending in "/Project-Config" hold project configuration, not a store, and are
		// excluded here even though isProjectEntry accepts them.
		if (isProjectEntry(entry) && !entryName.endsWith("/Project-Config")) {
			return Optional.of(parseProjectAndStoreName(entryName));
		}
		return Optional.empty();
	}

	/** Returns whether the entry corresponds to an individual project store. */
	public static boolean isProjectEntry(ZipArchiveEntry entry) {
		if (entry.isDirectory()) {
			return false;
		}
		String entryName = entry.getName();
		// A project store path must contain a slash. It must also not be global data, a system
		// file, or a custom external findings or metrics entry.
		return entryName.contains("/") && !BackupUtils.isGlobalDataPath(entryName)
				&& !FileSystemUtils.isSystemFileName(entryName)
				&& !entryName.startsWith("custom-external-findings")
				&& !entryName.startsWith("custom-external-metrics");
	}

	/**
	 * Parses a path of the form <code>{PUBLIC_PROJECT_ID}/{STORE_NAME}</code> and
	 * returns its parts as separate strings.
	 */
	public static Pair<PublicProjectId, String> parseProjectAndStoreName(String entryName) throws StorageException {
		// split drops trailing empty strings. "abc/store" yields two parts, while "abc/" yields
		// one and "abc/x/y" yields three, and both of these throw.
		String[] parts = entryName.split("/");
		if (parts.length != 2) {
			throw new StorageException("Expected 2 parts in path of project store in backup: " + entryName);
		}

		return new Pair<>(new PublicProjectId(parts[0]), parts[1]);
	}
}
