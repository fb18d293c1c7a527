package org.solmerio.engine.commons.findings.location;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;
import com.melnevo.core.findings.ILineAdjuster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Maps locations and lines of an original version of a file's text to an adjusted (newer) version of it. Lines are
 * matched with a line diff of both texts: lines that are unchanged keep their content and are mapped to their new
 * position; lines that were changed or removed have no counterpart in the adjusted text.
 */
public class LocationAdjuster implements ILineAdjuster {

	/** Marks an original line without counterpart in the adjusted text. */
	private static final int NO_LINE = -1;

	/**
	 * The 0-based offsets at which the lines of the original text start, followed by the text's length as the end of
	 * the last line.
	 */
	private final int[] originalLineStarts;

	/** The 0-based offsets at which the lines of the adjusted text start, followed by the text's length. */
	private final int[] adjustedLineStarts;

	/** The 1-based adjusted line for each 1-based original line (index 0 unused), or {@link #NO_LINE}. */
	private final int[] originalToAdjustedLine;

	/** The uniform path adjusted text locations get, or {@code null} to keep their own path. */
	private final @Nullable String adjustedUniformPath;

	/** Creates an adjuster from the original text to the adjusted text, keeping the locations' uniform paths. */
	public LocationAdjuster(String originalText, String adjustedText) {
		this(originalText, adjustedText, null);
	}

	/**
	 * Creates an adjuster from the original text to the adjusted text. Adjusted text region locations get the given
	 * uniform path (e.g. when the adjusted text lives under another path after a rename), or keep theirs if it is
	 * {@code null}.
	 */
	public LocationAdjuster(String originalText, String adjustedText, @Nullable String adjustedUniformPath) {
		this.adjustedUniformPath = adjustedUniformPath;
		List<String> originalLines = splitLines(originalText);
		List<String> adjustedLines = splitLines(adjustedText);
		originalLineStarts = lineStarts(originalLines);
		adjustedLineStarts = lineStarts(adjustedLines);
		originalToAdjustedLine = mapLines(originalLines, adjustedLines);
	}

	/** Splits the text into lines, each with its line terminator ("\r\n", "\r" or "\n"), if any. */
	private static List<String> splitLines(String text) {
		List<String> lines = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
				i++;
			} else if (c != '\r' && c != '\n') {
				continue;
			}
			lines.add(text.substring(start, i + 1));
			start = i + 1;
		}
		if (start < text.length() || lines.isEmpty()) {
			lines.add(text.substring(start));
		}
		return lines;
	}

	/**
	 * Returns the start offset of each line (array index = 1-based line minus one), followed by the total length.
	 */
	private static int[] lineStarts(List<String> lines) {
		int[] starts = new int[lines.size() + 1];
		for (int i = 0; i < lines.size(); i++) {
			starts[i + 1] = starts[i] + lines.get(i).length();
		}
		return starts;
	}

	/** Diffs the lines (ignoring line terminators) and maps each unchanged original line to its adjusted line. */
	private static int[] mapLines(List<String> originalLines, List<String> adjustedLines) {
		Patch<String> patch = DiffUtils.diff(originalLines, adjustedLines,
				(original, adjusted) -> original.stripTrailing().equals(adjusted.stripTrailing()));
		int[] mapping = new int[originalLines.size() + 1];
		Arrays.fill(mapping, NO_LINE);
		// Walk the unchanged stretches between the deltas, which come sorted by position.
		int originalIndex = 0;
		int adjustedIndex = 0;
		for (AbstractDelta<String> delta : patch.getDeltas()) {
			while (originalIndex < delta.getSource().getPosition()) {
				mapping[++originalIndex] = ++adjustedIndex;
			}
			originalIndex += delta.getSource().size();
			adjustedIndex += delta.getTarget().size();
		}
		while (originalIndex < originalLines.size()) {
			mapping[++originalIndex] = ++adjustedIndex;
		}
		return mapping;
	}

	/** Returns the adjusted line of the 1-based original line, or {@link #NO_LINE} if it has none. */
	private int adjustedLineOf(int line) {
		if (line < 1 || line >= originalToAdjustedLine.length) {
			return NO_LINE;
		}
		return originalToAdjustedLine[line];
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Lines without counterpart in the adjusted text are added to the given set.
	 */
	@Override
	public @Nullable LineBasedRegion adjustLine(int line, Set<Integer> droppedLines) {
		int adjustedLine = adjustedLineOf(line);
		if (adjustedLine == NO_LINE) {
			droppedLines.add(line);
			return null;
		}
		return new LineBasedRegion(adjustedLine, adjustedLine);
	}

	@Override
	public int getOriginalLineCount() {
		return originalLineStarts.length - 1;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Text region locations are adjusted with {@link #adjustLocation(TextRegionLocation)}; other locations carry no
	 * lines and are returned unchanged.
	 */
	@Override
	public @Nullable ElementLocation adjustLocation(ElementLocation location) {
		if (location instanceof TextRegionLocation textRegionLocation) {
			return adjustLocation(textRegionLocation);
		}
		return location;
	}

	/**
	 * Adjusts a text region location to the adjusted text. Changed or removed lines at the region's ends shrink the
	 * region to the first and last of its lines that still exist. Returns a new location, or {@code null} if none of
	 * the region's lines exists in the adjusted text anymore.
	 */
	public @Nullable TextRegionLocation adjustLocation(TextRegionLocation location) {
		int startLine = location.getRawStartLine();
		int endLine = location.getRawEndLine();
		while (startLine <= endLine && adjustedLineOf(startLine) == NO_LINE) {
			startLine++;
		}
		while (endLine >= startLine && adjustedLineOf(endLine) == NO_LINE) {
			endLine--;
		}
		if (startLine > endLine) {
			return null;
		}
		int newStartLine = adjustedLineOf(startLine);
		int newEndLine = adjustedLineOf(endLine);
		int newStartOffset = -1;
		int newEndOffset = -1;
		if (location.getRawStartOffset() >= 0 && location.getRawEndOffset() >= 0) {
			// Unchanged lines keep their content, so the column within the line is kept. A bound on a line that
			// was dropped moves to the start or end of the nearest kept line.
			newStartOffset = adjustedLineStarts[newStartLine - 1];
			if (startLine == location.getRawStartLine()) {
				newStartOffset += location.getRawStartOffset() - originalLineStarts[startLine - 1];
			}
			if (endLine == location.getRawEndLine()) {
				newEndOffset = adjustedLineStarts[newEndLine - 1] + location.getRawEndOffset()
						- originalLineStarts[endLine - 1];
			} else {
				newEndOffset = adjustedLineStarts[newEndLine - 1] + originalLineLength(endLine) - 1;
			}
		}
		String uniformPath = adjustedUniformPath != null ? adjustedUniformPath : location.getUniformPath();
		return new TextRegionLocation(uniformPath, newStartOffset, newEndOffset, newStartLine, newEndLine);
	}

	/** Returns the length of the 1-based original line, including its line terminator. */
	private int originalLineLength(int line) {
		return originalLineStarts[line] - originalLineStarts[line - 1];
	}
}
