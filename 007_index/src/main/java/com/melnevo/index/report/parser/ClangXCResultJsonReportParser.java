/*
 * Reads a Clang analysis report from an xcresult bundle converted to JSON and turns its entries
 * into findings. Parsing walks the analyzerWarnings, warnings and errors arrays and stores each
 * usable entry as a ClangFinding in clangFindings, with zero-based lines and optional columns
 * taken from its sourceURL fragment. collectFindings later resolves each stored path, loads the
 * file text and converts lines and columns into character offsets for a TextRegionLocation. Any
 * entry that cannot be placed is logged and skipped, so one bad entry never stops the others. The
 * list is only created in resetState, so resetState has to run before parsing fills it.
 */
package com.melnevo.index.report.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Parses issues found by a Clang analysis on an Xcode application given in xcresults bundle that has been converted to
 * JSON format.
 */
public class ClangXCResultJsonReportParser extends FindingCollectingReportParserBase {

	/**
	 * List of violations of clang rules that were found in the report. The list is filled in
	 * {@link #parseStringReportInternal(String, String)} and processed in {@link #collectFindings()}.
	 */
	private List<ClangFinding> clangFindings;

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected void resetState() {
		super.resetState();
		// The list is rebuilt on every reset, so findings from an earlier report are not collected
		// again.
		clangFindings = new ArrayList<>();
	}

	/**
	 * The three sections are read in a fixed order and share one handler, so a finding does not
	 * record which section it came from. A section that is missing or not an array is skipped
	 * without a log entry.
	 */
	@Override
	public void parseStringReportInternal(
			@Language(value = "JSON") String report,
			@Nullable String reportPath
	) throws ReportParserException {
		JsonNode jsonReport;
		try {
			jsonReport = JsonUtils.deserializeFromJson(report);
		} catch (JsonSerializationException e) {
			// Malformed JSON rejects the whole report rather than single entries.
			throw new ReportParserException("Unable to parse Clang XCResult JSON report", e);
		}

		// Parse analyzer warnings
		JsonNode analyzerWarnings = jsonReport.get("analyzerWarnings");
		if (analyzerWarnings != null && analyzerWarnings.isArray()) {
			for (JsonNode warning : analyzerWarnings) {
				parseWarningOrError(warning);
			}
		}

		// Parse general warnings
		JsonNode warnings = jsonReport.get("warnings");
		if (warnings != null && warnings.isArray()) {
			for (JsonNode warning : warnings) {
				parseWarningOrError(warning);
			}
		}

		// Parse errors
		JsonNode errors = jsonReport.get("errors");
		if (errors != null && errors.isArray()) {
			for (JsonNode error : errors) {
				parseWarningOrError(error);
			}
		}
	}

	/**
	 * An entry lacking any of issueType, message or sourceURL is dropped silently. An entry whose
	 * sourceURL yields no location is logged and dropped.
	 */
	private void parseWarningOrError(JsonNode warning) {
		// Extract required fields
		JsonNode issueTypeNode = warning.get("issueType");
		JsonNode messageNode = warning.get("message");
		JsonNode sourceUrlNode = warning.get("sourceURL");

		// Only process if we have the required fields
		if (issueTypeNode == null || messageNode == null || sourceUrlNode == null) {
			return;
		}

		String issueType = issueTypeNode.textValue();
		String message = messageNode.textValue();
		String sourceUrl = sourceUrlNode.textValue();

		SourceLocation location = parseSourceUrl(sourceUrl);

		if (location != null) {
			String checkId = mapIssueTypeToCategory(issueType);
			// Every finding starts with an empty statement path.
			clangFindings.add(new ClangFinding(
					checkId,
					message,
					location,
					new ArrayList<>()
			));
		} else {
			LOGGER.error("Unable to parse location: {}. Skipping json node in report: {}",
					sourceUrl, warning.toString());
		}
	}

	/**
	 * Parses a source URL in the format: file:///path/to/file.m#StartingLineNumber=99&EndingLineNumber=99&StartingColumnNumber=53&EndingColumnNumber=53
	 *
	 * @param sourceUrl URL-encoded source location
	 */
	private static @Nullable SourceLocation parseSourceUrl(String sourceUrl) {
		try {
			// Split at # to separate file path from fragment
			int fragmentIndex = sourceUrl.indexOf('#');
			// Without a fragment there is no line, so null is returned and the caller skips the
			// entry.
			if (fragmentIndex == -1) {
				return null;
			}

			String fileUrlPart = sourceUrl.substring(0, fragmentIndex);
			String fragment = sourceUrl.substring(fragmentIndex + 1);

			// Extract file path (remove file:// prefix)
			String filePath = fileUrlPart.replace("file://", "");
			// URLDecoder also turns '+' into a space, besides decoding percent escapes.
			filePath = URLDecoder.decode(filePath, StandardCharsets.UTF_8);
			// The path handed to resolvePath has no leading slash.
			filePath = StringUtils.stripPrefix(filePath, "/");

			// Parse fragment parameters
			Map<String, String> params = parseUrlFragment(fragment);

			String startLineStr = params.get("StartingLineNumber");
			// A start line is required; a missing end line falls back to the start line.
			if (startLineStr == null) {
				return null;
			}

			// A non-numeric line value throws NumberFormatException, which the catch below turns
			// into null.
			int startLine = Integer.parseInt(startLineStr);
			String endLineStr = params.get("EndingLineNumber");
			int endLine = endLineStr != null ? Integer.parseInt(endLineStr) : startLine;

			return new SourceLocation(
					filePath,
					startLine,
					endLine,
					readOffsetParam(params.get("StartingColumnNumber")),
					readOffsetParam(params.get("EndingColumnNumber"))
			);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns -1 when a column is absent or not a number, so a bad column only drops that column
	 * and keeps the entry, unlike a bad line.
	 */
	private static int readOffsetParam(String offsetParameterValue) {
		if (offsetParameterValue == null) {
			return -1;
		}
		return NumberUtils.toInt(offsetParameterValue, -1);
	}

	/**
	 * Parse URL fragment parameters like
	 * StartingLineNumber=99&EndingLineNumber=99&StartingColumnNumber=53&EndingColumnNumber=53
	 */
	private static Map<String, String> parseUrlFragment(String fragment) {
		// Only pairs with exactly one '=' and a non-empty value are kept: "a=b=c" and "a=" are
		// both ignored. A repeated key keeps its last value.
		Map<String, String> params = new HashMap<>();
		String[] pairs = fragment.split("&");
		for (String pair : pairs) {
			String[] keyValue = pair.split("=");
			if (keyValue.length == 2) {
				params.put(keyValue[0], keyValue[1]);
			}
		}
		return params;
	}

	/**
	 * An exact known category is used first, then the replacement table's entry if that is known,
	 * and anything else becomes "Other".
	 */
	private static String mapIssueTypeToCategory(String issueType) {
		if (ClangReportParser.KNOWN_CATEGORIES.contains(issueType)) {
			return issueType;
		}
		String replaced = ClangReportParser.CHECK_ID_REPLACEMENTS.getOrDefault(issueType, issueType);
		if (ClangReportParser.KNOWN_CATEGORIES.contains(replaced)) {
			return replaced;
		}
		return "Other";
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (ClangFinding clangFinding : clangFindings) {
			// Skipping here leaves the other findings unaffected.
			Optional<String> uniformPath = resolvePath(clangFinding.location.fileLocationInReport());
			if (uniformPath.isEmpty()) {
				LOGGER.error("Unable to resolve path for: {}. Skipping finding: {}",
						clangFinding.location.fileLocationInReport(),
						clangFinding.checkId());
				continue;
			}

			createAndAddFinding(clangFinding, uniformPath.get());
		}
	}

	private void createAndAddFinding(ClangFinding clangFinding, String uniformPath) throws StorageException {
		// The indexed token element supplies the file text that lines and columns are measured
		// against; without it the finding is skipped.
		BasicTokenElementInfo tokenElementInfo = tokenElementIndexCache.getTokenElementInfo(UniformPathCompatibilityUtil.convert(uniformPath));
		if (tokenElementInfo == null) {
			LOGGER.error("Unable to find token element info for: {}. Skipping finding: {}",
					uniformPath,
					clangFinding.checkId());
			return;
		}

		// Report lines are zero-based
		int startLineNumber = clangFinding.location().startLine() + 1;
		LineOffsetConverter offsetConverter = new LineOffsetConverter(tokenElementInfo.getText());

		if (!offsetConverter.isValidLine(startLineNumber)) {
			LOGGER.error("Found invalid line for: {}. Start line {}. Skipping finding: {}",
					uniformPath,
					startLineNumber,
					clangFinding.checkId());
			return;
		}

		ElementLocation location;
		try {
			// A ReportParserException from building the location skips this finding only.
			location = createLocation(offsetConverter, uniformPath, clangFinding.location());
		} catch (ReportParserException e) {
			LOGGER.error("Report parsing issue found: {} Skipping finding: {}",
					e.getMessage(),
					clangFinding.checkId());
			return;
		}

		DetachedFinding finding = createDetachedFinding(clangFinding, location);
		addFindingForPath(uniformPath, finding);
	}

	private static ElementLocation createLocation(
			LineOffsetConverter offsetConverter,
			String uniformPath,
			SourceLocation location
	) throws ReportParserException {
		// Convert from 0-based (report) to 1-based lines (internal)
		int startLineOneBased = location.startLine() + 1;
		int endLineOneBased = location.endLine() + 1;

		// This tests the line after the end line, whose offset is read below to find where the end
		// line ends. If that line is not valid, the region shrinks to the start line.
		if (!offsetConverter.isValidLine(endLineOneBased + 1)) {
			LOGGER.warn("Found invalid end line for: {}. Line {}. Using startLine instead for finding starting in line {}",
					uniformPath,
					endLineOneBased,
					startLineOneBased
			);
			endLineOneBased = startLineOneBased;
		}

		// Calculate line length for validation. We exclude line breaks in the calculation.
		int lineStartOffset = offsetConverter.getOffset(startLineOneBased);
		// Example: a start line "int x;" at offset 10 with the next line at 17 gives length 17 -
		// 10 - 1 = 6, leaving out one line-break character.
		int lineLength = offsetConverter.getOffset(startLineOneBased + 1) - lineStartOffset - 1;

		// Start column is optional
		int startOffset = lineStartOffset;
		// Columns are added to the line start as zero-based offsets, and -1 means no column, so
		// the region begins at the start of the line. A column past the line length is clamped to
		// the line end.
		if (location.startColumnNUmber() != -1) {
			// Validate start column against line length
			if (location.startColumnNUmber > lineLength) {
				LOGGER.warn("Start column {} exceeds line length {} for {}:{}. Adjusting to line end.",
						location.startColumnNUmber(),
						lineLength,
						uniformPath,
						startLineOneBased
				);
				startOffset = lineStartOffset + lineLength;
			} else {
				startOffset = lineStartOffset + location.startColumnNUmber;
			}
		}

		int endOffset;
		if (location.endColumnNumber() != -1) {
			try {
				// The end column is measured from the end line's start, but checked against the
				// length of the start line computed above.
				int requestedEndOffset = offsetConverter.getOffset(endLineOneBased) + location.endColumnNumber();

				// Validate end column against line length
				if (location.endColumnNumber > lineLength) {
					LOGGER.warn("End column {} exceeds line length {} for {}:{}. Adjusting to line end.",
							location.endColumnNumber(),
							lineLength,
							uniformPath,
							endLineOneBased
					);
					// Clamping points at the last character before the next line begins.
					endOffset = offsetConverter.getOffset(endLineOneBased + 1) - 1;
				} else {
					endOffset = requestedEndOffset;
				}

				// If start and end are the same, highlight at least one character
				if (location.startColumnNUmber != -1 && location.startColumnNUmber == location.endColumnNumber) {
					endOffset++;
				}
			} catch (IllegalArgumentException e) {
				// Errors from the offset converter become a ReportParserException, which
				// createAndAddFinding logs and skips.
				throw new ReportParserException(e.getMessage(), e);
			}
		} else {
			// With no end column, the region runs to the end of the end line.
			try {
				// Use the last character in the reported EndingLineNumber if no end column was given
				endOffset = offsetConverter.getOffset(endLineOneBased + 1) - 1;
			} catch (IllegalArgumentException e) {
				throw new ReportParserException(e.getMessage(), e);
			}
		}

		// The finding's lines are one-based here, unlike the zero-based values kept in
		// SourceLocation.
		return new TextRegionLocation(
				uniformPath,
				startOffset,
				endOffset,
				startLineOneBased,
				endLineOneBased
		);
	}

	private static DetachedFinding createDetachedFinding(ClangFinding clangFinding, ElementLocation location) {
		// The message is escaped because the finding text is handled as Markdown.
		String message = MarkupUtils.escapeMarkdownRelevantSymbols(clangFinding.message());
		DetachedFinding finding = new DetachedFinding(clangFinding.checkId(), "Clang", message, location);
		finding.setStatementPath(clangFinding.statementPath);

		return finding;
	}

	/**
	 * Holds the decoded path from the URL, zero-based start and end lines, and columns that are -1
	 * when missing or not numeric.
	 */
	private record SourceLocation(
			String fileLocationInReport,
			int startLine,
			int endLine,
			int startColumnNUmber,
			int endColumnNumber
	) {
	}

	/**
	 * One parsed report entry with its mapped check id, raw message and location, kept until
	 * collectFindings runs.
	 */
	private record ClangFinding(
			String checkId,
			String message,
			SourceLocation location,
			ArrayList<StatementPathElement> statementPath
	) {
	}
}
