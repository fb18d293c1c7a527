/*
 * Adapts any CoverageReportParserBase to the invoker base class by forwarding each report,
 * together with its coverage retriever, straight to the supplied parser.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.parser.ECoverageFormat;
import com.melnevo.reportparser.parser.ReportParserException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;

/** Invokes a given coverage report parser for a coverage format. */
public class GenericCoverageReportParserInvoker extends CoverageReportParserInvokerBase {

	/**
	 * Only stored and returned by getCoverageFormat; the parsing path never reads it.
	 */
	private final ECoverageFormat coverageFormat;
	private final CoverageReportParserBase reportParser;

	public GenericCoverageReportParserInvoker(ECoverageFormat coverageFormat, CoverageReportParserBase reportParser) {
		this.coverageFormat = coverageFormat;
		this.reportParser = reportParser;
	}

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		// Parse failures surface unchanged as ReportParserException.
		reportParser.parseCoverageReport(report, coverageInfoRetriever);
	}

	public ECoverageFormat getCoverageFormat() {
		return coverageFormat;
	}
}
