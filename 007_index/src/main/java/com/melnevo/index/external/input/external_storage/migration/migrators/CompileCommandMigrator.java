/*
 * Fits compile-command results into the shared preparsed-report migration. The base class selects
 * results by the type this class reports, calls convert once for each of them, and turns each
 * import info into pretty-printed JSON.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;

/**
 * Responsible for migrating Tiger-Team results of type {@link ExternalAnalysisResultCompileCommand}.
 */
class CompileCommandMigrator extends
		ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultCompileCommand> {

	@Override
	protected ExternalAnalysisImportInfoCompilationCommand convert(
			ExternalAnalysisResultCompileCommand result, String path
	) {
		// The result's data is passed on unchanged, and the given path becomes the import info's
		// path.
		return new ExternalAnalysisImportInfoCompilationCommand(path, result.getData());
	}

	@Override
	protected Class<ExternalAnalysisResultCompileCommand> getMigratedType() {
		return ExternalAnalysisResultCompileCommand.class;
	}

}
