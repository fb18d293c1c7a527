/*
 * Import info attaching line coverage to one uniform path; the base constructor rejects a null
 * path with a NullPointerException and stores it interned through the string pool.
 */
package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48LineCoverageInfo;

public class V86ExternalAnalysisImportInfoLineCoverage extends V86ExternalAnalysisImportInfo<V48LineCoverageInfo> {
	private static final long serialVersionUID = 1L;

	/** The actual data */
	private V48LineCoverageInfo lineCoverage;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoLineCoverage(String uniformPath, V48LineCoverageInfo lineCoverage) {
		super(uniformPath);
		this.lineCoverage = lineCoverage;
	}
}
