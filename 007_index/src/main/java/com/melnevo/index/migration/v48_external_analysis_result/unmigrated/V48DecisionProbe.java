package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.util.ArrayList;
import java.util.List;

/**
 * Probe to measure MC/DC branch coverage information.
 */
public class V48DecisionProbe extends V48CoverageProbeBase {

    /**
     * Keeps the serialized form stable; the two lists start empty rather than null when built
     * through this class.
     */
    private static final long serialVersionUID = 1L;

    /** Holds execution count for the true outcome of the decision. */
    private int trueExecutionCount;

    /** Holds execution count for the false outcome of the decision. */
    private int falseExecutionCount;

    /** List of all individual configurations that were covered */
    private List<V48DecisionProbeConfiguration> configurations = new ArrayList<>();

    /** List of McDcConditions that were encountered in the decision probe. */
    private List<V48McDcCondition> conditions = new ArrayList<>();
}
