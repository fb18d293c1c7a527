/*
 * Corrects a file's raw line coverage in place. For languages the shallow parser supports, it
 * first widens coverage over multi-line statement regions, then replaces the coverable lines with
 * the set chosen by getCoverableLines. When coverage exists and the language takes coverable lines
 * from reports, that set comes from the report; otherwise it comes from the line info's raw
 * coverable lines, optionally narrowed to the report's lines.
 */
package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.collections.CompactLines;

public class CoverageAdjuster {

	/**
	 * Corrects obtained raw coverage information: adds inner lines of multi-line
	 * statements to the coverage and records coverable lines.
	 * 
	 * @param lineCoverageInfo the coverage information to correct. Will be changed
	 *                         in-place.
	 */
	public static void correctLineCoverage(String uniformPath, TokenElementLineInfo lineInfo,
			LineCoverageInfo lineCoverageInfo, boolean coverageInfoPresent) {
		// Unsupported languages return with the coverage neither extended nor given coverable
		// lines.
		if (!ShallowParserFactory.supportsLanguage(lineInfo.getLanguage())) {
			return;
		}
		lineCoverageInfo.extendCoverageToStatements(lineInfo.getMultilineStatementRegions());
		CompactLines coverableLines = getCoverableLines(lineInfo, lineCoverageInfo, coverageInfoPresent, uniformPath);
		lineCoverageInfo.setCoverableLines(coverableLines);
	}

	public static CompactLines getCoverableLines(TokenElementLineInfo lineInfo, LineCoverageInfo lineCoverageInfo,
			boolean coverageInfoPresent, String uniformPath) {
		CompactLines coverableLines;
		if (coverageInfoPresent && CoverableVolumeUtils.useCoverableLinesFromCoverageReports(lineInfo.getLanguage())) {
			coverableLines = lineCoverageInfo.getAllCoverableLines();
			if (lineInfo.getLanguage() == ELanguage.CPP) {
				// For C++, lines the line info marks as excluded are dropped from the
				// report-derived set.
				coverableLines.removeAll(lineInfo.getExcludedRawLines());
			}
		} else {
			coverableLines = lineInfo.getRawCoverableLines();
			// When the filter applies, only raw lines also present in the report remain, e.g. raw
			// {1,2,3} and report {2,3,4} give {2,3}.
			if (coverageInfoPresent && CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath)) {
				coverableLines.retainAll(lineCoverageInfo.getAllCoverableLines());
			}
		}
		return coverableLines;
	}

}
