/*
 * Names the kinds of external analysis result a commit can hold and maps fully qualified result
 * class names to them, which the v126 migrator uses to classify each stored value from the class
 * names in its serialized form. Several names share one kind: two map to TEST_RESULTS, two to
 * TEST_COVERAGE and two to OTHER. A name missing from the map gives null from get, so callers have
 * to skip it.
 */
package com.melnevo.index.migration.v126_commit_types.migrated;

import java.util.HashMap;
import java.util.Map;

/**
 * The known types of external analysis result
 */
public enum V126EExternalAnalysisResultType {

    /**
     * An EnumSet of these constants iterates in this declaration order, whatever order the types
     * were added in.
     */
    FINDINGS, METRICS, NON_CODE, TEST_COVERAGE, TEST_RESULTS, PROBE_COVERAGE, DEPENDENCIES, ISSUES, SPECIFICATION_ITEMS, COMPILATION_COMMANDS, OTHER;

    /** Mapping between an external analysis result name and its type. */
    public static final Map<String, V126EExternalAnalysisResultType> RESULT_TO_TYPE_MAPPING;

    static {
        // Filled once when the class initializes, before any lookup can run, so the migrator
        // always sees the complete table.
        RESULT_TO_TYPE_MAPPING = new HashMap<>();

        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultExecutionUnit",
                TEST_RESULTS);
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
                TEST_RESULTS);
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
                TEST_COVERAGE);
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage",
                TEST_COVERAGE);
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage",
                PROBE_COVERAGE);
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo",
                NON_CODE);
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultIssues", ISSUES);
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultSpecItems",
                SPECIFICATION_ITEMS);
        // Code generation and metric schema changes have no kind of their own and fall into OTHER,
        // like the metric schema entry below.
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultSimulinkCodeGeneration",
                OTHER);

        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings",
                FINDINGS);
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo", DEPENDENCIES);
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics",
                METRICS);

        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultCompileCommand",
                COMPILATION_COMMANDS);
        RESULT_TO_TYPE_MAPPING.put(
                "org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange",
                OTHER);
    }
}
