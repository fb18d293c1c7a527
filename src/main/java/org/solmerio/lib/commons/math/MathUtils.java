package org.solmerio.lib.commons.math;

import java.util.Collection;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Simple statistics over collections of numbers and other numeric helpers. Statistics of an empty collection are
 * {@link Double#NaN}, except for the sum, which is 0.
 */
public class MathUtils {

	private MathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the sum of the values. */
	public static double sum(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).sum();
	}

	/** Returns the minimum of the values. */
	public static double min(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).min().orElse(Double.NaN);
	}

	/** Returns the maximum of the values. */
	public static double max(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).max().orElse(Double.NaN);
	}

	/** Returns the arithmetic mean of the values. */
	public static double mean(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).average().orElse(Double.NaN);
	}

	/** Returns the median of the values; for an even number of values the mean of the two middle ones. */
	public static double median(Collection<? extends Number> values) {
		double[] sorted = values.stream().mapToDouble(Number::doubleValue).sorted().toArray();
		if (sorted.length == 0) {
			return Double.NaN;
		}
		int middle = sorted.length / 2;
		if (sorted.length % 2 == 1) {
			return sorted[middle];
		}
		return (sorted[middle - 1] + sorted[middle]) / 2;
	}

	/** Returns the value constrained to the range [lower, upper]. */
	public static double constrainValue(double value, double lower, double upper) {
		return Math.clamp(value, lower, upper);
	}
}
