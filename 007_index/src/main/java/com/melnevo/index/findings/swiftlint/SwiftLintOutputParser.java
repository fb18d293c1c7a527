/*
 * Turns flat SwiftLint text output into index findings keyed by uniform path. parseOutput splits
 * the output into lines, and processLine parses each one. For each line, processLine resolves the
 * file through the path lookup index, pulls out the message, rule, line number and severity, and
 * hands them to createFinding. createFinding looks up the file's text in the working-set map and
 * marks the whole reported line as the finding region. Line offset converters are cached per path
 * in a map that lives as long as the parser, so reusing a parser across calls reuses the
 * converters.
 */
package com.melnevo.index.findings.swiftlint;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the flat SwiftLint output, which has the form "/X/Y/SwiftFile.swift:16:53: warning: Space Inside Parentheses
 * Violation: There should be no space after an opening parenthesis and before the closing parenthesis.
 * (space_inside_parens)".
 */
public class SwiftLintOutputParser {

	/** The finding category. */
	public static final String FINDING_CATEGORY = "swiftlint";

	private static final Logger LOGGER = LogManager.getLogger();

	private final PathLookupIndex pathLookupIndex;
	/**
	 * Built lazily, one per uniform path, so each file's text is indexed once however many
	 * findings it has.
	 */
	private final Map<String, LineOffsetConverter> uniformPathToConverter = new HashMap<>();
	private final Map<String, TokenElementInfo> uniformPathToElement;

	public SwiftLintOutputParser(PathLookupIndex pathLookupIndex,
			Map<String, TokenElementInfo> uniformPathToElement) {
		this.pathLookupIndex = pathLookupIndex;
		this.uniformPathToElement = uniformPathToElement;
	}

	/**
	 * Parses the flat output of SwiftLint and returns all warnings and errors.
	 *
	 * @return A list map with the uniform path of the file as key.
	 */
	public ListMap<String, IndexFinding> parseOutput(String swiftLintOutput) {
		ListMap<String, IndexFinding> findings = new ListMap<>();

		// An empty or null output gives an empty map rather than an error.
		if (StringUtils.isEmpty(swiftLintOutput)) {
			LOGGER.info("SwiftLint output was empty");
			return findings;
		}

		String[] lines = StringUtils.splitLines(swiftLintOutput);

		for (String line : lines) {
			processLine(findings, line);
		}

		return findings;
	}

	private void processLine(ListMap<String, IndexFinding> findings, String line) {
		List<String> splittedLine = StringUtils.splitWithEscapeCharacter(line, ':');
		// The example output line splits into six fields: path, line, column, severity, rule title
		// and description; anything shorter is logged and skipped.
		if (splittedLine.size() < 6) {
			LOGGER.error("Unexpected SwiftLint result format: " + line);
			return;
		}

		String file = splittedLine.get(0);
		Optional<String> uniformPath = pathLookupIndex.lookupBestPath(file);
		if (uniformPath.isEmpty()) {
			LOGGER.warn("No uniform path for file found: " + file);
			return;
		}
		// we are right in the start of the Message segment.
		int fifthColonIndex = StringUtils.indexOfNthOccurrence(line, ':', 5);
		// In the example, the text after the fifth colon is the description plus
		// "(space_inside_parens)", so the rule title before it is not part of the message.
		String messageSegment = line.substring(fifthColonIndex + 1).trim();

		// The last parenthesis is used, so parentheses inside the description stay in the message.
		int openParenIndex = messageSegment.lastIndexOf('(');
		if (openParenIndex == -1) {
			LOGGER.error("Unexpected SwiftLint message format: " + line);
			return;
		}

		// Ending at openParenIndex - 1 drops the space before the parenthesis, and the closing
		// parenthesis is cut off in the next line, giving the rule "space_inside_parens".
		String message = messageSegment.substring(0, openParenIndex - 1).trim();
		String rule = messageSegment.substring(openParenIndex + 1, messageSegment.length() - 1);

		// The column in field 2 is not used; findings cover whole lines.
		int lineNumber = Integer.parseInt(splittedLine.get(1));

		ETrafficLightColor severity = parseTrafficLightColor(splittedLine.get(3).trim());

		IndexFinding finding = createFinding(uniformPath.get(), lineNumber, message, rule,
				severity);
		if (finding != null) {
			findings.add(uniformPath.get(), finding);
		}
	}

	/**
	 * Only "error" maps to RED; "warning" and any other value map to YELLOW.
	 */
	private static ETrafficLightColor parseTrafficLightColor(String color) {
		if ("error".equals(color)) {
			return ETrafficLightColor.RED;
		}
		return ETrafficLightColor.YELLOW;
	}

	private IndexFinding createFinding(String uniformPath, int lineNumber, String message, String rule,
			ETrafficLightColor trafficLightColor) {
		TokenElementInfo tokenElement = uniformPathToElement.get(uniformPath);
		// A file whose path resolves but that is not in the working set gives no finding, only log
		// entries.
		if (tokenElement == null) {
			LOGGER.error("No token element found in SwiftLint working set for path: " + uniformPath);
			LOGGER.info("SwiftLint working set was: " + uniformPathToElement.keySet());
			LOGGER.error("Skipping finding '" + message + "' in line " + lineNumber + " for rule '" + rule + "'");
			return null;
		}

		LineOffsetConverter converter = this.uniformPathToConverter.computeIfAbsent(uniformPath,
				path -> new LineOffsetConverter(tokenElement.getText()));

		int rawStartOffset = converter.getOffset(lineNumber);
		int rawEndOffset = converter.getOffset(lineNumber + 1) - 1;

		TextRegionLocation textRegionLocation = new TextRegionLocation(uniformPath, rawStartOffset, rawEndOffset,
				lineNumber, lineNumber);

		IndexFinding indexFinding = new IndexFinding(rule, FINDING_CATEGORY, message, textRegionLocation);
		indexFinding.setAssessment(trafficLightColor);
		IndexFindingUtils.setGuidelineMapping(indexFinding, rule, EAnalysisTool.SWIFT_LINT.getSupportedLanguages());

		return indexFinding;
	}

}
