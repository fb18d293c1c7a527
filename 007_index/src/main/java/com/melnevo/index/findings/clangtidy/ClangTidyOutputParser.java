package com.melnevo.index.findings.clangtidy;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Responsible for parsing clang-tidy output.
 */
public class ClangTidyOutputParser {

	/**
	 * The path group is greedy, so in a line with several colons the last "line:column:
	 * warning|error:" run wins; the trailing bracket group becomes the check id and must end the
	 * line.
	 */
	private static final Pattern ISSUE_LINE_PATTERN = Pattern.compile("^(.*):(\\d+):(\\d+):\\s*(warning|error):(.*)" +
			"\\s*\\[(.*)\\]$");

	/**
	 * Contains information about an issue in a clang-tidy analysis result.
	 */
	public static class ClangTidyResultItem {

		public final EClangTidyResultCategory type;
		public final String sourceFile;
		public final int lineNumber;
		public final int lineColumn;
		public final String message;
		public final String checkId;

		@VisibleForTesting
		public ClangTidyResultItem(EClangTidyResultCategory type, String sourceFile, int lineNumber, int lineColumn,
								   String message, String checkId) {
			this.type = type;
			this.sourceFile = sourceFile;
			this.lineNumber = lineNumber;
			this.lineColumn = lineColumn;
			this.message = message;
			this.checkId = checkId;
		}
	}

	/**
	 * Determines the category to which the clang-tidy result item belongs.
	 */
	public enum EClangTidyResultCategory {
		/**
		 * Represents the compile error that prevented the analysis of a file.
		 */
		ERROR,

		/**
		 * Represents compile warning or a general clang-tidy error or warning.
		 */
		GENERIC_ERROR_OR_WARNING
	}

	/**
	 * Parses clang-tidy output as issue items.
	 *
	 * @return The parsed result item; returns an empty optional if the given input is no issue.
	 */
	public static Optional<ClangTidyResultItem> parseIssue(String line) {
		Matcher m = ISSUE_LINE_PATTERN.matcher(line);
		if (m.matches()) {
			EClangTidyResultCategory type = EClangTidyResultCategory.GENERIC_ERROR_OR_WARNING;
			// Only "error" maps to ERROR; every "warning" line falls into the generic category.
			if ("error".equals(m.group(4))) {
				type = EClangTidyResultCategory.ERROR;
			}
			String sourceFile = m.group(1);
			// Cannot overflow silently: digits beyond int range make parseInt throw
			// NumberFormatException, which is not caught here.
			int lineNumber = Integer.parseInt(m.group(2));
			int lineColumn = Integer.parseInt(m.group(3));
			// Trimmed because the message group keeps the space after the colon and any space
			// before the check bracket.
			String message = m.group(5).trim();
			String checkId = m.group(6);

			return Optional.of(new ClangTidyResultItem(type, sourceFile, lineNumber, lineColumn, message, checkId));
		}

		return Optional.empty();
	}

}
