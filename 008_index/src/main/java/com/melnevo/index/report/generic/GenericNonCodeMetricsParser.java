/*
 * Turns a JSON array of metric entries into external-analysis import infos, one process-step info
 * per entry, keyed by that entry's uniform path. Report text goes through
 * parseStringReportInternal, then parseReport, then convertToProcessStepInfo.
 * convertToProcessStepInfo sorts each metric value into either a numeric metric or a traffic-light
 * assessment, decoded from a three-element list or a color-keyed map. The public parse method
 * sends already deserialized entries down the same path after resetState. The built infos are kept
 * in one field that convertToImportInfos returns.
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

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Parses generic non-code metrics reported as a JSON list of {@link NonCodeMetricsEntry}s.
 */
public class GenericNonCodeMetricsParser extends ReportParserBase {

	/**
	 * Set only at the end of a successful parseReport and cleared to null by resetState, so it is
	 * null until a parse completes.
	 */
	private ExternalAnalysisImportInfos result;

	@Override
	protected void resetState() {
		super.resetState();
		result = null;
	}

	@Override
	protected void parseStringReportInternal(@Language("JSON") String report, @Nullable String reportPath)
			throws ReportParserException {
		try {
			NonCodeMetricsEntry[] nonCodeMetricEntries = JsonUtils.deserializeFromJsonWithNullCheck(report,
					NonCodeMetricsEntry[].class);
			// Arrays.asList wraps the array as a fixed-size list view, which is enough here
			// because parseReport only iterates it.
			parseReport(Arrays.asList(nonCodeMetricEntries));
		} catch (SolmeRioException e) {
			// Deserialization failures are rethrown as the parser's own exception type.
			throw new ReportParserException(e);
		}
	}

	/** Parses non-code metric entries. */
	protected void parseReport(List<NonCodeMetricsEntry> nonCodeMetricEntries) throws ReportParserException {
		List<ExternalAnalysisImportInfo<?>> processStepInfos = new ArrayList<>();
		// Entries are converted in array order, and each entry adds its own info, even when two
		// entries share a uniform path.
		for (NonCodeMetricsEntry nonCodeMetricsEntry : nonCodeMetricEntries) {
			ExternalProcessStepInfo processStep = convertToProcessStepInfo(nonCodeMetricsEntry);
			processStepInfos.add(
					new ExternalAnalysisImportInfoProcessStepInfo(nonCodeMetricsEntry.getUniformPath(), processStep));
		}
		// Assigned only after every entry converts, so an entry that throws leaves no partial
		// result behind.
		result = new ExternalAnalysisImportInfos(processStepInfos);
	}

	private static ExternalProcessStepInfo convertToProcessStepInfo(NonCodeMetricsEntry nonCodeMetricsEntry)
			throws ReportParserException {
		Map<String, Number> numericMetrics = new HashMap<>();
		Map<String, Assessment> assessmentMetrics = new HashMap<>();

		for (Map.Entry<String, Object> metric : nonCodeMetricsEntry.getMetrics().entrySet()) {
			String key = metric.getKey();
			Object value = metric.getValue();
			// Numbers become numeric metrics, and lists or maps become assessments; any other
			// value type, such as a string or boolean, aborts the whole report.
			switch (value) {
			case Number numericValue -> numericMetrics.put(key, numericValue);
			case List<?> listEncodedAssessment -> assessmentMetrics.put(key, decodeAssessment(listEncodedAssessment));
			case Map<?, ?> mapEncodedAssessment -> assessmentMetrics.put(key, decodeAssessment(mapEncodedAssessment));
			default ->
				throw new ReportParserException("Unsupported metric value type: " + value.getClass());
			}
		}

		String description = nonCodeMetricsEntry.getContent();
		return new ExternalProcessStepInfo(description, numericMetrics, assessmentMetrics);
	}

	private static Assessment decodeAssessment(List<?> listEncodedAssessment)
			throws ReportParserException {
		Assessment assessment = new Assessment();
		// Position decides the color: [3, 1, 0] gives GREEN 3, YELLOW 1 and RED 0, and a list of
		// any other length is rejected.
		if (listEncodedAssessment.size() != 3) {
			throw new ReportParserException("Expected list of 3 elements for assessment metric");
		}
		assessment.add(ETrafficLightColor.GREEN, asInteger(listEncodedAssessment.get(0)));
		assessment.add(ETrafficLightColor.YELLOW, asInteger(listEncodedAssessment.get(1)));
		assessment.add(ETrafficLightColor.RED, asInteger(listEncodedAssessment.get(2)));
		return assessment;
	}

	private static Assessment decodeAssessment(Map<?, ?> encodedAssessment) throws ReportParserException {
		Assessment assessment = new Assessment();
		for (Map.Entry<?, ?> encodedPart : encodedAssessment.entrySet()) {
			Object key = encodedPart.getKey();
			// Each key must equal the string form of a traffic-light color; colors missing from
			// the map, such as YELLOW in {"GREEN": 2, "RED": 1}, add nothing.
			if (Arrays.stream(ETrafficLightColor.values()).noneMatch(hasToString((String) key))) {
				throw new ReportParserException("Expected a color key: " + key);
			}
			assessment.add(ETrafficLightColor.valueOf((String) key), asInteger(encodedPart.getValue()));
		}
		return assessment;
	}

	private static Integer asInteger(Object value) throws ReportParserException {
		// Only Integer instances pass, so a value like 2.5 is rejected rather than truncated.
		if (!(value instanceof Integer)) {
			throw new ReportParserException("Expected an integer: " + value);
		}
		return (Integer) value;
	}

	private static Predicate<Object> hasToString(String toString) {
		return object -> object.toString().equals(toString);
	}

	/**
	 * Allows for the parsing of already deserialized {@link NonCodeMetricsEntry}s.
	 */
	public final void parse(List<NonCodeMetricsEntry> metrics) throws ReportParserException {
		// Clears any earlier result so this call's entries are not mixed with a previous report.
		resetState();

		parseReport(metrics);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}
}
