package com.melnevo.index.report.parser;

import com.google.common.base.CaseFormat;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses findings from PyLint output in the JSON report format.
 */
public class PyLintReportParser extends FindingCollectingReportParserBase {

	/**
	 * DOTALL lets a finding span several lines; the lazy groups and the required line feed end
	 * each match at the first line feed after messageName, so a finding cannot swallow the next
	 * one.
	 */
	private static final Pattern FINDING_PATTERN = Pattern.compile(
			"\\{?line: ?(.*?), ?messageId: ?(.*?), ?message: ?(.*?), ?absolutePath: ?(.*?), ?messageName: ?(.*?)\\}?\n",
			Pattern.DOTALL);

	/**
	 * The content of this report is a list of JSON objects. Since these objects might be distributed over multiple lines or written in a single line as JSON requires
	 * it, it is easier to use RegEx with a line ending at the end of each finding to find the individual findings.
	 */
	@Override
	public void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {

		// Adding an ending line feed to the end of the report is required to fully match the format of the finding string, since the FINDING_PATTERN expects
		// each finding to end with a line feed.
		Matcher matcher = FINDING_PATTERN.matcher(StringUtils.ensureEndsWith(report, "\n"));
		while (matcher.find()) {
			// The group count is a property of the pattern and is always 5, so this branch never
			// logs for a match.
			if (matcher.groupCount() != /* number of groups in finding pattern */ 5) {
				LOGGER.error("Invalid line in PyLint report: " + matcher.group());
			}
			// Groups may come with or without surrounding quotes; only one enclosing pair is
			// removed, so "12" becomes 12.
			String line = removeDoubleQuotes(matcher.group(1));
			String messageId = removeDoubleQuotes(matcher.group(2));
			String message = removeDoubleQuotes(matcher.group(3));
			String path = removeDoubleQuotes(matcher.group(4));
			String messageName = removeDoubleQuotes(matcher.group(5));

			try {
				Optional<String> uniformPath = resolvePath(path);
				if (uniformPath.isPresent()) {
					// A non-numeric line value throws NumberFormatException, which is not caught
					// here and aborts the whole report.
					DetachedFinding finding = createLineFinding(Integer.parseInt(line),
							uniformPath.get(), getRuleId(messageId, messageName),
							"Pylint", message
					);

					// Findings are added while parsing, which is why collectFindings has nothing
					// left to do.
					addFindingForPath(uniformPath.get(), finding);
				}
			} catch (StorageException e) {
				throw new ReportParserException(e);
			}
		}
	}

	private static String removeDoubleQuotes(String string) {
		// Strings shorter than two characters, including a lone quote, are returned unchanged.
		if (string.length() >= 2 && string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') {
			return string.substring(1, string.length() - 1);
		}
		return string;
	}

	@Override
	protected void collectFindings() throws StorageException {

	}

	/**
	 * Builds a readable rule name, e.g. "unused-import" and "W0611" give "Unused Import (W0611)".
	 */
	private static String getRuleId(String messageId, String messageName) {
		String niceRuleName = CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_CAMEL, messageName);
		// Puts a space before each upper-case letter that follows a lower-case one, splitting the
		// camel-case words.
		niceRuleName = niceRuleName.replaceAll("([a-z])([A-Z])", "$1 $2");
		return niceRuleName + " (" + messageId + ")";
	}

}
