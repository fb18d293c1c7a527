package org.solmerio.lib.commons.collections;

import java.util.Comparator;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Comparators for counter sets over a fixed set of values, such as assessment colors. */
public class CounterSetSorting {

	/** Constructor. */
	private CounterSetSorting() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a comparator of counter sets by the share (count relative to the total count of all values) of groups of
	 * values. The groups are compared in the given order; the first group whose shares differ decides. Counter sets
	 * with a lower share come first. All values of a group weigh the same.
	 *
	 * @param values
	 *            all values whose counts make up the total.
	 * @param sortOrder
	 *            the groups of values, most important first.
	 */
	public static <E> Comparator<CounterSet<Object>> comparator(E[] values, E[][] sortOrder) {
		Comparator<CounterSet<Object>> result = (first, second) -> 0;
		for (E[] group : sortOrder) {
			result = result.thenComparingDouble(counterSet -> share(counterSet, group, values));
		}
		return result;
	}

	/** Returns the count of the group's values relative to the count of all values (0 if there are none). */
	private static <E> double share(CounterSet<Object> counterSet, E[] group, E[] values) {
		int total = sum(counterSet, values);
		if (total == 0) {
			return 0;
		}
		return sum(counterSet, group) / (double) total;
	}

	/** Returns the sum of the counts of the values. */
	private static <E> int sum(CounterSet<Object> counterSet, E[] values) {
		int sum = 0;
		for (E value : values) {
			sum += counterSet.getValue(value);
		}
		return sum;
	}
}
