/*
 * Feeds a report to a fresh JaCoCoReportParser and supplies the hook that aligns line coverage to
 * the statements of a matched file.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.reportparser.parser.ReportParserException;
import com.melnevo.reportparser.parser.jacoco.JaCoCoReportParser;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;

/** Controls {@link com.melnevo.reportparser.parser.jacoco.JaCoCoReportParser}. */
public class JaCoCoReportParserInvoker extends ClassNameMatchingCoverageReportParserInvokerBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		// A new parser instance is created for every report, so no parser state carries over
		// between reports.
		new JaCoCoReportParser().parseCoverageReport(report, coverageInfoRetriever);
	}

	@Override
	protected void adjustCoverageToEntities(TokenElementLineInfo tokenElementLineInfo, LineCoverageInfo coverage) {
		// Hands both the coverage and the file's token element line info to
		// TestCoverageUtils.adjustCoverageToStatements, so the entity granularity here is
		// statements.
		TestCoverageUtils.adjustCoverageToStatements(coverage, tokenElementLineInfo);
	}
}
