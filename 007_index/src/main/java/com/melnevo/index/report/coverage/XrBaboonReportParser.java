/*
 * Wires XrBaboon coverage reports into the general invoker base and aligns the resulting line
 * coverage with statements, as the compact-format invoker does.
 */
package com.melnevo.index.report.coverage;

import org.solmerio.engine.sourcecode.analysis.cs.XrBaboonReportHandler;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;

/**
 * Extracts line coverage from XrBaboon coverage reports using the {@link XrBaboonReportHandler}.
 */
public class XrBaboonReportParser extends CoverageReportParserInvokerBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) {
		// A fresh handler is bound to the retriever for each report, so results reach the
		// retriever rather than being returned, and no checked exception is declared here.
		new XrBaboonReportHandler(retriever).handleReport(report);
	}

	@Override
	protected void adjustCoverageToEntities(TokenElementLineInfo tokenElementLineInfo, LineCoverageInfo coverage) {
		// Coverage is passed before token info, the reverse of the parameter order.
		TestCoverageUtils.adjustCoverageToStatements(coverage, tokenElementLineInfo);
	}

}
