/*
 * Wraps the ProbeCoverageInfo of an external analysis, which getData returns unchanged.
 */
package com.melnevo.index.external.result;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultProbeCoverage extends ExternalAnalysisResult<ProbeCoverageInfo> {

	private static final long serialVersionUID = 1;

	/** The associated {@link ProbeCoverageInfo} containing all coverage data. */
	private ProbeCoverageInfo coverageProbeInfo;

	/**
	 * The coverage info is stored as passed, with no copy and no null check, so the caller keeps
	 * sharing it.
	 */
	public ExternalAnalysisResultProbeCoverage(ProbeCoverageInfo coverageProbeInfo) {
		this.coverageProbeInfo = coverageProbeInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ProbeCoverageInfo getData() {
		return coverageProbeInfo;
	}
}
