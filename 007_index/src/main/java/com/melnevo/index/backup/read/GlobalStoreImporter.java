/*
 * Restores the global, non-project part of a migrated backup ZIP into the transactional migration
 * index layer. handleGlobalData runs the user and group handler's pre-import, then
 * importGlobalData. That imports custom external metrics and findings, XML analysis profiles, the
 * generic global stores, and XML threshold configurations, which are stored first and validated
 * afterwards. The imported profile names filter which analysis-profile-versions entries reach the
 * store. When importGlobalData reports failure the transaction is rolled back; otherwise
 * project-dashboard mappings are rebuilt and the user and group post-import runs. JSON entries are
 * decoded with charsets chosen from the backup file version and the running Java version.
 */
package com.melnevo.index.backup.read;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.StorageMigrator;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.backup.MigratedZipFile;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.migration.MigrationVersion144ABAPLintConfigFileUtils;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndexBase;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Imports global data, such as users and user groups.
 */
public class GlobalStoreImporter {

	/**
	 * Fixed id under which global-data progress is kept in BackupImportStatus; handleGlobalData
	 * and importGlobalData both call getOrCreateProjectStatus with it, so they share one progress
	 * entry.
	 */
	private static final PublicProjectId GLOBAL_DATA_PROJECT_ID = new PublicProjectId("Global Data");

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Checked before each backup entry and between import steps so a long import can be stopped;
	 * see handleGlobalData for how a cancellation reaches the caller.
	 */
	private final ICancelable cancelable;

	/**
	 * Rolled back by handleGlobalData when importGlobalData returns false.
	 */
	private final TransactionHandler transactionHandler;

	/**
	 * Target of every write in this class; each step opens its own global storage system from it.
	 */
	private final IndexLayer transactionalMigrationIndexLayer;

	private final MigratedZipFile backupFile;

	/**
	 * Copies the contents of one generic store entry into an opened store.
	 */
	private final EncryptionAwareStoreImporter storeImporter;

	/**
	 * Layout version of the backup; here it only decides which charsets getCharsetCandidates
	 * returns.
	 */
	private final EBackupZipFileVersion filePathVersion;

	/**
	 * Passed to UserAndGroupHandler next to the migration layer.
	 */
	private final IndexLayer currentIndexLayer;

	/**
	 * Decides which stores are imported, wraps the migration layer for the generic store import
	 * and flushes batched migrations once the import succeeded.
	 */
	private final StorageMigrator storageMigrator;

	public GlobalStoreImporter(ICancelable cancelable, TransactionHandler transactionHandler,
							   IndexLayer transactionalMigrationIndexLayer, MigratedZipFile backupFile,
							   EncryptionAwareStoreImporter storeImporter, EBackupZipFileVersion filePathVersion,
							   IndexLayer currentIndexLayer, StorageMigrator storageMigrator) {
		this.cancelable = cancelable;
		this.transactionHandler = transactionHandler;
		this.transactionalMigrationIndexLayer = transactionalMigrationIndexLayer;
		this.backupFile = backupFile;
		this.storeImporter = storeImporter;
		this.filePathVersion = filePathVersion;
		this.currentIndexLayer = currentIndexLayer;
		this.storageMigrator = storageMigrator;
	}

	/**
	 * Order matters: preImport runs before any data is written, and postImport and the dashboard
	 * mapping update run only after importGlobalData returned true.
	 */
	public void handleGlobalData(BackupImportStatus backupImportStatus)
			throws MigrationException, SolmeRioException, IOException, ExecutionCanceledException {
		// Makes sure the global-data status entry exists before the user and group handler starts.
		backupImportStatus.getOrCreateProjectStatus(GLOBAL_DATA_PROJECT_ID);

		// The handler is told whether the backup has a store entry named exactly "users".
		UserAndGroupHandler userAndGroupImporter = new UserAndGroupHandler(currentIndexLayer,
				transactionalMigrationIndexLayer, containsStore("users"));
		userAndGroupImporter.preImport();

		if (!importGlobalData(backupImportStatus)) {
			// importGlobalData turns a cancellation into a false return, so after the rollback
			// verifyNotCanceled lets a cancellation surface to the caller instead of ending in a
			// silent return.
			transactionHandler.rollback();
			cancelable.verifyNotCanceled();
			return;
		}

		// Runs after the stores were imported, because the mappings are derived from the
		// dashboards now in the migration layer's dashboard index.
		updateDashboardProjectMappings();
		userAndGroupImporter.postImport();
	}

	/**
	 * Updates the internal project-dashboard mappings.
	 */
	private void updateDashboardProjectMappings() {
		// Declared outside the try so the error log can name the dashboard being processed; it
		// stays null if the failure happens before the first dashboard is read.
		UUID currentDashboard = null;

		try {
			GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
			DashboardIndex dashboardIndex = globalStorageSystem
					.openGlobalIndex(DashboardIndex.class);

			// Collects, per dashboard id, the set of project ids referenced by that dashboard's
			// descriptor.
			SetMap<UUID, PublicProjectId> dashboardWithProjects = new SetMap<>();
			ProjectDashboardsMappingIndex projectDashboardsMappingIndex = globalStorageSystem
					.openGlobalIndex(ProjectDashboardsMappingIndex.class);

			for (DashboardDescriptor dashboard : dashboardIndex.getAllDashboards()) {
				currentDashboard = dashboard.getId();
				Set<PublicProjectId> projectsInDashboard = DashboardUtils
						.extractProjectIdsFromDashboard(dashboard.getDescriptor());
				dashboardWithProjects.addAll(dashboard.getId(), projectsInDashboard);
			}
			// The mappings are written in a single call after all dashboards were read, so a
			// StorageException thrown while reading dashboards leaves the mapping index unchanged.
			projectDashboardsMappingIndex.addProjectDashboardMappings(dashboardWithProjects);

		} catch (StorageException e) {
			// The failure is only logged; handleGlobalData then continues with postImport.
			LOGGER.error("Error updating mappings of dashboard {}. Project(s) of this dashboard may be incomplete.",
					currentDashboard, e);
		}
	}

	/**
	 * Imports global data from the given ZIP file into the given global storage system. Returns whether the import was
	 * successful.
	 */
	private boolean importGlobalData(BackupImportStatus backupImportStatus)
			throws IOException, SolmeRioException, MigrationException {
		// Same progress entry that handleGlobalData created.
		BackupImportStatus.ImportProgress progress = backupImportStatus.getOrCreateProjectStatus(GLOBAL_DATA_PROJECT_ID);
		try {
			// Custom metrics and findings come first, then analysis profiles, whose names are
			// needed to filter the analysis-profile-versions store during the generic store
			// import, and threshold configurations last.
			progress.setStatusMessage("Importing custom findings and metrics");
			cancelable.verifyNotCanceled();
			importCustomFindingsAndMetrics();
			List<AnalysisProfile> importedAnalysisProfiles = importAnalysisProfiles(progress);

			importGlobalBackupData(storageMigrator, progress, importedAnalysisProfiles);

			progress.setStatusMessage("Importing analysis profiles");
			cancelable.verifyNotCanceled();
			progress.setStatusMessage("Importing threshold configurations");
			cancelable.verifyNotCanceled();
			importThresholdConfigurations();

			// Checks whether an earlier step left the progress in FAILURE; in that case no batched
			// migrations are flushed and the caller rolls back.
			if (progress.getStatus() == EBackupStatus.FAILURE) {
				progress.setStatusMessage("Import failed");
				return false;
			}
			// Flushed only on the success path, before the status is set to SUCCESS.
			storageMigrator.flushBatchMigrationsForOpenStorageSystems();

			progress.setStatusMessage("Import completed");
			progress.setStatus(EBackupStatus.SUCCESS);
			return true;
		} catch (ExecutionCanceledException e) {
			progress.setStatusMessage(e.getMessage());
			progress.setStatus(EBackupStatus.FAILURE);
			return false;
		}
	}

	private void importGlobalBackupData(StorageMigrator storageMigrator,
										BackupImportStatus.ImportProgress progress,
										List<AnalysisProfile> importedAnalysisProfiles)
			throws IOException, ExecutionCanceledException, StorageException {
		// Stores are opened through the storage migrator's decoration of the migration layer
		// rather than through the plain layer.
		SchemaAwareStorageSystem globalStorageSystem = storageMigrator
				.decorate(transactionalMigrationIndexLayer).openGlobalStorageSystem();
		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			cancelable.verifyNotCanceled();
			String storeName = entry.getName();

			// Entries that BackupUtils does not recognise as store files are skipped here; the
			// JSON and XML entries are read by the other import steps.
			if (!BackupUtils.isStoreFile(storeName)) {
				continue;
			}

			progress.setStatusMessage("Importing " + storeName);

			try {
				// The set of imported profile names is built from the profiles' names and passed
				// on for filtering the analysis-profile-versions store.
				importGlobalStore(entry, storeName, storageMigrator, globalStorageSystem,
						CollectionUtils.mapToSet(importedAnalysisProfiles,
								NamedConfigurableObjectBase::getName));
			} catch (SolmeRioException | IOException | MigrationException e) {
				// Wraps the failure with the store name so the caller sees which store broke;
				// ExecutionCanceledException and InternalServerErrorException are not caught and
				// pass through unwrapped.
				throw new IOException("Error importing global store '" + storeName + "'", e);
			}
		}
	}

	private void importGlobalStore(ZipArchiveEntry entry, String storeName, StorageMigrator storageMigrator,
								   SchemaAwareStorageSystem globalStorageSystem,
								   Set<String> importedAnalysisProfiles)
			throws SolmeRioException, IOException, ExecutionCanceledException, MigrationException {
		// The migrator may exclude a store entirely.
		if (!storageMigrator.shouldImportStore(storeName)) {
			return;
		}

		// The profiles are already in the index via importAnalysisProfiles, so the raw store entry
		// is not copied as well.
		if ("analysis-profiles".equals(storeName)) {
			// Import analysis profiles via Import XML method!
			return;
		}

		// A store from the backup without a configured index aborts the import with a runtime
		// exception.
		if (!globalStorageSystem.hasIndex(storeName)) {
			throw new InternalServerErrorException("Store '" + storeName
					+ "' from backup not configured. In case of a global store: Is it on the class path, for example, in the package `com.melnevo.index`?");
		}

		IStore store = globalStorageSystem.openStore(storeName);

		// Version entries whose key is not the name of a profile imported in this run are dropped,
		// for example those of profiles that failed to deserialize or to import.
		if ("analysis-profile-versions".equals(storeName)) {
			store = createStoreDecoratorFilteringNonImportedAnalysisProfiles(importedAnalysisProfiles, store);
		}

		storeImporter.importStore(entry, store, cancelable);
	}

	/** Imports the custom findings and metrics into the global storage system. */
	private void importCustomFindingsAndMetrics() throws SolmeRioException {
		try {
			GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
			ExternalCodeMetricsDescriptionIndex externalCodeMetricsIndex = globalStorageSystem
					.openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class);
			ExternalNonCodeMetricsDescriptionIndex externalNonCodeMetricsIndex = globalStorageSystem
					.openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class);
			ExternalFindingsGroupDescriptionIndex externalFindingsIndex = globalStorageSystem
					.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
			// Every entry is dispatched: the two fixed metric paths go to their indexes, and all
			// other names go to importFindingsForAnalysisTools, which ignores names it does not
			// match.
			for (ZipArchiveEntry entry : backupFile.getEntries()) {
				switch (entry.getName()) {
					case "custom-external-metrics/metric-entries.json" ->
							importExternalMetrics(externalCodeMetricsIndex, entry);
					case "custom-external-metrics/non-code-metric-entries.json" ->
							importExternalMetrics(externalNonCodeMetricsIndex, entry);
					default -> importFindingsForAnalysisTools(externalFindingsIndex, entry);
				}

			}
		} catch (IOException e) {
			// A read failure is reported as an invalid ZIP, keeping the original message.
			throw new SolmeRioException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
	}

	/** Imports external (code / non-code) metrics to the provided index. */
	private void importExternalMetrics(ExternalMetricsDescriptionIndexBase externalMetricsIndex, ZipArchiveEntry entry)
			throws SolmeRioException, IOException {
		// One stream per entry, closed by try-with-resources even when deserialization fails.
		try (InputStream stream = backupFile.getInputStream(entry)) {
			// The entry holds a JSON array; deserializeFromJson picks the charset from the backup
			// version.
			List<MetricSchemaChangeEntry> metrics = Arrays
					.asList(deserializeFromJson(stream, MetricSchemaChangeEntry[].class));
			externalMetricsIndex.putMetrics(metrics);
		}
	}

	/** Import of analysis profiles into global storage system */
	private List<AnalysisProfile> importAnalysisProfiles(BackupImportStatus.ImportProgress progress)
			throws StorageException, IOException, MigrationException, ExecutionCanceledException {
		GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);

		// Profiles that deserialize to null or fail to import return null and are left out, so the
		// list holds only profiles returned by importAnalysisProfile.
		return importXmlConfigurationEntries("__analysis_profiles/",
				(fileName, data) -> importAnalysisProfile(globalStorageSystem, progress, analysisProfileVersionedIndex, data, fileName));
	}

	/** Imports XML configuration entries of the given folder in the backup. */
	private <T> List<T> importXmlConfigurationEntries(String folderPrefix,
													  BiFunctionWithException<String, byte[], T, MigrationException> storeEntryFunction)
			throws IOException, MigrationException, ExecutionCanceledException {
		List<T> result = new ArrayList<>();
		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			// Checked for every entry of the ZIP, including those outside the folder.
			cancelable.verifyNotCanceled();
			String storeName = entry.getName();

			// Only files directly or deeper under the prefix are taken; directory entries and
			// names FileSystemUtils treats as system files are skipped.
			if (storeName.startsWith(folderPrefix) && !entry.isDirectory()
					&& !FileSystemUtils.isSystemFileName(storeName)) {
				byte[] data;
				try (InputStream stream = backupFile.getInputStream(entry)) {
					// The whole entry is read into memory before the callback runs.
					data = FileSystemUtils.readStreamBinary(stream);
				}

				// The callback gets the path relative to the folder, e.g.
				// "__analysis_profiles/Default" becomes "Default".
				String fileName = StringUtils.stripPrefix(storeName, folderPrefix);
				try {
					T storeEntry = storeEntryFunction.apply(fileName, data);
					// A null result means the entry was skipped or failed in a handled way and is
					// not collected.
					if (storeEntry != null) {
						result.add(storeEntry);
					}
				} catch (MigrationException e) {
					// The first MigrationException stops the loop; it is rethrown with the
					// relative file name prepended.
					throw new MigrationException("Error importing configuration '" + fileName + "': " + e.getMessage(),
							e);
				}
			}
		}
		return result;
	}

	private void importThresholdConfigurations()
			throws StorageException, IOException, MigrationException, ExecutionCanceledException {
		GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);

		// Each configuration is stored without validation; the relative file name is not used.
		List<MetricThresholdConfiguration> configurationsToValidate = importXmlConfigurationEntries(
				"__threshold_configurations/",
				(notNeeded, data) -> storeThresholdConfigurationWithoutValidation(metricThresholdConfigurationIndex,
						data, globalStorageSystem));

		try {
			// Validation runs only after every configuration of the folder has been stored,
			// against the same index.
			validateConfigurationsAfterImport(metricThresholdConfigurationIndex, configurationsToValidate,
					globalStorageSystem);
		} catch (MetricThresholdConfigurationException e) {
			// The first invalid configuration aborts the step as a MigrationException.
			throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
		}
	}


	/**
	 * Create store that filters {@code put} operations and only stores keys in {@code importedAnalysisProfiles} in
	 * {@code store}
	 */
	private static @NonNull IStore createStoreDecoratorFilteringNonImportedAnalysisProfiles(
			Set<String> importedAnalysisProfiles, IStore store) {
		// filter analysis-profile-versions entries that have no analysis profile imported
		store = new DelegatingStore(store) {

			@Override
			public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
				// Keeps only pairs whose key, decoded as a string, is an imported profile name and
				// forwards them in one call; e.g. keys "A" and "B" with only "A" imported store
				// just "A".
				super.put(keysValues.stream()
						.filter(pair -> importedAnalysisProfiles
								.contains(StringUtils.bytesToString(pair.getFirst())))
						.collect(PairList.toPairList()));
			}

			@Override
			public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
				// A single put for a profile that was not imported is silently dropped; all
				// operations other than the two puts go to the wrapped store unchanged.
				if (importedAnalysisProfiles.contains(StringUtils.bytesToString(key))) {
					super.put(key, value);
				}
			}
		};
		return store;
	}

	private void importFindingsForAnalysisTools(ExternalFindingsGroupDescriptionIndex index,
												ZipArchiveEntry entry) throws IOException, SolmeRioException {
		// The entry name is compared with each custom findings tool's description path and group
		// path; a match stores the data under that tool, and an entry matching neither is ignored.
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			String entryName = entry.getName();

			boolean isDescription =
					entryName.equals(BackupUtils.getExternalFindingDescriptionsPath(analysisTool));
			boolean isGroup =
					entryName.equals(BackupUtils.getExternalFindingGroupsPath(analysisTool));

			if (isDescription) {
				try (InputStream stream = backupFile.getInputStream(entry)) {
					List<ExternalFindingsDescription> descriptions = Arrays
							.asList(deserializeFromJson(stream, ExternalFindingsDescription[].class));
					// Descriptions are stored for the tool whose path matched.
					index.storeDescriptions(descriptions, analysisTool);
				}
			} else if (isGroup) {
				try (InputStream stream = backupFile.getInputStream(entry)) {
					List<ExternalAnalysisGroup> groups = Arrays
							.asList(deserializeFromJson(stream, ExternalAnalysisGroup[].class));
					// Groups are stored for the tool whose path matched.
					index.storeGroups(groups, analysisTool);
				}
			}

		}
	}

	/**
	 * Imports an analysis profile into the {@link AnalysisProfileIndex}.
	 */
	private static @Nullable AnalysisProfile importAnalysisProfile(
			GlobalStorageSystem globalStorageSystem,
			BackupImportStatus.ImportProgress progress, AnalysisProfileVersionedIndex analysisProfileVersionedIndex,
			byte[] data, String fileName) throws MigrationException {
		try {
			AnalysisProfile analysisProfile = AnalysisProfileUtils.deserializeAnalysisProfile(data);
			// A profile that deserializes to null is skipped without an error.
			if (analysisProfile == null) {
				return null;
			}
			// The profile is stored as a new version with author "[System]" before any check runs.
			AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex,
					globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class), analysisProfile, "[System]",
					"Analysis Profile imported");
			// The following checks run on the stored profile; if the unconfigured-check step
			// throws, the profile stays stored but null is returned, so its
			// analysis-profile-versions entries are filtered out later.
			determineAndLogUsageOfDeprecatedAbapLintConfigFileOption(data, progress, analysisProfile.getName());
			determineAndLogUnconfiguredChecks(globalStorageSystem, progress, analysisProfile);
			validateAnalysisProfile(globalStorageSystem, progress, analysisProfile);
			return analysisProfile;
		} catch (ProjectConfigurationException | StorageException e) {
			// The error is recorded on the progress and null is returned, so other profiles still
			// get imported.
			progress.error("Error importing analysis profile '" + fileName + "': " + e.getMessage());
		}
		return null;
	}

	/** Only logs validation problems of the imported analysis profile. */
	private static void validateAnalysisProfile(GlobalStorageSystem globalStorageSystem, BackupImportStatus.ImportProgress progress, AnalysisProfile analysisProfile) {
		try {
			ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem, true);
		} catch (StorageException e) {
			// Only recorded on the progress; the profile stays imported and is still returned.
			progress.error("Imported analysis profile has validation errors: " + e.getMessage());
		}
	}

	/**
	 * Warns if the analysis profile still sets the deprecated ABAPLint config file option.
	 *
	 * @see MigrationVersion144ABAPLintConfigFileUtils
	 */
	private static void determineAndLogUsageOfDeprecatedAbapLintConfigFileOption(byte[] data, BackupImportStatus.ImportProgress progress, String analysisProfileName) {
		try {
			// The raw bytes are parsed again as a generic JSON tree to look for the option.
			ObjectNode profile = JsonUtils.deserializeFromJson(StringUtils.bytesToString(data), ObjectNode.class);

			ObjectNode options = (ObjectNode) profile.get("options");
			// Warns only when "options" exists and the option is present with non-empty text.
			if (options != null && options.has("ABAPLint config file") && !options.get("ABAPLint config file").asText().isEmpty()) {
				progress.warn(MigrationVersion144ABAPLintConfigFileUtils.getWarningMessage(analysisProfileName));
			}
		} catch (JsonSerializationException ignored) {
		}
	}

	/**
	 * Report unconfigured checks from the given profile.
	 */
	private static void determineAndLogUnconfiguredChecks(GlobalStorageSystem globalStorageSystem,
														  BackupImportStatus.ImportProgress progress, AnalysisProfile analysisProfile) throws ProjectConfigurationException {
		// A template for the profile's languages and tools is built and synchronized with the
		// profile before its groups are read.
		ConfigurationTemplate template = ConfigRegistry.getInstance()
				.createConfigurationTemplate(analysisProfile.getLanguages(), analysisProfile.getTools(),
						globalStorageSystem);
		AnalysisProfileUtils.synchronizeAnalysisGroups(template, analysisProfile, globalStorageSystem);
		for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
			for (Pair<String, String> check : analysisGroupDescriptor.getUnconfiguredChecks()) {
				// One log entry per unconfigured check, with the profile name, the check pair's
				// second value and the group name.
				progress.logUnconfiguredCheck(analysisProfile.getName(), check.getSecond(),
						analysisGroupDescriptor.getName());
			}
		}
	}

	/**
	 * Stores global threshold configuration
	 * <p>
	 * Does not validate the configuration. That has to be done by the caller later on.
	 */
	private static MetricThresholdConfiguration storeThresholdConfigurationWithoutValidation(
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex, byte[] data,
			GlobalStorageSystem globalStorageSystem) throws MigrationException {
		// Returns the created configuration so importThresholdConfigurations can validate it after
		// all are stored.
		return MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data,
				metricThresholdConfigurationIndex, null, false, globalStorageSystem);
	}

	/**
	 * Validates the given global threshold configurations.
	 */
	private static void validateConfigurationsAfterImport(
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			List<MetricThresholdConfiguration> configurationsToValidate, GlobalStorageSystem globalStorageSystem)
			throws StorageException, MetricThresholdConfigurationException {
		// Stops at the first configuration that fails validation.
		for (MetricThresholdConfiguration thresholdConfiguration : configurationsToValidate) {
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(thresholdConfiguration,
					metricThresholdConfigurationIndex, globalStorageSystem);
		}
	}

	/**
	 * Deserializes JSON from the given stream.
	 * <p>
	 * Backups since {@link EBackupZipFileVersion#FILE_VERSION_V3} use UTF-8 for JSON files. Older backups used the
	 * default charset, so depending on the Java version and configuration either the default charset, the system
	 * charset, or both are tried. If both candidates yield different contents, reading fails.
	 */
	private <T> T deserializeFromJson(InputStream stream, Class<T> expectedClass)
			throws JsonSerializationException, IOException {
		List<Charset> charsetCandidates = getCharsetCandidates();
		String json;
		// With a single candidate the stream is decoded directly; otherwise it is decoded once per
		// candidate and the results are compared.
		if (charsetCandidates.size() == 1) {
			json = FileSystemUtils.readStream(stream, charsetCandidates.get(0));
		} else {
			json = tryReadJsonWithDifferentCharsets(stream, charsetCandidates);
		}

		return JsonUtils.deserializeFromJson(json, expectedClass);
	}

	private List<Charset> getCharsetCandidates() {
		// Backups of version V3 or later are read as UTF-8 only.
		if (filePathVersion.compareTo(EBackupZipFileVersion.FILE_VERSION_V3) >= 0) {
			// as we use UTF-8 for JSON files, we do not have to try any other charset
			return List.of(StandardCharsets.UTF_8);
		}

		// Backup files prior to V3 used the default charset which might be either configured via the
		// file.encoding system property or the system charset.
		// With JDK 18, the default charset was changed to UTF-8 and does not fall back to the system
		// charset anymore.
		// Unfortunately, there is now no way to tell whether the backup was created with file.encoding==UTF-8 or
		// with no specified file.encoding, but the system charset being UTF-8
		if (Runtime.version().feature() < 18) {
			// Before Java 18 the default charset already falls back to the system charset, so it
			// alone is used.
			return List.of(Charset.defaultCharset());
		} else {
			if (FileSystemUtils.SYSTEM_CHARSET.equals(Charset.defaultCharset())) {
				// If the system charset is the same as the system default charset, we do not need to read twice
				// nor do we need to ask
				return List.of(FileSystemUtils.SYSTEM_CHARSET);
			}
			// The property is a three-way switch: unset tries the default and the system charset,
			// true uses only the system charset, false only the default charset.
			Optional<Boolean> useSystemCharset = MelnevoSystemProperties.BACKUP_IMPORT_USE_SYSTEM_CHARSET.getValue();
			if (useSystemCharset.isEmpty()) {
				// With two candidates tryReadJsonWithDifferentCharsets fails unless both decode to
				// the same text, so the order does not change a successful result.
				return List.of(Charset.defaultCharset(), FileSystemUtils.SYSTEM_CHARSET);
			} else if (useSystemCharset.get()) {
				return List.of(FileSystemUtils.SYSTEM_CHARSET);
			} else {
				return List.of(Charset.defaultCharset());
			}
		}
	}

	private static @NonNull String tryReadJsonWithDifferentCharsets(InputStream stream, List<Charset> charsetCandidates) throws IOException {
		CCSMAssert.isFalse(charsetCandidates.isEmpty(), "Expected charset candidates to not be empty");

		// The stream can only be read once, so its bytes are kept and decoded once per charset.
		byte[] bytes = stream.readAllBytes();
		String json = null;
		for (Charset charsetCandidate : charsetCandidates) {
			String jsonForCharset = new String(bytes, charsetCandidate);
			// Decoded texts are compared; an ASCII-only file decodes identically in UTF-8 and in
			// ISO-8859-1 and passes, while non-ASCII bytes such as an umlaut usually decode
			// differently and end the import with a hint to set the property.
			if (json != null && !json.equals(jsonForCharset)) {
				throw new IOException("""
						It seems like you are importing an old backup (prior to Melnevo v9.6), which still
						uses the default charset for some contents.
						The default charset is either configured via the system property
						"-Dfile.encoding=XXX" or the system charset.
						With Java 18, the default charset was changed to use UTF-8 and not fall back to the system
						charset, if not explicitly configured.
						Unfortunately, there is now no way for Melnevo to detect, which charset to
						use during backup import.
						For this, please set the "%s" property to either "true" if you did NOT
						specify a "file.encoding" (i.e., Melnevo should use the system charset), or "false" if you specified a "file.encoding" (and Melnevo should use
						that).
						""".formatted(MelnevoSystemProperties.BACKUP_IMPORT_USE_SYSTEM_CHARSET.getName()));
			}
			json = jsonForCharset;
		}
		return json;
	}

	/** Returns true if the backup file contains the given store. */
	private boolean containsStore(String storeName) {
		// Linear scan over all entries with an exact name match; directory-style prefixes do not
		// count.
		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			if (storeName.equals(entry.getName())) {
				return true;
			}
		}
		return false;
	}

}
