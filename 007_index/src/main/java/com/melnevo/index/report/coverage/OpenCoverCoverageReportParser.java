/*
 * Parses an OpenCover XML report by running OpenCoverCoverageHandler over it, which fills a
 * LookupBasedCoverageCreator bound to the given retriever.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.dotnet.LookupBasedCoverageCreator;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** Parser for OpenCover. */
public class OpenCoverCoverageReportParser extends CoverageReportParserInvokerBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		LookupBasedCoverageCreator coverageCreator = new LookupBasedCoverageCreator(coverageInfoRetriever);
		OpenCoverCoverageHandler lineCoverageHandler = new OpenCoverCoverageHandler(coverageCreator);
		try {
			XMLUtils.parseSAX(report, lineCoverageHandler);
		} catch (SAXException | IOException e) {
			// SAX and IO failures are wrapped in ReportParserException, so the store call after
			// the try only runs for a fully parsed report.
			throw new ReportParserException(e);
		}
		coverageCreator.storeCoverageInfo();
	}
}
