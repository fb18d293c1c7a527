package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** A numeric metric value. */
@IndexValueClass(containedInBackup = true)
public class NumericMetricValue extends MetricValueBase<Double> {

	private static final long serialVersionUID = 1771817445263976660L;

	/** Creates a new value for the given schema entry and value. */
	@JsonCreator
	public NumericMetricValue(@JsonProperty MetricDirectorySchemaEntry schemaEntry, @JsonProperty Double value) {
		super(schemaEntry, value);
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}

	@Override
	protected @Nullable MetricValueBase<Double> computeDelta(MetricValueBase<Double> baseValue) {
		// A missing value on either side counts as the default for the type, so a metric that
		// appears for the first time shows its full value as the delta.
		return new NumericMetricValue(getSchemaEntry(), getOrDefault() - baseValue.getOrDefault());
	}

	/** Creates a {@link NumberFormat} instance that can be used to print metrics from this class to Strings. */
	public static DecimalFormat createNumberFormat(String format) {
		// Fixed to the US locale so formatted metrics always use '.' as the decimal separator,
		// whatever the JVM default is.
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		decimalFormat.applyPattern(format);
		return decimalFormat;
	}

	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// The color does not matter for numeric values.
		return getRawValue();
	}
}
