/*
 * Wraps a ProbeCoverageInfo under a given uniform path and turns it into an
 * ExternalAnalysisResultProbeCoverage on request; getData and createAnalysisResult both use the
 * stored object itself.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents probe coverage attached to additional uniform path. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoProbeCoverage extends ExternalAnalysisImportInfo<ProbeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	@JsonProperty("coverageProbeInfo")
	private final ProbeCoverageInfo coverageProbeInfo;

	/**
	 * Unlike the other import infos in this package, this constructor has no Jackson annotations;
	 * only the field carries a JSON property name.
	 */
	public ExternalAnalysisImportInfoProbeCoverage(String uniformPath, ProbeCoverageInfo coverageProbeInfo) {
        super(uniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
	}

	@Override
	public ProbeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	@Override
	public ExternalAnalysisResultProbeCoverage createAnalysisResult() {
		return new ExternalAnalysisResultProbeCoverage(coverageProbeInfo);
	}
}
