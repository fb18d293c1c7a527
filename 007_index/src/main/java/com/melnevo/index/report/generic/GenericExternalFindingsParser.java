/*
 * Turns uploaded findings, given either as a JSON array of per-file records or as a ready list,
 * into import infos that convertToImportInfos hands back. Each file record is validated,
 * optionally mapped onto a path known to the index, and its findings become detached findings
 * whose location depends on which position fields are present. Records whose paths match ignoring
 * case are merged into one entry. parse clears the state before parsing, while parseReport and the
 * string entry point only overwrite the stored result.
 */
package com.melnevo.index.report.generic;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Parser for generic external findings reports. */
public class GenericExternalFindingsParser extends ReportParserBase {
	/**
	 * Caps how many over-long messages are kept for logging; the count itself stays exact however
	 * many there are.
	 */
	private static final int MAX_TOO_LONG_MESSAGE_EXAMPLES = 10;

	/** Maximum number of characters of a finding message before it is truncated. */
	private static final int MESSAGE_LENGTH_LIMIT = 1000;

	/**
	 * When true, each uploaded path is resolved to a path in the index and records without a match
	 * are dropped; when false, paths are used as uploaded.
	 */
	private final boolean shouldLookUpPaths;
	/**
	 * Created on the first extraction and reused for later parses on this instance; it supplies
	 * the category name for each finding.
	 */
	private ExternalAnalysisToolMessageManager messageManager;
	private ExternalAnalysisImportInfos result;
	/**
	 * Both are instance fields that resetState here leaves alone, so they keep growing over every
	 * file and every parse handled by this instance.
	 */
	private int tooLongMessageCount = 0;
	private final List<String> tooLongMessageExamples = new ArrayList<>();

	public GenericExternalFindingsParser(boolean shouldLookUpPaths) {
		this.shouldLookUpPaths = shouldLookUpPaths;
	}

	/** @see ReportParserBase#resetState() */
	@Override
	protected void resetState() {
		super.resetState();
		result = null;
	}

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// Null JSON input is rejected by the helper, and the SolmeRioException is rewrapped
			// below.
			ExternalFindingFileData[] externalFindingData = JsonUtils.deserializeFromJsonWithNullCheck(report,
					ExternalFindingFileData[].class);

			parseReport(Arrays.asList(externalFindingData));
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Parse given the externalFindingData.
	 *
	 * @param externalFindingData array of externalFindingData given externalFindingData
	 * @throws ReportParserException
	 */
	public void parseReport(List<ExternalFindingFileData> externalFindingData) throws ReportParserException {
		try {
			result = extractFindings(externalFindingData);
		} catch (StorageException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Parse the given externalFindingData. This call resets the state of the parser before parsing.
	 */
	public void parse(List<ExternalFindingFileData> externalFindingData) throws ReportParserException {
		resetState();
		parseReport(externalFindingData);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}

	private ExternalAnalysisImportInfos extractFindings(List<ExternalFindingFileData> externalFindingData)
			throws StorageException, ReportParserException {

		if (messageManager == null) {
			messageManager = ExternalAnalysisToolMessageManager
					.getInstance(EAnalysisTool.CUSTOM, externalFindingsGroupDescriptionIndex.getDescriptions(EAnalysisTool.CUSTOM));
		}

		// Keys match ignoring case, so 'src/A.java' and 'SRC/a.java' share one entry and the later
		// record is merged instead of added.
		CaseInsensitiveMap<ExternalAnalysisImportInfoFindings> resultsByPath = new CaseInsensitiveMap<>();
		ExternalAnalysisImportInfos result = new ExternalAnalysisImportInfos();
		for (ExternalFindingFileData fileData : externalFindingData) {
			extractFinding(fileData, resultsByPath, result);
		}

		return result;
	}

	private void extractFinding(ExternalFindingFileData fileData, CaseInsensitiveMap<ExternalAnalysisImportInfoFindings> resultsByPath, ExternalAnalysisImportInfos result) throws ReportParserException {
		// Throws for an empty path or any invalid finding in the record, such as a start offset
		// without an end offset, which aborts the whole extraction; per-finding errors further
		// down only drop that finding.
		fileData.validate();
		String uploadedPath = fileData.getPath();
		String path = uploadedPath;
		if (shouldLookUpPaths) {
			Optional<String> lookedUpPath = matchingPathsLookup.lookupBestPath(uploadedPath);

			// An unknown path drops the whole record with all its findings, with only a warning.
			if (lookedUpPath.isEmpty()) {
				LOGGER.warn("Obtained external results for a file that is not in the index: {}", uploadedPath);
				return;
			}

			path = lookedUpPath.orElse(uploadedPath);
		}
		List<DetachedFinding> findings = getFindings(messageManager, fileData, path);
		ExternalAnalysisImportInfoFindings externalFindings = new ExternalAnalysisImportInfoFindings(path, findings, fileData.getContent());
		// Only the first record for a path is added to result; later ones merge into that same
		// object, which result already holds.
		if (resultsByPath.containsKey(path)) {
			LOGGER.warn(
					"Received multiple uploads for '{}' (Report path: {}). Same report uploaded twice or maybe the paths only differ in casing? Attempting to merge findings.",
					path, uploadedPath);
			resultsByPath.get(path).mergeFindings(externalFindings);
		} else {
			result.addInfo(externalFindings);
			resultsByPath.put(path, externalFindings);
		}
	}

	private List<DetachedFinding> getFindings(ExternalAnalysisToolMessageManager messageManger, ExternalFindingFileData externalFindingFileData, String path) {
		List<DetachedFinding> findings = new ArrayList<>();
		for (ExternalFindingData externalFindingData : externalFindingFileData.getFindings()) {
			// Null entries and findings whose creation throws are skipped, so one bad finding does
			// not lose the rest of the file.
			if (externalFindingData != null) {
				try {
					DetachedFinding finding = createFinding(path, externalFindingData, messageManger);
					findings.add(finding);
				} catch (Exception | AssertionError e) {
					LOGGER.error("Assertion error occurred for finding: {}", externalFindingData, e);
				}
			} else {
				LOGGER.warn("Unexpected external finding null.");
			}
		}

		// Because the counter is cumulative, this warning repeats after every later file once any
		// message was truncated, reporting the running total.
		if (tooLongMessageCount > 0) {
			LOGGER.warn("{} finding messages have been truncated as they exceeded the limit of 1000 characters! Examples are logged below.",
					tooLongMessageCount);
			tooLongMessageExamples.forEach(message -> LOGGER.warn("Too long message: {}", message));
		}

		return findings;
	}

	private DetachedFinding createFinding(String path, ExternalFindingData externalFindingData, ExternalAnalysisToolMessageManager messageManger) throws ReportParserException {
		checkTypeIdAndMessagePresent(externalFindingData);

		ElementLocation location;
		if (externalFindingData.getEndOffset() != null && externalFindingData.getStartOffset() != null) {
			location = new TextRegionLocation(path, externalFindingData.getStartOffset(),
					externalFindingData.getEndOffset(), handleNull(externalFindingData.getStartLine()),
					handleNull(externalFindingData.getEndLine()));
		} else if (externalFindingData.getStartLine() != null) {
			// Line-only findings get -1 for both offsets, and a missing end line falls back to the
			// start line: startLine 5 alone yields region 5..5.
			Integer endLine = externalFindingData.getEndLine();
			if (endLine == null) {
				endLine = externalFindingData.getStartLine();
			}
			location = new TextRegionLocation(path, -1, -1, externalFindingData.getStartLine(), endLine);

		} else if (!StringUtils.isEmpty(externalFindingData.getIdentifier())) {
			// With neither offsets nor a start line, a non-empty identifier places the finding on
			// that name in the file; otherwise it applies to the whole file.
			location = new QualifiedNameLocation(externalFindingData.getIdentifier(), path);
		} else {
			location = new ElementLocation(path);
		}

		return createFinding(externalFindingData, location, messageManger);
	}

	private DetachedFinding createFinding(ExternalFindingData externalFindingData, ElementLocation location, ExternalAnalysisToolMessageManager messageManger) {
		String message = externalFindingData.getMessage();
		// A 1500-character message is counted, stored as an example while fewer than ten are kept,
		// and truncated to the limit.
		if (message.length() > MESSAGE_LENGTH_LIMIT) {
			if (tooLongMessageExamples.size() < MAX_TOO_LONG_MESSAGE_EXAMPLES) {
				tooLongMessageExamples.add(message);
			}
			tooLongMessageCount++;
			message = StringUtils.truncateWithEllipsis(message, MESSAGE_LENGTH_LIMIT);
		}

		// Assessment falls back to YELLOW and properties to an empty map when the upload omits
		// them, through the getters of ExternalFindingData.
		return new DetachedFinding(externalFindingData.getFindingTypeId(), messageManger.getFindingCategoryName(),
				message, location, externalFindingData.getAssessment(), externalFindingData.getProperties());
	}

	private static void checkTypeIdAndMessagePresent(ExternalFindingData externalFindingData)
			throws ReportParserException {
		if (StringUtils.isEmpty(externalFindingData.getFindingTypeId())
				|| StringUtils.isEmpty(externalFindingData.getMessage())) {
			throw new ReportParserException("Finding data is not complete: " + externalFindingData);
		}
	}

	private static int handleNull(Integer line) {
		if (line == null) {
			return 0;
		}
		return line;
	}
}
