/*
 * SAX handler that turns OpenCover XML into line coverage on a LookupBasedCoverageCreator. File
 * elements register an id-to-path mapping, and each SequencePoint adds a line range as fully
 * covered or not covered. BranchPoint elements inside a BranchPoints element are buffered per file
 * and line, then merged when the group ends. Coverage is stored on the creator when the document
 * ends.
 */
package com.melnevo.index.report.coverage;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.dotnet.LookupBasedCoverageCreator;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** {@link DefaultHandler} for parsing OpenCover line and branch coverage. */
class OpenCoverCoverageHandler extends DefaultHandler {

	private final LookupBasedCoverageCreator coverageCreator;

	/**
	 * For each file-id we store all branch points with their start-line and visit-count.
	 * This is necessary because each start-line can have multiple branch-points,
	 * but the data expected by the coverage creator only has distinct line numbers.
	 * We therefore need to group all branch points for a file-id and line and add them with their combined coverage.
	 */
	private SetMap<Integer, BranchPointInfo> branchPointInfosByFileId;

	OpenCoverCoverageHandler(LookupBasedCoverageCreator coverageCreator) {
		this.coverageCreator = coverageCreator;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		coverageCreator.storeCoverageInfo();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Elements are matched by local name, and anything not listed in EElement is ignored.
		Optional<EElement> element = EElement.forXmlName(localName);
		if (!element.isPresent()) {
			return;
		}

		switch (element.get()) {
			case FILE:
				registerFileId(attributes);
				break;
			case SEQUENCE_POINT:
				collectCoveredLine(attributes);
				break;
			case CONDITIONAL_BRANCH_POINT_GROUP:
				// A fresh map is started for each group, and collectBranchPointCoverage relies on
				// it existing.
				branchPointInfosByFileId = new SetMap<>();
				break;
			case CONDITION_STATEMENT_POINT:
				collectBranchPointCoverage(attributes);
				break;
			default:
				// not interested in anything else
				break;
		}
	}

	private void collectCoveredLine(Attributes attributes) {
		int startLine = getIntValue(attributes, EAttribute.STATEMENT_START_LINE);
		int endLine = getIntValue(attributes, EAttribute.STATEMENT_END_LINE);
		int fileId = getIntValue(attributes, EAttribute.OTHER_ALTERNATE_FILE_ID);
		int visitCount = getIntValue(attributes, EAttribute.VISIT_COUNT);

		ELineCoverage coverage = ELineCoverage.NOT_COVERED;

		// Any visit marks the whole range fully covered and a visit count of 0 marks it not
		// covered, so sequence points never yield partial coverage.
		if (visitCount > 0) {
			coverage = ELineCoverage.FULLY_COVERED;
		}

		// Passes the whole start-to-end range at once, with the file number taken from the fileid
		// attribute.
		coverageCreator.addLineCoverage(fileId, startLine, endLine, coverage);
	}

	private void collectBranchPointCoverage(Attributes attributes) {
		int fileId = getIntValue(attributes, EAttribute.OTHER_ALTERNATE_FILE_ID);
		int startLine = getIntValue(attributes, EAttribute.STATEMENT_START_LINE);
		int visitCount = getIntValue(attributes, EAttribute.VISIT_COUNT);

		BranchPointInfo branchPointInfo = new BranchPointInfo(startLine, visitCount);
		// Because BranchPointInfo keeps Object identity equality, two branch points with the same
		// line and visit count remain separate set entries, so neither is lost in the merge.
		branchPointInfosByFileId.add(fileId, branchPointInfo);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		Optional<EElement> element = EElement.forXmlName(localName);
		if (!element.isPresent()) {
			return;
		}
		if (element.get() == EElement.CONDITIONAL_BRANCH_POINT_GROUP) {
			// Merging happens only at the group's end, after all its branch points are known, and
			// clearing afterwards empties the map of that group's points.
			collectCoverageFromBranchPoints();
			branchPointInfosByFileId.clear();
		}
	}

	private void collectCoverageFromBranchPoints() {
		for (Integer fileId : branchPointInfosByFileId.getKeys()) {
			Set<BranchPointInfo> branchPointsForFile = branchPointInfosByFileId.getCollection(fileId);
			ListMap<Integer, Integer> startLinesWithVisitCounts = new ListMap<>();
			branchPointsForFile.forEach(branchPointInfo -> startLinesWithVisitCounts.add(branchPointInfo.startLine,
					branchPointInfo.visitCount));

			for (Integer line : startLinesWithVisitCounts.getKeys()) {
				List<Integer> visitCountsForLine = startLinesWithVisitCounts.getCollection(line);
				ELineCoverage coverage = determineCoverageForMultipleVisitCounts(visitCountsForLine);
				// Each line is set as a one-line range, with start and end both equal to the line.
				coverageCreator.setLineCoverage(fileId, line, line, coverage);
			}
		}
	}

	/**
	 * Combines the visit counts of one line: some positive and some zero gives partially covered,
	 * e.g. [3, 0]; only positive gives fully covered, e.g. [2, 5]; none positive, e.g. [0, 0],
	 * gives not covered.
	 */
	private static ELineCoverage determineCoverageForMultipleVisitCounts(List<Integer> visitCountsForLine) {
		boolean anyVisits = false;
		boolean missedVisits = false;

		for (Integer visitCount : visitCountsForLine) {
			if (visitCount > 0) {
				anyVisits = true;
			}
			if (visitCount == 0) {
				missedVisits = true;
			}
		}

		ELineCoverage coverage = ELineCoverage.NOT_COVERED;
		if (anyVisits) {
			coverage = ELineCoverage.PARTIALLY_COVERED;
			if (!missedVisits) {
				coverage = ELineCoverage.FULLY_COVERED;
			}
		}
		return coverage;
	}

	private void registerFileId(Attributes attributes) {
		int sourceFileID = getIntValue(attributes, EAttribute.UNIQUE_FILE_ID);
		// The path is read as a raw string and, unlike the integer attributes, is not parsed, so a
		// missing fullPath is passed on as null.
		String fullPath = attributes.getValue(EAttribute.SOURCE_FILE_PATH.xmlAttributeName);
		coverageCreator.storeFileMapping(sourceFileID, fullPath);
	}

	private static int getIntValue(Attributes attributes, EAttribute name) {
		// A missing attribute gives null from getValue, which makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt(attributes.getValue(name.xmlAttributeName));
	}

	/** Pseudo-metamodel of elements interesting for us. */
	private enum EElement {
		FILE("File"),
		SEQUENCE_POINT("SequencePoint"),
		CONDITIONAL_BRANCH_POINT_GROUP("BranchPoints"),
		CONDITION_STATEMENT_POINT("BranchPoint");

		/** Name of the XML element. */
		private String xmlAttributeName;

		EElement(String xmlAttributeName) {
			this.xmlAttributeName = xmlAttributeName;
		}

		private static Optional<EElement> forXmlName(String xmlAttributeName) {
			return EnumSet.allOf(EElement.class).stream()
					.filter((enumValue) -> enumValue.xmlAttributeName.equals(xmlAttributeName)).findFirst();
		}
	}

	/** Pseudo-metamodel of attributes interesting for us. */
	private enum EAttribute {
		FILE_ID("id"),
		UNIQUE_FILE_ID("uid"),
		SOURCE_FILE_PATH("fullPath"),
		STATEMENT_START_LINE("sl"),
		STATEMENT_END_LINE("el"),
		OTHER_ALTERNATE_FILE_ID("fileid"),
		VISIT_COUNT("vc");

		/** Name of the XML attribute that stores this attribute's value. */
		private String xmlAttributeName;

		EAttribute(String xmlAttributeName) {
			this.xmlAttributeName = xmlAttributeName;
		}
	}

	/**
	 * Immutable pair of a branch point's start line and visit count, held only until its group is
	 * merged.
	 */
	private static class BranchPointInfo {

		private final int startLine;
		private final int visitCount;

		private BranchPointInfo(int startLine, int visitCount) {
			this.startLine = startLine;
			this.visitCount = visitCount;
		}
	}
}
