/*
 * Carries the two lists of metric badge entries returned by the badge-configuration endpoint: one
 * for single metrics and one for metric groups. Both record components and their accessors share
 * the same Jackson property names, so the JSON field names stay fixed.
 */
package com.melnevo.service.merge_request.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfigurationEntry;

import java.util.List;

/**
 * Carries configuration containing how metric trends for the endpoint
 * {@link MergeRequestMetricsService#getMetricBadgesConfigurationForMergeRequest}
 */
public record MergeRequestMetricBadgesConfigurations(
		@JsonProperty(SINGLE_METRIC_BADGES_PROPERTY_NAME) List<MetricBadgesConfigurationEntry> singleMetricBadges,
		@JsonProperty(METRIC_GROUP_BADGES_PROPERTY_NAME) List<MetricBadgesConfigurationEntry> metricGroupBadges) {

	private static final String SINGLE_METRIC_BADGES_PROPERTY_NAME = "singleMetricBadges";

	private static final String METRIC_GROUP_BADGES_PROPERTY_NAME = "metricGroupBadges";

	/**
	 * The annotation is repeated on the accessor so that serialization and deserialization use the
	 * same key, whatever Jackson infers for records.
	 */
	@JsonProperty(SINGLE_METRIC_BADGES_PROPERTY_NAME)
	@Override
	public List<MetricBadgesConfigurationEntry> singleMetricBadges() {
		return singleMetricBadges;
	}

	@JsonProperty(METRIC_GROUP_BADGES_PROPERTY_NAME)
	@Override
	public List<MetricBadgesConfigurationEntry> metricGroupBadges() {
		return metricGroupBadges;
	}

}
