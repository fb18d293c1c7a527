/*
 * Carries covered and coverable line ranges for several files, keyed by uniform path, under one
 * coverage unit path, plus flags for partial and method-accurate reports. Besides producing a
 * result, it lists every file path it mentions through getAdditionalUniformPaths. It can also
 * merge its ranges into a caller-owned map of LineCoverageInfo. For each covered file, the merge
 * adds the covered ranges first and the file's coverable lines second. The report timestamp and
 * method-accurate flag are used only for map entries the merge creates.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultMultiFileRangeCoverage;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Import info containing covered and coverable line ranges for multiple files.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoMultiFileRangeCoverage extends
		ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	private static final String COVERAGE_PROBE_INFO_PROPERTY = "coverageProbeInfo";

	private static final String PART_OF_PARTIAL_REPORT_PROPERTY = "partOfPartialReport";

	private static final String PART_OF_METHOD_ACCURATE_REPORT_PROPERTY = "partOfMethodAccurateReport";

	@JsonProperty(COVERAGE_PROBE_INFO_PROPERTY)
	private final MultiFileRangeCoverageInfo coverageProbeInfo;

	@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY)
	private final boolean partOfPartialReport;

	@JsonProperty(PART_OF_METHOD_ACCURATE_REPORT_PROPERTY)
	private final @Nullable Boolean partOfMethodAccurateReport;

	@JsonCreator
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(
			@JsonProperty("uniformPath") String coverageUnitUniformPath,
			@JsonProperty(COVERAGE_PROBE_INFO_PROPERTY) MultiFileRangeCoverageInfo coverageProbeInfo,
			@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY) boolean partOfPartialReport,
			@JsonProperty(PART_OF_METHOD_ACCURATE_REPORT_PROPERTY) boolean partOfMethodAccurateReport) {
		// This path names the coverage unit as a whole; the individual files appear only as keys
		// inside coverageProbeInfo.
		super(coverageUnitUniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
		this.partOfPartialReport = partOfPartialReport;
		this.partOfMethodAccurateReport = partOfMethodAccurateReport;
	}

	@Override
	public Set<String> getAdditionalUniformPaths() {
		// A new set each call holding the union of files with covered ranges and files with
		// coverable lines, so a file in both appears once: covered {A} and coverable {A, B} give
		// {A, B}.
		Set<String> additionalUniformPaths = new HashSet<>();
		additionalUniformPaths.addAll(coverageProbeInfo.getCoverage().keySet());
		additionalUniformPaths.addAll(coverageProbeInfo.getCoverableLines().keySet());
		return additionalUniformPaths;
	}

	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	@Override
	public ExternalAnalysisResultMultiFileRangeCoverage createAnalysisResult() {
		// Passes the stored Boolean as is, not the null-as-false reading from
		// isPartOfMethodAccurateReport.
		return new ExternalAnalysisResultMultiFileRangeCoverage(coverageProbeInfo, partOfPartialReport,
				partOfMethodAccurateReport);
	}

	private boolean isPartOfMethodAccurateReport() {
		// Null counts as false.
		return partOfMethodAccurateReport != null && partOfMethodAccurateReport;
	}

	/**
	 * Append the coverage contained in this import info to an existing map of line coverage. If there's already coverage
	 * for a file in the map, it will be augmented. Otherwise, new coverage will be added to the map.
	 */
	public void appendLineCoverageTo(Map<String, LineCoverageInfo> lineCoverageByUniformPath) {
		// Only files with covered ranges are visited; a file that appears only among the coverable
		// lines adds nothing to the map.
		for (Map.Entry<String, CompactLines> coveredRangesPerFile : coverageProbeInfo.getCoverage().entrySet()) {
			String uniformPath = coveredRangesPerFile.getKey();
			// An existing entry for the path is reused and extended in place. A missing one is
			// created with the report timestamp for both timestamp arguments and the
			// method-accurate flag. The caller's map is therefore modified.
			LineCoverageInfo lineCoverageInfo = lineCoverageByUniformPath.computeIfAbsent(
					uniformPath, s -> new LineCoverageInfo(
							coverageProbeInfo.getTimestamp(), coverageProbeInfo.getTimestamp(),
							isPartOfMethodAccurateReport()));

			// Covered ranges go in before the file's coverable lines are added as NOT_COVERED.
			// Where the two overlap, the outcome rests on how LineCoverageInfo.addLineCoverage
			// treats a line given twice.
			lineCoverageInfo.addLineCoverage(coveredRangesPerFile.getValue(), ELineCoverage.FULLY_COVERED);
			addNotCoveredLinesFromKnownCoverableLines(uniformPath, lineCoverageInfo);
		}
	}

	private void addNotCoveredLinesFromKnownCoverableLines(String uniformPath, LineCoverageInfo lineCoverageInfo) {
		// A file without coverable line data keeps only the covered lines just added.
		if (!coverageProbeInfo.getCoverableLines().containsKey(uniformPath)) {
			return;
		}

		CompactLines coverableLines = coverageProbeInfo.getCoverableLines().get(uniformPath);
		lineCoverageInfo.addLineCoverage(coverableLines, ELineCoverage.NOT_COVERED);
	}

	@Override
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (!(o instanceof ExternalAnalysisImportInfoMultiFileRangeCoverage that)) {
			return false;
		}
		// Compares the stored Boolean itself, so a null and a false method-accurate flag count as
		// different here.
		return super.equals(that) && Objects.equals(coverageProbeInfo, that.coverageProbeInfo)
				&& Objects.equals(partOfPartialReport, that.partOfPartialReport) && Objects.equals(
				partOfMethodAccurateReport, that.partOfMethodAccurateReport);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), coverageProbeInfo, partOfPartialReport, partOfMethodAccurateReport);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.MULTI_FILE_RANGE_COVERAGE;
	}
}
