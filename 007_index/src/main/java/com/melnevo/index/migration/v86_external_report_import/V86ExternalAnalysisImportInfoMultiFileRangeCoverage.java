/*
 * Import info whose uniform path names a test, with coverage info holding a timestamp and line
 * range lists keyed by the uniform paths of covered files.
 */
package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78MultiFileRangeCoverageInfo;

/**
 * Upload data for multi-file line coverage occurring during a test run.
 */
public class V86ExternalAnalysisImportInfoMultiFileRangeCoverage
		extends V86ExternalAnalysisImportInfo<MigratedV78MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	private final MigratedV78MultiFileRangeCoverageInfo coverageProbeInfo;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoMultiFileRangeCoverage(String testUniformPath,
			MigratedV78MultiFileRangeCoverageInfo coverageProbeInfo) {
		// The test's path, not a covered file's path, becomes this info's uniform path.
		super(testUniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
	}
}
