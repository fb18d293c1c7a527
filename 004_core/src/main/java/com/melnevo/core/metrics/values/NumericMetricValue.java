/*
 * Wraps a Double metric value. Its double form is the raw number for any color. Its delta is this
 * value minus the base value, with an absent value treated as the 0.0 default. Also offers a
 * factory for decimal formats with US number symbols.
 */
package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Value of a metric with {@link EMetricValueType#NUMERIC}.
 */
@IndexValueClass(containedInBackup = true)
public class NumericMetricValue extends MetricValueBase<Double> {

	private static final long serialVersionUID = 1771817445263976660L;

	@JsonCreator
	public NumericMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) Double value) {
		super(schemaEntry, value);
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}

	@Override
	protected @Nullable MetricValueBase<Double> computeDelta(MetricValueBase<Double> baseValue) {
		// The result always holds a number: an absent current value with base 4.0 gives -4.0.
		return new NumericMetricValue(getSchemaEntry(),
				getOrDefault() - baseValue.getOrDefault());
	}

	/**
	 * Creates a new {@link DecimalFormat} instance with US number symbols for the
	 * given pattern.
	 */
	public static DecimalFormat createNumberFormat(String pattern) {
		// Locale.US fixes '.' as the decimal separator whatever the JVM's default locale is. The
		// cast assumes getNumberInstance returns a DecimalFormat for that locale.
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		decimalFormat.applyPattern(pattern);
		return decimalFormat;
	}


	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Auto-unboxes the Double. getValueAsDouble only calls this after confirming a value is
		// present, which getRawValue also asserts.
		return getRawValue();
	}
}
