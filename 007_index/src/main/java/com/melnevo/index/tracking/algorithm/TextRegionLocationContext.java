package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds the relevant part of the content of the element around the old position.
 */
class TextRegionLocationContext {

	/** Defines how many additional units are contained in the pre- and post-context. */
	private static final int CONTEXT_LENGTH = 2;

	private final List<TrackedUnit> preContext = new ArrayList<>();
	private final List<TrackedUnit> content = new ArrayList<>();
	private final List<TrackedUnit> postContext = new ArrayList<>();

	/** Element that the version of this context is from. */
	private final TrackedElement element;
	/** Elements on the other side of the finding, keyed by branch index. */
	private final Map<Integer, TrackedElement> peerElementsByBranchIndex = new HashMap<>();
	private final int contentStartUnitIndex;

	public TextRegionLocationContext(TextRegionLocation location, TrackedElement element) {
		// The index is assigned before the element field, so fillContext must use its parameter,
		// not the field.
		contentStartUnitIndex = fillContext(location, element);
		this.element = element;
	}

	/** Constructor to create a context that only holds an element (no location or content). */
	public TextRegionLocationContext(TrackedElement element) {
		// -1 marks a context without a text location; content and context lists then stay empty.
		contentStartUnitIndex = -1;
		this.element = element;
	}

	private int fillContext(TextRegionLocation location, TrackedElement element) {
		// An empty unit list would make determineStartIndex return -1 and the later unit access
		// fail.
		CCSMAssert.isFalse(element.getUnits().isEmpty(), "Can not create finding context for empty element.");

		int startOffset = location.getRawStartOffset();
		int endOffset = location.getRawEndOffset();

		int startIndex = determineStartIndex(startOffset, endOffset, element);
		// Content holds at least the start unit, even for a zero-length region.
		int endIndex = startIndex + 1;

		// Extends the content over every unit that starts before the region end; units are
		// expected sorted by start offset.
		while (endIndex < element.getUnits().size() && element.getUnits().get(endIndex).getStartOffset() < endOffset) {
			endIndex++;
		}

		// Up to two units before and after; fewer at the element boundaries.
		for (int i = Math.max(0, startIndex - CONTEXT_LENGTH); i < startIndex; i++) {
			preContext.add(element.getUnits().get(i));
		}
		for (int i = startIndex; i < endIndex; i++) {
			content.add(element.getUnits().get(i));
		}
		for (int i = endIndex; i < endIndex + CONTEXT_LENGTH && i < element.getUnits().size(); i++) {
			postContext.add(element.getUnits().get(i));
		}
		return startIndex;
	}

	private static int determineStartIndex(int startOffset, int endOffset, TrackedElement element) {
		// The probe unit is compared by start offset only; a miss yields -(insertionPoint)-1,
		// which is converted back below.
		int startIndex = Collections.binarySearch(element.getUnits(), new TrackedUnit("", startOffset, endOffset),
				Comparator.comparingInt(TrackedUnit::getStartOffset));

		if (startIndex < 0) {
			startIndex = -startIndex - 1;
		}
		// If the previous unit still spans the start offset, the region begins inside it, so that
		// unit is the start.
		if (startIndex > 0 && element.getUnits().get(startIndex - 1).getEndOffset() > startOffset) {
			startIndex--;
		}
		// A unit starting after the region end cannot be content, so step back to the preceding
		// unit.
		if (startIndex > 0 && startIndex < element.getUnits().size() &&
				element.getUnits().get(startIndex).getStartOffset() > endOffset) {
			startIndex--;
		}
		// Clamps an offset past the last unit onto the last unit.
		if (startIndex >= element.getUnits().size()) {
			startIndex = element.getUnits().size() - 1;
		}
		return startIndex;
	}

	/** Returns the index of the first content unit in the element that the context points to. */
	public int getContentStartUnitIndex() {
		return contentStartUnitIndex;
	}

	/** Returns the length of the content in units. */
	public int getContentLength() {
		return content.size();
	}

	/** Returns units immediately leading the content in the element that the context refers to. */
	List<TrackedUnit> getPreContext() {
		return preContext;
	}

	/** Returns the content units. */
	List<TrackedUnit> getContent() {
		return content;
	}

	/** Returns units immediately trailing the content in the element that the context refers to. */
	List<TrackedUnit> getPostContext() {
		return postContext;
	}

	/** Sets the peer element for the branch with the given branch index. */
	void setPeerElementForBranch(TrackedElement peerElement, int branchIndex) {
		this.peerElementsByBranchIndex.put(branchIndex, peerElement);
	}

	/** Returns the peer element for the branch with the given branch index. */
	TrackedElement getPeerElementForBranch(int branchIndex) {
		return this.peerElementsByBranchIndex.get(branchIndex);
	}

	/** Returns the element that this context is hold on. */
	TrackedElement getElement() {
		return element;
	}

	public String getExactRepresentation(boolean includeOffsets) {
		StringBuilder builder = new StringBuilder();
		TrackedUnitUtils.appendUnits(preContext, builder, includeOffsets);
		// The "---" separators keep pre, content and post apart, so units moving between sections
		// change the representation.
		builder.append(StringUtils.LINE_SEPARATOR).append("---");
		TrackedUnitUtils.appendUnits(content, builder, includeOffsets);
		builder.append(StringUtils.LINE_SEPARATOR).append("---");
		TrackedUnitUtils.appendUnits(postContext, builder, includeOffsets);
		return builder.toString();
	}

	@Override
	public String toString() {
		return getExactRepresentation(true);
	}
}
