/*
 * Holds the query parameters of the metric group badge, which JAX-RS fills field by field when the
 * class is used as a @BeanParam. The parameters are a group name, counts of metrics by state, a
 * polarity flag and a build-progress text. The constants supply both the parameter names and their
 * OpenAPI descriptions. The class offers getters only, so its values are fixed once injection is
 * done.
 */
package com.melnevo.service.badge;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

public class MetricGroupBadgeQueryParams {

	/**
	 * The names and descriptions are compile-time constants because annotation attributes require
	 * constant expressions.
	 */
	private static final String METRIC_GROUP_NAME_PARAMETER = "metricGroupName";
	private static final String METRIC_GROUP_NAME_DESCRIPTION = "The name of the metric group";

	private static final String METRICS_WITHOUT_DATA_PARAMETER = "metricsWithoutData";
	private static final String METRICS_WITHOUT_DATA_DESCRIPTION =
			"The number of metrics in the given group without data";

	private static final String DETERIORATED_METRICS_PARAMETER = "deterioratedMetrics";
	private static final String DETERIORATED_METRICS_DESCRIPTION =
			"The number of deteriorated metrics in the given group";

	private static final String STABLE_METRICS_PARAMETER = "stableMetrics";
	private static final String STABLE_METRICS_DESCRIPTION = "The number of stable metrics in the given group";

	private static final String IMPROVED_METRICS_PARAMETER = "improvedMetrics";
	private static final String IMPROVED_METRICS_DESCRIPTION = "The number of improved metrics in the given group";

	private static final String NEW_THRESHOLD_VIOLATIONS_PARAMETER = "newThresholdViolations";
	private static final String NEW_THRESHOLD_VIOLATIONS_DESCRIPTION =
			"The number of metrics in the given group whose thresholds are violated as a consequence of the changes in the merge request";

	private static final String INCREASING_VALUES_INDICATE_IMPROVEMENT_PARAMETER =
			"increasingValuesIndicateImprovement";
	private static final String INCREASING_VALUES_INDICATE_IMPROVEMENT_DESCRIPTION =
			"Whether increasing values indicate an improvement of the metrics in the given group (\"high is good\" " +
					"in the threshold profile configuration). Defaults to false.";

	private static final String INCOMPLETE_BUILD_TEXT_PARAMETER = "incompleteBuildText";
	private static final String INCOMPLETE_BUILD_TEXT_DESCRIPTION =
			"A description of the number of build jobs Melnevo is currently waiting for, e.g. \"1/3\". Use \"N/A\" " +
					"to indicate that no build job has started yet.";


	@Parameter(description = METRIC_GROUP_NAME_DESCRIPTION, required = true)
	@QueryParam(METRIC_GROUP_NAME_PARAMETER)
	private String metricGroupName;

	/**
	 * Like the other count fields, this int becomes 0 when its parameter is absent.
	 */
	@Parameter(description = METRICS_WITHOUT_DATA_DESCRIPTION)
	@QueryParam(METRICS_WITHOUT_DATA_PARAMETER)
	private int metricsWithoutData;

	@Parameter(description = DETERIORATED_METRICS_DESCRIPTION)
	@QueryParam(DETERIORATED_METRICS_PARAMETER)
	private int deterioratedMetrics;

	@Parameter(description = STABLE_METRICS_DESCRIPTION)
	@QueryParam(STABLE_METRICS_PARAMETER)
	private int stableMetrics;

	@Parameter(description = IMPROVED_METRICS_DESCRIPTION)
	@QueryParam(IMPROVED_METRICS_PARAMETER)
	private int improvedMetrics;

	@Parameter(description = NEW_THRESHOLD_VIOLATIONS_DESCRIPTION)
	@QueryParam(NEW_THRESHOLD_VIOLATIONS_PARAMETER)
	private int newThresholdViolations;

	/**
	 * An absent parameter leaves the boolean false, which matches the documented default.
	 */
	@Parameter(description = INCREASING_VALUES_INDICATE_IMPROVEMENT_DESCRIPTION)
	@QueryParam(INCREASING_VALUES_INDICATE_IMPROVEMENT_PARAMETER)
	private boolean increasingValuesIndicateImprovement;

	/**
	 * The empty default keeps this field non-null when the parameter is absent. Callers can then
	 * tell "no incomplete-build notice" (empty) apart from values such as "1/3" or "N/A".
	 */
	@Parameter(description = INCOMPLETE_BUILD_TEXT_DESCRIPTION)
	@DefaultValue("")
	@QueryParam(INCOMPLETE_BUILD_TEXT_PARAMETER)
	private String incompleteBuildText;

	/**
	 * There are no setters; the values come only from JAX-RS injection into the annotated fields.
	 */
	public String getMetricGroupName() {
		return metricGroupName;
	}

	public int getMetricsWithoutData() {
		return metricsWithoutData;
	}

	public int getDeterioratedMetrics() {
		return deterioratedMetrics;
	}

	public int getStableMetrics() {
		return stableMetrics;
	}

	public int getImprovedMetrics() {
		return improvedMetrics;
	}

	public int getNewThresholdViolations() {
		return newThresholdViolations;
	}

	public boolean isIncreasingValuesIndicateImprovement() {
		return increasingValuesIndicateImprovement;
	}

	public String getIncompleteBuildText() {
		return incompleteBuildText;
	}

}
