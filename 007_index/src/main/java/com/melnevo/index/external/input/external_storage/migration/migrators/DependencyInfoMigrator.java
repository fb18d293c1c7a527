/*
 * Plugs dependency-info results into the preparsed-report migration. The base class selects
 * results of the type returned below, converts each one here and serializes it into its own
 * preparsed JSON report.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultDependencyInfo;

/**
 * Responsible for migrating Tiger-Team results of the type {@link ExternalAnalysisResultDependencyInfo}.
 */
class DependencyInfoMigrator extends
		ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultDependencyInfo> {

	@Override
	protected ExternalAnalysisImportInfoDependencyInfo convert(
			ExternalAnalysisResultDependencyInfo result, String path
	) {
		// The dependency data moves over as is, and the caller's path is attached to it.
		return new ExternalAnalysisImportInfoDependencyInfo(path, result.getData());
	}

	@Override
	protected Class<ExternalAnalysisResultDependencyInfo> getMigratedType() {
		return ExternalAnalysisResultDependencyInfo.class;
	}

}
