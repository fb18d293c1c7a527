/*
 * Serves the metric benchmark as a downloadable CSV file named metric-benchmark.csv. It runs the
 * same computation as the list-returning benchmark endpoint with the caller's project permission
 * lookup, sorts the results by the metric's value and writes one row per project. A row is the
 * project name followed either by the numeric value or by the red, yellow and green counts of an
 * assessment, so rows have two or four columns depending on the metric.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.audit.benchmark.ProjectBenchmarkDownloadService.BenchmarkResult;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.supercsv.io.CsvListWriter;

/**
 * Gets the data for the metric benchmark.
 */
@Path("api/audit/metric-benchmark.csv")
public class MetricBenchmarkCsvExportService extends ApiBase {

	/** Parameter name for {@value #PARAM_DESCRIPTION_PROJECTS} */
	private static final String PARAM_NAME_PROJECTS = "projects";

	/** Description for {@value #PARAM_NAME_PROJECTS} */
	private static final String PARAM_DESCRIPTION_PROJECTS = "The non-anonymized projects considered for the benchmark.";

	/** Parameter name for {@value #PARAM_DESCRIPTION_ANONYMIZED_PROJECTS} */
	private static final String PARAM_NAME_ANONYMIZED_PROJECTS = "anonymized-projects";

	/** Description for {@value #PARAM_NAME_ANONYMIZED_PROJECTS} */
	private static final String PARAM_DESCRIPTION_ANONYMIZED_PROJECTS = "The anonymized projects considered for the benchmark.";

	/** Parameter name for {@value #PARAM_DESCRIPTION_METRIC_NAME} */
	private static final String PARAM_NAME_METRIC_NAME = "metric-name";

	/** Description for {@value #PARAM_NAME_METRIC_NAME} */
	private static final String PARAM_DESCRIPTION_METRIC_NAME = "The metric used for the benchmark.";

	/**
	 * @see ProjectBenchmarkDownloadService
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned.")
	@Operation(summary = "Get a (partly anonymized) benchmark results for a specific metric", description = "Returns a CSV file with all benchmark results.", tags = {
			"Audit" })
	public Response getBenchmarkResultsAsCsv(
			@QueryParam(PARAM_NAME_PROJECTS) @Parameter(description = PARAM_DESCRIPTION_PROJECTS) List<PublicProjectId> nonAnonymizedProjectIds,
			@QueryParam(PARAM_NAME_ANONYMIZED_PROJECTS) @Parameter(description = PARAM_DESCRIPTION_ANONYMIZED_PROJECTS) List<PublicProjectId> anonymizedProjectIds,
			@QueryParam(PARAM_NAME_METRIC_NAME) @Parameter(description = PARAM_DESCRIPTION_METRIC_NAME) String metricName)
			throws StorageException {
		// No endpoint permission is needed because the computation itself drops every project the
		// caller may not VIEW.
		MetricBenchmarkComputation computationLogic = new MetricBenchmarkComputation(serviceInfo,
				getPermissions().getProjectPermissionLookup());
		List<BenchmarkResult> benchmarkResults = computationLogic.getBenchmarkResults(metricName, nonAnonymizedProjectIds,
				anonymizedProjectIds);

		// Sorting runs inside the writer callback, so the rows come out in metric order rather
		// than request order.
		String entity = CsvServiceUtils.createCsvString(
				(csvListWriter) -> MetricBenchmarkCsvExportService.createCsvData(sortBenchmarkResult(benchmarkResults, metricName), csvListWriter));
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE, "metric-benchmark.csv");
	}

	private static void createCsvData(List<BenchmarkResult> benchmarkResults, CsvListWriter csvListWriter)
			throws IOException {
		// Each result becomes one row, in the order produced by sortBenchmarkResult.
		for (BenchmarkResult result : benchmarkResults) {
			csvListWriter.write(toCsvColumnValues(result));
		}
	}

	/**
	 * Sorts the benchmark result based on the metric value. In the case that only Assessment(s) are present (as the
	 * metric has value RED/YELLOW/GREEN), the project's numbers of red, yellow and green are used.
	 */
	protected static List<BenchmarkResult> sortBenchmarkResult(List<BenchmarkResult> benchmarkResults,
			String metricName) {
		// The sort mode is chosen from one arbitrary result, so all results are expected to hold
		// the metric in the same form; requireNonNull fails if getAny finds no result, so the list
		// must not be empty.
		Map<String, Assessment> assessmentMetricValues = Objects
				.requireNonNull(CollectionUtils.getAny(benchmarkResults))
				.getAssessmentMetricValues();

		// Assessments are sorted by AssessmentUtils.compareAssessments (better first); numeric values
		// are sorted as doubles.
		if (assessmentMetricValues.containsKey(metricName)) {
			// The list is sorted in place, so the caller's list is changed as well as returned.
			benchmarkResults.sort(Comparator.comparing(
					benchmarkResult -> benchmarkResult.getAssessmentMetricValues().get(metricName),
					AssessmentUtils::compareAssessments));

		} else {
			// Numeric values sort ascending, so 3.5, 1.0 and 2.0 become 1.0, 2.0, 3.5; each result
			// must have a double value under this metric name.
			benchmarkResults.sort(Comparator
					.comparingDouble(benchmarkResult -> benchmarkResult.getDoubleMetricValues().get(metricName)));
		}
		return benchmarkResults;

	}

	/**
	 * Returns the CSV column values for the given {@link BenchmarkResult}.
	 */
	protected static List<String> toCsvColumnValues(BenchmarkResult result) throws AssertionError {
		List<String> columnValues = new ArrayList<>();
		// The first column is the name the computation chose, which is the anonymized label for
		// anonymized projects.
		columnValues.add(result.getProject().toString());

		// Either a value or an assessment metric
		CCSMAssert.isTrue(result.getDoubleMetricValues().size() + result.getAssessmentMetricValues().size() == 1,
				"None or more than one metric present");
		// An assessment with 2 red, 0 yellow and 5 green ratings yields name, 2, 0, 5, while a
		// numeric value yields just the name and the value.
		if (!result.getDoubleMetricValues().isEmpty()) {
			columnValues.add(String.valueOf(result.getDoubleMetricValues().values().iterator().next()));
		} else {
			Assessment assessment = result.getAssessmentMetricValues().values().iterator().next();
			columnValues.add(String.valueOf(assessment.getColorFrequency(ETrafficLightColor.RED)));
			columnValues.add(String.valueOf(assessment.getColorFrequency(ETrafficLightColor.YELLOW)));
			columnValues.add(String.valueOf(assessment.getColorFrequency(ETrafficLightColor.GREEN)));
		}
		return columnValues;
	}
}
