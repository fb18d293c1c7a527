package org.solmerio.lib.commons.compare;

import com.google.common.collect.Comparators;

import java.util.Comparator;
import java.util.function.BinaryOperator;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helpers for {@link Comparable}s.
 */
public class ComparableUtils {

	private ComparableUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the smaller of the two values; the first one if they are equal. */
	public static <T extends Comparable<? super T>> T min(T value1, T value2) {
		return Comparators.min(value1, value2);
	}

	/** Returns the larger of the two values; the first one if they are equal. */
	public static <T extends Comparable<? super T>> T max(T value1, T value2) {
		return Comparators.max(value1, value2);
	}

	/** Returns an operator that yields the larger of two values according to the comparator. */
	public static <T> BinaryOperator<T> maxBy(Comparator<? super T> comparator) {
		return BinaryOperator.maxBy(comparator);
	}
}
