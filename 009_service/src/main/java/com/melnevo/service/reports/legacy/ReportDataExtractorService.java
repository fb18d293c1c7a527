/*
 * Builds a semicolon-separated text report that compares code quality metrics of a main project
 * and its sub projects between a baseline commit and a head commit, and serves it from a GET
 * endpoint. The endpoint first checks read permission on every named project. fetchMetrics then
 * loads the metric schema of the main project and one metric directory entry per project and
 * commit into two maps keyed by the project string from the query. Three writers read that shared
 * state in a fixed order and append a management summary for the main project, a size table for
 * the sub projects and per-metric drilldown tables. Assessment and numeric rows end with a full
 * assessment of 1 or -1 and a trend of 1, 0 or -1, where 1 means green or better. Because schema
 * and the maps are instance fields set during fetchMetrics, every writer must run after it.
 */
package com.melnevo.service.reports.legacy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.metrics.MetricNames;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.structure.metrics.FindingsDensityForSingleCategoryMetric;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Serves metric values for building quality reports. The response format is a
 * legacy CSV specification.
 */
@Path("api/report-data")
public class ReportDataExtractorService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String BASELINE_PARAMETER_NAME = "baseline";

	private static final String HEAD_PARAMETER_NAME = "head";

	private static final String MAIN_PROJECT_PARAMETER_NAME = "main-project";

	private static final String SUB_PROJECT_PARAMETER_NAME = "sub-project";

	/**
	 * Upper bound for the metric named exactly "Clone Coverage"; at or below it
	 * appendFullAssessmentForNumericMetric writes 1, above it -1.
	 */
	private static final double CLONE_COVERAGE_THRESHOLD = 0.1;

	/**
	 * Upper bound for the code anomalies density metric, compared the same way; the summary text
	 * describes that metric as anomalies per 1000 LOC.
	 */
	private static final int CODE_ANOMALIES_DENSITY_THRESHOLD = 10;

	/**
	 * Smallest change of a fraction that counts as a trend; 0.001 is a tenth of a percentage
	 * point, so red moving from 4.00% to 4.05% is treated as unchanged.
	 */
	private static final double ASSESSMENT_TREND_EPSILON = 0.001;

	/**
	 * Assessment threshold, up to which a metric is considered to be green.
	 */
	private static final double RED_THRESHOLD = 0.05;

	/**
	 * Assessment threshold, up to which a metric is considered to be green or
	 * yellow.
	 */
	private static final double RED_YELLOW_THRESHOLD = 0.25;

	/**
	 * Percent format of the default locale, which multiplies by 100; raising the minimum to one
	 * fraction digit also raises the maximum to one, so 0.1234 prints as 12.3% in an English
	 * locale.
	 */
	private static final NumberFormat PERCENTAGE_FORMAT;

	/**
	 * Plain number format of the default locale with at most one fraction digit, so 12.34 prints
	 * as 12.3 and 7.0 as 7.
	 */
	private static final NumberFormat DECIMAL_FORMAT;

	static {
		PERCENTAGE_FORMAT = NumberFormat.getPercentInstance();
		PERCENTAGE_FORMAT.setMinimumFractionDigits(1);

		DECIMAL_FORMAT = NumberFormat.getInstance();
		DECIMAL_FORMAT.setMaximumFractionDigits(1);
	}

	/**
	 * Name of the density metric built on the Code Anomalies findings count; the string is used to
	 * find the metric in the schema and, by equality, to pick its threshold and its minimal
	 * relevant delta.
	 */
	private static final String CODE_ANOMALIES_DENSITY = new FindingsDensityForSingleCategoryMetric(
			MetricNames.FINDINGS_COUNT_BY_CATEGORY.createFindingsCountMetricForCategory("Code Anomalies", false))
					.getName();

	/**
	 * Head-commit entries per project, keyed by the exact project string from the query; filled
	 * only by fetchMetrics and read by every writer, so only projects passed in have an entry.
	 */
	private final Map<String, MetricDirectoryEntry> headMetrics = new HashMap<>();

	/**
	 * Baseline counterpart of headMetrics; after a successful fetchMetrics both maps hold the same
	 * keys.
	 */
	private final Map<String, MetricDirectoryEntry> baselineMetrics = new HashMap<>();

	/**
	 * Metric schema of the main project, set by fetchMetrics; its value positions index into every
	 * entry of both maps, sub project entries included.
	 */
	private MetricDirectorySchema schema;

	/**
	 * Permissions are checked before any storage is read, so one unreadable project aborts the
	 * whole request with 403. Without a head parameter the head becomes the latest commit on the
	 * baseline's branch. The result is plain text with the sections summary, size information and
	 * drilldown in that order.
	 */
	@GET
	@Operation(summary = "Get report data (legacy)", description = "This is a legacy service for generating CSV data for use in a quality report. "
			+ "Usage is not recommended as this will be removed in future version. Please use the Reporting feature instead.", tags = {
					"Reporting" })
	@RequiresNoPermission(description = "The view permissions are checked for each given project separately.")
	public String getReportData(
			@Parameter(description = "The commit representing the baseline revision of the report.", required = true) @QueryParam(BASELINE_PARAMETER_NAME) String baseline,
			@Parameter(description = "The commit representing the head revision of the report. Default is now.") @QueryParam(HEAD_PARAMETER_NAME) String head,
			@Parameter(description = "The name of the main project.", required = true) @QueryParam(MAIN_PROJECT_PARAMETER_NAME) String mainProject,
			@Parameter(description = "The sub projects for which to export data.") @QueryParam(SUB_PROJECT_PARAMETER_NAME) List<String> subProjects)
			throws StorageException {

		checkProjectReadPermissions(Collections.singletonList(mainProject));
		checkProjectReadPermissions(subProjects);

		CommitDescriptor baselineCommit = CommitDescriptor.fromStringRepresentation(baseline);

		CommitDescriptor headCommit;
		if (!StringUtils.isEmpty(head)) {
			headCommit = CommitDescriptor.fromStringRepresentation(head);
		} else {
			headCommit = CommitDescriptor.latestOnBranch(baselineCommit.getBranchName());
		}

		// Must run before the writers, because it sets schema and fills both maps they read.
		fetchMetrics(baselineCommit, headCommit, mainProject, subProjects);

		StringBuilder stringBuilder = new StringBuilder();
		// The order of these three calls fixes the order of the sections in the output.
		writeManagementSummary(mainProject, stringBuilder);
		writeSizeInformation(stringBuilder, subProjects);
		writeDrilldown(stringBuilder, subProjects);

		return stringBuilder.toString();
	}

	/**
	 * Throws ForbiddenException for the first project, in list order, that the current user may
	 * not read; an empty list passes.
	 */
	private void checkProjectReadPermissions(List<String> projectNames) throws StorageException {
		for (String projectName : projectNames) {
			if (!getPermissions().mayReadProject(new PublicProjectId(projectName))) {
				throw new ForbiddenException("User cannot access " + projectName);
			}
		}
	}

	/**
	 * Writes one row per metric for the main project, each followed by a line break, then an extra
	 * blank line to close the section. A numeric metric missing from the schema writes nothing,
	 * yet its line break is still appended, leaving an empty line.
	 */
	private void writeManagementSummary(String project, StringBuilder stringBuilder) {
		stringBuilder.append("*** Management Summary ***");
		stringBuilder.append(StringUtils.LINE_SEPARATOR);

		writeSummaryForAssessmentMetric(stringBuilder, project, "File Size Assessment", "very long files", "long files");
		stringBuilder.append(StringUtils.LINE_SEPARATOR);

		writeSummaryForAssessmentMetric(stringBuilder, project, "Method Length Assessment", "very long methods",
				"long methods");
		stringBuilder.append(StringUtils.LINE_SEPARATOR);

		writeSummaryForAssessmentMetric(stringBuilder, project, "Nesting Depth Assessment",
				"very deeply nested methods", "deeply nested methods");
		stringBuilder.append(StringUtils.LINE_SEPARATOR);

		writeSummaryForNumericMetric(stringBuilder, project, "Clone Coverage", "clone coverage");
		stringBuilder.append(StringUtils.LINE_SEPARATOR);

		writeSummaryForNumericMetric(stringBuilder, project, CODE_ANOMALIES_DENSITY,
				"number of code anomalies per 1000 LOC");
		stringBuilder.append(StringUtils.LINE_SEPARATOR);

		writeSummaryForNumericMetric(stringBuilder, project,
				MetricNames.FINDINGS_COUNT_BY_CATEGORY.createFindingsCountMetricForCategory("Documentation", true)
						.getName(),
				"number of comment findings");
		stringBuilder.append(StringUtils.LINE_SEPARATOR);

		writeSummaryForNumericMetric(stringBuilder, project,
				MetricNames.FINDINGS_COUNT_BY_CATEGORY.createFindingsCountMetricForCategory("Architecture", true)
						.getName(),
				"number of architecture violations");
		stringBuilder.append(StringUtils.LINE_SEPARATOR);
		stringBuilder.append(StringUtils.LINE_SEPARATOR);
	}

	/** Fetches all metrics required for report generation. */
	private void fetchMetrics(CommitDescriptor baselineCommit, CommitDescriptor headCommit, String mainProject,
			List<String> subProjects) throws StorageException {

		// The first segment of the main project path is the project id; the schema is taken from
		// this project's storage and applied to all projects in the report.
		UniformPath mainProjectPath = UniformPathCompatibilityUtil
				.convert(UniformPathUtils.extractProject(mainProject));
		ProjectStorageSystem mainProjectStorageSystem = openProjectStorageSystem(mainProjectPath.toString());

		// Unlike the per-entry strategy in the static fetchMetrics, this one is given the global
		// storage and the current user.
		schema = MetricRetrievalStrategyFactory
				.getStrategy(mainProjectPath.getType(), mainProjectStorageSystem, getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()))
				.getMetricDirectorySchema();

		// Dropping the first segment leaves the path inside the project, which is what the
		// retrieval strategy resolves.
		UniformPath mainProjectPathSegments = UniformPathCompatibilityUtil
				.convert(UniformPathUtils.removeFirstSegments(mainProjectPath.toString(), 1));
		// Head is fetched before baseline; a missing entry for either aborts the request with a
		// server error.
		headMetrics.put(mainProject, fetchMetrics(mainProjectPathSegments, headCommit, mainProjectStorageSystem));
		baselineMetrics.put(mainProject,
				fetchMetrics(mainProjectPathSegments, baselineCommit, mainProjectStorageSystem));

		// Each sub project string is split the same way and its storage is opened once per commit.
		// A sub project string equal to mainProject replaces the main project's entries in both
		// maps.
		for (String subProject : subProjects) {
			String subProjectPath = UniformPathUtils.extractProject(subProject);
			UniformPath subProjectPathSegments = UniformPathCompatibilityUtil
					.convert(UniformPathUtils.removeFirstSegments(subProjectPath, 1));
			headMetrics.put(subProject,
					fetchMetrics(subProjectPathSegments, headCommit, openProjectStorageSystem(subProjectPath)));
			baselineMetrics.put(subProject,
					fetchMetrics(subProjectPathSegments, baselineCommit, openProjectStorageSystem(subProjectPath)));
		}
	}

	/**
	 * Opens the project storage system of the given project.
	 */
	private ProjectStorageSystem openProjectStorageSystem(String projectId) throws StorageException {
		return getIndexLayer().openProjectStorageSystem(new PublicProjectId(projectId));
	}

	/**
	 * Fetches all metrics for the given path.
	 */
	private static MetricDirectoryEntry fetchMetrics(UniformPath pathToFetchMetricsFor, CommitDescriptor commit,
			ProjectStorageSystem projectStorageSystem) throws StorageException {

		// Here the strategy gets no global storage and no user, only the project's own storage.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				pathToFetchMetricsFor.getType(), projectStorageSystem, null, null,
				new MetricSchemaRetrieverFactory(projectStorageSystem));

		// Reads the metric values as of the commit's timestamp on the commit's branch.
		MetricDirectoryEntry entry = metricRetrievalStrategy.getMetricDirectoryEntry(pathToFetchMetricsFor,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		// A null entry means nothing is stored for that path at that point in history; the request
		// then fails with 500, naming the path and the commit.
		if (entry == null) {
			throw new InternalServerErrorException("No metric value for " + pathToFetchMetricsFor + " at " + commit);
		}

		return entry;
	}

	/**
	 * Writes the summary table for the assessment metric referred to by the
	 * given key to the given tableBuilder.
	 */
	private void writeSummaryForAssessmentMetric(StringBuilder tableBuilder, String project, String metricName,
			String textPartRed, String textPartYellow) {

		// Row layout: metric name; red and red-or-yellow shares at head as text; full assessment;
		// change text; trend.
		tableBuilder.append(schema.getEntry(schema.getValuePosition(metricName)).getName());
		tableBuilder.append(";");

		// The casts require this metric to hold Assessment values in both revisions.
		Assessment assessmentHead = (Assessment) getMetricValueHead(project, metricName);
		Assessment assessmentBaseline = (Assessment) getMetricValueBaseline(project, metricName);

		// The formatted strings are kept so the change check below compares what the reader sees.
		String redHeadFormatted = getRelativeAmountFormatted(assessmentHead, ETrafficLightColor.RED);
		String redBaselineFormatted = getRelativeAmountFormatted(assessmentBaseline, ETrafficLightColor.RED);
		tableBuilder.append(redHeadFormatted);
		tableBuilder.append(" of code in ");
		tableBuilder.append(textPartRed);
		tableBuilder.append(". ");

		String redYellowHeadFormatted = getRelativeAmountFormatted(assessmentHead, ETrafficLightColor.YELLOW,
				ETrafficLightColor.RED);
		String redYellowBaselineFormatted = getRelativeAmountFormatted(assessmentBaseline, ETrafficLightColor.YELLOW,
				ETrafficLightColor.RED);
		tableBuilder.append(redYellowHeadFormatted);
		tableBuilder.append(" of code in ");
		tableBuilder.append(textPartYellow);
		tableBuilder.append(".;");

		appendFullAssessment(tableBuilder, assessmentHead);

		tableBuilder.append(";");
		double redHead = getRelativeAmount(assessmentHead, ETrafficLightColor.RED);
		double redYellowHead = getRelativeAmount(assessmentHead, ETrafficLightColor.YELLOW, ETrafficLightColor.RED);
		double redBaseline = getRelativeAmount(assessmentBaseline, ETrafficLightColor.RED);
		double redYellowBaseline = getRelativeAmount(assessmentBaseline, ETrafficLightColor.YELLOW,
				ETrafficLightColor.RED);

		// Comparing formatted values means a change that rounds away, such as 4.31% against 4.34%
		// both printing 4.3%, is reported as the same amount; the trend cell uses the raw
		// differences and the epsilon instead.
		if (!redHeadFormatted.equals(redBaselineFormatted)) {
			if (redHead > redBaseline) {
				tableBuilder.append("More");
			} else {
				tableBuilder.append("Less");
			}
			tableBuilder.append(" code in ");
			tableBuilder.append(textPartRed);
			tableBuilder.append(" (was: ");
			tableBuilder.append(redBaselineFormatted);
			tableBuilder.append("). ");
		} else {
			tableBuilder.append("Same amount of code in ").append(textPartRed).append(". ");
		}

		if (!redYellowHeadFormatted.equals(redYellowBaselineFormatted)) {
			if (redYellowHead > redYellowBaseline) {
				tableBuilder.append("More");
			} else {
				tableBuilder.append("Less");
			}
			tableBuilder.append(" code in ");
			tableBuilder.append(textPartYellow);
			tableBuilder.append(" (was: ");
			tableBuilder.append(redYellowBaselineFormatted);
			tableBuilder.append(").");
		} else {
			tableBuilder.append("Same amount of code in ").append(textPartYellow).append(".");
		}

		tableBuilder.append(";");
		// Passes the red and red-or-yellow changes; the one larger in magnitude decides the trend.
		appendDeltaAssessment(tableBuilder, redHead - redBaseline, redYellowHead - redYellowBaseline);
	}

	/** Accesses the metric value of the current head revision. */
	private Object getMetricValueHead(String project, String metricName) {
		// Finds the value by the schema position of the name; the project must be a key filled by
		// fetchMetrics.
		return headMetrics.get(project).getValue(schema.getValuePosition(metricName));
	}

	/** Accesses the metric value of the baseline revision. */
	private Object getMetricValueBaseline(String project, String metricName) {
		return baselineMetrics.get(project).getValue(schema.getValuePosition(metricName));
	}

	/**
	 * Computes the relative amount (in parts of 1) of the given assessment
	 * having the given colors.
	 */
	private static double getRelativeAmount(Assessment assessment, ETrafficLightColor... colors) {
		// An empty assessment yields 0 instead of dividing by zero, so it counts as fully green.
		int size = assessment.getSize();

		if (size == 0) {
			return 0;
		}

		double amount = 0;
		// Sums the frequencies of all given colors; for example red 3 and yellow 7 out of size 50
		// give 0.06 for RED alone and 0.2 for YELLOW plus RED.
		for (ETrafficLightColor color : colors) {
			amount += assessment.getColorFrequency(color);
		}

		return amount / size;
	}

	/**
	 * Like {@link #getRelativeAmount(Assessment, ETrafficLightColor...)}, but
	 * formatted as percentage.
	 */
	private static String getRelativeAmountFormatted(Assessment assessment, ETrafficLightColor... colors) {
		// With PERCENTAGE_FORMAT a share of 0.06 prints as 6.0%.
		return PERCENTAGE_FORMAT.format(getRelativeAmount(assessment, colors));
	}

	/** Appends full assessment result for the given assessment metric. */
	private static void appendFullAssessment(StringBuilder tableBuilder, Assessment assessment) {
		double redFraction = getRelativeAmount(assessment, ETrafficLightColor.RED);
		double redYellowFraction = getRelativeAmount(assessment, ETrafficLightColor.YELLOW, ETrafficLightColor.RED);

		// Green (1) only when both limits hold: red at most 5% and red plus yellow at most 25%.
		// For example red 0.04 with red plus yellow 0.30 gives -1 because the second limit fails.
		if (redFraction <= RED_THRESHOLD && redYellowFraction <= RED_YELLOW_THRESHOLD) {
			tableBuilder.append(1);
		} else {
			tableBuilder.append(-1);
		}
	}

	/** Appends delta of change for the given assessment metric. */
	private static void appendDeltaAssessment(StringBuilder tableBuilder, double redDelta, double yellowDelta) {
		// A change counts only when its magnitude exceeds 0.001; if neither share moved that much
		// the trend is 0.
		boolean redChanged = Math.abs(redDelta) > ASSESSMENT_TREND_EPSILON;
		boolean yellowChanged = Math.abs(yellowDelta) > ASSESSMENT_TREND_EPSILON;

		if (!redChanged && !yellowChanged) {
			tableBuilder.append(0);
		} else {
			// Otherwise the change larger in magnitude decides, ties going to the red-or-yellow
			// change, and a growing share means worse, written as -1. For example red +0.02 and
			// red-or-yellow -0.05 yield 1, since the second change dominates.
			double dominantDelta = yellowDelta;

			if (Math.abs(redDelta) > Math.abs(yellowDelta)) {
				dominantDelta = redDelta;
			}

			if (dominantDelta > 0) {
				tableBuilder.append(-1);
			} else {
				tableBuilder.append(1);
			}
		}
	}

	/**
	 * Writes the summary for a numeric metric to the tableBuilder. This
	 * contains the head value, its assessment and the change compared to the
	 * baseline.
	 */
	private void writeSummaryForNumericMetric(StringBuilder tableBuilder, String project, String metricName,
			String textPart) {

		// -1 marks a name the schema lacks; the metric is then logged and skipped, leaving this
		// row empty.
		int index = schema.getValuePosition(metricName);
		if (index == -1) {
			LOGGER.error("Ignoring metric: " + metricName);
			return;
		}

		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(index);

		tableBuilder.append(schemaEntry.getName());
		tableBuilder.append(";The ");
		tableBuilder.append(textPart);
		tableBuilder.append(" is ");

		// The Double casts require the metric to be numeric in both revisions.
		double headValue = (Double) getMetricValueHead(project, metricName);
		String headFormatted = formatNumericValue(schemaEntry, headValue);
		tableBuilder.append(headFormatted);
		tableBuilder.append(".;");

		// The full assessment compares the head value with a fixed per-metric threshold.
		appendFullAssessmentForNumericMetric(project, tableBuilder, metricName);

		tableBuilder.append(";");

		double baselineValue = (Double) getMetricValueBaseline(project, metricName);
		String baselineFormatted = formatNumericValue(schemaEntry, baselineValue);

		// Equal formatted values count as no change, so a difference that rounds away writes "No
		// change." and trend 0; for example non-ratio values 12.34 and 12.31 both print 12.3.
		if (headFormatted.equals(baselineFormatted)) {
			tableBuilder.append("No change.;0");
			return;
		}

		int trend = 0;
		// A higher value is treated as worse and gets trend -1, a lower one gets 1.
		if (headValue > baselineValue) {
			tableBuilder.append("Higher");
			trend = -1;
		} else {
			tableBuilder.append("Lower");
			trend = 1;
		}
		tableBuilder.append(" ");
		tableBuilder.append(textPart);
		tableBuilder.append(" (was:");
		tableBuilder.append(baselineFormatted);
		tableBuilder.append(").;");
		tableBuilder.append(trend);
	}

	/**
	 * Formats the value as percentage if it is a ratio and simply as number
	 * otherwise.
	 */
	private static String formatNumericValue(MetricDirectorySchemaEntry schemaEntry, double value) {
		// Ratio metrics hold fractions and print as percent, 0.125 as 12.5%; all others print as
		// plain numbers.
		if (schemaEntry.hasProperty(EMetricProperty.RATIO_METRIC)) {
			return PERCENTAGE_FORMAT.format(value);
		}

		return DECIMAL_FORMAT.format(value);
	}

	/**
	 * Appends full assessment result for the given numeric metric to the given
	 * tableBuilder.
	 */
	private void appendFullAssessmentForNumericMetric(String project, StringBuilder tableBuilder, String metricName) {
		// Writes green when value and threshold print the same, so a value slightly above the
		// limit can still be green: a ratio of 0.1004 against 0.1 prints 10.0% for both.
		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(schema.getValuePosition(metricName));

		double value = (Double) getMetricValueHead(project, metricName);
		// Metrics other than clone coverage and code anomalies density get threshold 0, so any
		// positive value that does not print as zero gives -1.
		double threshold = getThresholdForNumericMetric(metricName);

		String valueFormatted = formatNumericValue(schemaEntry, value);
		String thresholdFormatted = formatNumericValue(schemaEntry, threshold);

		if (valueFormatted.equals(thresholdFormatted)) {
			tableBuilder.append(1);
			return;
		}

		if (value > threshold) {
			tableBuilder.append(-1);
		} else {
			tableBuilder.append(1);
		}
	}

	/**
	 * Returns the threshold for the given "numeric" metric. This is hard-coded
	 * in this class right now.
	 */
	private static double getThresholdForNumericMetric(String metricName) {
		// Matched by exact name, so the string must equal the metric name the writers pass in.
		if (metricName.equals("Clone Coverage")) {
			return CLONE_COVERAGE_THRESHOLD;
		}
		if (metricName.equals(CODE_ANOMALIES_DENSITY)) {
			return CODE_ANOMALIES_DENSITY_THRESHOLD;
		}

		return 0;
	}

	/**
	 * Writes the size information for the sub projects to the stringBuilder.
	 */
	private void writeSizeInformation(StringBuilder tableBuilder, List<String> subProjects) {
		// One line per sub project: name, then Files, Lines of Code and Source Lines of Code at
		// head, each truncated to an int, so 1234.9 would print 1234. No baseline values are used
		// in this section.
		tableBuilder.append("*** Size Information ***");
		tableBuilder.append(StringUtils.LINE_SEPARATOR);
		for (String subProject : subProjects) {
			tableBuilder.append(subProject);
			tableBuilder.append(";");
			tableBuilder.append(((Double) getMetricValueHead(subProject, "Files")).intValue());
			tableBuilder.append(";");
			tableBuilder.append(((Double) getMetricValueHead(subProject, "Lines of Code")).intValue());
			tableBuilder.append(";");
			tableBuilder.append(((Double) getMetricValueHead(subProject, "Source Lines of Code")).intValue());
			tableBuilder.append(StringUtils.LINE_SEPARATOR);
		}
		tableBuilder.append(StringUtils.LINE_SEPARATOR);
	}

	/**
	 * Writes the drilldown metric tables for the given sub projects.
	 */
	private void writeDrilldown(StringBuilder stringBuilder, List<String> subProjects) {
		// One table per metric, in the same order as the summary rows; each table lists every sub
		// project.
		stringBuilder.append(generateMetricTable("File Size Assessment", subProjects));
		stringBuilder.append(generateMetricTable("Method Length Assessment", subProjects));
		stringBuilder.append(generateMetricTable("Nesting Depth Assessment", subProjects));
		stringBuilder.append(generateMetricTable("Clone Coverage", subProjects));
		stringBuilder.append(generateMetricTable(CODE_ANOMALIES_DENSITY, subProjects));
		stringBuilder.append(generateMetricTable(
				MetricNames.FINDINGS_COUNT_BY_CATEGORY.createFindingsCountMetricForCategory("Documentation", true)
						.getName(),
				subProjects));
		stringBuilder.append(generateMetricTable(
				MetricNames.FINDINGS_COUNT_BY_CATEGORY.createFindingsCountMetricForCategory("Architecture", true)
						.getName(),
				subProjects));
	}

	/**
	 * Generates a table for a given metric. Each row represents one sub project
	 * (see {@link #appendMetricTableRow(String, StringBuilder, String)}).
	 */
	private String generateMetricTable(String metricName, List<String> subProjects) {
		StringBuilder result = new StringBuilder();
		// An unknown metric still gets its heading and one empty line per sub project, since the
		// row writer then writes nothing.
		result.append("***").append(metricName).append("***");
		result.append(StringUtils.LINE_SEPARATOR);
		for (String subProject : subProjects) {
			appendMetricTableRow(metricName, result, subProject);
			result.append(StringUtils.LINE_SEPARATOR);
		}
		result.append(StringUtils.LINE_SEPARATOR);
		return result.toString();
	}

	/**
	 * Generates a row in the metric table for the given sub project, containing
	 * the head value, the change compared to the baseline and the assessment.
	 * Unknown metrics are skipped.
	 */
	private void appendMetricTableRow(String metricName, StringBuilder tableBuilder, String subPath) {

		// A name missing from the schema yields -1; the row is then left empty.
		int metricIndex = schema.getValuePosition(metricName);
		if (metricIndex == -1) {
			LOGGER.error("Ignoring unknown metric: " + metricName);
			return;
		}

		tableBuilder.append(subPath);
		tableBuilder.append(";");

		MetricDirectoryEntry headEntry = headMetrics.get(subPath);
		MetricDirectoryEntry baselineEntry = baselineMetrics.get(subPath);

		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(metricIndex);
		// Only ASSESSMENT and NUMERIC are handled; any other value type aborts the request with
		// IllegalStateException.
		switch (schemaEntry.getValueType()) {
		case ASSESSMENT:
			appendAssessmentValues(tableBuilder, headEntry, baselineEntry, metricIndex);
			break;
		case NUMERIC:
			appendNumericMetricValues(subPath, tableBuilder, schemaEntry, headEntry, baselineEntry, metricIndex);
			break;
		default:
			throw new IllegalStateException("Unsupported metric value type: " + schemaEntry.getValueType());
		}
	}

	/**
	 * Appends the metric values for assessment metrics to the given
	 * tableBuilder. This contains the assessment value for the current head,
	 * all changes from the base to the head and the full assessment.
	 */
	private static void appendAssessmentValues(StringBuilder tableBuilder, MetricDirectoryEntry headEntry,
			MetricDirectoryEntry baselineEntry, int metricIndex) {

		// Row cells: red share with its change; red-or-yellow share with its change; full
		// assessment; trend.
		Assessment assessmentHead = (Assessment) headEntry.getValue(metricIndex);
		Assessment assessmentBaseline = (Assessment) baselineEntry.getValue(metricIndex);

		int overallHead = assessmentHead.getSize();
		int overallBaseline = assessmentBaseline.getSize();

		// If either revision has an empty assessment the row stops after the project name instead
		// of dividing by zero.
		if (overallHead == 0 || overallBaseline == 0) {
			return;
		}

		// Same ratios as getRelativeAmount, computed inline since both sizes are known to be
		// non-zero here.
		double redHead = assessmentHead.getColorFrequency(ETrafficLightColor.RED) / (double) overallHead;
		double redBaseline = assessmentBaseline.getColorFrequency(ETrafficLightColor.RED) / (double) overallBaseline;
		double redDelta = redHead - redBaseline;
		tableBuilder.append(PERCENTAGE_FORMAT.format(redHead));
		appendAssessmentDeltaValue(tableBuilder, redDelta);
		tableBuilder.append(";");

		double yellowRedHead = (assessmentHead.getColorFrequency(ETrafficLightColor.YELLOW)
				+ assessmentHead.getColorFrequency(ETrafficLightColor.RED)) / (double) overallHead;
		double yellowRedBaseline = (assessmentBaseline.getColorFrequency(ETrafficLightColor.YELLOW)
				+ assessmentBaseline.getColorFrequency(ETrafficLightColor.RED)) / (double) overallBaseline;
		tableBuilder.append(PERCENTAGE_FORMAT.format(yellowRedHead));
		double yellowDelta = yellowRedHead - yellowRedBaseline;
		appendAssessmentDeltaValue(tableBuilder, yellowDelta);
		tableBuilder.append(";");

		appendFullAssessment(tableBuilder, assessmentHead);
		tableBuilder.append(";");
		appendDeltaAssessment(tableBuilder, redDelta, yellowDelta);
	}

	/**
	 * Appends the delta value of an assessment to the given tableBuilder. This
	 * will be added to the previous value in parentheses.
	 */
	private static void appendAssessmentDeltaValue(StringBuilder tableBuilder, double delta) {
		// Writes the change in parentheses after the value, for example 0.0234 as " (+2.3%)"; a
		// negative delta such as -0.02 prints " (-2.0%)" using the formatter's own minus sign.
		tableBuilder.append(" (");

		// Changes within the epsilon print as " (+/-0.0%)"; resetting the delta to 0.0 makes the
		// printed number zero whatever the small value was.
		if (Math.abs(delta) <= ASSESSMENT_TREND_EPSILON) {
			tableBuilder.append("+/-");
			delta = 0.0;
		} else if (delta > 0) {
			tableBuilder.append("+");
		}

		tableBuilder.append(PERCENTAGE_FORMAT.format(delta));
		tableBuilder.append(")");
	}

	/**
	 * Appends the metric values for non-assessment metrics to the given
	 * tableBuilder. This contains the numeric value for the current head, the
	 * full assessment for this value and the trend from base to head. The
	 * numeric metric is considered green/good if it is below a certain
	 * threshold.
	 */
	private void appendNumericMetricValues(String project, StringBuilder tableBuilder,
			MetricDirectorySchemaEntry schemaEntry, MetricDirectoryEntry headEntry, MetricDirectoryEntry baselineEntry,
			int metricIndex) {

		// Cells: head value with its change in parentheses; full assessment against the threshold;
		// trend, where higher values count as worse.
		double valueHead = (Double) headEntry.getValue(metricIndex);
		double valueBaseline = (Double) baselineEntry.getValue(metricIndex);

		// Format head value
		String valueHeadFormatted = formatNumericValue(schemaEntry, valueHead);

		tableBuilder.append(valueHeadFormatted);
		tableBuilder.append(" (");
		int trend = 0;

		double delta = valueHead - valueBaseline;
		// The relevance limit depends on the metric kind; for example a plain count going from
		// 118.5 to 120 has delta 1.5, at least 1, so it prints "120 (+1.5)" with trend -1.
		if (isRelevantNumericMetricDelta(delta, schemaEntry)) {
			if (delta > 0) {
				trend = -1;
				tableBuilder.append("+");
			} else {
				// A negative delta needs no prefix because the formatter prints the minus sign.
				trend = 1;
			}
			tableBuilder.append(formatNumericValue(schemaEntry, delta));
		} else {
			tableBuilder.append("+/-").append(formatNumericValue(schemaEntry, 0.0));
			trend = 0;
		}

		tableBuilder.append(");");

		// The name is looked up in the schema again; project here is the sub project key, so its
		// head entry is used.
		appendFullAssessmentForNumericMetric(project, tableBuilder, schemaEntry.getName());
		tableBuilder.append(";");
		tableBuilder.append(trend);
	}

	/**
	 * Returns whether the given delta of a numeric metric is large enough to
	 * count as a change. The minimal delta depends on the kind of metric.
	 */
	private static boolean isRelevantNumericMetricDelta(double delta, MetricDirectorySchemaEntry schemaEntry) {
		// Ratios need a change of at least 0.001, a tenth of a percentage point; code anomalies
		// density needs at least 0.1 and all other metrics at least 1, each bound inclusive.
		if (schemaEntry.hasProperty(EMetricProperty.RATIO_METRIC)) {
			return Math.abs(delta) >= ASSESSMENT_TREND_EPSILON;
		} else if (schemaEntry.getName().equals(CODE_ANOMALIES_DENSITY)) {
			return Math.abs(delta) >= 0.1;
		} else {
			return Math.abs(delta) >= 1;
		}
	}
}
