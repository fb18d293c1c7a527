/*
 * Restores the global, non-project data of a backup ZIP into a transactional index layer, and
 * reports progress under one shared status entry. handleGlobalData wraps the work with the user
 * and group handler's pre- and post-import, and rolls the transaction back when importGlobalData
 * reports failure or is canceled. importGlobalData runs fixed phases in order: custom findings and
 * metrics, collecting profile names, generic global stores, analysis profiles from
 * "__analysis_profiles/", and threshold configurations from "__threshold_configurations/". It then
 * flushes batch migrations. The profile names collected first are reused to filter the
 * "analysis-profile-versions" store. JSON in older backups is decoded with charset candidates
 * chosen from the backup version, the Java version and a system property.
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
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;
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

import eu.galriro.check.framework.core.EFindingEnablement;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Import global stores from a backup file. */
public class GlobalStoreImporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Progress key for the global import; handleGlobalData and importGlobalData both call
	 * getOrCreateProjectStatus with it, so they share one progress object.
	 */
	private static final PublicProjectId GLOBAL_DATA_PROJECT_ID = new PublicProjectId("Global Data");

	private final ICancelable cancelable;

	private final TransactionHandler transactionHandler;

	/**
	 * Target of every write in this class; the transaction handler's rollback discards what was
	 * written here.
	 */
	private final IndexLayer transactionalMigrationIndexLayer;

	private final MigratedZipFile backupFile;

	private final EncryptionAwareStoreImporter storeImporter;

	/**
	 * Backup format version; it decides the charset candidates for JSON and whether Roslyn finding
	 * enablement is reset.
	 */
	private final EBackupZipFileVersion zipFileVersion;

	/**
	 * Used only to build the UserAndGroupHandler, next to the transactional layer.
	 */
	private final IndexLayer currentIndexLayer;

	/**
	 * Decides which stores are imported and which global storage system they are opened through,
	 * and flushes pending batch migrations at the end.
	 */
	private final StorageMigrator storageMigrator;

	public GlobalStoreImporter(ICancelable cancelable, TransactionHandler transactionHandler,
			IndexLayer transactionalMigrationIndexLayer, MigratedZipFile backupFile,
			EncryptionAwareStoreImporter storeImporter, EBackupZipFileVersion zipFileVersion,
			IndexLayer currentIndexLayer, StorageMigrator storageMigrator) {
		// Collaborators are stored as given, without checks.
		this.cancelable = cancelable;
		this.transactionHandler = transactionHandler;
		this.transactionalMigrationIndexLayer = transactionalMigrationIndexLayer;
		this.backupFile = backupFile;
		this.storeImporter = storeImporter;
		this.zipFileVersion = zipFileVersion;
		this.currentIndexLayer = currentIndexLayer;
		this.storageMigrator = storageMigrator;
	}

	/** Import global data from backup file. */
	public UserAndGroupHandler handleGlobalData(BackupImportStatus backupImportStatus)
			throws MigrationException, SolmeRioException, IOException, ExecutionCanceledException {

		// Creates the global progress entry before any step runs, so the status exists even if the
		// user and group pre-import fails.
		backupImportStatus.getOrCreateProjectStatus(GLOBAL_DATA_PROJECT_ID);

		// The handler is told whether the backup has an entry named exactly "users", found by a
		// linear scan of the ZIP entries.
		UserAndGroupHandler userAndGroupImporter = new UserAndGroupHandler(currentIndexLayer,
				transactionalMigrationIndexLayer, containsStore("users"));
		// preImport runs before any global data is written; postImport runs only after a
		// successful import and the dashboard mapping update.
		userAndGroupImporter.preImport();

		try {
			// A false result means the progress ended in FAILURE. Everything written is rolled
			// back, and the handler is returned without its postImport step.
			if (!importGlobalData(backupImportStatus)) {
				transactionHandler.rollback();
				return userAndGroupImporter;
			}
		} catch (ExecutionCanceledException e) {
			// Cancellation also discards the partial import before the exception is passed on to
			// the caller.
			transactionHandler.rollback();
			throw e;
		}

		// Runs after the import, so it reads the dashboards just written to the transactional
		// layer.
		updateDashboardProjectMappings();

		userAndGroupImporter.postImport();
		return userAndGroupImporter;
	}

	private void updateDashboardProjectMappings() {
		// Declared outside the try so the error log can name the dashboard. It is null if the
		// failure comes before the loop, and the last dashboard if the final mapping write fails.
		UUID currentDashboard = null;
		try {
			GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
			DashboardIndex dashboardIndex = globalStorageSystem.openGlobalIndex(DashboardIndex.class);
			// Gathers each dashboard's project ids first; all mappings are then written in one
			// call after the loop.
			SetMap<UUID, PublicProjectId> dashboardWithProjects = new SetMap<>();
			ProjectDashboardsMappingIndex projectDashboardsMappingIndex = globalStorageSystem
					.openGlobalIndex(ProjectDashboardsMappingIndex.class);
			for (DashboardDescriptor dashboard : dashboardIndex.getAllDashboards()) {
				currentDashboard = dashboard.getId();
				Set<PublicProjectId> projectsInDashboard = DashboardUtils
						.extractProjectIdsFromDashboard(dashboard.getDescriptor());
				dashboardWithProjects.addAll(dashboard.getId(), projectsInDashboard);
			}
			projectDashboardsMappingIndex.addProjectDashboardMappings(dashboardWithProjects);
		} catch (StorageException e) {
			LOGGER.error("Error updating mappings of dashboard {}. Project(s) of this dashboard may be incomplete.",
					currentDashboard, e);
		}
	}

	/** Imports the global data. Returns <code>false</code> if an error occurred. */
	private boolean importGlobalData(BackupImportStatus backupImportStatus)
			throws IOException, SolmeRioException, MigrationException, ExecutionCanceledException {
		// Same progress object that handleGlobalData created for the global data id.
		BackupImportStatus.ImportProgress progress = backupImportStatus.getOrCreateProjectStatus(GLOBAL_DATA_PROJECT_ID);

		try {
			progress.setStatusMessage("Importing custom findings and metrics");
			// A cancellation check sits before each phase, so a cancel between phases stops before
			// the next one starts.
			cancelable.verifyNotCanceled();
			importCustomFindingsAndMetrics();

			progress.setStatusMessage("Importing analysis profiles");
			cancelable.verifyNotCanceled();
			// Names must be known before the generic store import, because the
			// "analysis-profile-versions" store is filtered by them.
			Set<String> analysisProfilesInBackup = getAnalysisProfileNamesInBackup();
			importGlobalBackupData(storageMigrator, progress, analysisProfilesInBackup);
			// Profiles are read from their own ZIP folder after the stores, since the
			// "analysis-profiles" store itself is skipped.
			importAnalysisProfiles(progress);

			progress.setStatusMessage("Importing threshold configurations");
			cancelable.verifyNotCanceled();
			importThresholdConfigurations();

			// If any phase left the progress at FAILURE, the method returns false. Batch
			// migrations are then not flushed, and the caller rolls back.
			if (progress.getStatus() == EBackupStatus.FAILURE) {
				progress.setStatusMessage("Import failed");
				return false;
			}

			// Pending batch migrations are written only on the success path, with their messages
			// sent to the same progress.
			storageMigrator.flushBatchMigrationsForOpenStorageSystems(progress::setStatusMessage);

			progress.setStatusMessage("Import completed");
			progress.setStatus(EBackupStatus.SUCCESS);
		} catch (ExecutionCanceledException e) {
			progress.setStatusMessage(e.getMessage());
			progress.setStatus(EBackupStatus.FAILURE);
			throw e;
		}
		return true;
	}

	private void importGlobalBackupData(StorageMigrator storageMigrator, BackupImportStatus.ImportProgress progress,
			Set<String> analysisProfileNamesInBackup)
			throws IOException, ExecutionCanceledException, StorageException {

		// Stores are opened through the migrator's decorated layer rather than the plain
		// transactional layer.
		SchemaAwareStorageSystem globalStorageSystem = storageMigrator.decorate(transactionalMigrationIndexLayer)
				.openGlobalStorageSystem();

		// Every ZIP entry is visited; BackupUtils.isStoreFile sorts out entries that are not store
		// files, such as the configuration folders.
		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			cancelable.verifyNotCanceled();
			String storeName = entry.getName();
			if (!BackupUtils.isStoreFile(storeName)) {
				continue;
			}

			progress.setStatusMessage("Importing " + storeName);
			try {
				importGlobalStore(entry, storeName, storageMigrator, globalStorageSystem, analysisProfileNamesInBackup);
			} catch (SolmeRioException | IOException | MigrationException e) {
				throw new IOException("Error importing global store '" + storeName + "'", e);
			}
		}

	}

	private void importGlobalStore(ZipArchiveEntry entry, String storeName, StorageMigrator storageMigrator,
			SchemaAwareStorageSystem globalStorageSystem, Set<String> analysisProfileNamesInBackup)
			throws SolmeRioException, IOException, ExecutionCanceledException, MigrationException {
		// The migrator can exclude a store by name; excluded stores are skipped silently.
		if (!storageMigrator.shouldImportStore(storeName)) {
			return;
		}

		if ("analysis-profiles".equals(storeName)) {
			// analysis profiles are imported from the directory "__analysis_profiles/"
			// instead, so this store is skipped
			return;
		}
		// A store file that matches no configured index stops the whole import with an unchecked
		// exception, which the caller's catch does not wrap.
		if (!globalStorageSystem.hasIndex(storeName)) {
			throw new InternalServerErrorException("Store '" + storeName
					+ "' from backup not configured. In case of a global store: Is it on the class path, for example, in the package `com.melnevo.index`?");
		}

		IStore store = globalStorageSystem.openStore(storeName);
		// Only this store is wrapped, so its writes keep just the versions of profiles that are
		// present in the backup.
		if ("analysis-profile-versions".equals(storeName)) {
			store = createStoreDecoratorFilteringNonImportedAnalysisProfiles(analysisProfileNamesInBackup, store);
		}

		// The importer reads the entry and writes it into the store, or into the filtering
		// wrapper.
		storeImporter.importStore(entry, store, cancelable);
	}

	/** Import custom findings and metrics from backup file. */
	private void importCustomFindingsAndMetrics() throws SolmeRioException {
		try {
			// The three indexes are opened once and reused for every entry.
			GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
			ExternalCodeMetricsDescriptionIndex externalCodeMetricsIndex = globalStorageSystem
					.openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class);
			ExternalNonCodeMetricsDescriptionIndex externalNonCodeMetricsIndex = globalStorageSystem
					.openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class);
			ExternalFindingsGroupDescriptionIndex externalFindingsIndex = globalStorageSystem
					.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

			// Entries are dispatched by exact name. Every other entry, including store files and
			// profiles, goes to the findings importer, which ignores names that match no tool
			// path.
			for (ZipArchiveEntry entry : backupFile.getEntries()) {
				switch (entry.getName()) {
				case "custom-external-metrics/metric-entries.json" -> importExternalMetrics(externalCodeMetricsIndex,
						entry);
				case "custom-external-metrics/non-code-metric-entries.json" ->
						importExternalMetrics(externalNonCodeMetricsIndex, entry);
				default -> importFindingsForAnalysisTools(externalFindingsIndex, entry);
				}
			}

		} catch (IOException e) {
			// Any read failure in this phase is reported as an invalid ZIP format, with the
			// original message kept.
			throw new SolmeRioException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
	}

	/** Imports metrics descriptions. */
	private void importExternalMetrics(ExternalMetricsDescriptionIndexBase externalMetricsIndex, ZipArchiveEntry zis)
			throws SolmeRioException, IOException {
		// The stream is closed once the entry is parsed, whether or not parsing succeeds.
		try (InputStream stream = backupFile.getInputStream(zis)) {
			// The entry holds a JSON array; the charset used to decode it follows
			// getCharsetCandidates.
			List<MetricSchemaChangeEntry> metrics = Arrays
					.asList(deserializeFromJson(stream, MetricSchemaChangeEntry[].class));
			// All entries of one file go to the index in a single call.
			externalMetricsIndex.putMetrics(metrics);
		}
	}

	/** Determines the names of all analysis profiles in the backup file. */
	private Set<String> getAnalysisProfileNamesInBackup()
			throws ExecutionCanceledException, IOException, MigrationException {
		// A set, so two files carrying the same profile name count once.
		Set<String> analysisProfileNames = new HashSet<>();
		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			String storeName = entry.getName();
			// Only files under the profile folder count; directory entries and names flagged by
			// isSystemFileName are skipped.
			if (!storeName.startsWith("__analysis_profiles/")
					|| entry.isDirectory() || FileSystemUtils.isSystemFileName(storeName)) {
				continue;
			}

			try (InputStream stream = backupFile.getInputStream(entry)) {
				byte[] data = FileSystemUtils.readStreamBinary(stream);
				String json = StringUtils.bytesToString(data);
				// The name comes from the JSON content, not from the file name in the ZIP.
				String analysisProfileName = AnalysisProfileMigrationUtils.getAnalysisProfileName(json);
				analysisProfileNames.add(analysisProfileName);
			}
		}
		return analysisProfileNames;
	}

	/**
	 * Imports all analysis profiles from the backup file. Use
	 * {@link #getAnalysisProfileNamesInBackup()} to fetch the names of all analysis
	 * profiles before calling this method.
	 */
	private void importAnalysisProfiles(BackupImportStatus.ImportProgress progress)
			throws StorageException, IOException, MigrationException, ExecutionCanceledException {

		GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);

		// The result holds only profiles whose import returned non-null; profiles that failed or
		// deserialized to null are left out.
		List<AnalysisProfile> importedProfiles = importXmlConfigurationEntries("__analysis_profiles/",
				(fileName, data) -> importAnalysisProfile(globalStorageSystem, progress, analysisProfileVersionedIndex,
						data, fileName));

		// Only profiles that imported successfully are checked for a cppcheck variant this
		// instance lacks.
		reportProfilesWithUnavailableCppcheckVariant(progress, importedProfiles);
	}

	/**
	 * Adds an error to the import progress if any imported analysis profile uses a
	 * cppcheck variant that is not available on this Melnevo instance.
	 * <p>
	 * This can occur when importing backups into a Melnevo instance with a different
	 * license configuration.
	 */
	private static void reportProfilesWithUnavailableCppcheckVariant(BackupImportStatus.ImportProgress progress,
			List<AnalysisProfile> importedProfiles) {
		// Defaults assume only the internal variant is available; if premium is available, the
		// roles swap. Example: with premium available, any profile listing CPPCHECK_INTERNAL is
		// reported.
		EAnalysisTool availableVariant = EAnalysisTool.CPPCHECK_INTERNAL;
		EAnalysisTool unavailableVariant = EAnalysisTool.CPPCHECK_PREMIUM;
		if (EAnalysisTool.CPPCHECK_PREMIUM.isAvailable()) {
			availableVariant = EAnalysisTool.CPPCHECK_PREMIUM;
			unavailableVariant = EAnalysisTool.CPPCHECK_INTERNAL;
		}

		List<String> affectedProfiles = new ArrayList<>();
		for (AnalysisProfile profile : importedProfiles) {
			// A profile is affected when its tool list contains the variant that is missing here.
			if (profile.getTools().contains(unavailableVariant)) {
				affectedProfiles.add(profile.getName());
			}
		}
		// With no affected profile, nothing is recorded on the progress.
		if (affectedProfiles.isEmpty()) {
			return;
		}

		// If premium is available, the affected profiles use the internal variant, so a license
		// with premium disabled would suit them; otherwise one with premium enabled would.
		String licenseRecommendation = EAnalysisTool.CPPCHECK_PREMIUM.isAvailable() ? "disabled" : "enabled";
		// The names of all affected profiles are joined into one error message.
		progress.error("The following imported analysis profiles use "
				+ unavailableVariant.getReadableName()
				+ ", but this instance only has "
				+ availableVariant.getReadableName()
				+ " available: " + String.join(", ", affectedProfiles)
				+ ". These profiles are unusable until resolved."
				+ " An admin can either install a Melnevo license with cppcheck-premium "
				+ licenseRecommendation
				+ ", or fetch converted copies via GET /api/analysis-profiles/convert-cppcheck/all-affected and re-import them via POST /api/analysis-profiles/import.");
	}

	/**
	 * Imports configurations (i.e. analysis profiles or threshold configurations)
	 * from the backup file. These can be found in specific directories in the backup
	 * file. The non-null results of the given function are returned as a list.
	 *
	 * @param folderPrefix
	 *            prefix that indicates the configurations in the ZIP file.
	 * @param storeEntryFunction
	 *            function that receives the file name (without prefix) and the
	 *            content of the entry in the ZIP.
	 */
	private <T> List<T> importXmlConfigurationEntries(String folderPrefix,
			BiFunctionWithException<String, byte[], T, MigrationException> storeEntryFunction)
			throws IOException, MigrationException, ExecutionCanceledException {
		// Collects only non-null callback results; callbacks that work by side effect can return
		// null and add nothing.
		List<T> result = new ArrayList<>();

		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			// A cancellation check runs before each ZIP entry, not only before each matching one.
			cancelable.verifyNotCanceled();

			String storeName = entry.getName();
			// Entries outside the folder, directory entries and system file names are skipped
			// before any data is read.
			if (!storeName.startsWith(folderPrefix) || entry.isDirectory()
					|| FileSystemUtils.isSystemFileName(storeName)) {
				continue;
			}

			byte[] data;
			// The whole entry is read into memory, and its stream is closed before the callback
			// runs.
			try (InputStream stream = backupFile.getInputStream(entry)) {
				data = FileSystemUtils.readStreamBinary(stream);
			}

			// The callback gets the path relative to the folder. Example:
			// "__analysis_profiles/java.json" with that prefix gives "java.json".
			String fileName = StringUtils.stripPrefix(storeName, folderPrefix);
			try {
				T storeEntry = storeEntryFunction.apply(fileName, data);
				if (storeEntry != null) {
					result.add(storeEntry);
				}
			} catch (MigrationException e) {
				// The callback's failure is rewrapped with the relative file name, and the first
				// failure ends the loop.
				throw new MigrationException("Error importing configuration '" + fileName + "': " + e.getMessage(), e);
			}
		}
		return result;
	}

	/** Import threshold configurations from backup file. */
	private void importThresholdConfigurations()
			throws StorageException, IOException, MigrationException, ExecutionCanceledException {

		// read threshold configuration from backup
		Map<String, ObjectNode> thresholdConfigDataByName = new HashMap<>();
		// First pass: every configuration is parsed and kept by name before any is stored, so each
		// store call receives the full map. A later entry with the same name replaces an earlier
		// one.
		importXmlConfigurationEntries("__threshold_configurations/", (fileName, data) -> {
			try {
				// parse the JSON to fetch the name of this config
				ObjectNode thresholdConfig = JsonUtils.deserializeFromJson(StringUtils.bytesToString(data),
						ObjectNode.class);
				// The "name" field of the JSON is the map key.
				String name = thresholdConfig.get("name").asText();
				thresholdConfigDataByName.put(name, thresholdConfig);
				// Returns null so nothing is added to the result list; the map holds the data.
				return null;
			} catch (JsonSerializationException e) {
				throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
			}
		});

		GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);

		// store the threshold configuration
		for (ObjectNode thresholdConfig : thresholdConfigDataByName.values()) {
			try {
				storeThresholdConfiguration(metricThresholdConfigurationIndex, thresholdConfig, globalStorageSystem,
						thresholdConfigDataByName);
			} catch (MetricThresholdConfigurationException e) {
				throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Creates a decorator for the store containing the imported analysis profile
	 * versions. Only analysis profile versions that stem from an analysis profile
	 * being imported are considered for import. For the other analysis profiles, being
	 * imported we don't have any data. Hence, these profile versions will not be
	 * imported as they would be invalid
	 */
	private static @NonNull IStore createStoreDecoratorFilteringNonImportedAnalysisProfiles(
			Set<String> analysisProfileNamesInBackup, IStore store) {
		// Both put overloads are overridden; each decodes the key bytes to a string and compares
		// it with the profile names from the backup.
		store = new DelegatingStore(store) {
			@Override
			public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
				// Batch writes keep only the pairs whose key is a known profile name. If none
				// match, an empty list is passed on.
				super.put(keysValues.stream()
						.filter(p -> analysisProfileNamesInBackup.contains(StringUtils.bytesToString(p.getFirst())))
						.collect(PairList.toPairList()));
			}

			@Override
			public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
				// A single write for an unknown profile name is dropped without error.
				if (analysisProfileNamesInBackup.contains(StringUtils.bytesToString(key))) {
					super.put(key, value);
				}
			}
		};
		return store;
	}

	/** Imports findings and finding groups for the given tool type. */
	private void importFindingsForAnalysisTools(ExternalFindingsGroupDescriptionIndex index, ZipArchiveEntry entry)
			throws IOException, SolmeRioException {
		// The entry name is compared with the description path and the group path of each
		// custom-findings tool; a name matching neither path for any tool is ignored.
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			String entryName = entry.getName();
			boolean isDescription = entryName.equals(BackupUtils.getExternalFindingDescriptionsPath(analysisTool));
			boolean isGroup = entryName.equals(BackupUtils.getExternalFindingGroupsPath(analysisTool));
			if (isDescription) {
				// Descriptions go through importFindingDescriptions, which may adjust them by
				// backup version.
				try (InputStream stream = backupFile.getInputStream(entry)) {
					importFindingDescriptions(index, analysisTool, stream);
				}
			} else if (isGroup) {
				try (InputStream stream = backupFile.getInputStream(entry)) {
					// Groups are stored unchanged under the tool whose path matched.
					List<ExternalAnalysisGroup> groups = Arrays
							.asList(deserializeFromJson(stream, ExternalAnalysisGroup[].class));
					index.storeGroups(groups, analysisTool);
				}
			}
		}
	}

	/** Imports finding descriptions. */
	private void importFindingDescriptions(ExternalFindingsGroupDescriptionIndex index, EAnalysisTool analysisTool,
			InputStream stream) throws JsonSerializationException, IOException, StorageException {
		List<ExternalFindingsDescription> descriptions = Arrays
				.asList(deserializeFromJson(stream, ExternalFindingsDescription[].class));
		// Ordinal comparison follows the enum's declaration order, so it applies to every version
		// declared before V4.
		if (zipFileVersion.ordinal() < EBackupZipFileVersion.FILE_VERSION_V4.ordinal()) {
			for (ExternalFindingsDescription description : descriptions) {
				if (analysisTool == EAnalysisTool.ROSLYN) {
					// For such old backups, only Roslyn descriptions are set to AUTO enablement;
					// other tools keep the enablement they were stored with.
					description.setEnablement(EFindingEnablement.AUTO);
				}
			}
		}
		// All descriptions of one file are stored in one call.
		index.storeDescriptions(descriptions, analysisTool);
	}

	/** Imports a single analysis profile. */
	private static @Nullable AnalysisProfile importAnalysisProfile(GlobalStorageSystem globalStorageSystem,
			BackupImportStatus.ImportProgress progress, AnalysisProfileVersionedIndex analysisProfileVersionedIndex,
			byte[] data, String fileName) throws MigrationException {
		try {
			// A null result means the data yields no profile; null is returned, so the caller
			// leaves it out of its list.
			AnalysisProfile analysisProfile = AnalysisProfileUtils.deserializeAnalysisProfile(data,
					globalStorageSystem);
			if (analysisProfile == null) {
				return null;
			}
			// The profile is stored as a new version, with "[System]" as author and a fixed import
			// message.
			AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex,
					globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class), analysisProfile,
					"[System]", "Analysis Profile imported", globalStorageSystem);
			// These steps only record warnings, unconfigured checks or validation errors on the
			// progress; the profile is returned even when validation reports errors.
			determineAndLogUsageOfDeprecatedAbapLintConfigFileOption(data, progress, analysisProfile.getName());
			determineAndLogUnconfiguredChecks(globalStorageSystem, progress, analysisProfile);
			validateAnalysisProfile(globalStorageSystem, progress, analysisProfile);
			return analysisProfile;
		} catch (ProjectConfigurationException | StorageException e) {
			// Configuration or storage failures are recorded as an error naming the file, and null
			// is returned so the loop continues with the next profile.
			progress.error("Error importing analysis profile '" + fileName + "': " + e.getMessage());
			return null;
		}
	}

	private static void validateAnalysisProfile(GlobalStorageSystem globalStorageSystem,
			BackupImportStatus.ImportProgress progress, AnalysisProfile analysisProfile) {
		try {
			// A StorageException from validation is recorded as an error on the progress and not
			// rethrown.
			ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem, true);
		} catch (StorageException e) {
			progress.error("Imported analysis profile has validation errors: " + e.getMessage());
		}
	}

	/**
	 * Determines if the analysis profile used the ABAPLint information and logs a
	 * corresponding warning to the backup import status.
	 */
	private static void determineAndLogUsageOfDeprecatedAbapLintConfigFileOption(byte[] data,
			BackupImportStatus.ImportProgress progress, String analysisProfileName) {
		try {
			// The raw bytes are parsed again as a generic JSON tree, separately from profile
			// deserialization.
			ObjectNode profile = JsonUtils.deserializeFromJson(StringUtils.bytesToString(data), ObjectNode.class);
			ObjectNode options = (ObjectNode) profile.get("options");

			// The warning is added only when an "options" object holds a non-empty "ABAPLint
			// config file" value.
			if (options != null && options.has("ABAPLint config file") && !options.get("ABAPLint config file").asText().isEmpty()) {
				progress.warn(MigrationVersion144ABAPLintConfigFileUtils.getWarningMessage(analysisProfileName));
			}
		} catch (JsonSerializationException ignored) {
			// the warning is optional, so unparsable data is ignored here
		}
	}

	/**
	 * Determines the unconfigured checks in the analysis groups after a backup import
	 * and adds them to the backup import status.
	 */
	private static void determineAndLogUnconfiguredChecks(GlobalStorageSystem globalStorageSystem,
			BackupImportStatus.ImportProgress progress, AnalysisProfile analysisProfile)
			throws ProjectConfigurationException {

		// The template is built from the profile's languages and tools, then synchronized with the
		// profile's analysis groups before it is read.
		ConfigurationTemplate template = ConfigRegistry.getInstance()
				.createConfigurationTemplate(analysisProfile.getLanguages(), analysisProfile.getTools(),
						globalStorageSystem);
		AnalysisProfileUtils.synchronizeAnalysisGroups(template, analysisProfile, globalStorageSystem);

		for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
			// Only the second element of each check pair is logged, together with the profile name
			// and the group name.
			for (Pair<String, String> check : analysisGroupDescriptor.getUnconfiguredChecks()) {
				progress.logUnconfiguredCheck(analysisProfile.getName(), check.getSecond(),
						analysisGroupDescriptor.getName());
			}
		}
	}

	/** Imports a single threshold configuration. */
	private static void storeThresholdConfiguration(MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			ObjectNode data, GlobalStorageSystem globalStorageSystem,
			Map<String, ObjectNode> jsonDataByThresholdConfigName) throws MigrationException, StorageException,
			MetricThresholdConfigurationException {
		// The configuration is built from its JSON with the index and the full name map, then
		// validated against the global storage system.
		MetricThresholdConfiguration thresholdConfiguration = MetricThresholdConfigurationUtils
				.createMetricThresholdConfiguration(data, metricThresholdConfigurationIndex, null, false,
						globalStorageSystem, jsonDataByThresholdConfigName);
		MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(thresholdConfiguration,
				globalStorageSystem);
	}

	/**
	 * Deserialize the class from the json; If the backup version is lower than v3 we
	 * need to determine the charset, as older backups may not be encoded as UTF-8.
	 */
	private <T> T deserializeFromJson(InputStream stream, Class<T> expectedClass)
			throws JsonSerializationException, IOException {
		// One candidate is decoded directly from the stream; several are decoded in turn and must
		// all give the same text.
		List<Charset> charsetCandidates = getCharsetCandidates();

		String json;
		if (charsetCandidates.size() == 1) {
			json = FileSystemUtils.readStream(stream, charsetCandidates.getFirst());
		} else {
			json = tryReadJsonWithDifferentCharsets(stream, charsetCandidates);
		}

		return JsonUtils.deserializeFromJson(json, expectedClass);
	}

	private List<Charset> getCharsetCandidates() {
		// compareTo uses enum order, so V3 and every later version are read as UTF-8.
		if (zipFileVersion.compareTo(EBackupZipFileVersion.FILE_VERSION_V3) >= 0) {
			// files written by backup version v3 or later store data as UTF-8, so no need
			// to guess
			return List.of(StandardCharsets.UTF_8);
		}

		// to provide a way to migrate old data, we perform the following mitigations in
		// the given order:

		// before JDK18 the default charset is used as is
		if (Runtime.version().feature() < 18) {
			// Before Java 18 the default charset followed the platform, so it is taken as the only
			// candidate.
			return List.of(Charset.defaultCharset());
		}

		// If the default and system charsets agree, there is nothing to choose between.
		if (Charset.defaultCharset().equals(FileSystemUtils.SYSTEM_CHARSET)) {
			return List.of(FileSystemUtils.SYSTEM_CHARSET);
		}

		// since JDK18 the default charset is fixed to UTF-8 rather than being derived
		// from the system charset
		// An old backup cannot know whether it was written with the default charset or the
		// system charset, so we need to use the property if the user has set it,
		// and try both charsets if it is not set
		Optional<Boolean> useSystemCharset = MelnevoSystemProperties.BACKUP_IMPORT_USE_SYSTEM_CHARSET.getValue();
		// Property unset: both charsets are tried, default first. Property true: system charset
		// only. Property false: default charset only.
		if (useSystemCharset.isEmpty()) {
			return List.of(Charset.defaultCharset(), FileSystemUtils.SYSTEM_CHARSET);
		} else if (useSystemCharset.get()) {
			return List.of(FileSystemUtils.SYSTEM_CHARSET);
		} else {
			return List.of(Charset.defaultCharset());
		}
	}

	private static @NonNull String tryReadJsonWithDifferentCharsets(InputStream stream, List<Charset> charsetCandidates)
			throws IOException {
		// At least one candidate is required, or the loop would return null.
		CCSMAssert.isFalse(charsetCandidates.isEmpty(), "Expected charset candidates to not be empty");
		// the data is read once into memory so it can be decoded with each candidate
		byte[] bytes = stream.readAllBytes();
		String json = null;
		for (Charset charsetCandidate : charsetCandidates) {
			String jsonForCharset = new String(bytes, charsetCandidate);
			// The first decoding is only stored; each later one is compared with the one before
			// it. Example: pure ASCII decodes alike in UTF-8 and a single-byte system charset and
			// is accepted, while a non-ASCII byte decodes differently and raises the error.
			if (json != null) {
				if (!json.equals(jsonForCharset)) {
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
			}
			// Because every decoding must match the one before it, the returned text equals all
			// candidates' results.
			json = jsonForCharset;
		}
		return json;
	}

	private boolean containsStore(String storeName) {
		// Linear scan for an entry whose name matches exactly; a name that is only a prefix of an
		// entry name does not match.
		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			if (storeName.equals(entry.getName())) {
				return true;
			}
		}
		return false;
	}
}
