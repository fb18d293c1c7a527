/*
 * Turns a stored Simulink code generation result into a trace import info bound to the report's
 * uniform path. getMigratedType returns the same result class that the generic parameter fixes for
 * convert.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultSimulinkCodeGeneration;

/** Migrates {@link ExternalAnalysisResultSimulinkCodeGeneration} to {@link ExternalAnalysisSimulinkCodeGenerationTraceInfo}. */
public class SimulinkCodeGenerationMigrator
		extends ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultSimulinkCodeGeneration> {
	@Override
	protected ExternalAnalysisSimulinkCodeGenerationTraceInfo convert(
			ExternalAnalysisResultSimulinkCodeGeneration deserialized, String reportUniformPath) throws Exception {
		// Only the path and the data are passed on. Unlike the multi-file range coverage migrator,
		// no partial-report flag is read from the result.
		return new ExternalAnalysisSimulinkCodeGenerationTraceInfo(reportUniformPath, deserialized.getData());
	}

	@Override
	protected Class<ExternalAnalysisResultSimulinkCodeGeneration> getMigratedType() {
		return ExternalAnalysisResultSimulinkCodeGeneration.class;
	}
}
