/*
 * Parses Visual Studio coverage XML with a SAX handler that feeds line data into a
 * LookupBasedCoverageCreator bound to the given retriever, then stores the collected coverage.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.dotnet.LookupBasedCoverageCreator;
import org.solmerio.engine.sourcecode.coverage.dotnet.MSCoverageLineCoverageHandler;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** Parser for the Visual Studio proprietary coverage format. */
public class MsCoverageReportParser extends CoverageReportParserInvokerBase {
    @Override
    public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
            throws ReportParserException {
        LookupBasedCoverageCreator coverageCreator = new LookupBasedCoverageCreator(coverageInfoRetriever);
        MSCoverageLineCoverageHandler msCoverageLineCoverageHandler = new MSCoverageLineCoverageHandler(
                coverageCreator);

        try {
            // remove the encoding declaration before parsing
            report = report.replaceFirst("encoding=\".*?\"", "");
            XMLUtils.parseSAX(report, msCoverageLineCoverageHandler);
        } catch (SAXException | IOException e) {
            // SAX and IO failures are wrapped, so storeCoverageInfo is only reached after a
            // complete parse.
            throw new ReportParserException(e);
        }
        coverageCreator.storeCoverageInfo();
	}
}
