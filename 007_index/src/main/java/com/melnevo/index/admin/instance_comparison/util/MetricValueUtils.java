/*
 * Turns raw metric values into comparison values that can be diffed between two instances. The
 * index-based overload first checks whether the directory entry actually holds a value at that
 * position, then hands the value to the object-based overload. The object-based overload picks a
 * typed wrapper from the runtime class. Missing values become a private null object, so both sides
 * of a comparison always have a value to call computeDifference on.
 */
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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;

public final class MetricValueUtils {

	private MetricValueUtils() {
	}

	/** @param entry   May be null */
	public static IInstanceComparisonValue getComparisonValueForMetric(String metricName,
			@Nullable MetricDirectoryEntry entry, int metricIndex) {
		// The check runs before getValue is called, so getValue is reached only when the entry
		// exists, has a values array long enough for the index and holds a non-null value there.
		if (entryValueNotFound(entry, metricIndex)) {
			return new NullInstanceComparisonValue(metricName);
		} else {
			return getComparisonValueForMetric(metricName, entry.getValue(metricIndex));
		}
	}

	/**
	 * The type tests run in a fixed order: null, then Number, CounterSet and Assessment, with
	 * String.valueOf as the catch-all. For example, an Integer 5 becomes a number value, while a
	 * value of any other type becomes a string value built from its toString.
	 */
	public static IInstanceComparisonValue getComparisonValueForMetric(String metricName,
			@Nullable Object metricValue) {
		if (metricValue == null) {
			return new NullInstanceComparisonValue(metricName);
		}
		if (metricValue instanceof Number) {
			return new NumberInstanceComparisonValue(metricName, (Number) metricValue);
		}
		if (metricValue instanceof CounterSet) {
			return new CounterSetInstanceComparisonValue<>(metricName, (CounterSet<?>) metricValue);
		}
		if (metricValue instanceof Assessment) {
			return new AssessmentInstanceComparisonValue(metricName, (Assessment) metricValue);
		}
		return new StringInstanceComparisonValue(metricName, String.valueOf(metricValue));
	}

	private static boolean entryValueNotFound(@Nullable MetricDirectoryEntry entry, int metricIndex) {
		// The conditions short-circuit from left to right, so getValues() is indexed only when it
		// is non-null and metricIndex is below its length.
		return entry == null || entry.getValues() == null || metricIndex >= entry.getValues().length
				|| entry.getValueWithoutNullAssert(metricIndex) == null;
	}

	/**
	 * Stands for a metric that has no value, and shows it as "<not found>".
	 */
	private record NullInstanceComparisonValue(String metricName) implements IInstanceComparisonValue {

		@Override
		public Optional<? extends InstanceComparisonDiffEntryBase<?>> computeDifference(
				@Nullable IInstanceComparisonValue otherGeneric, boolean rootValueIsSelf,
				InstanceComparisonContributionBase.ComparisonContext context) {
			// Two missing sides produce no difference, and a missing other side counts the same as
			// another null object.
			if (otherGeneric instanceof NullInstanceComparisonValue || otherGeneric == null) {
				return Optional.empty();
			}

			// rootValueIsSelf decides which column the missing marker goes into. For example, if
			// this side is missing and the other shows "42", the entry reads ("<not found>",
			// "42"); otherwise the order is reversed.
			if (rootValueIsSelf) {
				return Optional.of(new PredefinedImprovedInstanceComparisonDiffEntry(metricName, "<not found>",
						otherGeneric.getValueHumanReadable(), InstanceComparisonDiffEntryExamples.EMPTY, false,
						false));
			} else {
				return Optional.of(new PredefinedImprovedInstanceComparisonDiffEntry(metricName,
						otherGeneric.getValueHumanReadable(), "<not found>", InstanceComparisonDiffEntryExamples.EMPTY,
						false, false));
			}
		}

		@Override
		public @Nullable IDetailedInstanceComparisonContribution getDetails() {
			// A missing value has no detailed contribution to offer.
			return null;
		}

		@Override
		public String getValueHumanReadable() {
			return "<not found>";
		}
	}

}
