package com.melnevo.index.ai.merge_request.diff_formatting;

import com.melnevo.index.merge_request.diff.FileDiffResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Formats a {@link FileDiffResult} in git-like diff format and annotates each line with line-number information so an
 * LLM can reference concrete lines in the new file: hunk headers are preserved as-is, added and context lines get
 * {@code <lineNumber>: } prepended, and removed lines get a space placeholder of the same width so all lines stay
 * aligned.
 *
 * <pre>
 * {@code
 * @@ -1,3 +1,4 @@
 * 1:  unchanged
 *  : -removed
 * 2: +added
 * 3:  unchanged
 * }
 * </pre>
 */
@NullMarked
public class LineNumberedFileDiffFormatter implements IFileDiffFormatter {

	/**
	 * Only the new-file start is captured because the annotations number lines in the new version;
	 * counts are optional, as in "@@ -3 +5 @@".
	 */
	private static final Pattern HUNK_HEADER_PATTERN = Pattern.compile(
			"@@ -\\d+(?:,\\d+)? \\+(?<newStart>\\d+)(?:,\\d+)? @@");

	private final GitLikeFileDiffFormatter gitLikeFormatter = new GitLikeFileDiffFormatter();

	@Override
	public String formatDiff(FileDiffResult diff, int contextSize) {
		String baseDiff = gitLikeFormatter.formatDiff(diff, contextSize);
		List<String> lines = StringUtils.splitLinesAsList(baseDiff);
		// The width comes from the new file's line count, e.g. 120 lines give width 3, so " 7: "
		// and "120: " align; Math.max keeps the width at least 1.
		int numberWidth = Math.max(1, String.valueOf(diff.newLines().size()).length());
		return annotateLines(lines, numberWidth);
	}

	private static String annotateLines(List<String> lines, int numberWidth) {
		int firstHunkIndex = findFirstHunkIndex(lines);
		List<String> annotatedLines = new ArrayList<>(lines.size());
		// Lines before the first hunk, such as rename and ---/+++ headers, are copied unannotated;
		// the +++ line starts with "+" and would otherwise be numbered.
		annotatedLines.addAll(lines.subList(0, firstHunkIndex));

		String numberFormat = "%" + numberWidth + "d: ";
		String blankPrefix = " ".repeat(numberWidth) + ": ";

		// This start value is overwritten by each parsed hunk header; it only applies if a header
		// fails to match.
		int currentNewLine = 1;
		for (int i = firstHunkIndex; i < lines.size(); i++) {
			String line = lines.get(i);
			if (isHunkHeader(line)) {
				Matcher hunkMatcher = HUNK_HEADER_PATTERN.matcher(line);
				if (hunkMatcher.lookingAt()) {
					currentNewLine = Integer.parseInt(hunkMatcher.group("newStart"));
				}
				annotatedLines.add(line);
			} else if (isRemovedLine(line)) {
				// Removed lines do not exist in the new file, so they get a blank prefix and do
				// not advance the counter.
				annotatedLines.add(blankPrefix + line);
			} else if (isAddedLine(line) || isContextLine(line)) {
				annotatedLines.add(String.format(numberFormat, currentNewLine) + line);
				// Added and context lines both occupy a line in the new file, so each advances the
				// counter.
				currentNewLine++;
			} else {
				// Lines with any other prefix, such as "\ No newline", are kept as-is and not
				// counted.
				annotatedLines.add(line);
			}
		}
		return String.join("\n", annotatedLines);
	}

	private static int findFirstHunkIndex(List<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			if (isHunkHeader(lines.get(i))) {
				return i;
			}
		}
		// With no hunk at all, every line counts as header and the diff is returned unannotated.
		return lines.size();
	}

	private static boolean isHunkHeader(String line) {
		return line.startsWith("@@ ");
	}

	private static boolean isAddedLine(String line) {
		return line.startsWith("+");
	}

	private static boolean isContextLine(String line) {
		return line.startsWith(" ");
	}

	private static boolean isRemovedLine(String line) {
		return line.startsWith("-");
	}
}
