/*
 * Writes one backup zip archive. The archive starts with two version entries. If enabled, it then
 * holds the global stores and global configuration exports, followed by a directory, a
 * configuration entry and the stores of each included project. It ends with an encrypted list of
 * every store that was encrypted along the way. writeStore fills the per-instance encryptedStores
 * list and writeEncryptedStores reads it, so the list entry must be written after all stores.
 * Before export, stores that hold external uploads, architecture uploads or .NET data may be
 * thinned: kept commits are copied into temporary stores from a StoreFactory according to
 * granularity options, per branch and partition. Project stores are read while holding a project
 * lock that is polled for, falling back to a temporary partition while the project is being
 * deleted or reanalyzed.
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
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexUtils;
import com.melnevo.index.external.InconsistentCommitException;
import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;
import com.melnevo.index.external.tools.ExternalArchitectureUploadIndexMinimizer;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndexBase;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.crypto.EncryptingStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.transaction.TransactionalStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Writes a backup zip file containing the stores and configurations of a Melnevo instance. All stores and
 * configuration, if present, are written to the output stream. Encrypted stores are specially handled in this
 * process.
 */
@SuppressWarnings("IOStreamConstructor")
public class BackupWriter {

	/**
	 * Name of the zip file entry that describes the Melnevo version used to create the backup zip file. This is
	 * required for the import with Melnevo.
	 */
	public static final String MELNEVO_VERSION_ENTRY_NAME = "Melnevo-Version";

	/**
	 * Name of the zip file entry that describes the {@link EBackupZipFileVersion} that the zip file was exported with.
	 */
	public static final String BACKUP_ZIP_FILE_VERSION_ENTRY_NAME = "Backup-Zip-File-Version";

	/**
	 * Name of the zip file entry that contains the paths of stores that have been encrypted. The paths are relative to
	 * the zip file's root folder. Note that this list of stores depends on whether the global data store is included in
	 * the backup.
	 */
	public static final String ENCRYPTED_STORES_ENTRY_NAME = "Encrypted-Stores";
	/**
	 * Prefix of the content of {@link #ENCRYPTED_STORES_ENTRY_NAME}.
	 */
	public static final String ENCRYPTED_STORES_PREFIX = "Following stores have been encrypted:";

	/**
	 * Name of the zip file entry that contains a project's configuration. The path of the configuration is relative to
	 * the zip file's root folder. Note that this configuration is only available for projects that are known to the
	 * instance.
	 */
	public static final String PROJECT_CONFIGURATION_ENTRY_NAME = "Project-Config";

	/**
	 * Directory prefix for stores and configurations that are not project specific, but that are global for a TS
	 * instance.
	 */
	private static final String GLOBAL_DATA_FOLDER_PREFIX = "__";

	/**
	 * The directory name prefix for exported analysis profiles. This prefix is used in the backup zip file to store
	 * analysis profiles in a dedicated directory.
	 */
	public static final String ANALYSIS_PROFILE_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX + "analysis_profiles/";

	/**
	 * The directory name prefix for exported metric threshold configurations. This prefix is used in the backup zip
	 * file to store metric threshold configurations in a dedicated directory.
	 */
	public static final String METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX =
			GLOBAL_DATA_FOLDER_PREFIX + "threshold_configurations/";

	/**
	 * all the prefixes for global data in the backup zip file. These prefixes are used to store global data, such as
	 * analysis profiles and metric threshold configurations, in dedicated directories.
	 */
	public static final String[] GLOBAL_DATA_PREFIXES = new String[] { ANALYSIS_PROFILE_ENTRY_PREFIX,
			METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX };

	/** All parameters that are required to create backups. */
	private final BackupWritingParameters parameters;

	/** Should be checked intermittently to stop if a backup is no longer needed. */
	private final ICancelable cancelable;

	/** List of all stores that have been encrypted during backup creation. */
	private final List<String> encryptedStores = new ArrayList<>();

	/** Constructor. */
	public BackupWriter(BackupWritingParameters parameters, ICancelable cancelable) {
		// The encryptedStores list is never cleared, so it collects the name from every writeStore
		// call made on this instance, across all calls of writeBackupZip.
		this.parameters = parameters;
		this.cancelable = cancelable;
	}

	/**
	 * Writes all raw storage data with filtering applied to the {@link ZipArchiveOutputStream}.
	 *
	 * @throws ExecutionCanceledException if this backup is stopped.
	 */
	public void writeBackupZip(OutputStream out, BackupExportStatus exportStatus)
			throws IOException, StorageException, ExecutionCanceledException {
		// try-with-resources closes the zip stream, which finishes the archive and also closes the
		// passed output stream, even when an exception leaves the backup incomplete.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
			// Protect against potential huge compressions sizes
			zos.setUseZip64(Zip64Mode.Always);
			// The version written is the storage system version recorded in the meta index, not
			// the compiled-in current constant; getBackupArtifactVersion asserts that it is
			// present.
			writeVersionEntries(zos, getBackupArtifactVersion(EStorageSystemVersion.class));

			// The temporary on-disk store factory supplies scratch stores for filtering and
			// transactional writes, placed in a "__write" directory below the configured temp data
			// directory. Inside the lambda, IOException and JSON failures are wrapped as
			// StorageException, while ExecutionCanceledException is caught and dropped, so
			// cancellation has to be detected again after the call returns.
			StoreFactory.runWithTemporaryOnDiskStoreFactory(
					storeFactory -> {
						try {
							writeGlobalAndProjectStores(
									exportStatus, zos, storeFactory);
						} catch (IOException | JsonSerializationException e) {
							throw new StorageException(e);
						} catch (ExecutionCanceledException e) {
							// patch the exception, this is needed that we can throw it afterward
						}
					},
					StoreFactory.createTemporaryStorageDirectory(parameters.getTempDataStorageDirectory(), "__write"),
					parameters.getInstanceConfiguration().getDatabaseConfiguration()
			);
			// Because cancellation inside the lambda is swallowed, this re-check throws
			// ExecutionCanceledException if the backup was canceled. It runs before the
			// encrypted-store list is written and before the status is set to SUCCESS.
			cancelable.verifyNotCanceled(); // patch the missing exception from lambda call
			// Must come after all stores, because writeStore is what fills encryptedStores.
			writeEncryptedStores(zos);
			// Reached only when no exception was thrown above, so a failed or canceled export
			// never sets this status here.
			exportStatus.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed");
		}
	}

	/**
	 * Write all global tracked metadata and project-specific stores into the {@link ZipArchiveOutputStream}.
	 *
	 * @throws ExecutionCanceledException if this backup is stopped.
	 */
	private void writeGlobalAndProjectStores(BackupExportStatus exportStatus, ZipArchiveOutputStream zos,
											 StoreFactory storeFactory)
			throws IOException, StorageException, ExecutionCanceledException, JsonSerializationException {

		// When global data is excluded, no global stores are written and none of them can appear
		// in the encrypted-stores entry, which is why that list depends on this option.
		if (parameters.getBackupExportOptions().isExportGlobalData()) {
			writeGlobalStores(zos, exportStatus, storeFactory);
		}
		writeProjectStores(zos, exportStatus, storeFactory);
	}

	/**
	 * Write tracked metadata into the {@link ZipArchiveOutputStream}.
	 */
	private static void writeVersionEntries(ZipArchiveOutputStream zos, EStorageSystemVersion storageSystemVersion)
			throws IOException {
		// Each version entry's content is just the enum constant name converted to bytes, with no
		// trailing newline.
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(MELNEVO_VERSION_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(storageSystemVersion.name()));
		zos.closeArchiveEntry();

		ZipArchiveEntry fileVersionEntry = new ZipArchiveEntry(BACKUP_ZIP_FILE_VERSION_ENTRY_NAME);
		zos.putArchiveEntry(fileVersionEntry);
		zos.write(StringUtils.stringToBytes(EBackupZipFileVersion.CURRENT_VERSION.name()));
		zos.closeArchiveEntry();
	}

	/**
	 * Write tracked metadata of the current storage system version into the {@link ZipArchiveOutputStream}.
	 */
	public static void writeVersionEntries(ZipArchiveOutputStream zos) throws IOException {
		// Unlike writeBackupZip, this overload uses the current storage system version rather than
		// the value stored in the meta index.
		writeVersionEntries(zos, EStorageSystemVersion.CURRENT_VERSION);
	}

	/**
	 * Return the backup artifact of the provided {@link Serializable} type.
	 */
	private <T extends Serializable> T getBackupArtifactVersion(Class<T> clazz) throws StorageException {
		// The meta index is keyed by the class, so each versioned artifact type has one recorded
		// version; a missing value fails the assertion instead of returning null.
		T artifactVersion = parameters.getIndexLayer().openMetaIndex().getValue(clazz);
		CCSMAssert.isNotNull(artifactVersion, "Artifact version for " + clazz + " not in meta index");
		return artifactVersion;
	}

	/**
	 * writes the names of all stores that have been encrypted into the passed {@link ZipArchiveOutputStream}.
	 */
	private void writeEncryptedStores(ZipArchiveOutputStream zos) throws IOException, StorageException {
		// The content is a header line followed by one store name per line, each ending in "\n".
		// For example, encrypted stores "p/b" and "p/a" give "Following stores have been
		// encrypted:\np/a\np/b\n". Sorting makes the output independent of the order in which
		// stores were written.
		StringBuilder builder = new StringBuilder(ENCRYPTED_STORES_PREFIX + "\n");
		encryptedStores.stream().sorted().forEach(store -> builder.append(store).append("\n"));
		byte[] content = StringUtils.stringToBytes(builder.toString());
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(ENCRYPTED_STORES_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		// The whole list is encrypted as one block with the same key selection as the store
		// contents.
		zos.write(EncryptedStorageHandler.encrypt(content, determineEncryptionKey()));
		zos.closeArchiveEntry();
	}

	/**
	 * gets the encryption key from {@link EncryptedStorageHandler}, either the primary or default one.
	 */
	private static SecretKeySpec determineEncryptionKey() throws IOException {
		// The primary key takes precedence; the default key is used only when no primary key is
		// set, and failures in building it are rethrown as IOException.
		if (EncryptedStorageHandler.isPrimaryKeySet()) {
			return EncryptedStorageHandler.getPrimaryKey();
		}
		try {
			return EncryptedStorageHandler.getDefaultKey();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new IOException(e);
		}
	}

	/**
	 * @throws ExecutionCanceledException if this backup is stopped.
	 */
	private void writeProjectStores(ZipArchiveOutputStream zos, BackupExportStatus exportStatus,
									StoreFactory storeFactory)
			throws IOException, StorageException, ExecutionCanceledException, JsonSerializationException {

		// Projects are visited by their primary public IDs, and those not selected by the export
		// options are skipped before any lock is taken.
		ProjectIndex projectIndex = parameters.getIndexLayer().openProjectIndex();
		for (PublicProjectId projectId : projectIndex.getAllPrimaryPublicProjectIds()) {
			if (!parameters.getBackupExportOptions().isProjectIncluded(projectId)) {
				continue;
			}

			// Cancellation is checked once per included project here and again per store in
			// importStoresInBackup.
			cancelable.verifyNotCanceled();
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			PublicProjectId publicId = projectInfo.getPrimaryPublicId();
			InternalProjectId internalId = projectInfo.getInternalId();

			// The directory entry is written before waiting for the lock, so it is present in the
			// zip before any of the project's stores.
			writeDirectoryEntry(zos, publicId);

			// Both lock names are built from the loop's project ID; the second guards the
			// temporary store that is used while the project is reanalyzed.
			Lock projectLock = parameters.getLockProvider().obtainLock("re_analyze_project_store_" + projectId);
			Lock tempProjectLock = parameters.getLockProvider().obtainLock("re_analyze_temp_store_" + projectId);
			// getLock blocks until one of the two locks is held and returns the lock it acquired,
			// so the caller owns exactly that lock.
			Lock lock = getLock(projectLock, tempProjectLock,
					projectIndex.getProjectWithoutPublicIdResolution(internalId).orElseThrow());
			try {
				InternalProjectId internalProjectId = internalId;
				// An identity comparison tells which lock was granted. Holding the temp lock means
				// the data is read from the partition whose internal ID carries the
				// "re_analyze_temp_partition_" prefix.
				if (lock == tempProjectLock) {
					internalProjectId = new InternalProjectId("re_analyze_temp_partition_" + internalId);
				}
				// The directory and configuration entries use the resolved public ID, while store
				// entry paths use the loop's project ID.
				importStoresInBackup(zos, exportStatus, storeFactory, projectId, internalProjectId, publicId, projectInfo);

			} finally {
				// Releasing in finally frees whichever lock was acquired even when writing fails
				// or is canceled.
				lock.unlock();
			}
			// The completion message is logged only after the lock is released and all of this
			// project's stores were written.
			exportStatus.info("Backup of project " + formatProjectName(projectInfo) + " completed");
		}
	}

	/**
	 * Opens the storage system for the given internal ID, which is either the project's own or the
	 * temporary partition, then writes the configuration entry followed by every store selected
	 * for backup.
	 */
	private void importStoresInBackup(ZipArchiveOutputStream zos, BackupExportStatus exportStatus,
									  StoreFactory storeFactory, PublicProjectId projectId,
									  InternalProjectId internalProjectId, PublicProjectId publicId,
									  ProjectInfo projectInfo)
			throws StorageException, IOException, JsonSerializationException, ExecutionCanceledException {
		ProjectStorageSystem projectStorageSystem =
				parameters.getIndexLayer().openProjectStorageSystem(internalProjectId);
		// The configuration is read from the same storage system as the stores, so both reflect
		// the partition that was locked.
		writeProjectConfigurationEntry(zos, publicId, projectStorageSystem);
		IndexSchema projectSchema = projectStorageSystem.getSchema();
		// getStoresToBackup returns a HashSet, so the order of store entries in the zip is not
		// specified.
		Set<String> storesToBackup = getStoresToBackup(projectSchema);
		int count = 0;
		for (String storeName : storesToBackup) {
			cancelable.verifyNotCanceled();
			// The count is 1-based, giving messages such as "(3 of 12)" for the third of twelve
			// stores.
			count++;
			exportStatus.setStatusMessage("Exporting store " + storeName
					+ " for project " + formatProjectName(projectInfo)
					+ " (" + count + " of " + storesToBackup.size() + ")");
			// The store's schema entry is passed along because it decides both encryption and
			// whether external-data filtering applies.
			writeStore(zos, projectId, storeName, projectStorageSystem.openStore(storeName),
					projectSchema.getEntry(storeName), storeFactory);
		}
	}

	private static String formatProjectName(ProjectInfo projectInfo) {
		// A project named "Core" with public ID "core" is formatted as "Core (core)".
		return projectInfo.getName() + " (" + projectInfo.getPrimaryPublicId() + ")";
	}

	/**
	 * Gets a lock for project store, if actual project store is locked then the temporary project store might be in a
	 * usable state for backup creation
	 */
	private static Lock getLock(Lock projectLock, Lock tempProjectLock, ProjectInfo projectInfo) {
		// Polls the project lock once per second without a timeout or a cancellation check. On
		// each failed attempt, if the project reports deleting or reanalyzing and the temp lock is
		// free, the temp lock is returned instead.
		while (!projectLock.tryLock()) {

			if (projectInfo.isDeletingOrReanalyzing() && tempProjectLock.tryLock()) {
				return tempProjectLock;
			}
			ThreadUtils.sleep(1000);
		}
		return projectLock;
	}

	/** Adds an entry to the zip file for the given project name. */
	private static void writeDirectoryEntry(ZipArchiveOutputStream zos, PublicProjectId directory) throws IOException {
		// The trailing slash marks a zip directory entry, which is opened and closed with no
		// content.
		ZipArchiveEntry dir = new ZipArchiveEntry(directory + "/");
		zos.putArchiveEntry(dir);
		zos.closeArchiveEntry();
	}

	/** Exports the current configuration of the given project into the zip file. */
	private void writeProjectConfigurationEntry(ZipArchiveOutputStream zos, PublicProjectId project,
												ProjectStorageSystem projectStorageSystem)
			throws IOException, StorageException, JsonSerializationException {
		// The configuration is read from the project's storage system and serialized as JSON
		// together with the project configuration version recorded in the meta index.
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem,
				true);

		EProjectConfigurationVersion projectConfigurationVersion =
				getBackupArtifactVersion(EProjectConfigurationVersion.class);

		String xmlContent = MelnevoVersionContainer.toJson(configuration, projectConfigurationVersion);

		// The entry path has the form "<publicId>/Project-Config", inside the project's directory.
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(project + "/" + PROJECT_CONFIGURATION_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(xmlContent));
		zos.closeArchiveEntry();
	}

	private void writeGlobalStores(ZipArchiveOutputStream zipOutputStream, BackupExportStatus exportStatus,
								   StoreFactory storeFactory)
			throws IOException, StorageException, ExecutionCanceledException, JsonSerializationException {

		// Global stores go through the same filtering and encryption path as project stores, with
		// a null project ID so entry names carry no project prefix.
		GlobalStorageSystem globalStorageSystem = parameters.getIndexLayer().openGlobalStorageSystem();
		IndexSchema schema = globalStorageSystem.getSchema();
		// The stores are selected with the same BACKUP-option and exclusion rules as project
		// stores.
		Set<String> storesToBackup = getStoresToBackup(schema);
		int count = 0;
		for (String storeName : storesToBackup) {
			cancelable.verifyNotCanceled();
			count++;
			exportStatus.setStatusMessage("Exporting global store " + storeName
					+ " (" + count + " of " + storesToBackup.size() + ")");
			// Threshold configurations are exported as individual JSON files instead of the raw
			// store. The four deferred store names are not written raw here; their data is
			// exported after the loop. Every other store is written raw.
			switch (storeName) {
				case "metric-threshold-configurations" -> exportThresholdConfigurations(zipOutputStream,
						globalStorageSystem.openGlobalIndex(MetricThresholdConfigurationIndex.class));
				case "external-findings-groups-descriptions", "external-metrics",
						"external-non-code-metrics",
						"analysis-profiles" -> {
					// skip and export later after the storeName switch
				}
				// A null project ID leaves the entry name as the bare store name, and filtering
				// options are evaluated with no project.
				default -> writeStore(
						zipOutputStream,
						null,
						storeName,
						globalStorageSystem.openStore(storeName),
						schema.getEntry(storeName),
						storeFactory
				);
			}
		}

		// These exports run after the loop whether or not their stores were in the selected set.
		// Only analysis profiles check an exclude option; the external findings and metrics
		// definitions are always written.
		writeAnalysisProfiles(zipOutputStream, globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class));
		writeExternalFindingsDefinitions(zipOutputStream,
				globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class));
		// Code and non-code metric descriptions go to fixed paths under
		// "custom-external-metrics/".
		writeExternalMetricsDefinitions(
				zipOutputStream,
				"custom-external-metrics/metric-entries.json",
				globalStorageSystem.openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class)
		);
		writeExternalMetricsDefinitions(
				zipOutputStream,
				"custom-external-metrics/non-code-metric-entries.json",
				globalStorageSystem.openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class)
		);
		exportStatus.info("Completed backup of global data");
	}

	private void writeAnalysisProfiles(ZipArchiveOutputStream zipOutputStream,
									   AnalysisProfileIndex analysisProfileIndex)
			throws IOException, StorageException, JsonSerializationException {

		// When analysis profiles are excluded, no profile entries are written and the profile
		// version is not read from the meta index.
		if (parameters.getBackupExportOptions().getExportExcludeOptions()
				.contains(EBackupExportExcludeOptions.ANALYSIS_PROFILES)) {
			return;
		}

		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getAllProfiles();
		EAnalysisProfileVersion analysisProfileVersion =
				getBackupArtifactVersion(EAnalysisProfileVersion.class);

		// The cast matches the element type of the list passed below; the version comes from the
		// meta index.
		FunctionWithException<NamedConfigurableObjectBase, String, JsonSerializationException> toJsonFunction =
				(configuration) -> MelnevoVersionContainer.toJson((AnalysisProfile) configuration,
						analysisProfileVersion);

		// Each profile becomes "__analysis_profiles/<name>.tsanalysisprofile".
		exportJsonConfiguration(zipOutputStream, analysisProfiles,
				ANALYSIS_PROFILE_ENTRY_PREFIX,
				"tsanalysisprofile",
				toJsonFunction
		);
	}

	private void exportThresholdConfigurations(ZipArchiveOutputStream zipOutputStream,
											   MetricThresholdConfigurationIndex thresholdConfigurationIndex)
			throws IOException, StorageException, JsonSerializationException {

		// extractSecondList keeps only the configuration objects from the pair list returned by
		// the index.
		List<MetricThresholdConfiguration> configurationEntries =
				thresholdConfigurationIndex.getAllThresholdConfigurations().extractSecondList();

		EMetricThresholdConfigurationVersion metricThresholdConfigurationVersion =
				getBackupArtifactVersion(EMetricThresholdConfigurationVersion.class);

		FunctionWithException<NamedConfigurableObjectBase, String, JsonSerializationException> toJsonFunction =
				(configuration) -> MelnevoVersionContainer.toJson((MetricThresholdConfiguration) configuration,
						metricThresholdConfigurationVersion);

		// Each configuration becomes "__threshold_configurations/<name>.tsthresholds".
		exportJsonConfiguration(zipOutputStream, configurationEntries,
				METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX,
				"tsthresholds",
				toJsonFunction
		);
	}

	private static void exportJsonConfiguration(ZipArchiveOutputStream zipOutputStream,
												List<? extends NamedConfigurableObjectBase> configurationEntries,
												String folderPrefix, String fileExtension,
												FunctionWithException<NamedConfigurableObjectBase, String,
														JsonSerializationException> toJsonFunction)
			throws IOException, JsonSerializationException {
		// usedNames holds names after they were made filesystem-safe, so two objects whose names
		// collapse to the same safe filename, or that share a name, still get distinct entries.
		// For example, two profiles called "Default" produce one entry named "Default" and one
		// with a name chosen by createUniqueName.
		Set<String> usedNames = new HashSet<>();
		for (NamedConfigurableObjectBase configuration : configurationEntries) {
			String name = FileSystemUtils.toSafeFilename(configuration.getName());
			name = StringUtils.createUniqueName(name, usedNames);
			usedNames.add(name);

			ZipArchiveEntry zipEntry = new ZipArchiveEntry(folderPrefix + name + "." + fileExtension);
			zipOutputStream.putArchiveEntry(zipEntry);

			// The conversion callback produces the entry content after the entry is opened, so a
			// serialization failure leaves that entry unfinished.
			String xml = toJsonFunction.apply(configuration);
			zipOutputStream.write(StringUtils.stringToBytes(xml));
			zipOutputStream.closeArchiveEntry();
		}
	}

	private void writeStore(ZipArchiveOutputStream zipOutputStream, @Nullable PublicProjectId projectId,
							String storeName, IStore store, SchemaEntry schemaEntry,
							StoreFactory storeFactory)
			throws IOException, StorageException {

		// Project stores get the entry name "<projectId>/<storeName>"; that prefixed name is also
		// what is recorded in the encrypted-store list.
		IStore storeToEncrypt = store;
		if (projectId != null) {
			storeName = projectId + "/" + storeName;
		}
		// Encryption is decided by the schema entry. The store is wrapped before filtering, so
		// filtering reads through the wrapper, and the name is recorded before any data is
		// written.
		boolean encrypted = EncryptedStorageHandler.isEncrypted(schemaEntry);
		if (encrypted) {
			storeToEncrypt = new EncryptingStore(store);
			encryptedStores.add(storeName);
		}
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(storeName);
		zipOutputStream.putArchiveEntry(zipEntry);
		// The result is either the input store unchanged or a temporary store holding only the
		// kept data.
		IStore storeToWrite = applyExternalDataFiltering(projectId, storeToEncrypt, schemaEntry, storeFactory);
		if (encrypted) {
			// if the store is encrypted, we need to buffer the whole store export, because
			// EncryptedStorageHandler only provide a function to encrypt byte buffers
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			StorageUtils.exportStore(storeToWrite, dos);
			// Closing the DataOutputStream flushes it into the byte buffer before toByteArray is
			// called.
			dos.close();
			zipOutputStream.write(
					EncryptedStorageHandler.encrypt(baos.toByteArray(), determineEncryptionKey()));
		} else {
			// not encrypted store exported directly to zip stream, to be a little more
			// heap space friendly
			DataOutputStream dos = new DataOutputStream(zipOutputStream);
			StorageUtils.exportStore(storeToWrite, dos);
			dos.flush();
		}
		// Each store entry is closed before the next store or any later entry is opened.
		zipOutputStream.closeArchiveEntry();
	}

	private IStore applyExternalDataFiltering(@Nullable PublicProjectId projectId, IStore store,
											  SchemaEntry schemaEntry, StoreFactory storeFactory)
			throws StorageException {

		// Filtering is chosen by the schema entry's index class name. Only these four index
		// classes are filtered, and any other store is returned unchanged.
		if (ExternalAnalysisResultIndex.class.getName().equals(schemaEntry.getIndexClass())) {
			// External analysis results are filtered per commit, with the partition read from the
			// commit info of the input index at that commit.
			return applyExternalDataFiltering(projectId, store, schemaEntry, storeFactory,
					EExternalDataExportTarget.EXTERNAL_DATA,
					(commitDescriptor, skippedCommits, inputStore, outputStore) -> ExternalAnalysisResultIndexUtils
							.copyCommit(commitDescriptor, inputStore, outputStore),
					(inputStore, commit) -> ExternalAnalysisResultIndexUtils
							.createInputIndex(commit, inputStore).getCommitInfo().getPartition());
		}

		// Architecture uploads resolve every partition to null, so kept commits are grouped by
		// branch only. Skipped commits are merged into the next kept commit by
		// copyArchitectureCommit.
		if (ExternalArchitectureUploadIndex.class.getName().equals(schemaEntry.getIndexClass())) {
			return applyExternalDataFiltering(projectId, store, schemaEntry, storeFactory,
					EExternalDataExportTarget.ARCHITECTURES,
					BackupWriter::copyArchitectureCommit,
					(ignoredStore, ignoredCommit) -> null
			);
		}

		// The .NET version index is filtered as a whole store rather than commit by commit.
		if (DotNetVersionIndex.class.getName().equals(schemaEntry.getIndexClass())) {
			return applyStoreFiltering(projectId, store, schemaEntry, storeFactory,
					EExternalDataExportTarget.DOTNET_PDBS, BackupWriter::applyDotNetVersionFiltering);
		}

		// Method mappings are copied per kept commit with a null partition; the skipped commits
		// are not used by this copy.
		if (DotNetMethodMappingIndex.class.getName().equals(schemaEntry.getIndexClass())) {
			return applyExternalDataFiltering(projectId, store, schemaEntry, storeFactory,
					EExternalDataExportTarget.DOTNET_PDBS,
					(copyCommit, skippedCommits, inputStore, outputStore) -> copyDotNetMethodMapping(copyCommit,
							inputStore, outputStore, storeFactory),
					(ignoredStore, ignoredCommit) -> null
			);
		}

		return store;
	}

	/**
	 * Shared by whole-store and per-commit filtering. When options apply to the target, a fresh
	 * temporary store is filled by the given transfer and returned instead of the input.
	 */
	private IStore applyStoreFiltering(@Nullable PublicProjectId projectId, IStore rawInputStore,
									   SchemaEntry schemaEntry,
									   StoreFactory storeFactory, EExternalDataExportTarget target,
									   IExternalDataStoreTransfer storeTransfer)
			throws StorageException {
		// Only options applicable to the given target are considered. For example, options aimed
		// at architectures never affect external analysis data.
		List<ExternalUploadExportOption> exportOptions = geApplicableExternalUploadExportOptions(target);
		if (exportOptions.isEmpty()) {
			// if no export option is specified, the raw store is used as an export
			return rawInputStore;
		}

		// Compression wrappers are applied to both sides when the schema uses compression, so the
		// transfer works on plain values. The raw output store is returned, so the export holds
		// the stored, compressed form just like an unfiltered store.
		IStore rawOutputStore = storeFactory.create();
		IStore outputStore = compressIfNeeded(rawOutputStore, schemaEntry);
		IStore inputStore = compressIfNeeded(rawInputStore, schemaEntry);

		storeTransfer.copyStore(projectId, exportOptions, inputStore, outputStore);
		return rawOutputStore;
	}

	private IStore applyExternalDataFiltering(@Nullable PublicProjectId projectId, IStore rawInputStore,
											  SchemaEntry schemaEntry, StoreFactory storeFactory,
											  EExternalDataExportTarget target,
											  IExternalDataCommitTransfer commitTransfer,
											  BiFunctionWithException<IStore, CommitDescriptor, @Nullable String,
													  StorageException> partitionResolver
	) throws
			StorageException {
		// Adapts a per-commit transfer into a whole-store transfer by running the commit-thinning
		// loop below.
		return applyStoreFiltering(projectId, rawInputStore, schemaEntry, storeFactory, target,
				(project, exportOptions, inputStore, outputStore) -> applyExternalDataFiltering(project,
						commitTransfer, partitionResolver, exportOptions, inputStore, outputStore));
	}

	private static void applyExternalDataFiltering(@Nullable PublicProjectId projectId,
												   IExternalDataCommitTransfer commitTransfer,
												   BiFunctionWithException<IStore, CommitDescriptor, @Nullable String,
														   StorageException> partitionResolver,
												   List<ExternalUploadExportOption> exportOptions, IStore inputStore,
												   IStore outputStore) throws StorageException {
		// The raw input store is read as a branched, commit-layered store to list the commits it
		// contains.
		CommitLayeringBranchingLayer branchingLayer =
				new CommitLayeringBranchingLayer(inputStore, new PlainCommitLayeringDataLayout());
		List<ParentedCommitDescriptor> commits =
				HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(branchingLayer);

		// Tracks the last kept commit per branch and partition, used for granularity checks, and
		// per branch, used as the parent of the next kept commit.
		ByBranchAndPartitionCommitManager lastAddedCommitManager = new ByBranchAndPartitionCommitManager();
		Map<String, List<ParentedCommitDescriptor>> skippedCommitsByBranch = new HashMap<>();
		for (ParentedCommitDescriptor commit : commits) {
			String branchName = commit.getBranchName();
			// The partition may be null, either because the resolver returns null or because the
			// commit has none.
			String partition = partitionResolver.apply(inputStore, commit);
			// The time window is measured against the last kept commit in the same branch and
			// partition, so each partition is thinned independently.
			if (shouldSkipCommit(
					projectId,
					exportOptions,
					commit,
					partition,
					lastAddedCommitManager.getByBranchAndPartition(commit.getBranchName(), partition)
			)) {
				// Skipped commits are collected per branch so that the next kept commit on that
				// branch receives them.
				skippedCommitsByBranch
						.computeIfAbsent(commit.getBranchName(), x -> new ArrayList<>())
						.add(commit);
				continue;
			}
			// The parent is the last kept commit on the branch regardless of partition, so the
			// kept commits of a branch form one linear chain.
			ParentedCommitDescriptor lastAddedCommit = lastAddedCommitManager.getByBranch(branchName);
			List<ParentedCommitDescriptor> skippedCommits =
					skippedCommitsByBranch.getOrDefault(branchName, Collections.emptyList());
			// The kept commit keeps its original branch and timestamp, but its parent is rewritten
			// to the previous kept commit. For example, with KEEP_DAILY and commits at 0h, 6h and
			// 25h on one branch and partition: 0h is kept with no parent, 6h is skipped because 6h
			// is not more than 24h, and 25h is kept with 0h as parent, receiving [6h] as skipped
			// commits.
			ParentedCommitDescriptor commitToAdd = buildNewCommit(branchName, commit.getTimestamp(), lastAddedCommit);
			transferCommitWithRetry(inputStore, commitTransfer, commitToAdd, skippedCommits, outputStore,
					branchingLayer);
			// Clearing the list held in the map hands each skipped commit to only one kept commit.
			skippedCommits.clear();
			lastAddedCommitManager.setCommit(branchName, partition, commitToAdd);
		}
	}

	private static void applyDotNetVersionFiltering(@Nullable PublicProjectId projectId,
													List<ExternalUploadExportOption> exportOptions, IStore inputStore,
													IStore outputStore) throws StorageException {
		// Version entries are checked with a null partition and a null last commit. As a result,
		// KEEP_DAILY and KEEP_WEEKLY keep every entry, and only DISCARD_ALL drops entries.
		DotNetVersionIndex inputIndex = new DotNetVersionIndex(inputStore);
		DotNetVersionIndex outputIndex = new DotNetVersionIndex(outputStore);

		PairList<String, CommitDescriptor> allVersions =
				inputIndex.getAllVersions().stream()
						.filter(entry -> !shouldSkipCommit(projectId, exportOptions, entry.getSecond(), null, null))
						.collect(PairList.toPairList());
		// The output index receives only the surviving version-to-commit pairs, in the order they
		// had in the input.
		outputIndex.setVersions(allVersions);
	}

	private static void transferCommitWithRetry(IStore inputStore, IExternalDataCommitTransfer commitTransfer,
												ParentedCommitDescriptor commitToAdd,
												List<ParentedCommitDescriptor> skippedCommits,
												IStore outputStore, CommitLayeringBranchingLayer branchingLayer)
			throws StorageException {
		// The second callback recalculates the head commit pointer of the commit's branch in the
		// input branching layer; when it is invoked is decided by copyCommitWithRetry.
		ExternalUploadIndexUtils.copyCommitWithRetry(commitToAdd,
				() -> commitTransfer.copyCommit(commitToAdd, skippedCommits, inputStore, outputStore),
				() -> branchingLayer.recalculateHeadCommitPointer(commitToAdd.getBranchName()));
	}

	private static IStore compressIfNeeded(IStore store, SchemaEntry schemaEntry) {
		// Wraps the store only when the schema entry declares the COMPRESSED option; otherwise the
		// same store is returned.
		if (schemaEntry.usesOption(EStorageOption.COMPRESSED)) {
			return new CompressingStore(store);
		}
		return store;
	}

	private static boolean shouldSkipCommit(@Nullable PublicProjectId projectId,
											List<ExternalUploadExportOption> exportOptions, CommitDescriptor commit,
											String partition,
											CommitDescriptor lastAddedCommit) {
		// The first export option that matches the project, branch, partition and timestamp sets
		// the granularity; KEEP_ALL applies when none matches.
		EExternalDataExportGranularity granularity = determineGranularity(projectId, exportOptions,
				commit.getBranchName(), partition, commit.getTimestamp());
		return !shouldAddCommit(commit.getTimestamp(), granularity, lastAddedCommit);
	}

	private static ParentedCommitDescriptor buildNewCommit(String branchName, long timestamp,
														   ParentedCommitDescriptor lastAddedCommit) {
		// The first kept commit of a branch has no parents.
		if (lastAddedCommit == null) {
			return new ParentedCommitDescriptor(branchName, timestamp, new CommitDescriptor[0]);
		}
		// The parent is a plain CommitDescriptor built from the last kept commit.
		return new ParentedCommitDescriptor(branchName, timestamp, new CommitDescriptor[]{
				new CommitDescriptor(lastAddedCommit)
		});
	}

	private static void copyArchitectureCommit(ParentedCommitDescriptor copyCommit,
											   List<ParentedCommitDescriptor> skippedCommits, IStore inputStore,
											   IStore outputStore) throws StorageException {
		// Replays the changes of the skipped commits in order and then those of the kept commit,
		// so later uploads overwrite earlier ones. For example, a skipped commit that uploads A=x
		// and deletes B, followed by a kept commit uploading B=y, yields contents {A: x, B: y} and
		// no deleted paths, because re-uploading B removes it from the deleted set.
		Map<String, String> latestContentByPath = new HashMap<>();
		Set<String> deletedArchitecturePaths = new HashSet<>();
		for (ParentedCommitDescriptor commit : skippedCommits) {
			updateArchitectureChanges(commit, inputStore, deletedArchitecturePaths, latestContentByPath);
		}

		// The username and message of the new upload come from the kept commit only.
		ArchitectureUploadInfo latestArchitectureUpload =
				updateArchitectureChanges(copyCommit, inputStore, deletedArchitecturePaths, latestContentByPath);

		// Paths are sorted, and the contents are mapped in the same order, so the two lists stay
		// aligned by index.
		List<String> uniformPaths = CollectionUtils.sort(latestContentByPath.keySet());
		List<String> architectures = CollectionUtils.map(uniformPaths, latestContentByPath::get);
		ArchitectureUploadInfo newArchitectureUpload = new ArchitectureUploadInfo(
				latestArchitectureUpload.getUsername(),
				latestArchitectureUpload.getMessage(),
				uniformPaths,
				architectures,
				CollectionUtils.sort(deletedArchitecturePaths)
		);

		// The upload is written at the kept commit's timestamp on its branch; when a parent
		// exists, it is set explicitly so the output history follows the rewritten chain.
		HistoryAccessOption historyAccess =
				HistoryAccessOption.readHeadWriteTimestamp(copyCommit.getBranchName(), copyCommit.getTimestamp());
		if (!copyCommit.getParentCommits().isEmpty()) {
			historyAccess.setExplicitParentCommit(copyCommit.getFirstParentCommit().getBranchName(),
					copyCommit.getFirstParentCommit().getTimestamp());
		}
		ExternalArchitectureUploadIndex index = new ExternalArchitectureUploadIndex(historyAccess
				.createStore(outputStore, ExternalArchitectureUploadIndexMinimizer.EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
		index.setCommitInfo(newArchitectureUpload);
	}

	private static void copyDotNetMethodMapping(ParentedCommitDescriptor copyCommit, IStore inputStore,
												IStore outputStore, StoreFactory storeFactory)
			throws StorageException {
		// Reads all mappings as of the kept commit's timestamp on its branch from the input store.
		SchemaEntry schemaEntry = new SchemaEntry(DotNetMethodMappingIndex.class);
		DotNetMethodMappingIndex inputIndex = new DotNetMethodMappingIndex(
				HistoryAccessOption.readTimestamp(copyCommit.getBranchName(), copyCommit.getTimestamp())
						.createStore(inputStore, schemaEntry));
		PairList<String, SourceLocation> sourceLocations = inputIndex.getAllMappings();

		HistoryAccessOption historyAccess =
				HistoryAccessOption.readHeadWriteTimestamp(copyCommit.getBranchName(), copyCommit.getTimestamp());
		if (!copyCommit.getParentCommits().isEmpty()) {
			historyAccess.setExplicitParentCommit(copyCommit.getFirstParentCommit().getBranchName(),
					copyCommit.getFirstParentCommit().getTimestamp());
		}
		// Writes go through a transactional store backed by the temporary store factory and reach
		// the output only when commit() is called at the end.
		TransactionalStore writeStore = new TransactionalStore(
				historyAccess.createStore(outputStore, schemaEntry),
				storeFactory
		);
		DotNetMethodMappingIndex outputIndex = new DotNetMethodMappingIndex(writeStore);
		// Removing all mappings first makes the output commit hold exactly the mappings read from
		// the input commit.
		outputIndex.removeAllMappings();
		outputIndex.setMappings(sourceLocations);
		writeStore.commit();
	}

	private static ArchitectureUploadInfo updateArchitectureChanges(ParentedCommitDescriptor commit, IStore inputStore,
																	Set<String> deletedArchitecturePaths,
																	Map<String, String> latestArchitectureContent)
			throws StorageException {
		// Reads the architecture upload as it was at the given commit's timestamp on its branch.
		ExternalArchitectureUploadIndex index = new ExternalArchitectureUploadIndex(HistoryAccessOption.readTimestamp(
				commit.getBranchName(), commit.getTimestamp()).createStore(inputStore,
				ExternalArchitectureUploadIndexMinimizer.EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));

		ArchitectureUploadInfo commitInfo = index.getCommitInfo();
		// Paths deleted in this commit are recorded as deleted and dropped from the accumulated
		// contents.
		deletedArchitecturePaths.addAll(commitInfo.getDeletedArchitectures());
		CollectionUtils.removeAll(latestArchitectureContent.keySet(), commitInfo.getDeletedArchitectures());

		// Uniform paths and architecture contents are parallel lists that are matched by index.
		for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
			String uniformPath = commitInfo.getUniformPaths().get(i);
			String content = commitInfo.getArchitectures().get(i);

			// An upload of a path cancels an earlier deletion of the same path.
			deletedArchitecturePaths.remove(uniformPath);
			latestArchitectureContent.put(uniformPath, content);
		}

		return commitInfo;
	}

	private static boolean shouldAddCommit(long commitTimestamp,
										   EExternalDataExportGranularity exportGranularity, CommitDescriptor commit) {
		// Windows are 604,800,000 ms for weekly and 86,400,000 ms for daily, and the comparison is
		// strict: a commit exactly 24 hours after the last kept one is skipped under KEEP_DAILY. A
		// null last commit always means keep.
		return switch (exportGranularity) {
			case DISCARD_ALL -> false;
			case KEEP_ALL -> true;
			case KEEP_WEEKLY -> commit == null || commitTimestamp - commit.getTimestamp() > 1000L * 60 * 60 * 24 * 7;
			case KEEP_DAILY -> commit == null || commitTimestamp - commit.getTimestamp() > 1000L * 60 * 60 * 24;
		};
	}

	@SuppressWarnings("NullAway")
	private static EExternalDataExportGranularity determineGranularity(@Nullable PublicProjectId projectId,
																	   List<ExternalUploadExportOption> options,
																	   String branchName, @Nullable String partition,
																	   long timestamp) {
		// Options are checked in list order, and the first applicable one wins.
		for (ExternalUploadExportOption option : options) {
			if (option
					.isApplicableFor(projectId, branchName, partition, timestamp)) {
				return option.getGranularity();
			}
		}
		return EExternalDataExportGranularity.KEEP_ALL;
	}

	private List<ExternalUploadExportOption> geApplicableExternalUploadExportOptions(
			EExternalDataExportTarget target) {
		// Keeps the configured options that apply to the given target, in their original order.
		return CollectionUtils.filter(parameters.getBackupExportOptions().getExternalUploadExportOptions(),
				option -> option.isApplicableFor(target));
	}

	private Set<String> getStoresToBackup(IndexSchema indexSchema) {
		// Only schema entries marked with the BACKUP storage option are ever returned.
		Set<String> storesToBackup = new HashSet<>();
		UnmodifiableSet<String> storeNames = indexSchema.getEntryNames();

		Set<EBackupExportExcludeOptions> exportExcludeOptions =
				parameters.getBackupExportOptions().getExportExcludeOptions();
		// Exclude options come in two kinds: those that match store names exactly and those that
		// match by name suffix.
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
			if (excludedIndexes.contains(storeName)) {
				continue;
			}
			// A store is excluded if its name ends with any excluded suffix.
			if (excludedIndexSuffixes.stream().anyMatch(storeName::endsWith)) {
				continue;
			}
			if (entry.getStorageOptions().contains(EStorageOption.BACKUP)) {
				storesToBackup.add(storeName);
			}
		}
		return storesToBackup;
	}

	/**
	 * Writes the JSON files containing all external metric descriptions to be included in a backup.
	 */
	private static void writeExternalMetricsDefinitions(ZipArchiveOutputStream zipOutputStream,
														String entryName,
														ExternalMetricsDescriptionIndexBase
																externalMetricsDescriptionIndex)
			throws IOException, StorageException {
		// The metric list is serialized to JSON and written as UTF-8 to the given fixed entry
		// path.
		String json = JsonUtils.serializeToJSON(externalMetricsDescriptionIndex.getAllMetrics());
		writeByteArrayToZipFile(zipOutputStream, json.getBytes(StandardCharsets.UTF_8), entryName);
	}

	/**
	 * Writes the JSON files containing all external finding descriptions and their mappings to a backup zip file.
	 */
	private static void writeExternalFindingsDefinitions(ZipArchiveOutputStream zipOutputStream,
														 ExternalFindingsGroupDescriptionIndex index)
			throws IOException, StorageException {
		// Each custom findings tool produces two entries, one for descriptions and one for groups,
		// with paths provided by BackupUtils.
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			String descriptionStoragePath = BackupUtils.getExternalFindingDescriptionsPath(analysisTool);
			String groupStoragePath = BackupUtils.getExternalFindingGroupsPath(analysisTool);
			String descriptionsJson = JsonUtils.serializeToJSON(index.getDescriptions(analysisTool));
			writeByteArrayToZipFile(zipOutputStream, StringUtils.stringToBytes(descriptionsJson),
					descriptionStoragePath);
			String groupsJson = JsonUtils.serializeToJSON(index.getGroups(analysisTool));
			writeByteArrayToZipFile(zipOutputStream, StringUtils.stringToBytes(groupsJson), groupStoragePath);
		}
	}

	/**
	 * Writes a byte array to a zip file.
	 */
	public static void writeByteArrayToZipFile(ZipArchiveOutputStream zipOutputStream, byte[] data, String storagePath)
			throws IOException {
		// The entry is opened, filled with the whole array and closed, so it cannot be interleaved
		// with another open entry.
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(storagePath);
		zipOutputStream.putArchiveEntry(zipEntry);
		zipOutputStream.write(data);
		zipOutputStream.closeArchiveEntry();
	}

	/**
	 * A data structure that efficiently retrieves the latest commit by branch and partition.
	 */
	private static class ByBranchAndPartitionCommitManager {
		/**
		 * Internal data structure to store the latest commit by partition and branch name.
		 */
		private final Map<ImmutablePair<String, String>, ParentedCommitDescriptor> commitByBranchAndPartition =
				new HashMap<>();
		/**
		 * Internal helper structure that stores the latest commit by branch name.
		 */
		private final Map<String, ParentedCommitDescriptor> commitByBranch = new HashMap<>();

		/**
		 * The partition may be null, so a null-partition key is distinct from any named partition.
		 */
		public ParentedCommitDescriptor getByBranchAndPartition(String branch, String partition) {
			return commitByBranchAndPartition.get(new ImmutablePair<>(branch, partition));
		}

		public ParentedCommitDescriptor getByBranch(String branch) {
			return commitByBranch.get(branch);
		}

		/**
		 * Updates both maps, so the branch-wide latest commit always equals the commit most
		 * recently set for any partition of that branch.
		 */
		public void setCommit(String branch, String partition, ParentedCommitDescriptor commit) {
			commitByBranchAndPartition.put(new ImmutablePair<>(branch, partition), commit);
			commitByBranch.put(branch, commit);
		}
	}

	/**
	 * Implemented by applyDotNetVersionFiltering and by the commit-thinning adapter in
	 * applyExternalDataFiltering.
	 */
	@FunctionalInterface
	private interface IExternalDataStoreTransfer {
		/**
		 * Transfers an entire store.
		 */
		void copyStore(@Nullable PublicProjectId projectId,
					   List<ExternalUploadExportOption> exportOptions,
					   IStore inputStore, IStore outputStore) throws StorageException;
	}

	/**
	 * Receives the rewritten commit to create and the commits skipped since the previous kept
	 * commit on its branch.
	 */
	@FunctionalInterface
	private interface IExternalDataCommitTransfer {
		/**
		 * Transfers a single commit.
		 */
		void copyCommit(ParentedCommitDescriptor commit, List<ParentedCommitDescriptor> skippedCommits,
						IStore inputStore,
						IStore outputStore) throws StorageException, InconsistentCommitException;
	}
}
