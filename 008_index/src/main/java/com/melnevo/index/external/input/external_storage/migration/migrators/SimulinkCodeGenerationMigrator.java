/*
 * Converts Simulink code generation results into trace infos by implementing the two hooks of its
 * base class: convert builds one trace info per result, and getMigratedType names the result class
 * handled.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultSimulinkCodeGeneration;

/**
 * Migrates {@link ExternalAnalysisResultSimulinkCodeGeneration} results to
 * {@link ExternalAnalysisSimulinkCodeGenerationTraceInfo}s.
 */
class SimulinkCodeGenerationMigrator extends ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultSimulinkCodeGeneration> {

	@Override
	protected ExternalAnalysisSimulinkCodeGenerationTraceInfo convert(
			ExternalAnalysisResultSimulinkCodeGeneration result, String path) throws Exception {
		// The uniform path given by the caller becomes the trace info's path, and the result's
		// data is passed along unchanged.
		return new ExternalAnalysisSimulinkCodeGenerationTraceInfo(path, result.getData());
	}

	@Override
	protected Class<ExternalAnalysisResultSimulinkCodeGeneration> getMigratedType() {
		return ExternalAnalysisResultSimulinkCodeGeneration.class;
	}

}
