/*
 * Wires the compact coverage format into the class-name-matching invoker base by handing report
 * parsing to the compact parser and aligning line coverage with statements.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.reportparser.parser.ReportParserException;
import com.melnevo.reportparser.parser.compact.MelnevoCompactCoverageReportParser;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;

public class MelnevoCompactCoverageReportParserInvoker extends ClassNameMatchingCoverageReportParserInvokerBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		// A new parser is created for each call, so no parser state carries over between reports,
		// and any ReportParserException reaches the caller unchanged.
		new MelnevoCompactCoverageReportParser().parseCoverageReport(report, retriever);
	}

	@Override
	protected void adjustCoverageToEntities(TokenElementLineInfo tokenElementLineInfo, LineCoverageInfo coverage) {
		// The utility takes coverage first and token info second, the reverse of this method's
		// parameter order.
		TestCoverageUtils.adjustCoverageToStatements(coverage, tokenElementLineInfo);
	}

}
