package com.melnevo.index.ai.tool;

import org.jspecify.annotations.NullMarked;

/**
 * The content of a file, possibly restricted to a window of lines.
 *
 * @param uniformPath  the uniform path of the file that was read
 * @param content      the content of the returned window [startLine...endLine]
 * @param startLine    the line number where the returned window starts
 * @param endLine      the line number where the returned window ends
 * @param totalLines   the total number of lines in the file
 * @param truncated    whether the content was truncated
 */
@NullMarked
public record FileContent(
		String uniformPath,
		String content,
		int startLine,
		int endLine,
		int totalLines,
		boolean truncated
) {
}
