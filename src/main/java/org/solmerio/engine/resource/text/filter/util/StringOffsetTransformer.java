package org.solmerio.engine.resource.text.filter.util;

import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Applies {@link Deletion}s to a text and transforms offsets between the unfiltered text and the filtered text
 * (the text with all deleted regions removed). The deletions may be given in any order and may overlap; the
 * given list is not changed.
 */
public class StringOffsetTransformer {

	/** The start offsets (inclusive) of the compacted deletions in the unfiltered text, ascending. */
	private final int[] startOffsets;

	/** The end offsets (exclusive) of the compacted deletions in the unfiltered text. */
	private final int[] endOffsets;

	/** The offsets in the filtered text at which the compacted deletions were removed, ascending. */
	private final int[] filteredStartOffsets;

	/**
	 * The number of characters deleted before each compacted deletion; the last entry (one more than there are
	 * deletions) holds the total number of deleted characters.
	 */
	private final int[] deletedBefore;

	/** Constructor. */
	public StringOffsetTransformer(List<Deletion> deletions) {
		List<Deletion> compactedDeletions = Deletion.compactDeletions(deletions);
		int count = compactedDeletions.size();
		startOffsets = new int[count];
		endOffsets = new int[count];
		filteredStartOffsets = new int[count];
		deletedBefore = new int[count + 1];
		for (int i = 0; i < count; i++) {
			Deletion deletion = compactedDeletions.get(i);
			startOffsets[i] = deletion.getStartOffset();
			endOffsets[i] = deletion.getEndOffset();
			filteredStartOffsets[i] = deletion.getStartOffset() - deletedBefore[i];
			deletedBefore[i + 1] = deletedBefore[i] + deletion.getEndOffset() - deletion.getStartOffset();
		}
	}

	/**
	 * Returns the text with all deleted regions removed.
	 *
	 * @throws StringIndexOutOfBoundsException
	 *             if a deletion lies outside of the text.
	 */
	public String filterString(String text) {
		StringBuilder result = new StringBuilder();
		int position = 0;
		for (int i = 0; i < startOffsets.length; i++) {
			result.append(text.substring(position, startOffsets[i]));
			position = endOffsets[i];
		}
		result.append(text.substring(position));
		return result.toString();
	}

	/**
	 * Returns the offset in the unfiltered text for the given offset in the filtered text. The character at a
	 * filtered offset where a deletion was removed is the first one after that deletion.
	 */
	public int getUnfilteredOffset(int filteredOffset) {
		return filteredOffset + deletedBefore[countAtMost(filteredStartOffsets, filteredOffset)];
	}

	/**
	 * Returns the offset in the filtered text for the given offset in the unfiltered text. An offset within a
	 * deleted region is mapped to the filtered offset where the region was removed.
	 */
	public int getFilteredOffset(int unfilteredOffset) {
		int index = countAtMost(startOffsets, unfilteredOffset);
		if (index > 0 && unfilteredOffset < endOffsets[index - 1]) {
			return filteredStartOffsets[index - 1];
		}
		return unfilteredOffset - deletedBefore[index];
	}

	/** Returns whether the given offset of the unfiltered text lies within a deleted region. */
	public boolean isFilteredOffset(int unfilteredOffset) {
		int index = countAtMost(startOffsets, unfilteredOffset);
		return index > 0 && unfilteredOffset < endOffsets[index - 1];
	}

	/** Returns the number of entries of the ascending array that are less than or equal to the value. */
	private static int countAtMost(int[] ascendingValues, int value) {
		int low = 0;
		int high = ascendingValues.length;
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (ascendingValues[middle] <= value) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}
}
