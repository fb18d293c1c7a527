/*
 * Wraps probe-based coverage data for one uniform path as a Jackson-serializable import info. The
 * constructor stores the coverage object as given, getData returns it, and createAnalysisResult
 * passes that same object to the probe coverage result. Equality and hashing combine the base
 * class state with the coverage data.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;

import java.util.Objects;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Import info containing coverage collected based on test probes.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoProbeCoverage extends ExternalAnalysisImportInfo<ProbeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/**
	 * The JSON name is written literally here and again on the constructor parameter, so renaming
	 * it means changing both places to keep reading and writing symmetric.
	 */
	@JsonProperty("coverageProbeInfo")
	private final ProbeCoverageInfo coverageProbeInfo;

	@JsonCreator
	public ExternalAnalysisImportInfoProbeCoverage(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("coverageProbeInfo") ProbeCoverageInfo coverageProbeInfo) {
		super(uniformPath);
		// Kept without copying, so getData and the created result refer to this same object.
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

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.PROBE_COVERAGE;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// The class is final, so only this exact type passes; null fails the check and returns
		// false.
		if (!(o instanceof ExternalAnalysisImportInfoProbeCoverage that)) {
			return false;
		}
		return super.equals(that) && Objects.equals(coverageProbeInfo, that.coverageProbeInfo);
	}

	@Override
	public int hashCode() {
		// Combines the base class hash with the coverage data, consistent with equals using the
		// same two parts.
		return Objects.hash(super.hashCode(), coverageProbeInfo);
	}
}
