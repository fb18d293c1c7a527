package com.melnevo.index.report.parser.sonarqube;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.report.base.OffsetConvertingFindingReportParserBase;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.index.upload.sonarqube.data.SonarqubeRule;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.text.WordUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Report parser for SonarQube JSON reports as returned by the SonarQube Web API.
 */
public class SonarqubeReportParser extends OffsetConvertingFindingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SONARQUBE_CATEGORY = "SonarQube";
	
	/**
	 * Shared ObjectMapper instance for JSON parsing.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();


	/**
	 * Map from rule ID to rule definition.
	 */
	private Map<String, IExternalToolRule> rulesById;

	/**
	 * Map from rule key to detailed rule information for finding creation.
	 */
	private Map<String, SonarqubeRuleDetails> ruleDetailsById;

	@Override
	public void resetState() {
		super.resetState();
		// Fresh maps are created for each report, so rules and details are never carried over from
		// one report to the next.
		rulesById = new HashMap<>();
		ruleDetailsById = new HashMap<>();
	}

	@Override
	public void parseStringReportInternal(String report, @Nullable String reportPath)
			throws ReportParserException {
		if (StringUtils.isEmpty(report)) {
			LOGGER.info("Empty SonarQube report \"{}\"", reportPath);
			return;
		}

		try {
			parseJsonReport(report);
		} catch (IOException e) {
			throw new ReportParserException("Error parsing SonarQube report", e);
		} catch (OutOfMemoryError e) {
			// Provide helpful error message for large file handling
			throw new ReportParserException(
					"Out of memory parsing large SonarQube report. Consider increasing heap size or splitting the report.",
					e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// Findings are already created while parsing the report in parseStringReportInternal
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.SONARQUBE, analysisProfiles, projectId);
	}

	/** Returns the rules read from the report. */
	public Collection<IExternalToolRule> getRules() {
		return rulesById.values();
	}

	/** Returns the analysis tool of the report. */
	public EAnalysisTool getAnalysisTool() {
		return EAnalysisTool.SONARQUBE;
	}

	// ===== JSON Report Parsing =====

	/**
	 * Parse a complete JSON report from SonarQube Web API using streaming parsing.
	 */
	private void parseJsonReport(String report) throws IOException {
		// The whole token stream is scanned, so "rules" and "issues" are found at any nesting
		// depth and in either order. The order still matters: rule details are looked up when a
		// rule is first created for an issue, so rules that appear after the issues are never
		// attached.
		try (JsonParser parser = OBJECT_MAPPER.createParser(report)) {
			while (parser.nextToken() != null) {
				String fieldName = parser.currentName();
				if ("rules".equals(fieldName)) {
					parseRulesArray(parser);
				} else if ("issues".equals(fieldName)) {
					parseIssuesArray(parser);
				}
			}
		} catch (StorageException e) {
			throw new IOException("Storage error during JSON parsing", e);
		}
	}

	/**
	 * Parse the rules array and collect the rule details.
	 */
	private void parseRulesArray(JsonParser parser) throws IOException, StorageException {
		// Reads the value that follows the "rules" field name. Anything other than an array, for
		// example null or an object, is skipped without touching the rule map.
		parser.nextToken(); // Move to START_ARRAY
		if (parser.currentToken() != JsonToken.START_ARRAY) {
			return;
		}

		// The loop stops at the first element that is not an object, such as the END_ARRAY token.
		// readValueAs consumes the whole object, so the next token is always the next element.
		while (parser.nextToken() == JsonToken.START_OBJECT) {
			SonarqubeRuleDetails ruleDetails = parser.readValueAs(SonarqubeRuleDetails.class);
			if (ruleDetails != null && ruleDetails.key() != null) {
				ruleDetailsById.put(ruleDetails.key(), ruleDetails);
			}
		}
	}

	/**
	 * Parse the issues array, creating findings for all relevant issues.
	 */
	private void parseIssuesArray(JsonParser parser) throws IOException, StorageException {
		parser.nextToken();
		if (parser.currentToken() != JsonToken.START_ARRAY) {
			return;
		}

		while (parser.nextToken() == JsonToken.START_OBJECT) {
			SonarqubeIssueData issueData = parser.readValueAs(SonarqubeIssueData.class);
			// Issues without a component, message or positive line are dropped, and so are issues
			// with status CLOSED. This keeps a 0 line, which stands for a missing line, from ever
			// reaching createLineLocation.
			if (shouldProcessIssue(issueData) && !isClosedIssue(issueData)) {
				createFindingFromIssueData(issueData);
			}
		}
	}

	/**
	 * Validate if issue data is suitable for processing.
	 */
	private static boolean shouldProcessIssue(@Nullable SonarqubeIssueData data) {
		return data != null && !StringUtils.isEmpty(data.component()) && data.line() > 0
				&& !StringUtils.isEmpty(data.message());
	}

	/**
	 * Check if issue is closed (inactive).
	 */
	private static boolean isClosedIssue(SonarqubeIssueData data) {
		return "CLOSED".equals(data.status());
	}

	/**
	 * Create a finding from SonarQube issue data.
	 */
	private void createFindingFromIssueData(SonarqubeIssueData data) throws StorageException {
		String filePath = extractFilePathFromComponent(data.component());
		Optional<String> uniformPath = resolvePath(filePath);
		if (uniformPath.isEmpty()) {
			return;
		}

		SonarqubeRule rule = getOrCreateRule(data);

		TextRegionLocation location = createLocationFromTextRange(uniformPath.get(), data);

		DetachedFinding finding = createFindingWithLocation(
				rule.getSonarqubeID(),
				rule.getId(),
				SONARQUBE_CATEGORY,
				data.message(),
				location);
		// The severity is stored even when it is null, because capitalizeFully keeps null
		// unchanged. Any other value is normalized, so "MAJOR" becomes "Major".
		finding.setProperty("Severity", WordUtils.capitalizeFully(data.severity()));

		if (!StringUtils.isEmpty(data.effort())) {
			finding.setProperty("Effort", data.effort());
		}

		if (!StringUtils.isEmpty(data.cleanCodeAttribute())) {
			finding.setProperty("CleanCodeAttribute", WordUtils.capitalizeFully(data.cleanCodeAttribute()));
		}

		if (data.impacts() != null && !data.impacts().isEmpty()) {
			// Only the first impact is recorded, and any further impacts are not stored on the
			// finding.
			finding.setProperty("Impact", WordUtils.capitalizeFully(data.impacts().getFirst().softwareQuality()));
		}

		finding.setProperty("IssueKey", data.key());
		boolean isFalsePositive = "FALSE_POSITIVE".equals(data.issueStatus());
		finding.setProperty("Marked as False Positive externally", isFalsePositive);
		boolean isTolerated = "ACCEPTED".equals(data.issueStatus());
		finding.setProperty("Tolerated Externally", isTolerated);

		addFindingForPath(uniformPath.get(), finding);
	}

	/**
	 * Create TextRegionLocation from SonarQube text range information, falling back to a line-only location.
	 */
	private TextRegionLocation createLocationFromTextRange(String uniformPath, SonarqubeIssueData data)
			throws StorageException {
		if (data.textRange() != null) {
			SonarqubeIssueData.TextRange textRange = data.textRange();
			// SonarQube offsets are 0-based, but columns are 1-based
			int startColumn = textRange.startOffset() + 1;
			int endColumn = textRange.endOffset() + 1;

			Optional<TextRegionLocation> location = createTextRegionLocation(
					uniformPath,
					textRange.startLine(),
					startColumn,
					textRange.endLine(),
					endColumn);

			if (location.isPresent()) {
				return location.get();
			}

			LOGGER.debug("Failed to convert offsets for {} at lines {}-{}, falling back to line-only location",
					uniformPath, textRange.startLine(), textRange.endLine());
		}

		// This is reached when there is no text range or when the offsets cannot be converted. The
		// finding then covers the single reported line.
		return createLineLocation(uniformPath, data.line(), data.line());
	}

	/**
	 * Extract file path from SonarQube component string.
	 */
	private static String extractFilePathFromComponent(String component) {
		int colonIndex = component.indexOf(':');
		// Only the text after the first colon is used, and only when something follows it. For
		// example, "proj:src/a/B.java" becomes "src/a/B.java", while "proj:" and "B.java" are
		// returned unchanged. The keys of resolvePath are not known, so a component without a
		// project prefix still gets a chance to be resolved.
		if (colonIndex >= 0 && colonIndex < component.length() - 1) {
			return component.substring(colonIndex + 1);
		}
		return component;
	}

	/**
	 * Get or create rule definition for the given issue.
	 */
	private SonarqubeRule getOrCreateRule(SonarqubeIssueData data) {
		String ruleId = data.rule();
		// The first issue seen for a rule key decides the rule definition, and later issues with
		// the same key reuse it. Rule details are null when the key is not among the parsed rules.
		return (SonarqubeRule) rulesById.computeIfAbsent(ruleId,
				id -> new SonarqubeRule(data, ruleDetailsById.get(ruleId)));
	}

}
