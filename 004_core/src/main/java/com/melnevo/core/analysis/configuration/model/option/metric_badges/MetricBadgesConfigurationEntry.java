package com.melnevo.core.analysis.configuration.model.option.metric_badges;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

/**
 * Entry for a single metric badge, consisting of the threshold configuration, the metric threshold group and the
 * metric to display.
 */
public record MetricBadgesConfigurationEntry(
		@JsonProperty("thresholdConfigurationName") String thresholdConfigurationName,
		@JsonProperty("metricThresholdGroupName") String metricThresholdGroupName,
		@JsonProperty("metricName") String metricName) implements Serializable {

	/**
	 * Identifies the three names of a badge; the JSON property names must match the exported
	 * TypeScript shape.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

}
