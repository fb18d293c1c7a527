/*
 * Carries range coverage for several files, keyed by uniform path, under one coverage-unit uniform
 * path, plus a flag saying whether it belongs to a partial report. The overrides of
 * getAdditionalUniformPaths and getEstimatedSizeBytes report which files the coverage touches and
 * how large it is. appendLineCoverageTo merges the covered ranges into a per-file line coverage
 * map, then adds each file's known coverable lines as not covered.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultMultiFileRangeCoverage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents multi-file-range coverage attached to additional uniform path. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoMultiFileRangeCoverage
		extends ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	private static final String COVERAGE_PROBE_INFO_PROPERTY = "coverageProbeInfo";

	private static final String PART_OF_PARTIAL_REPORT_PROPERTY = "partOfPartialReport";

	@JsonProperty(COVERAGE_PROBE_INFO_PROPERTY)
	private final MultiFileRangeCoverageInfo coverageProbeInfo;

	@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY)
	private final boolean partOfPartialReport;

	@JsonCreator
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(
			@JsonProperty("uniformPath") String coverageUnitUniformPath,
			@JsonProperty(COVERAGE_PROBE_INFO_PROPERTY) MultiFileRangeCoverageInfo coverageProbeInfo,
			@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY) boolean partOfPartialReport) {
        super(coverageUnitUniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
		this.partOfPartialReport = partOfPartialReport;
	}

	/** Returns the files that this coverage holds covered or coverable lines for. */
	@Override
	public Set<String> getAdditionalUniformPaths() {
		// A HashSet merges the two key sets, so a file found in both maps appears once; e.g.
		// coverage for a.c plus coverable lines for a.c and b.c gives {a.c, b.c}.
		Set<String> additionalUniformPaths = new HashSet<>();
		additionalUniformPaths.addAll(coverageProbeInfo.getCoverage().keySet());
		additionalUniformPaths.addAll(coverageProbeInfo.getCoverableLines().keySet());
		return additionalUniformPaths;
	}

	@Override
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	@Override
	public ExternalAnalysisResultMultiFileRangeCoverage createAnalysisResult() {
		return new ExternalAnalysisResultMultiFileRangeCoverage(coverageProbeInfo, partOfPartialReport);
	}

	@Override
	public long getEstimatedSizeBytes() {
		// Adds the coverage's own estimate on top of the base class's estimate.
		return coverageProbeInfo.getEstimatedSizeBytes() + super.getEstimatedSizeBytes();
	}

	/**
	 * Transforms the import info to {@link LineCoverageInfo}s for each covered file and appends that line coverage to
	 * the given map under each file's uniform path. Known coverable lines are added as not covered.
	 */
	public void appendLineCoverageTo(Map<String, LineCoverageInfo> coverage) {
		// Only files with covered ranges are visited, so a file listed only among the coverable
		// lines, like b.c above, gets no entry in the map.
		for (Map.Entry<String, CompactLines> coveredRangesPerFile : coverageProbeInfo.getCoverage().entrySet()) {
			String uniformPath = coveredRangesPerFile.getKey();
			// An existing entry for the path is reused, so coverage from several infos builds up
			// in one LineCoverageInfo; a new entry takes the probe info's timestamp for both
			// timestamp arguments.
			LineCoverageInfo lineCoverageInfo = coverage.computeIfAbsent(uniformPath,
					path -> new LineCoverageInfo(coverageProbeInfo.getTimestamp(), coverageProbeInfo.getTimestamp(),
							false));

			lineCoverageInfo.addLineCoverage(coveredRangesPerFile.getValue(), ELineCoverage.FULLY_COVERED);
			// Runs after the covered ranges are added to the same entry.
			addNotCoveredLinesFromKnownCoverableLines(uniformPath, lineCoverageInfo);
		}
	}

	private void addNotCoveredLinesFromKnownCoverableLines(String uniformPath, LineCoverageInfo lineCoverageInfo) {
		// A file without known coverable lines keeps only its fully covered lines.
		if (!coverageProbeInfo.getCoverableLines().containsKey(uniformPath)) {
			return;
		}
		CompactLines coverableLines = coverageProbeInfo.getCoverableLines().get(uniformPath);
		lineCoverageInfo.addLineCoverage(coverableLines, ELineCoverage.NOT_COVERED);
	}

}
