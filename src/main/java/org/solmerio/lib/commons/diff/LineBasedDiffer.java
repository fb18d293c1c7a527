package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Differ comparing two texts line by line. A null text is treated as absent (no lines), so diffing it against a text
 * yields a single change covering the whole other text.
 */
public class LineBasedDiffer extends DifferBase<@Nullable String> {

	/** Whether whitespace is ignored when comparing lines. */
	private final boolean ignoreWhitespace;

	/**
	 * Constructor.
	 *
	 * @param ignoreWhitespace
	 *            if true, lines that only differ in whitespace are considered equal.
	 */
	public LineBasedDiffer(boolean ignoreWhitespace) {
		this.ignoreWhitespace = ignoreWhitespace;
	}

	/** {@inheritDoc} */
	@Override
	protected List<TextChunk> getChunks(@Nullable String element, boolean isRightElement) {
		return getLineChunks(element, 1, Integer.MAX_VALUE);
	}

	/**
	 * Returns one chunk per line of the text within the given 1-based, inclusive line range. The chunk's offsets span
	 * the line without its line break. An empty last line after a trailing line break is not a line.
	 */
	protected List<TextChunk> getLineChunks(@Nullable String text, int firstLine, int lastLine) {
		List<TextChunk> chunks = new ArrayList<>();
		if (text == null) {
			return chunks;
		}
		int line = 1;
		int lineStart = 0;
		while (lineStart < text.length() && line <= lastLine) {
			int lineEnd = lineStart;
			while (lineEnd < text.length() && text.charAt(lineEnd) != '\n' && text.charAt(lineEnd) != '\r') {
				lineEnd++;
			}
			if (line >= firstLine) {
				String lineText = text.substring(lineStart, lineEnd);
				if (ignoreWhitespace) {
					lineText = StringUtils.removeWhitespace(lineText);
				}
				chunks.add(new TextChunk(lineStart, lineEnd, line, line + 1, lineText));
			}
			lineStart = lineEnd + 1;
			if (text.startsWith("\r\n", lineEnd)) {
				lineStart++;
			}
			line++;
		}
		return chunks;
	}

	/** {@inheritDoc} */
	@Override
	protected @Nullable String getElementText(@Nullable String element) {
		return element;
	}

	/** {@inheritDoc} */
	@Override
	protected String getDiffName() {
		if (ignoreWhitespace) {
			return "line-based (ignore whitespace)";
		}
		return "line-based";
	}
}
