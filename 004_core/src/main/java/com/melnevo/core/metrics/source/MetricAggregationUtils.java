package com.melnevo.core.metrics.source;

import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry.EAggregation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.math.MathUtils;

/**
 * Utility class for metric aggregations.
 */
class MetricAggregationUtils {

	/**
	 * Aggregates the given list of {@link Double} children values using the
	 * provided aggregation type.
	 */
	public static Double aggregateDouble(List<Double> values, EAggregation aggregation) {
		// Aggregations that are not listed here throw, so init must already have rejected them
		// through supportsAggregation.
		return switch (aggregation) {
			case MIN -> MathUtils.min(values);
			case MAX -> MathUtils.max(values);
			case SUM -> MathUtils.sum(values);
			default -> throw new AssertionError("Unsupported aggregation: " + aggregation);
		};
	}

	/**
	 * Aggregates the given list of {@link CounterSet} children values by adding
	 * them up.
	 */
	public static CounterSet aggregateCounterSet(List<CounterSet> values) {
		// The sum starts empty, so an empty list gives an empty counter set, not null.
		CounterSet result = new CounterSet();
		for (CounterSet counterSet : values) {
			result.add(counterSet);
		}
		return result;
	}

	/**
	 * Aggregates the given list of {@link Assessment} children values by adding
	 * them up.
	 */
	public static Assessment aggregateAssessment(List<Assessment> assessments) {
		// An empty list gives an empty assessment.
		Assessment result = new Assessment();
		for (Assessment assessment : assessments) {
			result.add(assessment);
		}
		return result;
	}

	/**
	 * Aggregates the given list of {@link Long} children values using the
	 * provided aggregation type.
	 */
	public static Long aggregateTimestamp(List<Long> values, EAggregation aggregation) {
		return switch (aggregation) {
			// Collections.min and max throw on an empty list and on null elements, so callers must
			// pass at least one child value.
			case MIN -> Collections.min(values);
			case MAX -> Collections.max(values);
			default -> throw new AssertionError("Unsupported aggregation: " + aggregation);
		};
	}

	/**
	 * Aggregates the given list of {@link String} children values.
	 * All strings are expected to be comma-separated and the result is a sorted, comma-separated string of all unique elements.
	 */
	public static String aggregateStrings(List<String> values) {
		// Example: "b, a" and "a,c" give "a, b, c". Blank entries are dropped, so empty input
		// gives "". The result is joined with ", ", and the trim makes it safe to split again.
		return values.stream()
			.map(value -> value.split(","))
			.flatMap(Arrays::stream)
			.map(String::trim)
			.filter(Predicate.not(String::isEmpty))
			.distinct()
			.sorted()
			.collect(Collectors.joining(", "));
	}
}
