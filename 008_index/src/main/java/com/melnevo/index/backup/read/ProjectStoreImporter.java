/*
 * Imports one project's stores from a migrated backup zip into a project storage system wrapped by
 * a StorageMigrator, so data from the backup's source version is migrated as it is written.
 * importStoresForProject opens that migrating storage system and walks every zip entry. It keeps
 * only entries of the form "<project id>/<store name>" that belong to the project, after clashing
 * ids are remapped, and that the migrator accepts. Batched migrations are flushed once all stores
 * are written, and only then is the progress marked successful. Pre-V117 project options go
 * through the SAP system id migrator. For existing projects, external analysis stores are merged
 * into the live store through a temporary storage system instead of being overwritten.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.StorageMigrator;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.MigratedZipFile;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.migration.MigrateVersion117WriteSapSystemIdToSapSystemConnection;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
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
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Handler for importing stores from backups.
 */
public class ProjectStoreImporter {

    private static final Logger LOGGER = LogManager.getLogger();
    private final IndexLayer transactionalMigrationIndexLayer;
    private final StorageMigrator storageMigrator;
    private final ICancelable cancelable;
    /**
     * Maps a project id as written in the backup to the id it is imported under; ids that are not
     * keys are used unchanged.
     */
    private final Map<PublicProjectId, PublicProjectId> clashingProjectIdMappings;
    /**
     * The backup's storage version; both migrators use it, and it selects the pre-V117
     * project-options path.
     */
    private final EStorageSystemVersion sourceVersion;
    private final StoreFactory storeFactory;
    private final EncryptionAwareStoreImporter storeImporter;

    public ProjectStoreImporter(IndexLayer transactionalMigrationIndexLayer, ICancelable cancelable,
                                Map<PublicProjectId, PublicProjectId> clashingProjectIdMappings, EStorageSystemVersion sourceVersion,
                                StoreFactory storeFactory, EncryptionAwareStoreImporter storeImporter) throws StorageException {
        this.transactionalMigrationIndexLayer = transactionalMigrationIndexLayer;
        // One migrator serves every project this importer handles, and it is flushed at the end of
        // each importStoresForProject call.
        this.storageMigrator = new StorageMigrator(sourceVersion, storeFactory);
        this.cancelable = cancelable;
        this.clashingProjectIdMappings = clashingProjectIdMappings;
        this.sourceVersion = sourceVersion;
        this.storeFactory = storeFactory;
        this.storeImporter = storeImporter;
    }

    /**
     * Imports all recognized stores for a single project from the given backup file into the transactional
     * migration index layer. Unrecognized stores are skipped.
     */
    public void importStoresForProject(ProjectInfo projectInfo, boolean projectExists,
                                       BackupImportStatus.ImportProgress projectImportProgress,
                                       MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator,
                                       MigratedZipFile backupFile) throws StorageException {

        // A progress already marked FAILURE is left as it is: no stores are read, and the status
        // is not overwritten with SUCCESS.
        if (projectImportProgress.getStatus() == EBackupStatus.FAILURE) {
            return;
        }

        // Writes through this storage system pass through the migrator, which upgrades data from
        // sourceVersion.
        SchemaAwareStorageSystem migratingProjectStorageSystem = storageMigrator
                .decorate(transactionalMigrationIndexLayer).openProjectStorageSystem(projectInfo.getInternalId());

        try {
            importProjectStores(
                    projectInfo, projectExists, projectImportProgress, sapSystemIdMigrator,
                    migratingProjectStorageSystem, backupFile
            );
        } catch (Throwable e) {
            // Any throwable, including cancellation and runtime errors, becomes a StorageException
            // naming the project, so the flush and SUCCESS status below are skipped.
            throw new StorageException(
                    "Importing stores failed for project \"" + projectInfo.getName() + "\" (ID "
                            + projectInfo.getPrimaryPublicId() + ")\n", e);
        }

        // Migrations are batched, so this flush must follow the import of all stores; its progress
        // texts go to the status message.
        storageMigrator.flushBatchMigrationsForOpenStorageSystems(projectImportProgress::setStatusMessage);

        projectImportProgress.setStatusMessage("Import completed");
        projectImportProgress.setStatus(EBackupStatus.SUCCESS);

    }

    private void importProjectStores(ProjectInfo projectInfo, boolean projectExists,
                                     BackupImportStatus.ImportProgress projectImportProgress,
                                     MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator,
                                     SchemaAwareStorageSystem migratingProjectStorageSystem,
                                     MigratedZipFile migratedZipFile) throws IOException,
            ExecutionCanceledException, StorageException, MigrationException {
        // A project with a parent whose configuration is not completed gets no stores. The method
        // still returns normally, so the caller flushes and marks SUCCESS.
        if (projectInfo.getParentProjectId().isPresent() && !projectInfo.isConfigurationCompleted()) {
            LOGGER.error("Ignored importing stores for project {}, Parent project does not exist.",
                    projectInfo.getName());
            return;
        }
        for (ZipArchiveEntry entry : migratedZipFile.getEntries()) {
            // Cancellation is checked once per entry; the resulting ExecutionCanceledException is
            // wrapped by the caller.
            cancelable.verifyNotCanceled();

            Optional<Pair<PublicProjectId, String>> maybeProjectAndStoreName = getProjectAndStoreName(entry);
            if (maybeProjectAndStoreName.isEmpty()) {
                continue;
            }

            Pair<PublicProjectId, String> projectAndStoreName = maybeProjectAndStoreName.get();
            PublicProjectId projectIdFromEntry = projectAndStoreName.getFirst();
            // Example: for entry "a/store" with mapping a→b, the project id becomes b, and b is
            // what must be among the project's public ids below.
            if (clashingProjectIdMappings.containsKey(projectIdFromEntry)) {
                projectIdFromEntry = clashingProjectIdMappings.get(projectIdFromEntry);
            }
            String storeNameFromEntry = projectAndStoreName.getSecond();
            // Entries of other projects, and stores the migrator does not import, are skipped
            // without a message.
            if (!projectInfo.getPublicIds().contains(projectIdFromEntry) || !storageMigrator
                    .shouldImportStore(storeNameFromEntry)) {
                continue;
            }

            projectImportProgress.setStatusMessage("Importing store '" + storeNameFromEntry + "' ...");

            try {
                importProjectStore(
                        migratedZipFile, entry, projectImportProgress, projectIdFromEntry, projectInfo.getInternalId(),
                        projectExists, migratingProjectStorageSystem, storeNameFromEntry, sapSystemIdMigrator
                );
            } catch (StorageException | IOException e) {
                // A failure in one store aborts the remaining entries and is rethrown as an
                // IOException naming the store and the project.
                throw new IOException(
                        "Error importing store '" + storeNameFromEntry + "'" + " for project "
                                + projectImportProgress
                                .getProject(), e);
            }
        }
    }

    private void importProjectStore(MigratedZipFile migratedZipFile, ZipArchiveEntry entry,
                                    BackupImportStatus.ImportProgress projectImportProgress,
                                    PublicProjectId publicProjectId, InternalProjectId internalProjectId,
                                    boolean projectExists, SchemaAwareStorageSystem migratingProjectStorageSystem,
                                    String storeName,
                                    MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator)
            throws StorageException, IOException, ExecutionCanceledException, MigrationException {
        // Project options from a backup older than V117 are handled wholly by the SAP system id
        // migrator. This bypasses the index and incremental-update checks below. The version
        // comparison relies on enum declaration order.
        if (storeName.equals("project-options") && sourceVersion.ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V117.ordinal()) {
            sapSystemIdMigrator
                    .importProjectOptionsStoreAndMigrateSapSystemId(migratedZipFile, entry, publicProjectId,
                            migratingProjectStorageSystem, storeName,
                            projectImportProgress
                    );
            return;
        }

        // A store name with no index configured in the project is logged as an error and skipped
        // rather than failing the import.
        if (!migratingProjectStorageSystem.hasIndex(storeName)) {
            LOGGER.error("Ignored store " + storeName + " (not configured in project " + publicProjectId
                    + ")");
            return;
        }

        // When the project already exists, stores named for the git repository infos placeholder
        // are not replaced.
        if (projectExists && isStoreIgnoredForIncrementalUpdate(storeName)) {
            LOGGER.info(
                    "Ignored store " + storeName + " as this is only imported when project does not yet exist.");
            return;
        }

        // Both entry names merge into the existing "external-analysis-uploads" store, opened on
        // the unwrapped layer together with its "_meta" store. For a new project these stores take
        // the plain path below.
        if (projectExists && ("external-analysis-uploads".equals(storeName) || "external-analysis-results"
                .equals(storeName))) {
            // If the project already exists, this is an incremental update, we need to resolve stores correctly
            CommitResolvingStorageSystem existingUpToDateProjectStorageSystem = transactionalMigrationIndexLayer
                    .openProjectStorageSystem(internalProjectId);
            importExternalAnalysisUploadIndex(
                    entry, internalProjectId, projectImportProgress,
                    existingUpToDateProjectStorageSystem.openStore("external-analysis-uploads"),
                    existingUpToDateProjectStorageSystem.openStore("_meta"), storeName
            );
        } else {
            // Default path: the entry's contents are written into the named store of the migrating
            // storage system.
            storeImporter.importStore(entry, migratingProjectStorageSystem.openStore(storeName), cancelable);
        }
    }

    /**
     * Merges the imported index into an existing index that might already contain data (in case of an incremental
     * update)
     */
    private void importExternalAnalysisUploadIndex(ZipArchiveEntry entry, InternalProjectId internalProjectId,
                                                   BackupImportStatus.ImportProgress projectImportProgress, IStore existingStore,
                                                   IStore metaIndexStore, String storeName)
            throws IOException, StorageException, ExecutionCanceledException {
        // there might already be some data in the store, so we import it first and then merge it into the existing store
        // further, note that we are already in a migration batch, so we cannot start another one so we first
        // import the store a temporary store and make another merge action later
        projectImportProgress.setStatusMessage("Importing '" + storeName + "' Step 1/2 (Loading store from archive) ...");
        // Cancellation is checked before each of the two steps so a long merge is not started
        // needlessly.
        cancelable.verifyNotCanceled();

        // The result is a store already holding the migrated backup data, kept apart from the live
        // store.
        IStore migratedStore = importStoreWithMigration(
                entry, internalProjectId, storeName, metaIndexStore, projectImportProgress
        );
        projectImportProgress.setStatusMessage(
                "Importing '" + storeName + "' " + "Step 2/2 (Merging imported and existing store) ...");
        // Second check, after the possibly long import and before the merge.
        cancelable.verifyNotCanceled();

        // Data flows from the migrated temporary store into the existing store, with both accessed
        // through CompressingStore wrappers.
        ExternalAnalysisUploadIndex.mergeInto(
                new CompressingStore(migratedStore), new CompressingStore(existingStore), cancelable
        );
    }

    private IStore importStoreWithMigration(ZipArchiveEntry entry, InternalProjectId internalProjectId,
                                            String storeName, IStore metaIndexStore,
                                            BackupImportStatus.ImportProgress projectImportProgress)
            throws StorageException, IOException, ExecutionCanceledException {
        // The temporary storage system is backed by a fresh store from the factory, so nothing is
        // written to the project while the entry loads.
        IStorageSystem temporaryStorageSystem = new PartitionedStorageSystem.SingleStoreBasedStorageSystem(
                storeFactory.create(), 0
        );
        // The existing project's "_meta" store is copied before the migrator opens the temporary
        // system, so it carries the project's metadata.
        StorageUtils.copyStore(metaIndexStore, temporaryStorageSystem.openStore("_meta"));

        // A separate migrator keeps this batch apart from the shared one, which is still open on
        // the project, and lets it be flushed here.
        StorageMigrator migrator = new StorageMigrator(sourceVersion, storeFactory);
        IStore migratingImportStore = migrator
                .decorate(
                        new SingleStorageSystemProvider(temporaryStorageSystem),
                        transactionalMigrationIndexLayer.getStorageCacheProvider()
                ).openProjectStorageSystem(internalProjectId).openStore(storeName);

        storeImporter.importStore(entry, migratingImportStore, cancelable);
        // The flush must come before the return so the store handed to the merge holds fully
        // migrated data.
        migrator.flushBatchMigrationsForOpenStorageSystems(projectImportProgress::setStatusMessage);
        // Reads back "external-analysis-uploads" from the raw temporary system rather than the
        // migrating wrapper, whatever storeName was imported.
        return temporaryStorageSystem.openStore("external-analysis-uploads");
    }

    /**
     * returns true if store is ignored for incremental update
     */
    @VisibleForTesting
    static boolean isStoreIgnoredForIncrementalUpdate(String storeName) {
        // True when the name is an instance of the "git-repository-infos-placeholder" dynamic
        // index name.
        return IProjectIndexWithDynamicName
                .isIndexNameForPlaceholder(storeName, "git-repository-infos-placeholder");
    }

    private static Optional<Pair<PublicProjectId, String>> getProjectAndStoreName(ZipArchiveEntry entry)
            throws StorageException {
        String entryName = entry.getName();

        // A "<project>/Project-Config" entry is a project entry but not a store, so it yields
        // empty.
        if (isProjectEntry(entry) && !entryName.endsWith("/" + "Project-Config")) {
            return Optional.of(parseProjectAndStoreName(entryName));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Checks whether a zip entry is a project store. Ignores other zip entries such as directories or store files
     * saved in the version zip file root. Global data paths are also ignored in this step
     */
    public static boolean isProjectEntry(ZipArchiveEntry entry) {
        // Directory entries carry no store data.
        if (entry.isDirectory()) {
            return false;
        }

        String entryName = entry.getName();
        // A store path needs a slash. Global data paths, system file names and the custom external
        // findings and metrics folders are excluded, so "custom-external-findings/x" returns
        // false.
        return entryName.contains("/") &&
                !BackupUtils.isGlobalDataPath(entryName) &&
                !FileSystemUtils.isSystemFileName(entryName)
                && !entryName.startsWith("custom-external-findings")
                && !entryName.startsWith("custom-external-metrics");
    }

    /**
     * Reads the project and store name from the given entry. Throws exception
     * if the two-segment path format is not matched.
     */
    public static Pair<PublicProjectId, String> parseProjectAndStoreName(String entryName) throws StorageException {
        // Example: "p1/findings" yields (p1, "findings"); "p1" or "p1/a/b" splits into 1 or 3
        // parts and throws.
        String[] parts = entryName.split("/");
        if (parts.length != 2) {
            throw new StorageException("Expected 2 parts in path of project store in backup: " + entryName);
        }
        return new Pair<>(new PublicProjectId(parts[0]), parts[1]);
    }

}
