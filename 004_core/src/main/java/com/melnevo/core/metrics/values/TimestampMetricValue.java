/*
 * Holds one Long timestamp for a metric schema entry. Jackson builds it from the schemaEntry and
 * value properties, and it reports itself as the TIMESTAMP value type.
 */
package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A metric value that represents a timestamp. */
@IndexValueClass(containedInBackup = true)
public class TimestampMetricValue extends MetricValueBase<Long> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	@JsonCreator
	public TimestampMetricValue(
			@JsonProperty(value = "schemaEntry") MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(value = "value") Long value) {
		super(schemaEntry, value);
	}

	@Override
	protected @Nullable MetricValueBase<Long> computeDelta(MetricValueBase<Long> baseValue) {
		// The delta is the plain difference after getOrDefault on both sides, e.g. 5000 minus 2000
		// gives a new timestamp value of 3000 for the same entry.
		return new TimestampMetricValue(getSchemaEntry(), getOrDefault() - baseValue.getOrDefault());
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.TIMESTAMP;
	}

	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// The color is ignored, and the raw Long is widened to double.
		return getRawValue();
	}
}
