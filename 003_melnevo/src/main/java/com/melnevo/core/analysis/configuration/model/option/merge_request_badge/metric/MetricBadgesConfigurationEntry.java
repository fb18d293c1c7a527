/*
 * Describes one metric badge as an immutable record of three JSON-mapped strings: a threshold
 * configuration name, a metric threshold group name and a metric name.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.IBadgeConfigurationEntry;

import java.io.Serial;
import java.io.Serializable;

/** A configuration entry for a metric badge. */
public record MetricBadgesConfigurationEntry(@JsonProperty String thresholdConfigurationName,
											 @JsonProperty String metricThresholdGroupName,
											 @JsonProperty String metricName)
		implements Serializable, IBadgeConfigurationEntry {

	@Serial
	private static final long serialVersionUID = 1L;
}
