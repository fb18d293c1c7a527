package com.melnevo.service.metrics.distribution;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A representation of {@link MetricDistributionEntry} and {@link MetricDistributionDelta}.
 */
public class MetricDistributionWithDelta {

	/**
	 * Holds the end snapshot's distribution after trimming to the shared bounds.
	 */
	@JsonProperty("metricDistribution")
	private List<MetricDistributionEntry> metricDistribution;

	/**
	 * Holds one delta per start entry, paired by position with the distribution entries.
	 */
	@JsonProperty("metricDistributionDeltas")
	private List<MetricDistributionDelta> metricDistributionDeltas;

	/**
	 * @param metricDistributionDeltas a list of MetricDistributionDeltas
	 * @param metricDistribution       a list of MetricDistributionEntrys
	 */
	public MetricDistributionWithDelta(List<MetricDistributionDelta> metricDistributionDeltas, List<MetricDistributionEntry> metricDistribution) {
		this.metricDistribution = metricDistribution;
		this.metricDistributionDeltas = metricDistributionDeltas;
	}

	public List<MetricDistributionEntry> getMetricDistribution() {
		return metricDistribution;
	}

	public List<MetricDistributionDelta> getMetricDistributionDelta() {
		return metricDistributionDeltas;
	}
}
