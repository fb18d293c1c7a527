package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationException;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.Set;

/**
 * Interface for several strategies to migrate {@link ExternalAnalysisResult}s of a storage backend to a new
 * {@link ExternalAnalysisImportInfos}.
 */
public interface IExternalAnalysisResultsMigrator {

	/**
	 * Collects the provided {@link ExternalAnalysisResults} as part of the migration process.
	 * The migration of these results will only later performed when calling {@link #getMigratedData()}.
	 *
	 * @param path the uniform path for which the results should be migrated.
	 */
	void collectResults(ExternalAnalysisResults resultsToMigrate, String path)
			throws StorageBackendMigrationException;

	/** Performs the migration of previously collected {@link ExternalAnalysisResult}s. */
	ExternalAnalysisImportInfos getMigratedData() throws StorageBackendMigrationException;

	/**
	 * Returns the set of {@link ExternalAnalysisResult} types this migrator can handle. This set is used to quickly
	 * check whether a certain migration is possible.
	 */
	Set<Class<? extends ExternalAnalysisResult<?>>> getHandledTypes();

}
