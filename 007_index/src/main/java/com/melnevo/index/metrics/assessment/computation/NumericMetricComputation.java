/*
 * Computes trend, delta and rating for numeric metrics and shows ratio metrics as percentages.
 * Trend and delta share getMetricDelta, and the trend ignores changes smaller than the delta
 * format can display.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.IMetricValue;
import com.melnevo.core.metrics.values.NumericMetricValue;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.TrendDelta;

import java.text.DecimalFormat;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Handles the different computation cases for metrics with {@link EMetricValueType} {@link EMetricValueType#NUMERIC}.
 */
public class NumericMetricComputation extends MetricComputationBase<Double> {

	public final static DecimalFormat NUMERIC_TREND_NUMBER_FORMAT = NumericMetricValue
			.createNumberFormat("+###.##;-###.##");
	/**
	 * One unit of the last fraction digit the trend format shows; a format with two fraction
	 * digits gives 0.01.
	 */
	private final static double COMPARISON_ERROR_MARGIN = 1f
			/ Math.pow(10, NUMERIC_TREND_NUMBER_FORMAT.getMaximumFractionDigits());

	public NumericMetricComputation(MetricDirectorySchemaEntry schemaEntry) {
		super(schemaEntry);
	}

	@Override
	public ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Double currentValue, Double baselineValue) {
		// Double.compare(baseline, current) is negative when the value rose. For low-is-bad
		// metrics the sign is flipped before it is mapped to a trend.
		int comparisonResult = compareWithMargin(baselineValue, currentValue);
		if (isLowIsBad(threshold)) {
			comparisonResult *= -1;
		}
		return ETrend.fromValueComparison(comparisonResult);
	}

	private int compareWithMargin(double baselineValue, double currentValue) {
		double delta = getMetricDelta(baselineValue, currentValue);

		if (Math.abs(delta) < COMPARISON_ERROR_MARGIN) {
			// If the delta between the baseline and the current value is
			// inside the rounding error of the trend format, both values
			// are considered equal.

			return 0;
		}

		return Double.compare(baselineValue, currentValue);
	}

	@Override
	protected TrendDelta execComputeTrendDelta(Double currentValue, Double baselineValue) {
		// Current minus baseline. For a ratio metric, going from 0.25 to 0.30 gives about 5, which
		// is formatted as +5 and then becomes +5%.
		double delta = getMetricDelta(currentValue, baselineValue);
		String formattedDelta = NUMERIC_TREND_NUMBER_FORMAT.format(delta);
		if (getSchemaEntry().hasProperty(EMetricProperty.RATIO_METRIC)) {
			formattedDelta += "%";
		}
		return new TrendDelta(formattedDelta);
	}

	private double getMetricDelta(Double currentValue, Double baselineValue) {
		double delta = currentValue - baselineValue;
		if (getSchemaEntry().hasProperty(EMetricProperty.RATIO_METRIC)) {
			// Ratios are scaled to percentage points so that both the error margin and the format
			// apply to the percent value that is displayed.
			delta *= 100;
		}
		return delta;
	}

	@Override
	protected ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold,
														 IMetricValue<?> metricValue) {
		// A numeric value has a single rating value, so the same number is compared with both
		// limits; a missing value counts as 0.
		return getRatingColor(threshold, metricValue.getValueAsDoubleForRating(null).orElse((double) 0),
				metricValue.getValueAsDoubleForRating(null).orElse((double) 0));
	}
}
