/*
 * Parses a compact JSON coverage report and copies each file entry onto the retriever: line
 * coverage for every entry and probe coverage only where the entry has probes. The version check
 * runs before anything is added, so a report of another version changes nothing on the retriever.
 */
package com.melnevo.reportparser.parser.compact;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;
import com.melnevo.reportparser.model.MelnevoCompactCoverageReport.CompactCoverageFileInfo;
import com.melnevo.reportparser.parser.ReportParserException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parser for reports in the compact coverage format (see {@link MelnevoCompactCoverageReport}). The fully, partially
 * and uncovered lines of each file become its line coverage; its probes are added to its probe coverage. Entries of the
 * same file are merged.
 */
public class MelnevoCompactCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		MelnevoCompactCoverageReport compactReport;
		try {
			compactReport = MelnevoCompactCoverageReport.parse(report);
		} catch (JsonProcessingException e) {
			// The original message leaves out the location details that Jackson appends to the
			// full message.
			throw new ReportParserException("Invalid compact coverage report: " + e.getOriginalMessage(), e);
		}
		if (compactReport.getVersion() != MelnevoCompactCoverageReport.CURRENT_VERSION) {
			throw new ReportParserException("Unsupported compact coverage report version " + compactReport.getVersion()
					+ ", expected " + MelnevoCompactCoverageReport.CURRENT_VERSION);
		}
		for (CompactCoverageFileInfo fileInfo : compactReport.getCoverage()) {
			// This check runs per entry inside the loop, so when an entry without a path fails,
			// the entries before it have already been added to the retriever.
			if (fileInfo.getFilePath() == null || fileInfo.getFilePath().isBlank()) {
				throw new ReportParserException("Compact coverage report entry without a file path");
			}
			LineCoverageInfo lineCoverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(fileInfo.getFilePath());
			lineCoverage.addLineCoverage(fileInfo.getUncoveredLines(), ELineCoverage.NOT_COVERED);
			lineCoverage.addLineCoverage(fileInfo.getPartiallyCoveredLines(), ELineCoverage.PARTIALLY_COVERED);
			lineCoverage.addLineCoverage(fileInfo.getFullyCoveredLines(), ELineCoverage.FULLY_COVERED);
			// Probe coverage is only created for files that have probes, so a file without probes
			// gets no empty probe entry.
			if (!fileInfo.getProbes().isEmpty()) {
				coverageInfoRetriever.getOrCreateProbeCoverageInfo(fileInfo.getFilePath()).getProbes()
						.addAll(fileInfo.getProbes());
			}
		}
	}
}
