/*
 * Lets the preparsed-report base migrate execution-unit results. Each result of the type returned
 * below is converted here and then written out as its own preparsed JSON report.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoExecutionUnit;
import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;

/**
 * Responsible for migrating test-execution units.
 */
class ExecutionUnitMigrator extends
		ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultExecutionUnit> {

	@Override
	protected ExternalAnalysisImportInfoExecutionUnit convert(
			ExternalAnalysisResultExecutionUnit result, String path
	) {
		// The data is carried over unchanged, together with the given path.
		return new ExternalAnalysisImportInfoExecutionUnit(path, result.getData());
	}

	@Override
	protected Class<ExternalAnalysisResultExecutionUnit> getMigratedType() {
		return ExternalAnalysisResultExecutionUnit.class;
	}

}
