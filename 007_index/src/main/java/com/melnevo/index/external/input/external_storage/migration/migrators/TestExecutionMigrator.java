/*
 * Converts a stored test execution result into a test execution import info, using the same two
 * hooks of the migrator base as the sibling migrators.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;

/**
 * Migrates {@link ExternalAnalysisResultTestExecution} to {@link ExternalAnalysisImportInfoTestExecution}
 */
class TestExecutionMigrator
		extends ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultTestExecution> {

	@Override
	protected ExternalAnalysisImportInfoTestExecution convert(ExternalAnalysisResultTestExecution result, String path) {
		// The third constructor argument is fixed to false for every migrated result. Nothing is
		// read from the result for it.
		return new ExternalAnalysisImportInfoTestExecution(path, result.getData(), false);
	}

	@Override
	protected Class<ExternalAnalysisResultTestExecution> getMigratedType() {
		return ExternalAnalysisResultTestExecution.class;
	}
}
