package com.melnevo.index.findings.golangcilint;

import com.melnevo.index.findings.FindingReportAnalyzerBase;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for reading output from GoLangCI-Lint execution (output when string format is used),
 * for further processing.
 */
public class GoLangCILintReportReader extends FindingReportAnalyzerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Lines whose trailing linter id is this value are compiler type errors rather than lint
	 * findings.
	 */
	private static final String TYPE_CHECK_ID = "typecheck";
	/**
	 * This regex pattern is used to split the GoLangCI-Lint output in string format into lines
	 * which represent a lint finding. Each finding line ends with the ')' that closes the
	 * linter id, followed by a line break.
	 */
	private static final Pattern LINE_SPLIT = Pattern.compile("\\)\n");

	/**
	 * Constructor
	 *
	 * @param matchingPathsLookup used for performing lookup of uniform path from the GoLangCILint findings
	 */
	public GoLangCILintReportReader(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	/**
	 * Parses GoLangCILint output report and transforms the findings into our internal {@link IndexFinding} representation.
	 *
	 * @param report GoLangCILint output contents in string format
	 * @return map where each entry of the {@link ListMap} is the uniform path value and all findings for it
	 */
	public ListMap<String, IndexFinding> parseReport(String report) {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		if (StringUtils.isEmpty(report)) {
			// nothing to do
			return findings;
		}

		// Splitting on ")\n" consumes the closing parenthesis, so every piece except possibly the
		// last lacks it. A ")" followed by a newline inside a message would also split the finding
		// there.
		String[] lines = LINE_SPLIT.split(report);
		for (String line : lines) {
			// Type-check lines are only logged, never turned into findings.
			if (line.trim().endsWith(TYPE_CHECK_ID)) {
				LOGGER.warn(line);
				// we ignore the lines which contain type checking finding issues, as the finding line
				// does not give enough information regarding the specific finding.
			} else {
				Pair<String, IndexFinding> uniformPathAndFinding = parseUniformPathAndFinding(line);
				if (uniformPathAndFinding != null) {
					findings.add(uniformPathAndFinding.getFirst(), uniformPathAndFinding.getSecond());
				}
			}
		}
		return findings;
	}

	/**
	 * Parses the issue line to fit {@link IndexFinding} parameters.
	 *
	 * @param issueLine line with finding.
	 * @return parsed {@link IndexFinding} and its corresponding uniform path. If
	 * issue line is malformed or if a matching path can't be found, then null is returned.
	 */
	private @Nullable Pair<String, IndexFinding> parseUniformPathAndFinding(String issueLine) {
		// Removes the embedded newlines left between findings, so multi-line pieces collapse to a
		// single line.
		issueLine = issueLine.replace("\n", "").trim();
		if (issueLine.isEmpty()) {
			return null;
		}

		// The first ": " ends the location part, for example "main.go:12:5". A path containing ":
		// " would therefore be cut short.
		int indexOfColonAndSpace = issueLine.indexOf(": ");
		if (indexOfColonAndSpace == -1) {
			LOGGER.error("Issue line has incorrect format. Expected file location to end with ': '. Issue line is {}", issueLine);
			return null;
		}
		String filePathAndLineInfos = issueLine.substring(0, indexOfColonAndSpace);
		TextRegionLocation textRegionLocation = parseTextRegionLocation(filePathAndLineInfos);
		if (textRegionLocation == null) {
			return null;
		}

		// The +1 skips only the colon, so the message keeps a leading space; it is removed by trim
		// below.
		String findingMessageAndPluginLinterId = issueLine.substring(indexOfColonAndSpace + 1);
		// Despite its name, this variable holds the last '(' position. Using the last one lets the
		// message itself contain parentheses, for example "call f() (errcheck" yields the id
		// "errcheck".
		int lastIndexOfRightParenthesis = findingMessageAndPluginLinterId.lastIndexOf("(");
		if (lastIndexOfRightParenthesis == -1) {
			// the issue line is malformed
			LOGGER.error("Issue line has incorrect format. Expected '(' before plugin/check name. Issue line is {} ", issueLine);
			return null;
		}

		String findingMessage = findingMessageAndPluginLinterId.substring(0, lastIndexOfRightParenthesis).trim();
		String pluginLinterId = findingMessageAndPluginLinterId.substring(lastIndexOfRightParenthesis + 1);
		// Strips the ")" of a final piece that was not consumed by the split.
		pluginLinterId = StringUtils.stripSuffix(pluginLinterId, ")").trim();

		// in depguard's message, there is an import url (e.g. 'example.com/some/package') which gets
		// special treatment so that it can be wrapped.
		if ("depguard".equals(pluginLinterId)) {
			findingMessage = escapeDepguardFindingMessage(findingMessage);
		} else {
			findingMessage = MarkupUtils.escapeMarkdownRelevantSymbols(findingMessage);
		}

		return Pair.createPair(textRegionLocation.getUniformPath(),
				new IndexFinding(GoLangCILintUtils.createUniqueCheckId(pluginLinterId), "golangci-lint",
						findingMessage, textRegionLocation));
	}

	private static String escapeDepguardFindingMessage(String findingMessage) {
		String startingText = "import '";
		if (findingMessage.startsWith(startingText)) {
			// The first quote is the one ending the "import '" prefix, so the package text starts
			// right after it.
			int firstIndexOfSingleQuote = findingMessage.indexOf("'");
			int nextIndexOfSingleQuote = findingMessage.indexOf("'", firstIndexOfSingleQuote + 1);
			// Without a closing quote there is no package to wrap, so the whole message is escaped
			// normally instead.
			if (nextIndexOfSingleQuote == -1) {
				return MarkupUtils.escapeMarkdownRelevantSymbols(findingMessage);
			}
			String packageUrl = findingMessage.substring(firstIndexOfSingleQuote + 1, nextIndexOfSingleQuote);

			// here, we split the url at '/' and '.' using span elements, so that it can be
			// wrapped without depending on a browser's support for word wrap of urls.
			return findingMessage.replace(packageUrl, packageUrl.replace("/", "/<span></span>").replace(".", "<span>.</span>"));
		} else {
			return MarkupUtils.escapeMarkdownRelevantSymbols(findingMessage);
		}
	}

	/**
	 * Parses text region location from the specified string.
	 *
	 * @param filePathAndLineInfos string with file path location.
	 * @return the parsed {@link TextRegionLocation}
	 */
	private @Nullable TextRegionLocation parseTextRegionLocation(String filePathAndLineInfos) {
		// Expects "path:line[:column]". A Windows drive prefix such as "C:" would make parts[0]
		// the drive letter alone.
		String[] parts = filePathAndLineInfos.split(":");
		String filePath = parts[0].replace('\\', '/');
		Optional<String> optUniformPath = matchingPathsLookup.lookupBestPath(filePath);

		if (optUniformPath.isEmpty()) {
			LOGGER.error("No matching uniform path found for file path: {}. Location info: {}", filePath, filePathAndLineInfos);
			return null;
		}

		// Throws NumberFormatException, or ArrayIndexOutOfBoundsException when no ":" is present,
		// and neither is caught here.
		int line = Integer.parseInt(parts[1]);
		// Only a line range is known, so character offsets are -1 and the region spans exactly
		// that one line.
		return new TextRegionLocation(optUniformPath.get(), -1, -1, line, line);
	}
}
