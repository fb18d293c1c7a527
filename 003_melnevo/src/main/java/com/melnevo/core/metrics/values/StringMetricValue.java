/*
 * Metric value that holds text. It has neither a numeric form nor a delta.
 */
package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** A string metric value */
@IndexValueClass(containedInBackup = true)
public class StringMetricValue extends MetricValueBase<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new string metric value.
	 */
	@JsonCreator
	public StringMetricValue(@JsonProperty MetricDirectorySchemaEntry schemaEntry, @JsonProperty String value) {
		super(schemaEntry, value);
	}

	@Override
	protected @Nullable MetricValueBase<String> computeDelta(MetricValueBase<String> baseValue) {
		// Returning null makes getDelta in the base class yield an empty Optional, even when both
		// values are string metrics.
		return null;
	}

	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Only a present string reaches this; an absent one yields an empty Optional earlier in
		// getValueAsDouble.
		throw new UnsupportedOperationException("String metrics cannot be aggregated to a single double value.");
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.STRING;
	}
}
