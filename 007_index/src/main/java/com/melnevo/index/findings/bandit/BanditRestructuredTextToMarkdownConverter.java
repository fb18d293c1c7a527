/*
 * Converts a Bandit check description from reStructuredText to Markdown in one pass over its
 * lines. The first line starting with "B" or "**B" becomes the readable name. Later lines get
 * directive rewrites, check links, code fences and table fixes, while inCodeBlock tracks an open
 * fence that is closed at the next unindented line or at the end.
 */
package com.melnevo.index.findings.bandit;

import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.string.StringUtils;

public class BanditRestructuredTextToMarkdownConverter {

	/**
	 * A line holding any of these markers also ends an open code block, even when indented.
	 */
	private static final List<String> KEYWORDS = List.of(
			":Example",
			".. versionadded::",
			".. versionchanged::",
			".. seealso::",
			":doc:"
	);

	private static final String CODEBLOCK_DELIMITER = "```";


	private static boolean containsCheckName(String line) {
		 String trim = line.trim();
		 // Consulted only until the header is found, so later lines starting with "B" stay as
		 // text.
		 return trim.startsWith("B") || trim.startsWith("**B");
	}

	private static String getReadableName(String line) {
		return StringUtils.strip(line.trim(), "**");
	}

	/**
	 * takes a Bandit check description in ReStructuredText format and parses out the readable name and reformats it to markdown
	 *
	 * @param description  entire description of the check
	 * @param checkNameToId map to find the id a link to another check needs to point to based on its name
	 * @return the extracted readable name of the check and its description in Markdown format as {@link BanditCheckDescription}
	 */
	public static BanditCheckDescription convertRSTToMarkDown(String description, Map<String, String> checkNameToId) {
		StringBuilder sb = new StringBuilder();
		boolean inCodeBlock = false;
		boolean foundHeader = false;
		String readableName = null;
		for (String line : StringUtils.splitLines(description)) {
			// Runs before the current line is handled, so the closing fence lands above the line
			// that ended the block.
			if(inCodeBlock && isCodeBLockEnd(line)) {
				sb.append(CODEBLOCK_DELIMITER).append("\n");
				inCodeBlock = false;
			}
			if(!foundHeader && containsCheckName(line)) {
				readableName = getReadableName(line);
				foundHeader = true;
			} else if((foundHeader || !line.startsWith("=")) && (!foundHeader || !line.startsWith("="))) {
				line = line.replace(":Example:", "## Example");
				line = line.replace(".. seealso::", "## see also:");
				line = line.replace(".. versionadded::","New in version ");
				line = line.replace(".. versionchanged::","Changed in version ");
				line = replaceLinksToChecks(line, checkNameToId);
				// The whole directive line is replaced, so the fence is always tagged python.
				if(line.contains(".. code-block::")) {
					inCodeBlock = true;
					line = CODEBLOCK_DELIMITER + " python";
				}
				if(!isTableHeaderOrFooter(line)) {
					if(isTableSeparator(line)) {
						// e.g. "+====+===+" becomes "|----|---|", a Markdown header separator;
						// "+---+" border lines were dropped just above.
						line = line.replace("+", "|").replace("=", "-");
					}
					line = line.trim();
					sb.append(line).append("\n");
				}
			}
		}
		if(inCodeBlock) {
			sb.append(CODEBLOCK_DELIMITER).append("\n");
		}
		return new BanditCheckDescription(readableName, sb.toString());
	}

	private static boolean isCodeBLockEnd(String line) {
		// stripIndent equals the line only when it has no leading or trailing whitespace, so any
		// non-empty unindented line ends the block.
		return !line.equals("") && (line.stripIndent().equals(line) || containsKeyword(line));
	}

	private static boolean isTableHeaderOrFooter(String line) {
		 String trimmedLine = line.trim();
		 return trimmedLine.startsWith("+-") && trimmedLine.endsWith("-+");
	}

	private static boolean isTableSeparator(String line) {
		String trimmedLine = line.trim();
		return trimmedLine.startsWith("+=") && trimmedLine.endsWith("=+");
	}

	private static String replaceLinksToChecks(String line, Map<String, String> checkNameToId) {
		if(line.contains(":doc:")) {
			// The backticked path is cut to its last segment, e.g. "a/b/name" gives "name"; a
			// known name replaces the whole line with a linked list item, an unknown one leaves it
			// unchanged.
			String filename = StringUtils.between(line, "`", "`");
			String checkname = StringUtils.getLastPart(filename, "/");
			String id = checkNameToId.get(checkname);
			if(id !=  null) {
				return "* <a href='checks/checks/?languages=PYTHON&tools=BANDIT&rule="+id+"'>" + checkname + "</a>";
			}
		}
		return line;
	}

	private static boolean containsKeyword(String line) {
		return KEYWORDS.stream().anyMatch(line::contains);
	}
}
