/*
 * Reads a JSON array of non-code metric entries and turns each into a process-step import info
 * stored under the entry's prefixed path. Each metric value is sorted by its runtime type: numbers
 * go to the numeric map, while lists and maps are decoded into traffic-light assessments. Any
 * other value type, a malformed assessment or a non-Integer count throws, and no result is stored.
 * parse resets state first and convertToImportInfos returns the stored result.
 */
package com.melnevo.index.report.generic;

import com.melnevo.index.external.ExternalProcessStepInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProcessStepInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Parser for generic non-code report. */
public class GenericNonCodeMetricsParser extends ReportParserBase {

	private ExternalAnalysisImportInfos result;

	/** @see ReportParserBase#resetState() */
	@Override
	protected void resetState() {
		super.resetState();
		result = null;
	}

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			NonCodeMetricsEntry[] nonCodeMetricEntries = JsonUtils.deserializeFromJsonWithNullCheck(report,
					NonCodeMetricsEntry[].class);

			parseReport(Arrays.asList(nonCodeMetricEntries));
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Parse given the findings.
	 *
	 * @param nonCodeMetricEntries array of non-code metrics given externalFindingData
	 * @throws ReportParserException
	 */
	protected void parseReport(List<NonCodeMetricsEntry> nonCodeMetricEntries) throws ReportParserException {
		// One info is built per entry in input order; this method does not merge entries that
		// share a path.
		List<ExternalAnalysisImportInfo<?>> processStepInfos = new ArrayList<>();
		for (NonCodeMetricsEntry nonCodeMetricsEntry : nonCodeMetricEntries) {
			ExternalProcessStepInfo processStep = convertToProcessStepInfo(nonCodeMetricsEntry);
			processStepInfos.add(new ExternalAnalysisImportInfoProcessStepInfo(nonCodeMetricsEntry.getUniformPath(), processStep));
		}

		result = new ExternalAnalysisImportInfos(processStepInfos);
	}

	private static ExternalProcessStepInfo convertToProcessStepInfo(NonCodeMetricsEntry nonCodeMetricsEntry)
			throws ReportParserException {
		Map<String, Number> numericMetrics = new HashMap<>();
		Map<String, Assessment> assessmentMetrics = new HashMap<>();

		for (Map.Entry<String, Object> metric : nonCodeMetricsEntry.getMetrics().entrySet()) {
			String key = metric.getKey();
			Object value = metric.getValue();

			// The JSON parser yields numbers as Number, arrays as List and objects as Map, so
			// {"lines": 12, "review": [4, 1, 0]} produces one numeric and one assessment metric.
			if (value instanceof Number) {
				numericMetrics.put(key, (Number) value);
			} else if (value instanceof List<?> listEncodedAssessment) {
				assessmentMetrics.put(key, decodeAssessment(listEncodedAssessment));
			} else if (value instanceof Map<?, ?> mapEncodedAssessment) {
				assessmentMetrics.put(key, decodeAssessment(mapEncodedAssessment));
			} else {
				throw new ReportParserException("Unsupported metric value type: " + value.getClass());
			}
		}

		// The entry's content, empty when absent, becomes the step description.
		String description = nonCodeMetricsEntry.getContent();
		return new ExternalProcessStepInfo(description, numericMetrics, assessmentMetrics);
	}

	private static Assessment decodeAssessment(List<?> listEncodedAssessment) throws ReportParserException {
		Assessment assessment = new Assessment();
		// The list must hold exactly three integers ordered green, yellow, red, so [4, 1, 0] means
		// 4 green, 1 yellow and 0 red.
		if (listEncodedAssessment.size() == 3) {
			assessment.add(ETrafficLightColor.GREEN, asInteger(listEncodedAssessment.get(0)));
			assessment.add(ETrafficLightColor.YELLOW, asInteger(listEncodedAssessment.get(1)));
			assessment.add(ETrafficLightColor.RED, asInteger(listEncodedAssessment.get(2)));
		} else {
			throw new ReportParserException("Expected list of 3 elements for assessment metric");
		}
		return assessment;
	}

	private static Assessment decodeAssessment(Map<?, ?> encodedAssessment) throws ReportParserException {
		Assessment assessment = new Assessment();
		for (Map.Entry<?, ?> encodedPart : encodedAssessment.entrySet()) {
			Object key = encodedPart.getKey();
			// Each key must equal the toString of some color and is then resolved with valueOf, so
			// {"GREEN": 3, "RED": 1} is accepted while a key such as "foo" throws.
			if (Arrays.stream(ETrafficLightColor.values()).noneMatch(hasToString((String) key))) {
				throw new ReportParserException("Expected a color key: " + key);
			} else {
				assessment.add(ETrafficLightColor.valueOf((String) key), asInteger(encodedPart.getValue()));
			}
		}
		return assessment;
	}

	private static Integer asInteger(Object value) throws ReportParserException {
		// Only Integer instances pass, so a count like 2.5, or a number the JSON parser reads as
		// Long, is rejected rather than converted.
		if (!(value instanceof Integer)) {
			throw new ReportParserException("Expected an integer: " + value);
		} else {
			return (Integer) value;
		}
	}

	private static Predicate<Object> hasToString(String toString) {
		return object -> object.toString().equals(toString);
	}

	/**
	 * Parse the given metrics. This call resets the state of the parser before parsing.
	 */
	public final void parse(List<NonCodeMetricsEntry> metrics) throws ReportParserException {
		resetState();
		parseReport(metrics);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}
}
