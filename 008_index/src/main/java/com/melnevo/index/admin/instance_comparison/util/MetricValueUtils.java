package com.melnevo.index.admin.instance_comparison.util;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.AssessmentInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.CounterSetInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;

import java.util.Optional;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utilities to find values.
 */
@SuppressWarnings("unchecked")
public final class MetricValueUtils {

	/**
	 * Get the metric value (with additional information) for the given entry
	 * index. Retrieves the value from the entry and encapsulates it with meta
	 * data to allow for later fuzzy comparison to values from other instances.
	 */
	public static IInstanceComparisonValue getComparisonValueForMetric(String metricName,
			@Nullable MetricDirectoryEntry entry, int index) {
		// A missing entry, a missing values array, an index past its end and a null value all end
		// up as the same "not found" value, so callers never see an exception for absent data.
		if (entryValueNotFound(entry, index)) {
			return new NullInstanceComparisonValue(metricName);
		}

		// Safe to dereference here because entryValueNotFound already returned true for a null
		// entry.
		return getComparisonValueForMetric(metricName, entry.getValue(index));
	}

	/**
	 * Get the metric value (with additional information) for the given raw
	 * value. Encapsulates the value with meta data to allow for later fuzzy
	 * comparison to values from other instances.
	 */
	public static IInstanceComparisonValue getComparisonValueForMetric(String metricName, @Nullable Object metricValue) {
		if (metricValue == null) {
			return new NullInstanceComparisonValue(metricName);
		}

		// The order of these checks decides the comparison kind; any value matching none of them
		// falls through to a plain string comparison.
		if (metricValue instanceof Number) {
			return new NumberInstanceComparisonValue(metricName, (Number) metricValue);
		}

		if (metricValue instanceof CounterSet<?>) {
			// Keys are turned into strings so counter sets from different instances can be
			// compared even when their key objects differ.
			return new CounterSetInstanceComparisonValue<>(metricName, toStringKeyedCounterSet((CounterSet<?>) metricValue));
		}

		if (metricValue instanceof Assessment) {
			return new AssessmentInstanceComparisonValue(metricName, (Assessment) metricValue);
		}

		// Fallback that allows self-comparison by converting arbitrary values to
		// plain strings
		return new StringInstanceComparisonValue(metricName, String.valueOf(metricValue));
	}

	/**
	 * Creates a {@link CounterSet} with the same content as the provided
	 * {@link CounterSet}, but with the keys being strings instead of an
	 * arbitrary type.
	 */
	private static CounterSet<String> toStringKeyedCounterSet(CounterSet<?> counterSet) {
		CounterSet<String> result = new CounterSet<>();
		for (Pair<?, Integer> entry : counterSet) {
			// Distinct keys with the same string form are merged and their counts added, for
			// example two keys both printing as "a" with counts 2 and 3 give "a" = 5.
			result.inc(String.valueOf(entry.getFirst()), entry.getSecond());
		}

		return result;
	}

	/** Checks whether the metric value could not be found for the given index. */
	private static boolean entryValueNotFound(@Nullable MetricDirectoryEntry entry, int index) {
		// The order of checks matters: each one guards the next, and the index is checked against
		// the array length before the value is read.
		return entry == null || entry.getValues() == null || index >= entry.getValues().length
				|| entry.getValueWithoutNullAssert(index) == null;
	}

	/**
	 * Stands for a metric that has no value on one side of the comparison and is shown as "<not
	 * found>".
	 */
	private record NullInstanceComparisonValue(String metricName) implements IInstanceComparisonValue {
		@Override
		public Optional<? extends InstanceComparisonDiffEntryBase<?>> computeDifference(
				@Nullable IInstanceComparisonValue other, boolean selfIsLocal,
				InstanceComparisonContributionBase.ComparisonContext context) {
			// Two missing values, or nothing to compare against, count as no difference.
			if (other instanceof NullInstanceComparisonValue || other == null) {
				return Optional.empty();
			}

			// selfIsLocal decides which column gets "<not found>", so local and remote values stay
			// in the same positions as in other diff entries.
			if (selfIsLocal) {
				return Optional.of(new PredefinedImprovedInstanceComparisonDiffEntry(metricName, "<not found>",
						other.getValueHumanReadable(), InstanceComparisonDiffEntryExamples.EMPTY, false, false));
			}

			return Optional.of(new PredefinedImprovedInstanceComparisonDiffEntry(metricName,
					other.getValueHumanReadable(), "<not found>", InstanceComparisonDiffEntryExamples.EMPTY, false, false));
		}

		@Override
		public @Nullable IDetailedInstanceComparisonContribution getDetails() {
			return null;
		}

		@Override
		public String getValueHumanReadable() {
			return "<not found>";
		}
	}

	private MetricValueUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
