/*
 * Selects and drives the per-value-type computation of trend, delta and traffic-light rating for a
 * metric. The static factory chooses a subclass from the schema entry's value type. The public
 * final methods first handle a missing baseline or an unset threshold, then cast to T and call the
 * abstract exec hooks. For a rating, the raw value is first wrapped with the stored schema entry,
 * and subclasses then end in getRatingColor, which applies the threshold's assessment
 * specification to the yellow and red limits.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification;
import com.melnevo.core.analysis.configuration.index.model.EThresholdEvaluationOption;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdBase;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.IMetricValue;
import com.melnevo.core.metrics.values.MetricValueBase;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.TrendDelta;

import java.io.Serializable;
import java.util.function.BiFunction;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A base class for handling common metric computation logic specific to {@link EMetricValueType}.
 * It is responsible for calculating the corresponding information such as {@link ETrend} and
 * {@link org.solmerio.lib.commons.assessment.ETrafficLightColor} for a specific metric.
 */
@SuppressWarnings("unchecked")
public abstract class MetricComputationBase<T> implements IMetricComputation<T> {

	/**
	 * Schema of the metric being computed. It is used to wrap raw values for rating, to build the
	 * exceeds-threshold function and to resolve low-is-bad.
	 */
	private MetricDirectorySchemaEntry schemaEntry;

	public MetricComputationBase(MetricDirectorySchemaEntry schemaEntry) {
		this.schemaEntry = schemaEntry;
	}

	protected abstract ETrend execComputeTrend(EvaluatedMetricThreshold threshold, T currentValue, T baselineValue);

	public static IMetricComputation<?> createInstance(IMetricValue<? extends Serializable> metricValue) {
		return createInstance(metricValue.getSchemaEntry());
	}

	public static IMetricComputation<?> createInstance(MetricDirectorySchemaEntry schemaEntry) {
		IMetricComputation<?> computation;
		// Only NUMERIC and ASSESSMENT get a schema-aware computation; any other value type falls
		// back to one that always answers NA, EMPTY and UNKNOWN.
		switch (schemaEntry.getValueType()) {
			case NUMERIC:
				computation = new NumericMetricComputation(schemaEntry);
				break;
			case ASSESSMENT:
				computation = new AssessmentMetricComputation(schemaEntry);
				break;
			default:
				computation = new UnassessedMetricComputation();
				break;
		}
		return computation;
	}

	/**
	 * Gets {@link #schemaEntry}.
	 */
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	public boolean isEvaluationOptionSet(MetricThresholdBase threshold, EThresholdEvaluationOption evaluationOption) {
		return threshold.getEvaluationOptions().contains(evaluationOption);
	}

	@Override
	public final ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue,
										@Nullable Object baselineValue) {
		// Without a baseline there is nothing to compare, so the subclass hooks never receive a
		// null baseline.
		if (baselineValue == null) {
			return ETrend.NA;
		}

		// The casts are unchecked, so callers must pass values of the subclass's type T, or the
		// call fails with a ClassCastException inside the subclass.
		return execComputeTrend(threshold, (T) currentValue, (T) baselineValue);
	}

	@Override
	public final TrendDelta computeTrendDelta(Object currentValue, @Nullable Object baselineValue) {
		if (baselineValue == null) {
			return TrendDelta.EMPTY;
		}

		return execComputeTrendDelta((T) currentValue, (T) baselineValue);
	}

	protected abstract TrendDelta execComputeTrendDelta(T currentValue, T baselineValue);

	@Override
	public final ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object value) {
		// Returns early, before the value is wrapped, so a threshold with neither limit set rates
		// UNKNOWN rather than GREEN.
		if (!threshold.isAnyThresholdSet()) {
			return ETrafficLightColor.UNKNOWN;
		}

		IMetricValue<?> wrappedMetricValue = MetricValueBase.createWithRawValue(schemaEntry, value);
		return execComputeMetricRating(threshold, wrappedMetricValue);
	}

	protected abstract ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold,
																   IMetricValue<?> metricValue);

	protected boolean isLowIsBad(EvaluatedMetricThreshold threshold) {
		return threshold.getAssessmentSpecification().isLowIsBad(getSchemaEntry());
	}

	/**
	 * Computes the assessment color by comparing a value for both the yellow and the red threshold.
	 * Different cases are necessary because for some metrics
	 * we have to use the full assessment for multiple thresholds and not just the rating value.
	 */
	protected ETrafficLightColor getRatingColor(EvaluatedMetricThreshold threshold,
												double valueForComparisonWithYellowThreshold, double valueForComparisonWithRedThreshold) {
		Double thresholdYellow = threshold.getThresholdYellow();
		Double thresholdRed = threshold.getThresholdRed();
		EAssessmentSpecification assessmentSpecification = threshold.getAssessmentSpecification();

		BiFunction<Double, Double, Boolean> exceedsThresholdFunction = assessmentSpecification
				.createExceedsThresholdFunction(schemaEntry);

		// Red is tested first and wins over yellow, and a null limit is skipped. For example, with
		// yellow 10, red 20 and a function that treats a larger value as exceeding, 25 gives RED,
		// 15 gives YELLOW and 5 gives GREEN. With both limits null the result is GREEN.
		if (thresholdRed != null && exceedsThresholdFunction.apply(thresholdRed, valueForComparisonWithRedThreshold)) {
			return ETrafficLightColor.RED;
		} else if (thresholdYellow != null
				&& exceedsThresholdFunction.apply(thresholdYellow, valueForComparisonWithYellowThreshold)) {
			return ETrafficLightColor.YELLOW;
		}

		return ETrafficLightColor.GREEN;
	}
}
