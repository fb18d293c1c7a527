package com.melnevo.reportparser.parser.cobertura;

import com.melnevo.reportparser.parser.XmlCoverageReportParserBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for Cobertura XML reports (as written by Cobertura, coverage.py, gcovr and others). The coverage of a file is
 * read from the {@code line} elements within its {@code class} element, whose {@code filename} attribute is the path
 * of the file (relative to one of the report's source directories). A line with {@code hits="0"} is not covered; an
 * executed branch line ({@code branch="true"}) whose {@code condition-coverage} (e.g. {@code 50% (1/2)}) shows a
 * missed condition is partially covered, other executed lines are fully covered. Lines listed both for a method and
 * for its class are merged.
 */
public class CoberturaReportParser extends XmlCoverageReportParserBase {

	/** Matches the covered and total conditions in a condition coverage such as {@code 50% (1/2)}. */
	private static final Pattern CONDITION_COVERAGE_PATTERN = Pattern.compile("\\((\\d+)/(\\d+)\\)");

	@Override
	protected String getFormatName() {
		return "Cobertura";
	}

	@Override
	protected CoverageHandlerBase createHandler(CoverageInfoRetriever coverageInfoRetriever) {
		return new CoberturaHandler(coverageInfoRetriever);
	}

	/**
	 * Returns whether the given condition coverage of a branch line shows a missed condition. A value without the
	 * counts in parentheses falls back to its percentage.
	 */
	static boolean hasMissedConditions(String conditionCoverage) {
		Matcher matcher = CONDITION_COVERAGE_PATTERN.matcher(conditionCoverage);
		if (matcher.find()) {
			return Long.parseLong(matcher.group(1)) < Long.parseLong(matcher.group(2));
		}
		return !conditionCoverage.strip().startsWith("100");
	}

	/** Handler collecting the line coverage of the classes' files. */
	private static class CoberturaHandler extends CoverageHandlerBase {

		private final CoverageInfoRetriever coverageInfoRetriever;

		/** Path of the file of the class being read or {@code null} outside of a {@code class} element. */
		private String filePath;

		private CoberturaHandler(CoverageInfoRetriever coverageInfoRetriever) {
			this.coverageInfoRetriever = coverageInfoRetriever;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			if (qName.equals("class")) {
				filePath = getRequired(attributes, "filename", qName);
			} else if (qName.equals("line")) {
				readLine(attributes);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (qName.equals("class")) {
				filePath = null;
			}
		}

		/** Adds the coverage of a {@code line} element to the file of the current class. */
		private void readLine(Attributes attributes) throws SAXException {
			if (filePath == null) {
				throw new SAXException("Element 'line' outside of a 'class' element");
			}
			long lineNumber = getCount(attributes, "number", -1);
			if (lineNumber < 1 || lineNumber > Integer.MAX_VALUE) {
				throw new SAXException("Element 'line' needs a positive line 'number'");
			}
			ELineCoverage coverage = ELineCoverage.FULLY_COVERED;
			if (getCount(attributes, "hits", 0) == 0) {
				coverage = ELineCoverage.NOT_COVERED;
			} else if (Boolean.parseBoolean(attributes.getValue("branch"))) {
				String conditionCoverage = attributes.getValue("condition-coverage");
				if (conditionCoverage != null && hasMissedConditions(conditionCoverage)) {
					coverage = ELineCoverage.PARTIALLY_COVERED;
				}
			}
			coverageInfoRetriever.getOrCreateLineCoverageInfo(filePath).addLineCoverage((int) lineNumber, coverage);
		}
	}
}
