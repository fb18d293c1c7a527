/*
 * Holds line coverage for one source file as an import info that Jackson builds through the
 * annotated constructor and writes through the annotated field. It turns that coverage into a line
 * coverage analysis result. The coverage field is not final: adjustCoverage replaces it with the
 * output of TestCoverageUtils.adjustCoverageInfo, so later calls to getData, createAnalysisResult,
 * equals and hashCode see the adjusted value. createAdjustedAnalysisResult also adjusts, but
 * against a line count and without reassigning the field.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;

import java.util.Objects;

import org.solmerio.engine.commons.findings.location.ILineAdjuster;
import org.solmerio.engine.commons.findings.location.SimpleValidLinesFilter;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Import info for line coverage of a source file.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoLineCoverage extends ExternalAnalysisImportInfo<LineCoverageInfo> implements
		ILineAdjustable {

	private static final long serialVersionUID = 1L;

	/**
	 * The same constant names the JSON property on the field and on the constructor parameter, so
	 * serialization and deserialization always use the same key.
	 */
	private static final String LINE_COVERAGE_PROPERTY = "lineCoverage";

	@JsonProperty(LINE_COVERAGE_PROPERTY)
	private LineCoverageInfo lineCoverage;

	@JsonCreator
	public ExternalAnalysisImportInfoLineCoverage(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(LINE_COVERAGE_PROPERTY) LineCoverageInfo lineCoverage) {
		super(uniformPath);
		this.lineCoverage = lineCoverage;
	}

	/**
	 * Reassigns the stored coverage, so anything read from this info after the call reflects the
	 * adjustment. The uniform path is used only in the message string passed along.
	 */
	public void adjustCoverage(ILineAdjuster adjuster, String uniformPath) {
		lineCoverage = TestCoverageUtils.adjustCoverageInfo(
				lineCoverage,
				adjuster,
				"Performing coverage line adjustment in file \"" + uniformPath + "\"");
	}

	@Override
	public LineCoverageInfo getData() {
		return lineCoverage;
	}

	@Override
	public ExternalAnalysisResultLineCoverage createAnalysisResult() {
		return new ExternalAnalysisResultLineCoverage(lineCoverage);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.LINE_COVERAGE;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// The class is final, so the pattern match accepts only this exact type; a null argument
		// fails it and yields false.
		if (!(o instanceof ExternalAnalysisImportInfoLineCoverage that)) {
			return false;
		}
		return super.equals(that) && Objects.equals(lineCoverage, that.lineCoverage);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), lineCoverage);
	}

	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(Integer lineCount, String uniformPath) {
		// The filter is built from the given line count, and the adjusted coverage goes only into
		// the returned result; unlike adjustCoverage, the field is not reassigned here.
		ILineAdjuster locationAdjuster = new SimpleValidLinesFilter(lineCount);
		return new ExternalAnalysisResultLineCoverage(
				TestCoverageUtils.adjustCoverageInfo(
						lineCoverage,
						locationAdjuster,
						"Adjust line based coverage for file \"" + uniformPath + "\""));
	}
}
