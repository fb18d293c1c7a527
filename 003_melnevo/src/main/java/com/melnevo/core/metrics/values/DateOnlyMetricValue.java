/*
 * Metric value for a date-only quantity stored as a Long. It rates by converting the long to a
 * double and forms deltas by plain subtraction.
 */
package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A date-only metric value storing a single long value.
 */
@IndexValueClass(containedInBackup = true)
public class DateOnlyMetricValue extends MetricValueBase<Long> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new date-only value for the given schema entry and value.
	 */
	@JsonCreator
	public DateOnlyMetricValue(@JsonProperty MetricDirectorySchemaEntry schemaEntry, @JsonProperty Long value) {
		super(schemaEntry, value);
	}

	@Override
	protected @Nullable MetricValueBase<Long> computeDelta(MetricValueBase<Long> baseValue) {
		// A missing value on either side becomes the type's default; e.g. head 20 and base 5 give
		// a DateOnlyMetricValue of 15.
		return new DateOnlyMetricValue(getSchemaEntry(), getOrDefault() - baseValue.getOrDefault());
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.DATE_ONLY;
	}

	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// The color is ignored, and getRawValue is safe here because the base class checks for a
		// present value first.
		return getRawValue().doubleValue();
	}
}
