package com.melnevo.index.migration.v123_compile_commands;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48LineCoverageInfo;

/**
 * Result object that wraps {@link V48LineCoverageInfo}.
 *
 */
public class V123ExternalAnalysisResultLineCoverage extends V123ExternalAnalysisResult<V48LineCoverageInfo> {

    /** Version ID for serialization. */
    private static final long serialVersionUID = 1;

    /**
     * Always a fresh, empty coverage info; the constructor argument is ignored.
     */
    private final V48LineCoverageInfo lineCoverage = new V48LineCoverageInfo();

    /**
     * Constructor
     */
    public V123ExternalAnalysisResultLineCoverage(V48LineCoverageInfo lineCoverage) {
    }

    /** {@inheritDoc} */
    @Override
    public V48LineCoverageInfo getData() {
        return lineCoverage;
    }

    /**
     * Returns a new {@link V123ExternalAnalysisResultLineCoverage} with empty coverage
     */
    public V123ExternalAnalysisResultLineCoverage mergeCoverage(V123ExternalAnalysisResultLineCoverage lineCoverageResult) {
        // The argument is ignored, and the result always holds empty coverage.
        return new V123ExternalAnalysisResultLineCoverage(new V48LineCoverageInfo());
    }
}
