package com.melnevo.index.migration.v123_compile_commands;

/**
 * Result object that wraps {@link V123MultiFileRangeCoverageInfo}.
 *
 */
public class V123ExternalAnalysisResultMultiFileRangeCoverage extends V123ExternalAnalysisResult<V123MultiFileRangeCoverageInfo> {

    private static final long serialVersionUID = 1;

    private V123MultiFileRangeCoverageInfo coverageInfo;

    /**
     * Distinguishes partial reports from full reports for the same coverage data.
     */
    private boolean partOfPartialReport;

    /**
     * Constructor
     */
    public V123ExternalAnalysisResultMultiFileRangeCoverage(V123MultiFileRangeCoverageInfo coverageInfo,
                                                            boolean partOfPartialReport) {
        this.coverageInfo = coverageInfo;
        this.partOfPartialReport = partOfPartialReport;
    }

    @Override
    public V123MultiFileRangeCoverageInfo getData() {
        return coverageInfo;
    }

    /**
     * True if this result is part of the partial report. False if its a normal full report.
     */
    public boolean isPartOfPartialReport() {
        return partOfPartialReport;
    }
}
