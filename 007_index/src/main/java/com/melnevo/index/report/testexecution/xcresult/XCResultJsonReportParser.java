/*
 * Reads the report into a Jackson tree, collects every object holding an "identifier" field whose
 * "_type" is named "ActionTestMetadata", and turns each one into a TestExecution builder that is
 * passed to reportTestExecution. Each field value is read from its "_value" child. A metadata node
 * lacking identifier, testStatus or duration is logged and skipped. An unrecognised status throws
 * ReportParserException, which ends the loop and the whole parse.
 */
package com.melnevo.index.report.testexecution.xcresult;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.report.testexecution.TestReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Parses an XCResult JSON test report and generates the corresponding test report.
 */
public class XCResultJsonReportParser extends TestReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath)
			throws ReportParserException {
		JsonNode jsonReport;

		try {
			jsonReport = JsonUtils.deserializeFromJson(report);
		} catch (JsonSerializationException e) {
			throw new ReportParserException("Unable to parse XCResult JSON report", e);
		}

		// findParents searches the whole tree at any depth, so metadata nodes are found however
		// deeply the report nests them.
		List<JsonNode> tests = findTestMetadataNodes(jsonReport);

		if (tests.isEmpty()) {
			// An empty result only logs a warning, and the parse still completes without reporting
			// any execution.
			LOGGER.warn("Expected test execution report to contain at least one test not found in JSON report");
		}

		for (JsonNode test : tests) {
			TestExecution.Builder builder = testFromJsonNode(test);
			if (builder != null) {
				reportTestExecution(builder);
			}
		}
	}

	/**
	 * Finds all JsonNodes of the given JsonNode tree that correspond to a "ActionTestMetadata" object.
	 */
	private static List<JsonNode> findTestMetadataNodes(JsonNode jsonReport) {
		// Any object carrying an "identifier" field is a candidate, and the filter keeps only
		// those typed as test metadata.
		return CollectionUtils.filter(jsonReport.findParents("identifier"),
				node -> hasNodeType(node, "ActionTestMetadata"));
	}

	private static boolean hasNodeType(JsonNode node, String type) {
		JsonNode typeNode = node.get("_type");
		if (typeNode != null && typeNode.has("_name")) {
			// The type name must match exactly, including case.
			return typeNode.get("_name").textValue().equals(type);
		} else {
			return false;
		}
	}

	/**
	 * Creates a {@link TestExecution} from the given JsonNode object.
	 */
	public static TestExecution.@Nullable Builder testFromJsonNode(JsonNode jsonNode) throws ReportParserException {
		JsonNode identifierNode = jsonNode.get("identifier");
		JsonNode statusNode = jsonNode.get("testStatus");
		JsonNode durationNode = jsonNode.get("duration");

		// Returning null instead of throwing lets the remaining tests in the report still be
		// reported.
		if (identifierNode == null || statusNode == null || durationNode == null) {
			LOGGER.error("XCResult JSON file is missing required field(s).");
			return null;
		}

		// Example: a "_value" of 0.1234567 is formatted as "0.12346" and parsed back to 0.12346.
		double duration = roundToXPostCommaDigits(durationNode.get("_value").asDouble(), /* postCommaDigits= */ 5);
		String identifier = identifierNode.get("_value").textValue();
		ETestExecutionResult result = getTestExecutionResultFromString(statusNode.get("_value").textValue());

		return TestExecution.Builder.fromRelativePath(identifier).setResult(result).setDurationInSeconds(duration);
	}

	/**
	 * Rounds the given number to x digits after the comma.
	 */
	private static double roundToXPostCommaDigits(double value, int postCommaDigits) {
		// US Locale for avoiding e.g. German ',' decimal separator
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		// The pattern "#." followed by five '#' allows at most five fraction digits and drops
		// trailing zeros, so 1.0 formats as "1". The US symbols keep '.' as the separator that
		// Double.parseDouble expects.
		DecimalFormat df = new DecimalFormat("#." + "#".repeat(postCommaDigits), symbols);
		return Double.parseDouble(df.format(value));
	}

	/**
	 * @return The corresponding {@link ETestExecutionResult} status for the given String
	 * @throws ReportParserException If an invalid status was provided
	 */
	private static ETestExecutionResult getTestExecutionResultFromString(String testResultString)
			throws ReportParserException {
		// Status matching ignores case. "Expected Failure" counts as passed because the test
		// failed in the way it was meant to.
		if ("Success".equalsIgnoreCase(testResultString) || "Expected Failure".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.PASSED;
		} else if ("Failure".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.FAILURE;
		} else if ("Skipped".equalsIgnoreCase(testResultString)) {
			return ETestExecutionResult.SKIPPED;
		} else if ("Mixed".equalsIgnoreCase(testResultString)) {
			// A "Mixed" status has no clear outcome, so it maps to INCONCLUSIVE.
			return ETestExecutionResult.INCONCLUSIVE;
		} else {
			// Any other status, including a missing "_value" text, ends up here.
			throw new ReportParserException("Unexpected test status: " + testResultString);
		}
	}
}
