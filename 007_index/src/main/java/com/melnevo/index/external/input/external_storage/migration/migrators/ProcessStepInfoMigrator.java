/*
 * Moves a stored process step info result over to its import info counterpart. The base migrator
 * chooses results by getMigratedType and hands each one, with its path, to convert.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProcessStepInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultProcessStepInfo;

/**
 * Migrates {@link ExternalAnalysisResultProcessStepInfo} to {@link ExternalAnalysisImportInfoProcessStepInfo}
 */
class ProcessStepInfoMigrator
		extends ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultProcessStepInfo> {

	@Override
	protected ExternalAnalysisImportInfoProcessStepInfo convert(ExternalAnalysisResultProcessStepInfo result,
			String path) {
		// The given path becomes the uniform path, which the import info's superclass interns and
		// checks for null.
		return new ExternalAnalysisImportInfoProcessStepInfo(path, result.getData());
	}

	@Override
	protected Class<ExternalAnalysisResultProcessStepInfo> getMigratedType() {
		return ExternalAnalysisResultProcessStepInfo.class;
	}
}
