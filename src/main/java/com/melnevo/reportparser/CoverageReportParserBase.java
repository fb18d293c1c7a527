package com.melnevo.reportparser;

import com.melnevo.reportparser.parser.ReportParserException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;

/**
 * Base class of the parsers of line coverage reports. A parser reads one report and adds the coverage it finds to a
 * {@link CoverageInfoRetriever}, per file path as written in the report; mapping these paths to the files of a project
 * is left to the caller. Parsers keep no state between reports, so one instance may parse several reports into the
 * same retriever, whose coverage is then merged line by line.
 */
public abstract class CoverageReportParserBase {

	/**
	 * Parses the given report and adds its coverage to the given retriever.
	 *
	 * @throws ReportParserException
	 * 		if the report is not well-formed for the format of this parser.
	 */
	public abstract void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException;
}
