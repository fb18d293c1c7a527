package com.melnevo.index.report.testexecution.cargo;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.jspecify.annotations.Nullable;

/**
 * Parses {@code cargo test --format=json} output (NDJSON, one JSON object per line).
 * Non-JSON lines and JSON objects that are not test results are skipped.
 */
public class CargoTestReportParser extends TestReportParserBase {

    private static final String TYPE_FIELD = "type";
    private static final String EVENT_FIELD = "event";
    private static final String NAME_FIELD = "name";
    private static final String EXEC_TIME_FIELD = "exec_time";
    private static final String STDOUT_FIELD = "stdout";

    private static final String TYPE_TEST = "test";
    private static final String EVENT_OK = "ok";
    private static final String EVENT_FAILED = "failed";
    private static final String EVENT_IGNORED = "ignored";

    /**
     * Reads a textual field from the given JSON object.
     * @param jsonNode Node of the json object to extract the attribute field from
     * @param field Name of the field to get the text from
     * @return Returns the textual value of {@code field} as {@code String} if it exists else returns {@code null}.
     */
    @Nullable private static String textOrNull(JsonNode jsonNode, String field) {
        JsonNode required = jsonNode.get(field);
        // Non-textual values, e.g. a number under "name", are treated like an absent field.
        return required != null && required.isTextual() ? required.textValue() : null;
    }

    /**
     * Maps the eventName to its corresponding ETestExecutionResult
     * @param eventName name of the cargo event
     * @return Returns the corresponding ETestExecutionResult or null if no mapping is found
     */
    @Nullable private static ETestExecutionResult mapEventToResult(@Nullable String eventName) {
        if (null == eventName) {
            return null;
        }
        return switch (eventName) {
            case EVENT_OK -> ETestExecutionResult.PASSED;
            case EVENT_FAILED -> ETestExecutionResult.FAILURE;
            case EVENT_IGNORED -> ETestExecutionResult.IGNORED;
            default -> null;
        };
    }

    /**
     * Extracts the key information from a {@link JsonNode} and sets it in a TestExecution.
     * @param node Given node to extract data from
     * @return Returns a {@link TestExecution.Builder} object with all relevant fields set or {@code null}
     * if {@code node} is not a test event or lacks the required fields.
     */
    private static TestExecution.@Nullable Builder parseTestEvent(JsonNode node) {

        // Only accepts events with the type value: test
        if (!TYPE_TEST.equals(textOrNull(node, TYPE_FIELD))) {
            return null;
        }

        ETestExecutionResult result = mapEventToResult(textOrNull(node, EVENT_FIELD));
        String name = textOrNull(node, NAME_FIELD);
        // Events such as "started" map to no result and are dropped here, so only finished tests
        // are reported.
        if (null == result || null == name) {
            return null;
        }

        TestExecution.Builder builder = TestExecution.Builder.fromRelativePath(name.replace("::", "/")).setResult(result);

        // A missing or non-numeric exec_time leaves the duration unset instead of recording zero.
        JsonNode execTime = node.get(EXEC_TIME_FIELD);
        if (execTime != null && execTime.isNumber()) {
            builder.setDurationInSeconds(execTime.asDouble());
        }
        JsonNode stdout = node.get(STDOUT_FIELD);
        // Only failures keep stdout as their message; output of passing or ignored tests is
        // discarded.
        if (ETestExecutionResult.FAILURE.equals(result) && stdout != null && stdout.isTextual()) {
            builder.setFailureMessage(stdout.textValue());
        }
        return builder;
    }

    @Override protected void parseStringReportInternal(String stringReport, @Nullable String sourcePath) {
        // Each line is handled on its own, so one malformed line never aborts the rest of the
        // report.
        for (var line : stringReport.lines().toList()) {
            var trimmedLine = line.strip();
            // Lines not starting with a brace, such as compiler or progress output mixed into the
            // stream, are skipped before any JSON parsing is attempted.
            if (trimmedLine.isEmpty() || trimmedLine.charAt(0) != '{') {
                continue;
            }
            JsonNode jsonNode;
            try {
                jsonNode = JsonUtils.deserializeFromJson(trimmedLine);
            } catch (JsonSerializationException e) {
                // A line that looks like JSON but fails to parse is dropped silently rather than
                // failing the whole report.
                continue;
            }
            var testExecution = parseTestEvent(jsonNode);
            if (null != testExecution) {
                reportTestExecution(testExecution);
            }
        }
    }
}
