/*
 * Turns a Fortify JSON report into findings and rules by streaming the report, which must be a
 * root-level array of issue objects. For each object, only the "data" member is deserialized into
 * FortifyIssueData; other members are skipped. Issues with a file name, a positive line number and
 * an issue name become findings, registered through the base class as they are read. Each distinct
 * issue name yields one FortifyRule, kept in a map that each non-empty parse replaces, so getRules
 * reflects only the latest parsed report.
 */
package com.melnevo.index.report.parser.fortify;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.index.upload.fortify.FortifyRule;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
 * Report parser for Fortify analysis reports.
 */
public class FortifyReportParser extends FindingCollectingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String FORTIFY_CATEGORY = "Fortify";

	/**
	 * Keyed by issue name. It is created only when a non-empty report is parsed, so it stays null
	 * until then and getRules would throw a NullPointerException.
	 */
	private Map<String, IExternalToolRule> rulesById;

	@Override
	public void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		// A null or empty report is logged and skipped, leaving the rules of any earlier report in
		// place.
		if (StringUtils.isEmpty(report)) {
			LOGGER.info("Empty Fortify report \"{}\"", reportPath);
			return;
		}

		try {
			rulesById = new HashMap<>();
			parseJsonReport(report);
		} catch (IOException e) {
			throw new ReportParserException("Error parsing Fortify report", e);
		} catch (OutOfMemoryError e) {
			throw new ReportParserException(
					"Out of memory parsing large Fortify report. Consider increasing heap size or splitting the report.",
					e);
		}
	}

	/**
	 * createFindingFromIssueData already adds each finding through addFindingForPath, so no work
	 * is left for this step.
	 */
	@Override
	protected void collectFindings() throws StorageException {
		// Findings are already collected during parsing
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.FORTIFY, analysisProfiles, projectId);
	}

	/** Returns the rules read from the report. */
	public Collection<IExternalToolRule> getRules() {
		return rulesById.values();
	}

	/** Returns the analysis tool of the report. */
	public EAnalysisTool getAnalysisTool() {
		return EAnalysisTool.FORTIFY;
	}

	/**
	 * Parses the JSON report using streaming parser to handle large files
	 * efficiently.
	 */
	private void parseJsonReport(String report) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		try (JsonParser parser = objectMapper.createParser(report)) {
			parseJsonStream(parser);
		} catch (StorageException e) {
			// The StorageException is rethrown as an IOException, which parseStringReportInternal
			// then turns into a ReportParserException.
			throw new IOException("Storage error during JSON parsing", e);
		}
	}

	/**
	 * Parses the JSON stream, processing each issue object individually.
	 */
	private void parseJsonStream(JsonParser parser) throws IOException, StorageException {
		if (parser.nextToken() != JsonToken.START_ARRAY) {
			throw new IOException("Expected JSON array at root level");
		}

		// The loop ends at the first element that is not an object, normally the array's end. Any
		// later elements are ignored.
		while (parser.nextToken() == JsonToken.START_OBJECT) {
			processIssueObject(parser);
		}
	}

	/**
	 * Processes a single issue object from the JSON array.
	 */
	private void processIssueObject(JsonParser parser) throws IOException, StorageException {
		FortifyIssueData issueData = null;

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.currentName();
			// For a nested value, skipChildren moves past the whole object or array; for a scalar
			// it does nothing. After readValueAs, the parser rests on the end of "data", so the
			// next token is the next field name. If "data" appears twice, the last one wins.
			parser.nextToken(); // Move to field value

			if (fieldName.equals("data")) {
				// Use Jackson to deserialize the data object directly without intermediate
				// string conversion
				issueData = parser.readValueAs(FortifyIssueData.class);
			} else {
				parser.skipChildren();
			}
		}

		// An object without a "data" member leaves issueData null, which shouldProcessIssue
		// rejects.
		if (shouldProcessIssue(issueData)) {
			createFindingFromIssueData(issueData);
		}
	}

	/**
	 * Checks if the FortifyIssueData contains valid data to create a finding.
	 */
	private static boolean shouldProcessIssue(@Nullable FortifyIssueData data) {
		// Jackson leaves lineNumber at 0 when the JSON omits it, so such issues are dropped here
		// along with negative lines.
		return data != null && !StringUtils.isEmpty(data.fullFileName()) && data.lineNumber() > 0
				&& !StringUtils.isEmpty(data.issueName());
	}

	/**
	 * Creates a finding from the issue data and adds it to the results.
	 */
	private void createFindingFromIssueData(FortifyIssueData data) throws StorageException {
		Optional<String> uniformPath = resolvePath(data.fullFileName());
		// An unresolvable path skips the issue before getOrCreateRule, so no rule is recorded for
		// an issue that produced no finding.
		if (uniformPath.isEmpty()) {
			return;
		}

		FortifyRule rule = getOrCreateRule(data);
		// Start and end are the same line, so the finding covers exactly one line.
		TextRegionLocation location = createLineLocation(uniformPath.get(), data.lineNumber(), data.lineNumber());
		DetachedFinding finding = createFindingWithLocation(rule.getId(), rule.getId(), FORTIFY_CATEGORY,
				data.issueName(), location);

		if (!StringUtils.isEmpty(data.detail())) {
			finding.setProperty("Detail [important]", data.detail());
		}

		finding.setProperty("Severity", data.severity());
		finding.setProperty("Impact", data.impact());
		finding.setProperty("Likelihood", data.likelihood());
		finding.setProperty("Confidence", data.confidence());
		finding.setProperty("Friority", data.friority());
		finding.setProperty("Fortify Id", data.id());
		finding.setProperty("IssueInstanceId", data.issueInstanceId());
		finding.setProperty("ProjectVersionId", data.projectVersionId());

		addFindingForPath(uniformPath.get(), finding);
		// The flag is true only when the primary tag is "Analysis" with the value "Not an Issue".
		finding.setProperty("Marked as False Positive externally", data.isMarkedAsNotAnIssue());
		finding.setProperty("Tolerated Externally", false);
	}

	/**
	 * Gets or creates a rule for the issue name.
	 */
	private FortifyRule getOrCreateRule(FortifyIssueData data) {
		String ruleId = data.issueName();
		// The first issue with a given name builds the rule from its own data, and later issues
		// with that name reuse it. The cast holds because only FortifyRule instances are put into
		// the map.
		return (FortifyRule) rulesById.computeIfAbsent(ruleId, id -> new FortifyRule(data));
	}
}
