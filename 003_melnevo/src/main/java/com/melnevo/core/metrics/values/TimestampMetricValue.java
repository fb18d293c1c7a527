/*
 * Holds a Long timestamp for one metric schema entry and reports its type as TIMESTAMP. A delta
 * between two values is the plain difference of their values.
 */
package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** A timestamp metric value. */
@IndexValueClass(containedInBackup = true)
public class TimestampMetricValue extends MetricValueBase<Long> {

	/** ID for serialization */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	@JsonCreator
	public TimestampMetricValue(@JsonProperty MetricDirectorySchemaEntry schemaEntry, @JsonProperty Long value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	protected @Nullable MetricValueBase<Long> computeDelta(MetricValueBase<Long> baseValue) {
		// Subtracts the base value from this one and keeps this schema entry; for example, 5000
		// minus 3000 yields a new value of 2000.
		return new TimestampMetricValue(getSchemaEntry(),
				getOrDefault() - baseValue.getOrDefault());
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.TIMESTAMP;
	}

	/** {@inheritDoc} */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// the color is ignored for timestamps
		return getRawValue();
	}

}
