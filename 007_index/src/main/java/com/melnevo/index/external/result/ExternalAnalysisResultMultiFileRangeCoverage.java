package com.melnevo.index.external.result;

import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An {@link ExternalAnalysisResult} (see {@link ExternalAnalysisResults}) that encapsulates a
 * {@link MultiFileRangeCoverageInfo}.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultMultiFileRangeCoverage
		extends ExternalAnalysisResult<MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	private final MultiFileRangeCoverageInfo coverageInfo;

	/**
	 * Set once at construction. It records whether the coverage belongs to only part of a larger
	 * report.
	 */
	private final boolean partOfPartialReport;

	/**
	 * @param partOfPartialReport
	 *            Toggles whether this result is part of a partial report. See also {@link #partOfPartialReport}.
	 */
	public ExternalAnalysisResultMultiFileRangeCoverage(MultiFileRangeCoverageInfo coverageInfo,
			boolean partOfPartialReport) {
		this.coverageInfo = coverageInfo;
		this.partOfPartialReport = partOfPartialReport;
	}

	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageInfo;
	}

	/**
	 * Whether this result is part of a partial report.
	 */
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}
}
