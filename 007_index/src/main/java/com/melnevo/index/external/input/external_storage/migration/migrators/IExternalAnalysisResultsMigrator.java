package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationException;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.Set;

/**
 * Interface for migrating storage-backend data stored as {@link ExternalAnalysisResults}.
 */
public interface IExternalAnalysisResultsMigrator {

	/**
	 * Migrates the provided persisted results into tiger-team {@link ExternalAnalysisImportInfos}.
	 *
	 * @param resultsToMigrate The results that are to be migrated. Can contain results of types not handled by this
	 *                         migrator.
	 * @throws StorageBackendMigrationException in case the result can not be migrated.
	 */
	ExternalAnalysisImportInfos migrate(ExternalAnalysisResults resultsToMigrate, String path)
			throws StorageBackendMigrationException;

	/**
	 * @return the types of analysis results that can be handled by this migrator.
	 */
	Set<Class<? extends ExternalAnalysisResult<?>>> getHandledTypes();

}
