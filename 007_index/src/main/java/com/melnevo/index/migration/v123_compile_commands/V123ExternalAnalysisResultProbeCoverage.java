/*
 * Analysis result wrapping a V48ProbeCoverageInfo. The constructor stores the given info, and
 * getData returns it unchanged.
 */
package com.melnevo.index.migration.v123_compile_commands;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ProbeCoverageInfo;

/**
 * Result object that wraps {@link V48ProbeCoverageInfo}.
 *
 */
public class V123ExternalAnalysisResultProbeCoverage extends V123ExternalAnalysisResult<V48ProbeCoverageInfo> {

    /** Version ID for serialization. */
    private static final long serialVersionUID = 1;

    /**
     * Holds the very reference given to the constructor, since the info is not copied; any later
     * change the caller makes to that object is visible through getData.
     */
    private V48ProbeCoverageInfo coverageProbeInfo;

    /**
     * Constructor
     */
    public V123ExternalAnalysisResultProbeCoverage(V48ProbeCoverageInfo coverageProbeInfo) {
        this.coverageProbeInfo = coverageProbeInfo;
    }

    @Override
    public V48ProbeCoverageInfo getData() {
        return coverageProbeInfo;
    }
}
