/*
 * Reads every file path's stored results for one commit from the upload index and pairs each path
 * with its results. It then feeds them to migrators chosen from the results' canonical type names.
 * Migrators are kept in a map keyed by class, so one instance per class gathers results across all
 * paths. After all paths have been processed, each migrator's migrated data is added to a single
 * ExternalAnalysisImportInfos. A migrator that throws is logged and skipped, so the returned infos
 * can be partial.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.external_storage.migration.migrators.ExternalAnalysisResultsMigratorProvider;
import com.melnevo.index.external.input.external_storage.migration.migrators.IExternalAnalysisResultsMigrator;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Migrates already internally stored data for a given commit into the current data format.
 */
@NullMarked
class InternallyStoredDataMigrator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final String partition;
	private final CommitDescriptor commit;

	/**
	 * Lives as long as this object and grows across paths. A migrator first loaded at the third
	 * path collects only from the third path onward, because earlier paths were already processed.
	 */
	private final Map<Class<? extends IExternalAnalysisResultsMigrator>, IExternalAnalysisResultsMigrator> migrators = new HashMap<>();

	public InternallyStoredDataMigrator(String partition, CommitDescriptor commit) {
		this.partition = partition;
		this.commit = commit;
	}

	/**
	 * Reads all internally stored data for the given commit and migrates it by delegating to the correct
	 * {@link IExternalAnalysisResultsMigrator} based on the canonical type names present in the stored
	 * {@link ExternalAnalysisResults}.
	 *
	 * @param projectStorageSystem the storage system of the project, from which to read the internally stored data.
	 */
	public ExternalAnalysisImportInfos migrate(ProjectStorageSystem projectStorageSystem) throws StorageException {
		return migrate(readInternallyStoredData(projectStorageSystem));
	}

	private ExternalAnalysisImportInfos migrate(List<InternallyStoredExternalAnalysisData> internallyStoredData) {
		LOGGER.trace("Migrating internally stored data for partition '{}' and commit '{}'.", partition, commit);
		// Migrators must be loaded before collecting for each path, so that a type name seen first
		// at this path gets its migrator in time.
		for (var data : internallyStoredData) {

			var currentPath = data.path();
			var resultsForCurrentPath = data.results();

			// Get the migrators for the current type names
			loadMigratorsForResults(resultsForCurrentPath);
			LOGGER.trace("Using migrators: {}", migrators);

			// For each type, append the results
			for (IExternalAnalysisResultsMigrator migrator : migrators.values()) {
				try {
					// Every migrator in the map is called, including ones loaded for earlier paths
					// whose type names may not occur in this path's results.
					migrator.collectResults(resultsForCurrentPath, currentPath);
				} catch (StorageBackendMigrationException e) {
					// A failure only skips this migrator for this path; other migrators and later
					// paths still run.
					LOGGER.error("Unable to migrate partition {} in commit {}", partition, commit, e);
				}
			}
		}

		var importInfos = new ExternalAnalysisImportInfos();
		// After appending all results, migrate them
		migrators.values().forEach(migrator -> {
			try {
				// Runs once per migrator after all paths have been collected; a failure drops only
				// that migrator's output.
				importInfos.addAll(migrator.getMigratedData());
			} catch (StorageBackendMigrationException e) {
				LOGGER.error("Unable to migrate partition {} in commit {}", partition, commit, e);
			}
		});
		return importInfos;
	}

	private void loadMigratorsForResults(ExternalAnalysisResults results) {
		// Only classes not yet in the map are added, so the first instance of each class keeps its
		// collected state.
		var newMigrators = ExternalAnalysisResultsMigratorProvider.getMigratorsFor(results.getCanonicalTypeNames());
		for (IExternalAnalysisResultsMigrator migrator : newMigrators) {
			if (!migrators.containsKey(migrator.getClass())) {
				migrators.put(migrator.getClass(), migrator);
			}
		}
	}

	private List<InternallyStoredExternalAnalysisData> readInternallyStoredData(
			ProjectStorageSystem projectStorageSystem
	) throws StorageException {
		var externalAnalysisUploadIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisUploadIndex.class, null);
		var commitInfo = externalAnalysisUploadIndex
				.getCommitInfo(commit)
				.orElseThrow();
		var allElementPaths = commitInfo.getContainedFilePaths();
		var analysisResults = externalAnalysisUploadIndex.getAnalysisResults(commitInfo, allElementPaths);
		var internallyStoredData = new ArrayList<InternallyStoredExternalAnalysisData>();
		// Paths and results are paired by position in their iteration order.
		CollectionUtils.forEach(
				allElementPaths,
				analysisResults,
				(path, result) -> internallyStoredData.add(new InternallyStoredExternalAnalysisData(path, result))
		);
		return internallyStoredData;
	}

	/**
	 * Pairs a stored file path with the results read for it.
	 */
	private record InternallyStoredExternalAnalysisData(String path, ExternalAnalysisResults results) {
	}
}
