/*
 * Deserializes a JSON testwise coverage report and hands it to the builder that matches its
 * version, which writes the tests and their coverage into the given retriever. The path lookup,
 * the line info index and the plausibility flag come from the base class and are passed unchanged
 * to either builder.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.index.report.coverage.CoverageReportParserInvokerBase;
import com.melnevo.reportparser.parser.ReportParserException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;

/**
 * Parses testwise coverage reports in JSON format, using the builder that matches the report version.
 */
public class TestwiseCoverageReportParser extends CoverageReportParserInvokerBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			TestwiseCoverageReport testwiseCoverage = JsonUtils.deserializeFromJson(report,
					TestwiseCoverageReport.class);
			TestInfoContainerBuilder testInfoContainerBuilder;
			// Only version 1 uses the V1 builder; every other version number, including unknown
			// ones, goes to V2.
			if (testwiseCoverage.getVersion() == 1) {
				testInfoContainerBuilder = new TestInfoContainerBuilderV1(retriever, matchingPathsLookup,
						tokenElementLineInfoIndex, disablePlausibilityCheckForPathMapping);
			} else {
				testInfoContainerBuilder = new TestInfoContainerBuilderV2(retriever, matchingPathsLookup,
						tokenElementLineInfoIndex, disablePlausibilityCheckForPathMapping);
			}
			testInfoContainerBuilder.build(testwiseCoverage);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void adjustCoverageToEntities(TokenElementLineInfo tokenElementLineInfo, LineCoverageInfo coverage) {
		TestCoverageUtils.adjustCoverageToStatements(coverage, tokenElementLineInfo);
	}

}
