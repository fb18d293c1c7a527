/*
 * Streams a backup of the index into a zip archive. It writes two version entries first, then,
 * inside a temporary on-disk store factory, the global data (when the export options ask for it)
 * and each included project, and finally an encrypted entry listing the stores that were written
 * encrypted. Raw stores are exported through StorageUtils, while analysis profiles, threshold
 * configurations and external findings and metric definitions are written as JSON. Each project is
 * exported while holding either its regular lock or, during deletion or reanalysis, its
 * temporary-partition lock, and external upload stores can be thinned per branch to daily or
 * weekly commits. The encryptedStores list is shared state: writeStore fills it and
 * writeEncryptedStores reads it last, so that entry must follow all store entries.
 */
package com.melnevo.index.backup.write;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndexUtils;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndexBase;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.crypto.EncryptingStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * The list of encrypted store names gathered by an instance is never cleared between calls of
 * writeBackupZip.
 */
public class BackupWriter {

	/** Zip-File entry holding the storage system version. */
	public static final String MELNEVO_VERSION_ENTRY_NAME = "Melnevo-Version";

	/**
	 * Zip entry holding the name of EBackupZipFileVersion.CURRENT_VERSION, as bytes from
	 * StringUtils.stringToBytes.
	 */
	public static final String BACKUP_ZIP_FILE_VERSION_ENTRY_NAME = "Backup-Zip-File-Version";

	/**
	 * Zip entry holding the encrypted text that lists each store written encrypted; writeBackupZip
	 * adds it after all store entries.
	 */
	public static final String ENCRYPTED_STORES_ENTRY_NAME = "Encrypted-Stores";

	/**
	 * First line of the plaintext of the encrypted-stores entry, followed by one sorted store name
	 * per line.
	 */
	public static final String ENCRYPTED_STORES_PREFIX = "Following stores have been encrypted:";

	/** The zip entry name of the project configuration. */
	public static final String PROJECT_CONFIGURATION_ENTRY_NAME = "Project-Config";

	/** The prefix for special folders in the backup. */
	private static final String GLOBAL_DATA_FOLDER_PREFIX = "__";

	/** The analysis profile folder in the backup. */
	public static final String ANALYSIS_PROFILE_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX + "analysis_profiles/";
	/** The threshold configurations folder in the backup. */
	public static final String METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX =
			GLOBAL_DATA_FOLDER_PREFIX + "threshold_configurations/";

	/** All {@link #GLOBAL_DATA_FOLDER_PREFIX} prefixes. */
	public static final String[] GLOBAL_DATA_PREFIXES =
			new String[] { ANALYSIS_PROFILE_ENTRY_PREFIX, METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX };

	/**
	 * Supplies the index layer, export options, lock provider, temporary data directory and
	 * database configuration used throughout the write.
	 */
	private final BackupWritingParameters parameters;

	/**
	 * Checked before each project and each store, and once more after all stores, so a
	 * cancellation stops the export between entries rather than inside one.
	 */
	private final ICancelable cancelable;

	/**
	 * Zip entry names of the stores exported encrypted, including the project prefix for project
	 * stores; filled by writeStore and read by writeEncryptedStores.
	 */
	private final List<String> encryptedStores = new ArrayList<>();

	public BackupWriter(BackupWritingParameters parameters, ICancelable cancelable) {
		this.parameters = parameters;
		this.cancelable = cancelable;
	}

	/**
	 * Writes a backup zip with all data to the given output stream.
	 *
	 * @param out
	 * 		outputStream to write the backup to
	 * @param exportStatus
	 * 		indicates success or failure of the export
	 */
	public void writeBackupZip(OutputStream out, BackupExportStatus exportStatus)
			throws IOException, StorageException, ExecutionCanceledException {
		// Closing the zip stream at the end of the block finishes the archive and also closes the
		// given output stream.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
			// Forces Zip64 records for every entry, so store exports whose size is not known up
			// front, and archives beyond the classic 4 GiB limit, still form a readable zip.
			zos.setUseZip64(Zip64Mode.Always);

			// The storage system version is read from the meta index rather than taken from
			// CURRENT_VERSION, so the backup records the version of the stored data; an absent
			// value fails the assertion in getBackupArtifactVersion.
			writeVersionEntries(zos, getBackupArtifactVersion(EStorageSystemVersion.class));

			// All store writing runs inside a temporary on-disk store factory in a '__write'
			// directory under the configured temp data directory; the factory supplies the scratch
			// stores used when filtering external uploads. IOException and
			// JsonSerializationException are rethrown as StorageException, and a cancellation is
			// swallowed here.
			StoreFactory.runWithTemporaryOnDiskStoreFactory((storeFactory) -> {
						try {
							writeGlobalAndProjectStores(exportStatus, zos, storeFactory);
						} catch (IOException | JsonSerializationException e) {
							throw new StorageException(e);
						} catch (ExecutionCanceledException e) {
							// do nothing
						}
					}, StoreFactory.createTemporaryStorageDirectory(parameters.getTempDataStorageDirectory(), "__write"),
					parameters.getInstanceConfiguration().getDatabaseConfiguration());

			// Because the callback swallows ExecutionCanceledException, this check is what reports
			// a cancellation to the caller, before the encrypted-stores entry and the success
			// status are written.
			cancelable.verifyNotCanceled();
			writeEncryptedStores(zos);
			// Reached only when no step threw, so SUCCESS is set after the last entry is in the
			// archive.
			exportStatus.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed");
		}
	}

	/** Writes the global and project stores. */
	private void writeGlobalAndProjectStores(BackupExportStatus exportStatus, ZipArchiveOutputStream zos,
			StoreFactory storeFactory) throws IOException, StorageException, ExecutionCanceledException, JsonSerializationException {
		// Global data is optional and, when exported, precedes all project directories in the
		// archive.
		if (parameters.getBackupExportOptions().isExportGlobalData()) {
			writeGlobalStores(zos, exportStatus, storeFactory);
		}
		writeProjectStores(zos, exportStatus, storeFactory);
	}

	/** Writes the two given version info entries. */
	private static void writeVersionEntries(ZipArchiveOutputStream zos, EStorageSystemVersion storageSystemVersion)
			throws IOException {
		// Each version entry holds only the enum constant's name as bytes, with no line ending.
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(MELNEVO_VERSION_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(storageSystemVersion.name()));
		zos.closeArchiveEntry();

		ZipArchiveEntry backupZipFileEntry = new ZipArchiveEntry(BACKUP_ZIP_FILE_VERSION_ENTRY_NAME);
		zos.putArchiveEntry(backupZipFileEntry);
		zos.write(StringUtils.stringToBytes(EBackupZipFileVersion.CURRENT_VERSION.name()));
		zos.closeArchiveEntry();
	}

	/** Writes the two version info entries for the current storage system version. */
	public static void writeVersionEntries(ZipArchiveOutputStream zos) throws IOException {
		// Unlike writeBackupZip, which reads the version from the meta index, this overload writes
		// the code's current storage system version.
		writeVersionEntries(zos, EStorageSystemVersion.CURRENT_VERSION);
	}

	/**
	 * Looks up a version entry in the meta index by its class and asserts it is present; used for
	 * the storage system, project configuration, analysis profile and threshold configuration
	 * versions.
	 */
	private <T extends MetaIndex.IMetaIndexEntry> T getBackupArtifactVersion(Class<T> clazz) throws StorageException {
		T artifactVersion = parameters.getIndexLayer().openMetaIndex().getValue(clazz);
		CCSMAssert.isNotNull(artifactVersion, "Artifact version for " + clazz + " not in meta index");
		return artifactVersion;
	}

	private void writeEncryptedStores(ZipArchiveOutputStream zos) throws IOException, StorageException {
		// Example: with encrypted stores 'p1/b' and 'a', the plaintext is the prefix line, then
		// 'a', then 'p1/b', each ending in a newline. With no encrypted stores the entry is still
		// written and holds only the prefix line.
		StringBuilder builder = new StringBuilder(ENCRYPTED_STORES_PREFIX + "\n");
		encryptedStores.stream()
				.sorted()
				.forEach(store -> builder.append(store).append("\n"));
		byte[] content = StringUtils.stringToBytes(builder.toString());
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(ENCRYPTED_STORES_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		// The listing is encrypted with the same key choice as encrypted store exports, so reading
		// it needs that key.
		zos.write(EncryptedStorageHandler.encrypt(content, determineEncryptionKey()));
		zos.closeArchiveEntry();

	}

	private static SecretKeySpec determineEncryptionKey() throws IOException {
		// The primary key is used when one is set, otherwise the default key; errors creating the
		// default key are wrapped in IOException so callers handle only I/O failures.
		if (EncryptedStorageHandler.isPrimaryKeySet()) {
			return EncryptedStorageHandler.getPrimaryKey();
		} else {
			try {
				return EncryptedStorageHandler.getDefaultKey();
			} catch (
					NoSuchAlgorithmException |
					InvalidKeySpecException e
			) {
				throw new IOException(e);
			}
		}
	}

	/** Writes all project stores in the backup. */
	private void writeProjectStores(ZipArchiveOutputStream zos, BackupExportStatus exportStatus,
			StoreFactory storeFactory) throws IOException, StorageException, ExecutionCanceledException, JsonSerializationException {
		ProjectIndex projectIndex = parameters.getIndexLayer().openProjectIndex();

		// Projects the export options exclude are skipped before any lock is taken or any entry is
		// written.
		for (PublicProjectId projectId : projectIndex.getAllPrimaryPublicProjectIds()) {
			if (!parameters.getBackupExportOptions().isProjectIncluded(projectId)) {
				continue;
			}

			cancelable.verifyNotCanceled();

			// The directory entry and configuration entry use the resolved primary id, while lock
			// names and store entry names use the iterated id.
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			PublicProjectId publicId = projectInfo.getPrimaryPublicId();
			InternalProjectId internalId = projectInfo.getInternalId();
			writeDirectoryEntry(zos, publicId);

			// Both lock names are built from the public id; only one of the two is acquired, as
			// chosen by getLock.
			Lock projectLock = parameters.getLockProvider().obtainLock("re_analyze_project_store_" + projectId);
			Lock tempProjectLock = parameters.getLockProvider().obtainLock("re_analyze_temp_store_" + projectId);

			// Blocks until a lock is held; orElseThrow fails the export if the project cannot be
			// found by its internal id.
			Lock lock = getLock(projectLock, tempProjectLock,
					projectIndex.getProjectWithoutPublicIdResolution(internalId).orElseThrow());
			try {
				InternalProjectId internalProjectId = internalId;
				// Holding the temporary lock means the stores are read from this project's
				// 're_analyze_temp_partition_' partition instead of its regular one.
				if (lock == tempProjectLock) {
					internalProjectId = new InternalProjectId("re_analyze_temp_partition_" + internalId);
				}
				importStoresInBackup(zos, exportStatus, storeFactory, projectId, internalProjectId, publicId,
						projectInfo);
			} finally {
				// Releases whichever lock getLock returned, even when exporting a store fails.
				lock.unlock();
			}

			exportStatus.info("Backup of project " + formatProjectName(projectInfo) + " completed");
		}
	}

	private void importStoresInBackup(ZipArchiveOutputStream zos, BackupExportStatus exportStatus,
			StoreFactory storeFactory, PublicProjectId projectId, InternalProjectId internalProjectId, PublicProjectId publicId,
			ProjectInfo projectInfo) throws StorageException, IOException, JsonSerializationException, ExecutionCanceledException {
		// Configuration and stores are read from the same partition, which may be the temporary
		// one.
		ProjectStorageSystem projectStorageSystem = parameters.getIndexLayer()
				.openProjectStorageSystem(internalProjectId);

		// The configuration entry is written before any store entry of the project.
		writeProjectConfigurationEntry(zos, publicId, projectStorageSystem);

		IndexSchema projectSchema = projectStorageSystem.getSchema();
		// The result is a HashSet, so stores are exported in no defined order.
		Set<String> storesToBackup = getStoresToBackup(projectSchema);

		int count = 0;
		for (String storeName : storesToBackup) {
			cancelable.verifyNotCanceled();

			count++;
			// Example: the third of ten stores yields '(3 of 10)' in the status message.
			exportStatus.setStatusMessage("Exporting store " + storeName + " for project "
					+ formatProjectName(projectInfo) + " (" + count + " of " + storesToBackup.size() + ")");
			// Store entries are named with the iterated project id, so they land under that
			// project's directory.
			writeStore(zos, projectId, storeName, projectStorageSystem.openStore(storeName),
					projectSchema.getEntry(storeName), storeFactory);
		}
	}

	/**
	 * Formats name of a given project to 'name (public-id)' for nicer logging.
	 */
	private static String formatProjectName(ProjectInfo projectInfo) {
		return projectInfo.getName() + " (" + projectInfo.getPrimaryPublicId() + ")";
	}

	/**
	 * During the reanalyze process, there are temporary project stores with a special partition which act as a
	 * replacement for the real ones. So we need to choose whether we want to use the actual project or the temp
	 * one
	 * to export with a different partition and that partition depends on the lock we were able to obtain
	 */
	private static Lock getLock(Lock projectLock, Lock tempProjectLock, ProjectInfo projectInfo) {
		// Polls once per second with no timeout. While the regular lock is busy and the project is
		// being deleted or reanalyzed, the temporary lock is tried on each round and returned if
		// free; otherwise the loop keeps waiting for the regular lock.
		while (!projectLock.tryLock()) {
			if (projectInfo.isDeletingOrReanalyzing() && tempProjectLock.tryLock()) {
				return tempProjectLock;
			}
			ThreadUtils.sleep(1000);
		}
		return projectLock;
	}

	/** Write an artificial directory entry inside the backup zip file */
	private static void writeDirectoryEntry(ZipArchiveOutputStream zos, PublicProjectId directory)
			throws IOException {
		// A name ending in '/' marks the entry as a directory; it carries no data.
		ZipArchiveEntry dir = new ZipArchiveEntry(directory + "/");
		zos.putArchiveEntry(dir);
		zos.closeArchiveEntry();
	}

	/** Writes the {@link ProjectConfiguration} of the given project to the zip stream. */
	private void writeProjectConfigurationEntry(ZipArchiveOutputStream zos, PublicProjectId project,
			ProjectStorageSystem projectStorageSystem) throws IOException, StorageException, JsonSerializationException {
		// The configuration is taken without its embedded profile and serialized with the project
		// configuration version from the meta index, then stored at '<project>/Project-Config'.
		ProjectConfiguration configuration =
				ProjectConfigurationUtils.getProjectConfigurationWithoutEmbeddedProfile(projectStorageSystem);

		EProjectConfigurationVersion projectConfigurationVersion =
				getBackupArtifactVersion(EProjectConfigurationVersion.class);
		String json =
				MelnevoVersionContainer.toJson(configuration, projectConfigurationVersion);

		ZipArchiveEntry zipEntry = new ZipArchiveEntry(project + "/" + PROJECT_CONFIGURATION_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(json));
		zos.closeArchiveEntry();
	}

	/**
	 * Writes all global stores; analysis profiles, threshold configurations and external findings and metrics
	 * definitions are exported separately as JSON.
	 */
	private void writeGlobalStores(ZipArchiveOutputStream zipOutputStream, BackupExportStatus exportStatus,
			StoreFactory storeFactory) throws IOException, StorageException, ExecutionCanceledException, JsonSerializationException {
		GlobalStorageSystem globalStorageSystem = parameters.getIndexLayer().openGlobalStorageSystem();
		IndexSchema schema = globalStorageSystem.getSchema();
		// Global stores pass through the same BACKUP-option and exclude-option filter as project
		// stores.
		Set<String> storesToBackup = getStoresToBackup(schema);

		int count = 0;
		for (String storeName : storesToBackup) {
			cancelable.verifyNotCanceled();

			count++;
			exportStatus.setStatusMessage("Exporting global store " + storeName + " (" + count + " of "
					+ storesToBackup.size() + ")");

			// The following stores are exported separately in a different format.
			switch (storeName) {
				// These four stores are never exported raw. External metric and findings
				// definitions are written as JSON after the loop regardless of the store filter,
				// and analysis profiles unless their own exclude option is set.
				case "external-non-code-metrics",
						"external-metrics",
						"external-findings-groups-descriptions",
						"analysis-profiles" -> {
					continue;
				}
				// Threshold configurations are written as JSON in place of the raw store, and only
				// when this store passed the filter.
				case "metric-threshold-configurations" -> {
					exportThresholdConfigurations(zipOutputStream,
							globalStorageSystem.openGlobalIndex(MetricThresholdConfigurationIndex.class));
					continue;
				}
			}
			// Global stores get no project prefix, so their entry names are the bare store names.
			writeStore(zipOutputStream, null, storeName, globalStorageSystem.openStore(storeName),
					schema.getEntry(storeName), storeFactory);
		}

		writeAnalysisProfiles(zipOutputStream,
				globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class));
		writeExternalFindingsDefinitions(zipOutputStream,
				globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class));
		// Code and non-code external metric definitions go into two fixed JSON entries under
		// 'custom-external-metrics/'.
		writeExternalMetricsDefinitions(zipOutputStream, "custom-external-metrics/metric-entries.json",
				globalStorageSystem.openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class));
		writeExternalMetricsDefinitions(zipOutputStream, "custom-external-metrics/non-code-metric-entries.json",
				globalStorageSystem.openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class));

		exportStatus.info("Completed backup of global data");
	}

	private void writeAnalysisProfiles(ZipArchiveOutputStream zipOutputStream,
			AnalysisProfileIndex analysisProfileIndex) throws IOException, StorageException, JsonSerializationException {
		// Profiles are skipped by their own exclude option here, since the loop in
		// writeGlobalStores never writes the analysis-profiles store.
		if (parameters.getBackupExportOptions().getExportExcludeOptions().contains(EBackupExportExcludeOptions.ANALYSIS_PROFILES)) {
			return;
		}

		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getAllProfiles();
		EAnalysisProfileVersion analysisProfileVersion = getBackupArtifactVersion(EAnalysisProfileVersion.class);

		// The cast is needed because exportJsonConfiguration passes the common base type; each
		// element comes from getAllProfiles, so it holds an AnalysisProfile.
		FunctionWithException<NamedConfigurableObjectBase, String, JsonSerializationException> toJsonFunction = (config) -> MelnevoVersionContainer.toJson((AnalysisProfile) config, analysisProfileVersion);
		exportJsonConfiguration(zipOutputStream, analysisProfiles, ANALYSIS_PROFILE_ENTRY_PREFIX, "tsanalysisprofile",
				toJsonFunction);
	}

	private void exportThresholdConfigurations(ZipArchiveOutputStream zipOutputStream,
			MetricThresholdConfigurationIndex thresholdConfigurationIndex) throws IOException, StorageException, JsonSerializationException {
		// Only the second list of the returned pair is exported.
		List<MetricThresholdConfiguration> configurationEntries =
				thresholdConfigurationIndex.getAllThresholdConfigurations().getSecondList();
		EMetricThresholdConfigurationVersion metricThresholdConfigurationVersion =
				getBackupArtifactVersion(EMetricThresholdConfigurationVersion.class);
		FunctionWithException<NamedConfigurableObjectBase, String, JsonSerializationException> toJsonFunction =
				(config) -> MelnevoVersionContainer.toJson((MetricThresholdConfiguration) config,
						metricThresholdConfigurationVersion);
		exportJsonConfiguration(zipOutputStream, configurationEntries, METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX,
				"tsthresholds", toJsonFunction);
	}

	private static void exportJsonConfiguration(ZipArchiveOutputStream zipOutputStream,
			List<? extends NamedConfigurableObjectBase> configurationEntries, String folderPrefix, String fileExtension,
			FunctionWithException<NamedConfigurableObjectBase, String, JsonSerializationException> toJsonFunction) throws IOException, JsonSerializationException {
		// Names are first made safe for file systems and then made unique against names already
		// used in this call, so two configurations whose safe names collide still get separate
		// entries.
		Set<String> usedNames = new HashSet<>();
		for (NamedConfigurableObjectBase configuration : configurationEntries) {
			String name = FileSystemUtils.toSafeFilename(configuration.getName());
			name = StringUtils.createUniqueName(name, usedNames);
			usedNames.add(name);

			ZipArchiveEntry zipEntry = new ZipArchiveEntry(folderPrefix + name + "." + fileExtension);
			zipOutputStream.putArchiveEntry(zipEntry);

			String xml = toJsonFunction.apply(configuration);
			zipOutputStream.write(StringUtils.stringToBytes(xml));

			zipOutputStream.closeArchiveEntry();
		}
	}

	private void writeStore(ZipArchiveOutputStream zipOutputStream, @Nullable PublicProjectId projectId,
			String storeName, IStore store, SchemaEntry schemaEntry, StoreFactory storeFactory)
			throws IOException, StorageException {
		IStore currentStore = store;
		// Project stores get a '<projectId>/' prefix so they sit in the project's directory; this
		// prefixed name is also what is recorded as encrypted.
		if (projectId != null) {
			storeName = projectId + "/" + storeName;
		}

		// Encrypted stores are wrapped in EncryptingStore before filtering and export, and their
		// names are recorded for the encrypted-stores entry.
		boolean encrypted = EncryptedStorageHandler.isEncrypted(schemaEntry);
		if (encrypted) {
			currentStore = new EncryptingStore(currentStore);
			encryptedStores.add(storeName);
		}

		ZipArchiveEntry zipEntry = new ZipArchiveEntry(storeName);
		zipOutputStream.putArchiveEntry(zipEntry);

		// Filtering sees the wrapped store, so encrypted external upload stores are also read
		// through EncryptingStore.
		IStore storeToWrite = applyExternalDataFiltering(projectId, currentStore, schemaEntry, storeFactory);

		if (encrypted) {
			// The encrypted path buffers the complete store export in memory, because it is
			// encrypted as one byte array before going into the entry.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			StorageUtils.exportStore(storeToWrite, dos);
			dos.close();
			zipOutputStream.write(EncryptedStorageHandler.encrypt(baos.toByteArray(), determineEncryptionKey()));
		} else {
			// The DataOutputStream is flushed, not closed, because closing it would close the zip
			// stream underneath.
			DataOutputStream dos = new DataOutputStream(zipOutputStream);
			StorageUtils.exportStore(storeToWrite, dos);
			dos.flush();
		}

		zipOutputStream.closeArchiveEntry();
	}

	private IStore applyExternalDataFiltering(@Nullable PublicProjectId projectId, IStore store,
			SchemaEntry schemaEntry, StoreFactory storeFactory) throws StorageException {
		// The store's index class in the schema decides the filter: external analysis uploads use
		// the EXTERNAL_DATA options with per-commit copying, and architecture uploads use the
		// ARCHITECTURES options with merged copying. Any other store is returned unchanged.
		if (ExternalAnalysisUploadIndex.class.getName().equals(schemaEntry.getIndexClass())) {
			return applyStoreFiltering(projectId, store, schemaEntry, storeFactory,
					EExternalDataExportTarget.EXTERNAL_DATA,
					BackupWriter::applyExternalAnalysisResultFiltering);
		} else if (ExternalArchitectureUploadIndex.class.getName().equals(schemaEntry.getIndexClass())) {
			return applyStoreFiltering(projectId, store, schemaEntry, storeFactory,
					EExternalDataExportTarget.ARCHITECTURES,
					BackupWriter::applyArchitectureUploadFiltering);
		}
		return store;
	}

	private IStore applyStoreFiltering(@Nullable PublicProjectId projectId, IStore rawInputStore,
			SchemaEntry schemaEntry,
			StoreFactory storeFactory, EExternalDataExportTarget target, IExternalDataStoreTransfer storeTransfer)
			throws StorageException {
		// With no options for this target, the original store is exported as is, without a copy.
		List<ExternalUploadExportOption> exportOptions = geApplicableExternalUploadExportOptions(target);
		if (exportOptions.isEmpty()) {
			return rawInputStore;
		}
		// The filtered copy goes into a fresh temporary store from the factory. Both sides are
		// wrapped in CompressingStore when the schema marks the store compressed, so the indexes
		// read and write through the same layer the live store uses.
		IStore rawOutputStore = storeFactory.create();
		IStore outputStore = compressIfNeeded(rawOutputStore, schemaEntry);
		IStore inputStore = compressIfNeeded(rawInputStore, schemaEntry);
		storeTransfer.copyStore(projectId, exportOptions, inputStore, outputStore);
		// The unwrapped output store is returned, so its export has the same raw form as an
		// unfiltered store, which is also exported without a CompressingStore.
		return rawOutputStore;
	}

	private static void applyExternalAnalysisResultFiltering(PublicProjectId project,
			List<ExternalUploadExportOption> exportOptions, IStore inputStore, IStore outputStore)
			throws StorageException {
		ExternalAnalysisUploadIndex inputIndex = new ExternalAnalysisUploadIndex(inputStore);
		ExternalAnalysisUploadIndex outputIndex = new ExternalAnalysisUploadIndex(outputStore);
		ByBranchAndPartitionCommitManager lastAddedCommitManager = new ByBranchAndPartitionCommitManager();
		// Commits are visited in the order streamCommitInfos gives. The thinning reference is the
		// last kept commit of the same branch and partition, so the partitions of one branch are
		// thinned independently.
		inputIndex.streamCommitInfos().forEach(element -> {
			ExternalAnalysisCommitInfo commitInfo = (ExternalAnalysisCommitInfo) element;

			CommitDescriptor commit = commitInfo.getCommit();
			String partition = commitInfo.getPartition();

			if (shouldSkipCommit(project, exportOptions, commit, partition,
					lastAddedCommitManager.getByBranchAndPartition(commit.getBranchName(), partition))) {
				return;
			}

			// Only kept commits are copied and become the new reference; a skipped commit's data
			// is not carried into the copy.
			ExternalAnalysisUploadIndexUtils.copyCommit(commit, inputIndex, outputIndex);
			lastAddedCommitManager.setCommit(commit.getBranchName(), partition, commit);
		});
	}

	private static void applyArchitectureUploadFiltering(@Nullable PublicProjectId projectId,
			List<ExternalUploadExportOption> exportOptions, IStore inputStore, IStore outputStore)
			throws StorageException {
		ExternalArchitectureUploadIndex inputIndex = new ExternalArchitectureUploadIndex(inputStore);
		ExternalArchitectureUploadIndex outputIndex = new ExternalArchitectureUploadIndex(outputStore);
		// Commits are sorted first, so each branch is processed in the order CommitDescriptor
		// defines.
		List<CommitDescriptor> commits = CollectionUtils.sort(inputIndex.getCommits());

		Map<String, CommitDescriptor> lastAddedCommitByBranch = new HashMap<>();
		// Skipped commits are collected per branch and folded into the next kept commit of that
		// branch, so their architecture changes survive in merged form. Skipped commits after a
		// branch's last kept commit stay in this map and are not written.
		Map<String, List<CommitDescriptor>> skippedCommitsByBranch = new HashMap<>();
		for (CommitDescriptor commit : commits) {
			// Architecture uploads carry no partition, so null is passed and the reference is the
			// last kept commit of the branch.
			if (shouldSkipCommit(projectId, exportOptions, commit, null,
					lastAddedCommitByBranch.get(commit.getBranchName()))) {
				skippedCommitsByBranch.computeIfAbsent(commit.getBranchName(), s -> new ArrayList<>())
						.add(commit);
				continue;
			}

			// remove returns null for a branch with no pending skips, and that null becomes an
			// empty list.
			List<CommitDescriptor> skippedCommits =
					Objects.requireNonNullElse(skippedCommitsByBranch.remove(commit.getBranchName()),
							CollectionUtils.emptyList());

			copyArchitectureCommit(commit, skippedCommits, inputIndex, outputIndex);
			lastAddedCommitByBranch.put(commit.getBranchName(), commit);
		}
	}

	private static IStore compressIfNeeded(IStore store, SchemaEntry schemaEntry) {
		if (schemaEntry.usesOption(EStorageOption.COMPRESSED)) {
			return new CompressingStore(store);
		} else {
			return store;
		}
	}

	private static boolean shouldSkipCommit(@Nullable PublicProjectId projectId,
			List<ExternalUploadExportOption> exportOptions, CommitDescriptor commit, String partition,
			CommitDescriptor lastAddedCommit) {
		// The granularity is chosen per commit, since options can depend on project, branch,
		// partition and timestamp.
		EExternalDataExportGranularity granularity =
				determineGranularity(projectId, exportOptions, commit.getBranchName(), partition, commit.getTimestamp());
		return !shouldAddCommit(commit.getTimestamp(), granularity, lastAddedCommit);
	}

	private static void copyArchitectureCommit(CommitDescriptor copyCommit, List<CommitDescriptor> skippedCommits,
			ExternalArchitectureUploadIndex inputIndex, ExternalArchitectureUploadIndex outputIndex) throws StorageException {
		// Replays the pending skipped commits in order and then the kept one, so later uploads
		// override earlier content per path and deletions accumulate. Example: skipped A uploads
		// x, skipped B deletes x and uploads y, and kept C uploads y again; the result holds y
		// with C's content and lists x as deleted.
		Map<String, String> latestContentByPath = new HashMap<>();
		Set<String> deletedArchitecturePaths = new HashSet<>();

		for (CommitDescriptor commit : skippedCommits) {
			updateArchitectureChanges(commit, deletedArchitecturePaths, latestContentByPath, inputIndex);
		}

		ArchitectureUploadInfo latestArchitectureUpload =
				updateArchitectureChanges(copyCommit, deletedArchitecturePaths, latestContentByPath, inputIndex);

		// Paths are sorted and their contents looked up in that order, keeping both lists
		// index-aligned, which is how updateArchitectureChanges reads them.
		List<String> uniformPaths = CollectionUtils.sort(latestContentByPath.keySet());
		List<String> architectures =
				CollectionUtils.map(uniformPaths, latestContentByPath::get);

		// The merged upload keeps the username and message of the kept commit.
		ArchitectureUploadInfo newArchitectureUpload = new ArchitectureUploadInfo(latestArchitectureUpload.getUsername(),
				latestArchitectureUpload.getMessage(), uniformPaths, architectures,
				CollectionUtils.sort(deletedArchitecturePaths));

		outputIndex.setExternalUpload(copyCommit, newArchitectureUpload);
	}

	private static ArchitectureUploadInfo updateArchitectureChanges(CommitDescriptor commit,
			Set<String> deletedArchitecturePaths, Map<String, String> latestArchitectureContent,
			ExternalArchitectureUploadIndex inputIndex) throws StorageException {
		ArchitectureUploadInfo commitInfo = inputIndex.getExternalUpload(commit);
		// A commit's deletions are applied before its uploads, so a path both deleted and uploaded
		// in the same commit ends up present and not marked deleted.
		deletedArchitecturePaths.addAll(commitInfo.getDeletedArchitectures());
		CollectionUtils.removeAll(latestArchitectureContent.keySet(), commitInfo.getDeletedArchitectures());
		// Uniform paths and architecture contents are parallel lists matched by index.
		for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
			String uniformPath = commitInfo.getUniformPaths().get(i);
			String content = commitInfo.getArchitectures().get(i);

			deletedArchitecturePaths.remove(uniformPath);
			latestArchitectureContent.put(uniformPath, content);
		}
		return commitInfo;
	}

	private static boolean shouldAddCommit(long commitTimestamp, EExternalDataExportGranularity exportGranularity,
			CommitDescriptor commit) {
		// The third parameter is the last kept commit; null means none yet, which keeps the commit
		// in both thinning modes. Example with KEEP_DAILY and commits at 0 h, 10 h and 30 h: 0 h
		// is kept, 10 h is skipped because 10 h does not exceed 24 h, and 30 h is kept. A gap of
		// exactly 24 h is still skipped.
		return switch (exportGranularity) {
			case KEEP_ALL -> true;
			case DISCARD_ALL -> false;
			case KEEP_WEEKLY -> commit == null || commitTimestamp - commit.getTimestamp() > TimeUnit.DAYS.toMillis(7);
			case KEEP_DAILY -> commit == null || commitTimestamp - commit.getTimestamp() > TimeUnit.DAYS.toMillis(1);
		};
	}

	private static EExternalDataExportGranularity determineGranularity(@Nullable PublicProjectId projectId,
			List<ExternalUploadExportOption> options, String branchName, @Nullable String partition,
			long timestamp) {
		// The first applicable option wins, so the order of the options matters; when none
		// applies, the commit is kept.
		for (ExternalUploadExportOption option : options) {
			if (option.isApplicableFor(projectId, branchName, partition, timestamp)) {
				return option.getGranularity();
			}
		}
		return EExternalDataExportGranularity.KEEP_ALL;
	}

	/**
	 * Keeps only the options that address the given target, which decides whether a store needs
	 * filtering at all.
	 */
	private List<ExternalUploadExportOption> geApplicableExternalUploadExportOptions(EExternalDataExportTarget target) {
		return CollectionUtils.filter(parameters.getBackupExportOptions().getExternalUploadExportOptions(),
				option -> option.isApplicableFor(target));
	}

	private Set<String> getStoresToBackup(IndexSchema indexSchema) {
		Set<String> storesToBackup = new HashSet<>();
		UnmodifiableSet<String> storeNames = indexSchema.getEntryNames();
		Set<EBackupExportExcludeOptions> exportExcludeOptions = parameters.getBackupExportOptions().getExportExcludeOptions();
		// Exclude options come in two kinds: those whose index names must equal a store name and
		// those whose names are matched as suffixes.
		Set<String> excludedIndexes = exportExcludeOptions.stream()
				.filter(option -> !option.setExcludeIndexBasedOnSuffix())
				.map(EBackupExportExcludeOptions::getIndexesToExclude)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
		Set<String> excludedIndexSuffixes = exportExcludeOptions.stream()
				.filter(EBackupExportExcludeOptions::setExcludeIndexBasedOnSuffix)
				.map(EBackupExportExcludeOptions::getIndexesToExclude)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());

		for (String storeName : storeNames) {
			SchemaEntry entry = indexSchema.getEntry(storeName);

			boolean isExcluded =
					excludedIndexes.contains(storeName) || excludedIndexSuffixes.stream().anyMatch(storeName::endsWith);
			// A store is kept only if no exclusion matches and its schema entry carries the BACKUP
			// option.
			if (isExcluded || !entry.getStorageOptions().contains(EStorageOption.BACKUP)) {
				continue;
			}

			storesToBackup.add(storeName);
		}
		return storesToBackup;
	}

	private static void writeExternalMetricsDefinitions(ZipArchiveOutputStream zipOutputStream, String entryName,
			ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex) throws IOException, StorageException {
		// All metrics of the index go into one JSON entry, encoded as UTF-8.
		String json = JsonUtils.serializeToJSON(externalMetricsDescriptionIndex.getAllMetrics());
		writeByteArrayToZipFile(zipOutputStream, json.getBytes(StandardCharsets.UTF_8), entryName);
	}

	private static void writeExternalFindingsDefinitions(ZipArchiveOutputStream zipOutputStream,
			ExternalFindingsGroupDescriptionIndex index) throws IOException, StorageException {
		// Each custom findings tool gets two JSON entries, its descriptions and its groups, at
		// paths taken from BackupUtils.
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			String descriptionStoragePath = BackupUtils.getExternalFindingDescriptionsPath(analysisTool);
			String groupStoragePath =
					BackupUtils.getExternalFindingGroupsPath(analysisTool);

			String descriptionsJson = JsonUtils.serializeToJSON(index.getDescriptions(analysisTool));
			writeByteArrayToZipFile(zipOutputStream, StringUtils.stringToBytes(descriptionsJson),
					descriptionStoragePath);

			String groupsJson = JsonUtils.serializeToJSON(index.getGroups(analysisTool));
			writeByteArrayToZipFile(zipOutputStream, StringUtils.stringToBytes(groupsJson), groupStoragePath);
		}
	}

	/**
	 * Writes a byte array to a zip file in a specified storage path.
	 *
	 * @param zipOutputStream the zip output stream to write the zip file
	 * @param data the byte array to be written to the zip file
	 * @param storagePath the storage path where the byte array will be written in the zip file
	 * @throws IOException if an I/O error occurs while writing to the zip file
	 */
	public static void writeByteArrayToZipFile(ZipArchiveOutputStream zipOutputStream, byte[] data,
			String storagePath) throws IOException {
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(storagePath);
		zipOutputStream.putArchiveEntry(zipEntry);
		zipOutputStream.write(data);
		zipOutputStream.closeArchiveEntry();
	}

	/**
	 * Copies the filtered content of an external upload store from the input store to the output
	 * store; the two static filtering methods implement it through method references.
	 */
	@FunctionalInterface
	private interface IExternalDataStoreTransfer {
		void copyStore(@Nullable PublicProjectId projectId, List<ExternalUploadExportOption> exportOptions,
				IStore inputStore, IStore outputStore) throws StorageException;
	}

	/**
	 * Tracks the last kept commit per branch-and-partition pair and per branch; setCommit updates
	 * both maps together.
	 */
	private static class ByBranchAndPartitionCommitManager {
		/**
		 * Keyed by an ImmutablePair of branch and partition.
		 */
		private final Map<ImmutablePair<String, String>, CommitDescriptor> commitByBranchAndPartition =
				new HashMap<>();
		private final Map<String, CommitDescriptor> commitByBranch = new HashMap<>();

		public CommitDescriptor getByBranchAndPartition(String branch, String partition) {
			return commitByBranchAndPartition.get(new ImmutablePair<>(branch, partition));
		}

		public CommitDescriptor getByBranch(String branch) {
			return commitByBranch.get(branch);
		}

		public void setCommit(String branch, String partition, CommitDescriptor commit) {
			commitByBranchAndPartition.put(new ImmutablePair<>(branch, partition), commit);
			commitByBranch.put(branch, commit);
		}
	}
}
