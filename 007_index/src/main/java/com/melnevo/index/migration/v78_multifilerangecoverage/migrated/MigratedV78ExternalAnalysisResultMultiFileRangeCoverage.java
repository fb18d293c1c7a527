/*
 * Wraps multi-file range coverage info, a timestamp plus line range lists per file, as an external
 * analysis result held in a public final field assigned once by the constructor.
 */
package com.melnevo.index.migration.v78_multifilerangecoverage.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * Line coverage wrapper.
 */
public class MigratedV78ExternalAnalysisResultMultiFileRangeCoverage
		extends MigratedV48ExternalAnalysisResult<MigratedV78MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** Coverage info object. */
	public final MigratedV78MultiFileRangeCoverageInfo coverageInfo;

	/** Constructor */
	public MigratedV78ExternalAnalysisResultMultiFileRangeCoverage(MigratedV78MultiFileRangeCoverageInfo coverageInfo) {
		this.coverageInfo = coverageInfo;
	}

	@Override
	public MigratedV78MultiFileRangeCoverageInfo getData() {
		return null;
	}
}
