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

/**
 * The various data types that can be uploaded.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EExternalAnalysisResultType {

	/** Findings. */
	FINDINGS("Findings"),

	/** Metrics (e.g. todos). */
	METRICS("Metrics"),

	/**
	 * Custom artifact data.
	 */
	NON_CODE("Custom Artifacts Data"),

	/** Test coverage. */
	TEST_COVERAGE("Test Coverage"),

	/** Test results. */
	TEST_RESULTS("Test Results"),

	/** Code coverage from probes. */
	PROBE_COVERAGE("Probe Coverage"),

	/** Dependencies between two artifacts (e.g. classes) or Jar files */
	DEPENDENCIES("Dependencies"),

	/** Contains issues (non-code, security, etc). */
	ISSUES("Issues"),

	/** Specification items. */
	SPECIFICATION_ITEMS("Specification Items"),

	/** Compilation commands. */
	COMPILATION_COMMANDS("Compilation Commands"),

	/**
	 * Catch-all for all other types of results, e.g. schema changes or simulink.
	 */
	OTHER("Meta Data");

	/** Expected result types when uploading test coverage. */
	public static final Set<EExternalAnalysisResultType> TEST_COVERAGE_UPLOAD_TYPES = EnumSet.of(PROBE_COVERAGE,
			TEST_COVERAGE, TEST_RESULTS);

	/** Mapping of {@link ExternalAnalysisResult} classes to result types. */
	private static final Map<Class<? extends ExternalAnalysisResult>, EExternalAnalysisResultType> RESULT_TO_TYPE_MAPPING = new HashMap<>();

	static {
		// Each result class must be registered here, or forResultClass fails its assertion for
		// that class.
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultExecutionUnit.class, TEST_RESULTS);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultTestExecution.class, TEST_RESULTS);

		// Both the multi-file range and the line coverage results count as TEST_COVERAGE, separate
		// from PROBE_COVERAGE.
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultMultiFileRangeCoverage.class, TEST_COVERAGE);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultLineCoverage.class, TEST_COVERAGE);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultProbeCoverage.class, PROBE_COVERAGE);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultProcessStepInfo.class, NON_CODE);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultIssues.class, ISSUES);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultSpecItems.class, SPECIFICATION_ITEMS);
		// Simulink code generation and metric schema changes have no own type, so both fall under
		// OTHER, shown as "Meta Data".
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultSimulinkCodeGeneration.class, OTHER);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultFindings.class, FINDINGS);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultDependencyInfo.class, DEPENDENCIES);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultMetrics.class, METRICS);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultCompileCommand.class, COMPILATION_COMMANDS);
		RESULT_TO_TYPE_MAPPING.put(ExternalAnalysisResultMetricSchemaChange.class, OTHER);
	}

	/**
	 * Human-readable name of the result type
	 */
	private String readableName;

	/**
	 * Constructor.
	 */
	private EExternalAnalysisResultType(String readableName) {
		// The readable name is fixed per constant and is what getReadableName returns for display.
		this.readableName = readableName;
	}

	/** Returns human-readable name of the result type */
	public String getReadableName() {
		return this.readableName;
	}

	/**
	 * Returns the result type for the given result class. Asserts that a mapping is defined for the class.
	 */
	public static EExternalAnalysisResultType forResultClass(Class<? extends ExternalAnalysisResult> resultClass) {
		// The lookup matches the exact class only, so a subclass of a registered result class
		// finds no entry.
		EExternalAnalysisResultType resultType = RESULT_TO_TYPE_MAPPING.get(resultClass);
		// The message is built lazily by the supplier, only when the lookup found no type.
		CCSMAssert.isNotNull(resultType, () -> "No result type defined for " + resultClass.getName() + "!");
		return resultType;
	}
}
