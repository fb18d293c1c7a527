package org.solmerio.lib.commons.diff;

import java.util.List;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for differs that split both elements into {@link TextChunk}s, compute a minimal diff of the chunk lists
 * (chunks with equal text match) and describe each changed run of chunks as one change in a {@link DiffDescription}.
 *
 * @param <T>
 *            type of the compared elements.
 */
public abstract class DifferBase<T> {

	/**
	 * Compares the left with the right element. Each run of deleted and inserted chunks between two matching chunks
	 * becomes one change: its line ranges (empty on a side without changed chunks) and, for each side with changed
	 * chunks, the offset range from the first to the last changed chunk.
	 */
	public DiffDescription performDiff(T left, T right) {
		DiffDescription description = new DiffDescription(getDiffName());
		List<TextChunk> leftChunks = getChunks(left, false);
		List<TextChunk> rightChunks = getChunks(right, true);
		Diff.Delta<TextChunk> delta = Diff.computeDelta(leftChunks, rightChunks,
				(leftChunk, rightChunk) -> leftChunk.text().equals(rightChunk.text()));

		int leftIndex = 0;
		int rightIndex = 0;
		int entry = 0;
		while (entry < delta.getSize()) {
			// Deletions of a run come before its insertions; chunks skipped up to the run are common to both sides.
			int position = delta.getPosition(entry);
			int leftRunStart;
			int rightRunStart;
			if (position < 0) {
				leftRunStart = -position - 1;
				rightRunStart = rightIndex + leftRunStart - leftIndex;
			} else {
				rightRunStart = position - 1;
				leftRunStart = leftIndex + rightRunStart - rightIndex;
			}
			leftIndex = leftRunStart;
			rightIndex = rightRunStart;
			while (entry < delta.getSize() && delta.getPosition(entry) == -(leftIndex + 1)) {
				leftIndex++;
				entry++;
			}
			while (entry < delta.getSize() && delta.getPosition(entry) == rightIndex + 1) {
				rightIndex++;
				entry++;
			}
			description.addLineRegion(getStartLine(left, leftChunks, leftRunStart),
					getEndLine(left, leftChunks, leftRunStart, leftIndex), getStartLine(right, rightChunks, rightRunStart),
					getEndLine(right, rightChunks, rightRunStart, rightIndex));
			addChangeRegions(description, leftChunks, leftRunStart, leftIndex, rightChunks, rightRunStart, rightIndex);
		}
		return postProcessDiffDescription(description);
	}

	/**
	 * Adds the offset ranges of the left chunks [leftStart, leftEnd) and right chunks [rightStart, rightEnd), each only
	 * if not empty.
	 */
	private static void addChangeRegions(DiffDescription description, List<TextChunk> leftChunks, int leftStart,
			int leftEnd, List<TextChunk> rightChunks, int rightStart, int rightEnd) {
		if (leftStart < leftEnd) {
			description.addLeftChangeRegions(
					List.of(leftChunks.get(leftStart).startOffset(), leftChunks.get(leftEnd - 1).endOffset()));
		}
		if (rightStart < rightEnd) {
			description.addRightChangeRegions(
					List.of(rightChunks.get(rightStart).startOffset(), rightChunks.get(rightEnd - 1).endOffset()));
		}
	}

	/**
	 * Returns the start line of a run starting at the given chunk index of the element. A run after the last chunk
	 * starts at the end line of the last chunk or, if the element has no chunks, after the last line of its text.
	 */
	private int getStartLine(T element, List<TextChunk> chunks, int start) {
		if (start < chunks.size()) {
			return chunks.get(start).startLine();
		}
		if (!chunks.isEmpty()) {
			return chunks.getLast().endLine();
		}
		String text = getElementText(element);
		if (text == null || text.isEmpty()) {
			return 1;
		}
		return StringUtils.countLines(text) + 1;
	}

	/** Returns the (exclusive) end line of the run of chunks [start, end); the start line for an empty run. */
	private int getEndLine(T element, List<TextChunk> chunks, int start, int end) {
		if (start == end) {
			return getStartLine(element, chunks, start);
		}
		return chunks.get(end - 1).endLine();
	}

	/**
	 * Returns the chunks of the given element, in text order.
	 *
	 * @param isRightElement
	 *            whether the element is the right one of the comparison (false for the left one).
	 */
	protected abstract List<TextChunk> getChunks(T element, boolean isRightElement);

	/**
	 * Returns the full text of the element (which may be null for an absent element). Used to place changes in an
	 * element without chunks (e.g. a text of blank lines) after its last line.
	 */
	protected abstract String getElementText(T element);

	/** Returns the name of the produced diff descriptions. */
	protected abstract String getDiffName();

	/**
	 * Hook to adjust the diff description at the end of {@link #performDiff}. Returns the description unchanged by
	 * default.
	 */
	protected DiffDescription postProcessDiffDescription(DiffDescription diffDescription) {
		return diffDescription;
	}
}
