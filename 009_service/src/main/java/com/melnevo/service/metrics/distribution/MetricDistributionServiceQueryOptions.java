package com.melnevo.service.metrics.distribution;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.List;

/**
 * JAX-RS BeanParam for metric distribution query options.
 * 
 * @see MetricDistributionService
 */
public class MetricDistributionServiceQueryOptions {
	/** The parameter for the principal metric's index. */
	public static final String PRINCIPAL_METRIC_INDEX_PARAMETER = "principal-metric-index";
	/** The parameter for the metrics' list. */
	public static final String METRIC_INDEXES_PARAMETER = "metric-indexes";
	/** The parameter for the desired distribution intervals' boundaries. */
	public static final String BOUNDARIES_PARAMETER = "boundaries";

	/**
	 * The default of -1 is never a valid schema index, so an omitted parameter ends in a bad
	 * request.
	 */
	@Parameter(description = "The index (in the metrics schema) of the principal metric delta.", required = true)
	@DefaultValue("-1")
	@QueryParam(PRINCIPAL_METRIC_INDEX_PARAMETER)
	private int principalMetricIndex;

	/**
	 * When the parameter is absent, JAX-RS injects an empty list, giving entries with no values.
	 */
	@Parameter(description = "A list of indexes (in the metrics schema) denoting the metric deltas for which " + "to compute the metric delta distribution.")
	@QueryParam(METRIC_INDEXES_PARAMETER)
	private List<Integer> metricIndexes;

	/**
	 * The order does not matter because boundaries are sorted by the provider; an empty list fails
	 * when its minimum is computed.
	 */
	@Parameter(description = "A list of boundaries for the desired distribution intervals.")
	@QueryParam(BOUNDARIES_PARAMETER)
	private List<Double> boundaries;

	public int getPrincipalMetricIndex() {
		return principalMetricIndex;
	}

	public List<Integer> getMetricIndexes() {
		return metricIndexes;
	}

	public List<Double> getBoundaries() {
		return boundaries;
	}
}
