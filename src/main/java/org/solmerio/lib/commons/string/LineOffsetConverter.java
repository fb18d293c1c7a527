package org.solmerio.lib.commons.string;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Converts between character offsets (0-based) and line numbers (1-based) of a text. Line breaks
 * are "\r\n", "\r" and "\n"; a line break belongs to the line it ends. A text with n line breaks has
 * n + 1 lines, so a text ending with a line break has an empty last line and the empty text has one
 * line.
 * <p>
 * Besides the start offsets of the lines 1 to {@link #getLineCount()}, {@link #getOffset(int)}
 * accepts the line after the last one and returns the text length + 1 for it, as if the text ended
 * with a one-character line break. Thus {@code getOffset(line + 1) - 1} is the offset right after
 * the content of a line (the offset of its line break, or the text length for the last line).
 */
public class LineOffsetConverter implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The start offset of each line; index 0 is line 1. The last entry is the virtual line after the text. */
	private final int[] lineStartOffsets;

	/** Constructor. */
	public LineOffsetConverter(String text) {
		int[] offsets = new int[16];
		int count = 0;
		offsets[count++] = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') {
				i++;
			} else if (c != '\r' && c != '\n') {
				continue;
			}
			if (count == offsets.length) {
				offsets = Arrays.copyOf(offsets, 2 * count);
			}
			offsets[count++] = i + 1;
		}
		if (count == offsets.length) {
			offsets = Arrays.copyOf(offsets, count + 1);
		}
		offsets[count++] = length + 1;
		lineStartOffsets = Arrays.copyOf(offsets, count);
	}

	/** Returns the number of lines (number of line breaks + 1). */
	public int getLineCount() {
		return lineStartOffsets.length - 1;
	}

	/** Returns whether the given 1-based line exists in the text, i.e. lies in [1, {@link #getLineCount()}]. */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= getLineCount();
	}

	/**
	 * Returns the 0-based offset of the first character of the given 1-based line. For the line after
	 * the last line, the text length + 1 is returned (see class comment).
	 *
	 * @throws IllegalArgumentException
	 *             if the line is smaller than 1 or greater than {@link #getLineCount()} + 1.
	 */
	public int getOffset(int line) {
		Preconditions.checkArgument(line >= 1 && line <= lineStartOffsets.length,
				"Line %s is out of range [1, %s]", line, lineStartOffsets.length);
		return lineStartOffsets[line - 1];
	}

	/**
	 * Returns the 1-based line containing the given 0-based offset. The offset of a line break
	 * (also either character of "\r\n") belongs to the line the break ends; the text length (the
	 * position after the last character) belongs to the last line.
	 *
	 * @throws IllegalArgumentException
	 *             if the offset is negative or greater than the text length.
	 */
	public int getLine(int offset) {
		int textLength = lineStartOffsets[lineStartOffsets.length - 1] - 1;
		Preconditions.checkArgument(offset >= 0 && offset <= textLength, "Offset %s is out of range [0, %s]",
				offset, textLength);
		int index = Arrays.binarySearch(lineStartOffsets, 0, lineStartOffsets.length - 1, offset);
		if (index >= 0) {
			return index + 1;
		}
		// Insertion point is the index of the first line starting after the offset.
		return -index - 1;
	}
}
