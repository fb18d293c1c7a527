package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An evaluated metric threshold provides the metric name along with the yellow and red thresholds that have been
 * computed from the {@link MetricThreshold thresholds from the configuration}.
 */
@IndexValueClass(containedInBackup = true)
public class EvaluatedMetricThreshold extends MetricThresholdBase {

	/**
	 * Stored in backups, so changing the serialized form requires changing this value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an evaluated threshold for the metric with the given name.
	 */
	@JsonCreator
	public EvaluatedMetricThreshold(@JsonProperty("name") String metricName) {
		// Used by Jackson; only the metric name is set, and the remaining values are filled in
		// during deserialization.
		super(metricName);
	}

	/**
	 * Creates an evaluated threshold from the given {@link MetricThreshold} and the computed yellow and red threshold
	 * values.
	 */
	public EvaluatedMetricThreshold(MetricThreshold threshold, Double computedThresholdYellow,
			Double computedThresholdRed) {
		super(threshold, computedThresholdYellow, computedThresholdRed);
	}

}
