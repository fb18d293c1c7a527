/*
 * Keeps line-based coverage for a file and produces a line coverage analysis result. Coverage can
 * be reshaped in place with an arbitrary line adjuster. As an ILineAdjustable, it is also passed
 * the current line info by the base's createAdjustedAnalysisResult, which uses only the file's
 * line count. The size estimate adds the coverage's own estimate to the base one.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;

import com.melnevo.core.findings.ILineAdjuster;
import com.melnevo.core.findings.SimpleValidLinesFilter;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Allows storing line based coverage within the index. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoLineCoverage extends ExternalAnalysisImportInfo<LineCoverageInfo>
		implements ILineAdjustable {

	private static final long serialVersionUID = 1L;

	private static final String LINE_COVERAGE_PROPERTY = "lineCoverage";

	@JsonProperty(LINE_COVERAGE_PROPERTY)
	private LineCoverageInfo lineCoverage;

	@JsonCreator
	public ExternalAnalysisImportInfoLineCoverage(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(LINE_COVERAGE_PROPERTY) LineCoverageInfo lineCoverage) {
		super(uniformPath);
		this.lineCoverage = lineCoverage;
	}

	/**
	 * Adjusts coverage positions if file content differs.
	 */
	public void adjustCoverage(ILineAdjuster adjuster, String uniformPath) {
		// The stored coverage is replaced by the outcome of the adjustment. A description naming
		// the file is passed along with it.
		lineCoverage = TestCoverageUtils
				.adjustCoverageInfo(lineCoverage, adjuster, "Performing coverage line adjustment in file \"" + uniformPath
						+ "\"");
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
	public long getEstimatedSizeBytes() {
		// Adds the coverage's estimate to the base one: 32 plus the partition and report path
		// lengths. For example, coverage at 1000, partition "p1" and a 10-character report path
		// give 1000 + 32 + 2 + 10 = 1044.
		return lineCoverage.getEstimatedSizeBytes() + super.getEstimatedSizeBytes();
	}

	/**
	 * Reached from the base class after it checks that lineInfo is non-null. Only lineInfo's line
	 * count is used.
	 */
	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(TokenElementLineInfo lineInfo, String uniformPath) {
		// The filter is built from the current line count alone, so no text comparison takes place
		// here.
		ILineAdjuster locationAdjuster = new SimpleValidLinesFilter(lineInfo.getLineCount());
		// Unlike adjustCoverage, this leaves the lineCoverage field unassigned and puts the
		// adjusted coverage into the new result only.
		return new ExternalAnalysisResultLineCoverage(
				TestCoverageUtils.adjustCoverageInfo(lineCoverage, locationAdjuster,
						"Adjust line based coverage for file \"" + uniformPath + "\""));
	}
}
