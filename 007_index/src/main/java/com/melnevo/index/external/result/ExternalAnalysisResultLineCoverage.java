package com.melnevo.index.external.result;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultLineCoverage extends ExternalAnalysisResult<LineCoverageInfo> {

	private static final long serialVersionUID = 1;

	/** The associated {@link LineCoverageInfo} containing all coverage data. */
	private final LineCoverageInfo lineCoverage;

	public ExternalAnalysisResultLineCoverage(LineCoverageInfo lineCoverage) {
		// Commit timestamps are dropped on construction, so every stored instance lacks them
		// whatever the input held.
		this.lineCoverage = lineCoverage.copyWithoutCommitTimestamps();
	}

	/** {@inheritDoc} */
	@Override
	public LineCoverageInfo getData() {
		return lineCoverage;
	}

	/**
	 * Merges the {@link LineCoverageInfo} of the given {@code lineCoverageResult} into the current result. Returns a new
	 * {@link ExternalAnalysisResultLineCoverage} containing the merge result and leaves the current
	 * {@link ExternalAnalysisResultLineCoverage} untouched.
	 *
	 * @see LineCoverageInfo#addAll(LineCoverageInfo)
	 */
	public ExternalAnalysisResultLineCoverage mergeCoverage(ExternalAnalysisResultLineCoverage lineCoverageResult) {
		// Works on a copy, so neither this result nor the argument is changed by the merge.
		LineCoverageInfo mergedLineCoverage = lineCoverage.copyWithoutCommitTimestamps();
		mergedLineCoverage.addAll(lineCoverageResult.getData());
		return new ExternalAnalysisResultLineCoverage(mergedLineCoverage);
	}
}
