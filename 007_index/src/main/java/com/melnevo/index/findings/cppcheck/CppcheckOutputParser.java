package com.melnevo.index.findings.cppcheck;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CppcheckOutputParser {

	/**
	 * This regex matches the output format used by cppcheck, it consists of the following capturing groups:
	 *
	 * <ul>
	 *   <li>file: the file path of the currently analyzed file</li>
	 *   <li>line: the line number at which the checked search pattern was found</li>
	 *   <li>column: the column number at which the checked search pattern was found</li>
	 *   <li>severity: defines the severity level of the issue</li>
	 *   <li>message: explanation of the result</li>
	 *   <li>check: the shortened error id (e.g. syntaxError, or misra-5-5)</li>
	 * </ul>
	 */
	private static final Pattern FINDING_LINE_PATTERN = Pattern.compile(
			"^(.*):(\\d+):(\\d+):\\s*(error|warning|information|style|performance|portability|unusedFunction|missingInclude):(.*)\\s*\\[(.*)]$");

	/**
	 * cppcheck reports issues as single lines, so the report can be parsed line by line. For lines that follow the
	 * output format described in {@link #FINDING_LINE_PATTERN}, this method returns the extracted
	 * {@link CppcheckResultItem}.
	 */
	public static Optional<CppcheckResultItem> parseIssue(String line) {
		Matcher m = FINDING_LINE_PATTERN.matcher(line);
		// matches() requires the whole line to fit. Progress or summary lines that lack a
		// "[checkId]" suffix yield empty.
		if (m.matches()) {
			String checkId = m.group(6);
			// The check id is the text inside the final brackets. Because the file group is
			// greedy, colons in a path stay in group 1.
			if (checkId.equals("unmatchedSuppression")) {
				// ignore linter-level warnings ("unmatchedSuppression"), they are not real code findings
				return Optional.empty();
			}
			String sourceFile = m.group(1);
			// The line and column groups are digits only, so parsing fails only on int overflow,
			// which would throw NumberFormatException.
			int lineNumber = Integer.parseInt(m.group(2));
			int lineColumn = Integer.parseInt(m.group(3));

			// The message may carry leading or trailing whitespace from the pattern, so it is
			// stripped before use.
			String message = m.group(5);

			return Optional.of(new CppcheckResultItem(sourceFile, lineNumber, lineColumn, message.strip(), checkId));
		}
		return Optional.empty();
	}

	/** Container for all information extracted from the report. */
	public record CppcheckResultItem(String sourceFile, int lineNumber, int lineColumn, String message,
									 String checkId) {
	}
}
