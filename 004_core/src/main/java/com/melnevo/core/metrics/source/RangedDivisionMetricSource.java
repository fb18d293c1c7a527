package com.melnevo.core.metrics.source;

import org.solmerio.engine.index.shared.CodeScopeName;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Derived metric source that is calculated as division of two other metrics (numerator and denominator), where the result is in the given range.
 * If it is outside this range, the metric source falls back to the upper or lower bound respectively.
 */
@IndexValueClass
public class RangedDivisionMetricSource extends DivisionMetricSource {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final long serialVersionUID = 1L;

	private final double minValue;
	private final double maxValue;

	public RangedDivisionMetricSource(int numeratorOffset, int denominatorOffset, double defaultValueIfDenominatorZero,
			double minValue, double maxValue) {
		super(numeratorOffset, denominatorOffset, defaultValueIfDenominatorZero, Collections.emptySet());
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	protected @Nullable Double calculateValue(double arg1, double arg2, @Nullable CodeScopeName codeScopeName) {
		// The division and the zero-denominator default come from the parent; a null result is
		// passed on unchanged and is not clamped.
		Double calculatedValue = super.calculateValue(arg1, arg2, codeScopeName);
		if (calculatedValue == null) {
			return null;
		}
		// Out-of-range results are logged as errors and clamped. Example: with a range of [0, 1],
		// a result of 1.2 returns 1.
		if (calculatedValue < minValue) {
			LOGGER.error("Derived metric value " + calculatedValue + " calculated from " + arg1 + " and " + arg2
					+ " is lower than expected (" + minValue + "). Fallback to " + minValue + ".");
			return minValue;
		} else if (calculatedValue > maxValue) {
			LOGGER.error("Derived metric value " + calculatedValue + " calculated from " + arg1 + " and " + arg2
					+ " is higher than expected (" + maxValue + "). Fallback to " + maxValue + ".");
			return maxValue;
		}
		return calculatedValue;
	}
}
