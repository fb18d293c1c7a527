/*
 * Import info attaching probe coverage to one uniform path; the base constructor null-checks and
 * interns the path, and the coverage object is stored as given.
 */
package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ProbeCoverageInfo;

/**
 * Upload data for probe coverage.
 */
public class V86ExternalAnalysisImportInfoProbeCoverage extends V86ExternalAnalysisImportInfo<V48ProbeCoverageInfo> {
	private static final long serialVersionUID = 1L;
	private final V48ProbeCoverageInfo coverageProbeInfo;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoProbeCoverage(String uniformPath, V48ProbeCoverageInfo coverageProbeInfo) {
		super(uniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
	}
}
