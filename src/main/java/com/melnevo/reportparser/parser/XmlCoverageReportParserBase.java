package com.melnevo.reportparser.parser;

import com.melnevo.reportparser.CoverageReportParserBase;

import java.io.IOException;
import java.io.StringReader;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class of the parsers of XML coverage reports, which read the report with a SAX handler. The document type
 * declarations of such reports name DTDs (e.g. JaCoCo's {@code report.dtd}) that are not at hand where the report is
 * parsed; they are neither fetched nor read: every external entity resolves to an empty document.
 */
public abstract class XmlCoverageReportParserBase extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, createHandler(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Invalid " + getFormatName() + " report: " + e.getMessage(), e);
		}
	}

	/** Returns the name of the format, used in error messages. */
	protected abstract String getFormatName();

	/** Creates the handler that adds the coverage of the report to the given retriever. */
	protected abstract CoverageHandlerBase createHandler(CoverageInfoRetriever coverageInfoRetriever);

	/** SAX handler of a coverage report that ignores external entities and reads numeric attributes. */
	protected abstract static class CoverageHandlerBase extends DefaultHandler {

		/** Resolves every external entity (i.e. the DTD) to an empty document. */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		/**
		 * Returns the value of the given attribute as a non-negative number, or the default value if the element has
		 * no such attribute.
		 *
		 * @throws SAXException
		 * 		if the value is no non-negative number.
		 */
		protected static long getCount(Attributes attributes, String name, long defaultValue) throws SAXException {
			String value = attributes.getValue(name);
			if (value == null) {
				return defaultValue;
			}
			String message = "Attribute '" + name + "' must be a non-negative number, but is '" + value + "'";
			long count;
			try {
				count = Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				throw new SAXException(message, e);
			}
			if (count < 0) {
				throw new SAXException(message);
			}
			return count;
		}

		/**
		 * Returns the value of the given attribute.
		 *
		 * @throws SAXException
		 * 		if the element has no such attribute.
		 */
		protected static String getRequired(Attributes attributes, String name, String elementName)
				throws SAXException {
			String value = attributes.getValue(name);
			if (value == null) {
				throw new SAXException("Element '" + elementName + "' has no attribute '" + name + "'");
			}
			return value;
		}
	}
}
