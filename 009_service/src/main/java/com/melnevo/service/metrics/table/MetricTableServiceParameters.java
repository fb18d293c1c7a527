package com.melnevo.service.metrics.table;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public class MetricTableServiceParameters {

	/**
	 * The name of the threshold configuration for which metrics should be retrieved from the service
	 */
	@QueryParam("configuration-name")
	@Parameter(description = "The name of the metric threshold configuration to use", required = true)
	public String thresholdConfigurationName;
	/**
	 * If only metric values according to the given metric threshold configuration should be shown, one can limit the
	 * included metrics further to only those that appear in a threshold group of the configuration.
	 */
	@QueryParam("limit-to-profile")
	@Parameter(description = "Allows to return only the metrics that are in the threshold profile.")
	public boolean limitToProfile;

	/**
	 * If not empty, allows to exclusively limit the returned metrics to only the ones with these names.
	 */
	@QueryParam("metrics")
	@Parameter(description = "Allows to limit the considered metrics to the given list.")
	public List<String> metricsToConsider;

	/**
	 * Allows to control for which partitions metrics should be computed. This is relevant for test and test
	 * execution metrics.
	 */
	@QueryParam("partition")
	@Parameter(description = "Allows to specify which partitions should be considered. This only has an effect for test and test execution metrics.")
	private Set<String> partitions;

	/**
	 * If set to {@code true}, all partitions are considered for test and test execution metrics.
	 */
	@QueryParam("all-partitions")
	@Parameter(description = "Includes data from all partitions.")
	private boolean allPartitions;

	/**
	 * A row is skipped only when all of its requested metrics are null.
	 */
	@QueryParam("skip-rows-without-data")
	@Parameter(description = "Skips rows that only consist of <null> entries")
	public boolean skipRowsWithoutData;

	/**
	 * An empty result means all partitions. Otherwise the given set is wrapped, and Optional.of
	 * throws if no partition parameter was bound and the field is still null.
	 */
	public Optional<Set<String>> getPartitions() {
		if (allPartitions) {
			return Optional.empty();
		}
		return Optional.of(partitions);
	}

}
