package com.melnevo.reportparser.parser.jacoco;

import com.melnevo.reportparser.parser.XmlCoverageReportParserBase;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for JaCoCo XML reports. Line coverage is read from the {@code line} elements of each {@code sourcefile}
 * (attributes {@code nr}, and the missed and covered instructions {@code mi}/{@code ci} and branches
 * {@code mb}/{@code cb}); lines without instructions are not coverable. As JaCoCo does, a line is not covered if none of its instructions was executed, fully covered
 * if all of its instructions and branches were, and partially covered otherwise. The file path is the name of the
 * package (with slashes) followed by the name of the source file, e.g. {@code com/example/Foo.java}, so that callers
 * can derive the class name from it.
 */
public class JaCoCoReportParser extends XmlCoverageReportParserBase {

	@Override
	protected String getFormatName() {
		return "JaCoCo";
	}

	@Override
	protected CoverageHandlerBase createHandler(CoverageInfoRetriever coverageInfoRetriever) {
		return new JaCoCoHandler(coverageInfoRetriever);
	}

	/** Returns the coverage of a line with the given instruction and branch counters. */
	static ELineCoverage determineLineCoverage(long missedInstructions, long coveredInstructions,
			long missedBranches) {
		if (coveredInstructions == 0) {
			return ELineCoverage.NOT_COVERED;
		}
		if (missedInstructions == 0 && missedBranches == 0) {
			return ELineCoverage.FULLY_COVERED;
		}
		return ELineCoverage.PARTIALLY_COVERED;
	}

	/** Handler collecting the line coverage of the source files. */
	private static class JaCoCoHandler extends CoverageHandlerBase {

		private final CoverageInfoRetriever coverageInfoRetriever;

		/** Name of the package being read, with slashes, empty for the default package. */
		private String packageName = "";

		/** Path of the source file being read or {@code null} outside of a {@code sourcefile} element. */
		private String sourceFilePath;

		private JaCoCoHandler(CoverageInfoRetriever coverageInfoRetriever) {
			this.coverageInfoRetriever = coverageInfoRetriever;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			switch (qName) {
				case "package" -> packageName = getRequired(attributes, "name", qName);
				case "sourcefile" -> {
					String fileName = getRequired(attributes, "name", qName);
					if (packageName.isEmpty()) {
						sourceFilePath = fileName;
					} else {
						sourceFilePath = packageName + "/" + fileName;
					}
				}
				case "line" -> readLine(attributes);
				default -> {
					// other elements (groups, classes, methods, counters, session infos) carry no line coverage
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			switch (qName) {
				case "package" -> packageName = "";
				case "sourcefile" -> sourceFilePath = null;
				default -> {
					// nothing to reset
				}
			}
		}

		/** Adds the coverage of a {@code line} element to the current source file. */
		private void readLine(Attributes attributes) throws SAXException {
			if (sourceFilePath == null) {
				throw new SAXException("Element 'line' outside of a 'sourcefile' element");
			}
			long lineNumber = getCount(attributes, "nr", -1);
			if (lineNumber < 1 || lineNumber > Integer.MAX_VALUE) {
				throw new SAXException("Element 'line' needs a positive line number 'nr'");
			}
			long missedInstructions = getCount(attributes, "mi", 0);
			long coveredInstructions = getCount(attributes, "ci", 0);
			if (missedInstructions + coveredInstructions == 0) {
				// a line without instructions is not coverable
				return;
			}
			ELineCoverage coverage = determineLineCoverage(missedInstructions, coveredInstructions,
					getCount(attributes, "mb", 0));
			coverageInfoRetriever.getOrCreateLineCoverageInfo(sourceFilePath).addLineCoverage((int) lineNumber,
					coverage);
		}
	}
}
