package org.solmerio.engine.sourcecode.coverage.dotnet;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the XML coverage reports of Visual Studio. Each {@code Lines} element describes a statement with its
 * start and end line, its coverage (0: covered, 1: partially covered, 2: not covered) and the id of its source file;
 * the {@code SourceFileNames} elements map the file ids to paths. Both are passed to a
 * {@link LookupBasedCoverageCreator}.
 */
public class MSCoverageLineCoverageHandler extends DefaultHandler {

	/** Element describing the coverage of a statement. */
	private static final String LINES_ELEMENT = "Lines";

	/** Element mapping a file id to its path. */
	private static final String SOURCE_FILE_NAMES_ELEMENT = "SourceFileNames";

	/** Start line of a statement. */
	private static final String LINE_START_ELEMENT = "LnStart";

	/** End line of a statement. */
	private static final String LINE_END_ELEMENT = "LnEnd";

	/** Coverage of a statement. */
	private static final String COVERAGE_ELEMENT = "Coverage";

	/** Id of a source file. */
	private static final String SOURCE_FILE_ID_ELEMENT = "SourceFileID";

	/** Path of a source file. */
	private static final String SOURCE_FILE_NAME_ELEMENT = "SourceFileName";

	/** The creator receiving the coverage and file mappings. */
	private final LookupBasedCoverageCreator coverageCreator;

	/** The text of the current element. */
	private final StringBuilder text = new StringBuilder();

	/** Start line of the current statement. */
	private int startLine;

	/** End line of the current statement. */
	private int endLine;

	/** Coverage of the current statement. */
	private ELineCoverage coverage = ELineCoverage.NOT_COVERED;

	/** File id of the current statement or file mapping. */
	private int fileId;

	/** Path of the current file mapping. */
	private String fileName = "";

	/** Constructor. */
	public MSCoverageLineCoverageHandler(LookupBasedCoverageCreator coverageCreator) {
		this.coverageCreator = coverageCreator;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] characters, int start, int length) {
		text.append(characters, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		switch (localName) {
			case LINE_START_ELEMENT -> startLine = Integer.parseInt(value);
			case LINE_END_ELEMENT -> endLine = Integer.parseInt(value);
			case COVERAGE_ELEMENT -> coverage = parseCoverage(value);
			case SOURCE_FILE_ID_ELEMENT -> fileId = Integer.parseInt(value);
			case SOURCE_FILE_NAME_ELEMENT -> fileName = value;
			case LINES_ELEMENT -> coverageCreator.addLineCoverage(fileId, startLine, endLine, coverage);
			case SOURCE_FILE_NAMES_ELEMENT -> coverageCreator.storeFileMapping(fileId, fileName);
			default -> {
				// not interested in other elements
			}
		}
		text.setLength(0);
	}

	/** Parses the coverage value of a statement. */
	private static ELineCoverage parseCoverage(String value) {
		return switch (Integer.parseInt(value)) {
			case 0 -> ELineCoverage.FULLY_COVERED;
			case 1 -> ELineCoverage.PARTIALLY_COVERED;
			default -> ELineCoverage.NOT_COVERED;
		};
	}
}
