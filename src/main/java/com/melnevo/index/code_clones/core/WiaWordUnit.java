package com.melnevo.index.code_clones.core;

import org.solmerio.engine.commons.findings.location.ManualTestCaseTextRegionLocation;

/**
 * A {@link Unit} that represents a word in a field of a work item (e.g. a step of a manual test case). Besides its
 * position in the filtered text, it knows its location within the work item field.
 */
public class WiaWordUnit extends Unit {

	/** The location of the word in the work item. */
	private final ManualTestCaseTextRegionLocation location;

	/**
	 * Constructor.
	 *
	 * @param content
	 *            the normalized word
	 * @param unnormalizedContent
	 *            the original word
	 * @param filteredStartOffset
	 *            the start offset of the word in the filtered text (inclusive)
	 * @param filteredEndOffset
	 *            the end offset of the word in the filtered text (inclusive)
	 * @param indexInElement
	 *            the index of the word in the work item
	 * @param location
	 *            the location of the word in the work item field
	 */
	public WiaWordUnit(String content, String unnormalizedContent, int filteredStartOffset, int filteredEndOffset,
			int indexInElement, ManualTestCaseTextRegionLocation location) {
		super(filteredStartOffset, filteredEndOffset, content, unnormalizedContent, location.getUniformPath(),
				indexInElement);
		this.location = location;
	}

	/** Returns the location of the word in the work item field. */
	public ManualTestCaseTextRegionLocation getLocation() {
		return location;
	}
}
