/*
 * Describes one metric badge as three strings: a threshold configuration, a metric threshold group
 * and a metric. Each string is bound to a JSON property of the same name.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.IBadgeConfigurationEntry;

import java.io.Serializable;

/** Model object to contain one metric badge configuration */
public record MetricBadgesConfigurationEntry(@JsonProperty("thresholdConfigurationName") String thresholdConfigurationName,
											 @JsonProperty("metricThresholdGroupName") String metricThresholdGroupName,
											 @JsonProperty("metricName") String metricName) implements Serializable, IBadgeConfigurationEntry {
	private static final long serialVersionUID = 1;

	@Override
	@JsonProperty("thresholdConfigurationName")
	public String thresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	@Override
	@JsonProperty("metricThresholdGroupName")
	public String metricThresholdGroupName() {
		return metricThresholdGroupName;
	}

	/** The metric name */
	@JsonProperty("metricName")
	public String metricName(){
		// The metric name is the one field with no interface counterpart, since its accessor has
		// no @Override.
		return metricName;
	}
}
