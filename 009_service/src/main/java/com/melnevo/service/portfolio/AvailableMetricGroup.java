package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A list of metrics grouped together for the portfolio column dialog.
 * 
 * @see AvailableMetricsService
 */
public record AvailableMetricGroup(@JsonProperty("groupName") String groupName,
				   @JsonProperty("origin") EAvailableMetricOrigin origin,
				   @JsonProperty("metricNames") List<String> metricNames) {
}
