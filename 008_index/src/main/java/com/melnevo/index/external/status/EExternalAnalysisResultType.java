/*
 * Groups the concrete result classes into categories with display names. The static block fills a
 * class-to-category registry once, when the enum is initialized, and forResultClass looks a class
 * up in it. Several classes share a category: two each for test results, test coverage and meta
 * data. The lookup matches the exact class object, so a subclass of a registered result class
 * finds nothing unless it is registered itself.
 */
package com.melnevo.index.external.status;

import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.external.result.ExternalAnalysisResultDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.external.result.ExternalAnalysisResultIssues;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultMetricSchemaChange;
import com.melnevo.index.external.result.ExternalAnalysisResultMetrics;
import com.melnevo.index.external.result.ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProcessStepInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultSimulinkCodeGeneration;
import com.melnevo.index.external.result.ExternalAnalysisResultSpecItems;
import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Types of {@link ExternalAnalysisResults} are used for pre-processing them in the context of storing them */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EExternalAnalysisResultType {

	/** {@link ExternalAnalysisResultFindings} */
	FINDINGS("Findings"),

	/** {@link ExternalAnalysisResultMetrics} */
	METRICS("Metrics"),

	/** {@link ExternalAnalysisResultProcessStepInfo}*/
	NON_CODE("Custom Artifacts Data"),

	/** {@link ExternalAnalysisResultMultiFileRangeCoverage} or {@link ExternalAnalysisResultLineCoverage} */
	TEST_COVERAGE("Test Coverage"),

	/** {@link ExternalAnalysisResultTestExecution} or {@link ExternalAnalysisResultExecutionUnit}*/
	TEST_RESULTS("Test Results"),

	/** {@link ExternalAnalysisResultProbeCoverage} */
	PROBE_COVERAGE("Probe Coverage"),

	/** {@link ExternalAnalysisResultDependencyInfo}*/
	DEPENDENCIES("Dependencies"),

	/** {@link ExternalAnalysisResultIssues}*/
	ISSUES("Issues"),

	/** {@link ExternalAnalysisResultSpecItems}*/
	SPECIFICATION_ITEMS("Specification Items"),

	/** {@link ExternalAnalysisResultCompileCommand}*/
	COMPILATION_COMMANDS("Compilation Commands"),

	/** {@link ExternalAnalysisResultMetricSchemaChange} or {@link ExternalAnalysisResultSimulinkCodeGeneration}*/
	OTHER("Meta Data");

	/** Types of results that upload coverage. */
	public static final Set<EExternalAnalysisResultType> TEST_COVERAGE_UPLOAD_TYPES = EnumSet.of(PROBE_COVERAGE,
			TEST_COVERAGE);

	/**
	 * Label for display, which can differ from the constant name: NON_CODE reads "Custom Artifacts
	 * Data" and OTHER reads "Meta Data".
	 */
	private final String readableName;

	EExternalAnalysisResultType(String readableName) {
		this.readableName = readableName;
	}

	public String getReadableName() {
		return readableName;
	}

	/**
	 * Must stay declared above the static block: enum statics initialize in textual order after
	 * the constants, so moving it below would leave the map null when registerMapping runs.
	 */
	private static final Map<Class<? extends ExternalAnalysisResult<?>>, EExternalAnalysisResultType> RESULT_TO_TYPE_MAPPING = new HashMap<>();

	static {
		// Execution units and test executions both fall under TEST_RESULTS, so forResultClass
		// cannot tell them apart by category.
		registerMapping(ExternalAnalysisResultExecutionUnit.class, TEST_RESULTS);
		registerMapping(ExternalAnalysisResultTestExecution.class, TEST_RESULTS);
		registerMapping(ExternalAnalysisResultMultiFileRangeCoverage.class, TEST_COVERAGE);
		registerMapping(ExternalAnalysisResultLineCoverage.class, TEST_COVERAGE);
		// Probe coverage has its own category apart from TEST_COVERAGE; TEST_COVERAGE_UPLOAD_TYPES
		// joins the two when all coverage uploads are wanted.
		registerMapping(ExternalAnalysisResultProbeCoverage.class, PROBE_COVERAGE);
		registerMapping(ExternalAnalysisResultProcessStepInfo.class, NON_CODE);
		registerMapping(ExternalAnalysisResultIssues.class, ISSUES);
		registerMapping(ExternalAnalysisResultSpecItems.class, SPECIFICATION_ITEMS);
		registerMapping(ExternalAnalysisResultSimulinkCodeGeneration.class, OTHER);
		registerMapping(ExternalAnalysisResultFindings.class, FINDINGS);
		registerMapping(ExternalAnalysisResultDependencyInfo.class, DEPENDENCIES);
		registerMapping(ExternalAnalysisResultMetrics.class, METRICS);
		registerMapping(ExternalAnalysisResultCompileCommand.class, COMPILATION_COMMANDS);
		// The second class mapped to OTHER, beside Simulink code generation.
		registerMapping(ExternalAnalysisResultMetricSchemaChange.class, OTHER);
	}

	private static void registerMapping(Class<? extends ExternalAnalysisResult<?>> resultClass,
			EExternalAnalysisResultType resultType) {
		// A class registered twice keeps only its last category, as HashMap.put replaces the
		// earlier value.
		RESULT_TO_TYPE_MAPPING.put(resultClass, resultType);
	}

	/**
	 * Takes a raw class so callers can pass result.getClass() directly; for example
	 * ExternalAnalysisResultFindings.class yields FINDINGS.
	 */
	public static EExternalAnalysisResultType forResultClass(Class<? extends ExternalAnalysisResult> resultClass) {
		EExternalAnalysisResultType resultType = RESULT_TO_TYPE_MAPPING.get(resultClass);
		// An unregistered class gives null from the map and fails this check, with a message
		// naming the class.
		CCSMAssert.isNotNull(resultType, () -> "No result type defined for " + resultClass.getName() + "!");
		return resultType;
	}
}
