/*
 * Carries one threshold profile name and the metric names it contains, serialized to JSON as
 * "name" and "metrics" for the metrics endpoint.
 */
package com.melnevo.service.project.metric_thresholds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class MetricsForThresholdProfile {

	private static final String THRESHOLD_PROFILE_NAME_PROPERTY = "name";
	private static final String METRICS_LIST_PROPERTY = "metrics";

	@JsonProperty(THRESHOLD_PROFILE_NAME_PROPERTY)
	private String name;

	@JsonProperty(METRICS_LIST_PROPERTY)
	private ArrayList<String> metrics;

	@JsonCreator
	public MetricsForThresholdProfile(
			@JsonProperty(THRESHOLD_PROFILE_NAME_PROPERTY) String profileName,
			@JsonProperty(METRICS_LIST_PROPERTY) ArrayList<String> metricsList) {
		this.name = profileName;
		// The list is stored as given, not copied.
		this.metrics = metricsList;
	}

}
