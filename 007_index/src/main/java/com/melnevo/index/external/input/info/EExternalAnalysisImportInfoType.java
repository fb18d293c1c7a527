/*
 * Lists the kinds of pre-parsed import info and pairs each kind with two things: the concrete info
 * class that carries its data, and the broader external analysis result type it counts as. The
 * mapping is many-to-one. EXECUTION_UNIT and TEST_EXECUTION both map to TEST_RESULTS, and
 * LINE_COVERAGE and MULTI_FILE_RANGE_COVERAGE both map to TEST_COVERAGE. METRIC_SCHEMA_CHANGE,
 * REPORT and SIMULINK_CODE_GENERATION_TRACE_INFO all map to OTHER, so a result type alone cannot
 * be turned back into a single kind.
 */
package com.melnevo.index.external.input.info;

import com.melnevo.index.external.status.EExternalAnalysisResultType;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * DO NO REMOVE ENTRIES FROM THIS ENUM IN ORDER TO ACHIEVE BACKWARD
 * COMPATIBILITY (JSON SERIALIZATION)!
 */
@IndexValueClass
@NullMarked
public enum EExternalAnalysisImportInfoType {

	COMPILATION_COMMAND(
			ExternalAnalysisImportInfoCompilationCommand.class, EExternalAnalysisResultType.COMPILATION_COMMANDS
	), DEPENDENCY_INFO(ExternalAnalysisImportInfoDependencyInfo.class, EExternalAnalysisResultType.DEPENDENCIES),
	EXECUTION_UNIT(ExternalAnalysisImportInfoExecutionUnit.class, EExternalAnalysisResultType.TEST_RESULTS),
	FINDINGS(ExternalAnalysisImportInfoFindings.class, EExternalAnalysisResultType.FINDINGS),
	ISSUES(ExternalAnalysisImportInfoIssues.class, EExternalAnalysisResultType.ISSUES),
	LINE_COVERAGE(ExternalAnalysisImportInfoLineCoverage.class, EExternalAnalysisResultType.TEST_COVERAGE),
	METRICS(ExternalAnalysisImportInfoMetrics.class, EExternalAnalysisResultType.METRICS),
	METRIC_SCHEMA_CHANGE(ExternalAnalysisImportInfoMetricSchemaChange.class, EExternalAnalysisResultType.OTHER),
	MULTI_FILE_RANGE_COVERAGE(
			ExternalAnalysisImportInfoMultiFileRangeCoverage.class, EExternalAnalysisResultType.TEST_COVERAGE
	), // TEST_COVERAGE can have a range information, but does not have to
	PROBE_COVERAGE(ExternalAnalysisImportInfoProbeCoverage.class, EExternalAnalysisResultType.PROBE_COVERAGE),
	PROCESS_STEP_INFO(ExternalAnalysisImportInfoProcessStepInfo.class, EExternalAnalysisResultType.NON_CODE),
	REPORT(ExternalAnalysisImportInfoReport.class, EExternalAnalysisResultType.OTHER),
	SPEC_ITEMS(ExternalAnalysisImportInfoSpecItems.class, EExternalAnalysisResultType.SPECIFICATION_ITEMS),
	TEST_EXECUTION(
			ExternalAnalysisImportInfoTestExecution.class, EExternalAnalysisResultType.TEST_RESULTS),
	/**
	 * This is the info class that SimulinkCodeGenerationMigrator produces; it has no dedicated
	 * result type and is grouped under OTHER.
	 */
	SIMULINK_CODE_GENERATION_TRACE_INFO(
			ExternalAnalysisSimulinkCodeGenerationTraceInfo.class, EExternalAnalysisResultType.OTHER);

	/**
	 * The bound restricts this to ExternalAnalysisImportInfo subtypes, so looking up a kind always
	 * yields a class with the common info contract.
	 */
	public final Class<? extends ExternalAnalysisImportInfo<?>> importInfoClass;
	/**
	 * Several constants share this value, so it groups kinds rather than identifying one.
	 */
	public final EExternalAnalysisResultType externalAnalysisResultType;

	EExternalAnalysisImportInfoType(
			Class<? extends ExternalAnalysisImportInfo<?>> importInfoClass,
			EExternalAnalysisResultType externalAnalysisResultType) {
		this.importInfoClass = importInfoClass;
		this.externalAnalysisResultType = externalAnalysisResultType;
	}
}
