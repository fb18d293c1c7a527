package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.google.common.collect.Sets;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Class for comparing a {@link CounterSet} between to different instances using the {@link CounterSet#getValue(Object)} method.
 */
public class CounterSetInstanceComparisonValue<T> extends KeyValueInstanceComparisonValueBase<CounterSet<T>> {

	/**
	 * Controls only how keys are rendered in the report. It has no effect on the comparison
	 * itself.
	 */
	private final Function<T, String> toStringFunction;

	/**
	 * Construction using the defaults of {@link #CounterSetInstanceComparisonValue(String, CounterSet, IDetailedInstanceComparisonContribution, Predicate)}
	 * with {@code detail = null} and {@code onlyImprovementDecider = noImprovement()}.
	 */
	public CounterSetInstanceComparisonValue(@NonNull String key, @NonNull CounterSet<T> value) {
		this(key, value, null, noImprovement());
	}

	/**
	 * Construction using the defaults of {@link #CounterSetInstanceComparisonValue(String, CounterSet, IDetailedInstanceComparisonContribution, Predicate, Function)}
	 * with {@code toStringFunction = String::valueOf}.
	 */
	public CounterSetInstanceComparisonValue(
			@NonNull String key,
			@NonNull CounterSet<T> value,
			@Nullable IDetailedInstanceComparisonContribution detail,
			Predicate<Pair<@Nullable CounterSet<T>, @Nullable CounterSet<T>>> onlyImprovementDecider
	) {
		this(key, value, detail, onlyImprovementDecider, String::valueOf);
	}

	/**
	 * Constructs an {@link CounterSetInstanceComparisonValue}.
	 */
	public CounterSetInstanceComparisonValue(
			@NonNull String key,
			@NonNull CounterSet<T> value,
			@Nullable IDetailedInstanceComparisonContribution detail,
			Predicate<Pair<@Nullable CounterSet<T>, @Nullable CounterSet<T>>> onlyImprovementDecider,
			Function<T, String> toStringFunction
	) {
		super(key, value, detail, onlyImprovementDecider, null);
		this.toStringFunction = toStringFunction;
	}

	@Override
	protected Optional<? extends InstanceComparisonDiffEntryBase<?>> computeDifference(
			InstanceComparisonContributionBase.ComparisonContext context,
			@Nullable KeyValueInstanceComparisonValueBase<CounterSet<T>> local,
			@Nullable KeyValueInstanceComparisonValueBase<CounterSet<T>> remote
	) {

		// A side that is absent from one instance is treated as a null set, and formatToString
		// then renders it as null.
		@Nullable CounterSet<T> localValue = local != null ? local.value : null;
		@Nullable CounterSet<T> remoteValue = remote != null ? remote.value : null;
		Pair<@Nullable CounterSet<T>, @Nullable CounterSet<T>> localAndRemoteValue = Pair.createPair(localValue, remoteValue);

		// A missing side always produces an entry that is never within the accepted deviation.
		if (localValue == null || remoteValue == null) {
			return Optional.of(
					PredefinedImprovedInstanceComparisonDiffEntry.fromObject(
							this.key,
							formatToString(localValue),
							formatToString(remoteValue),
							IInstanceComparisonValue.computeExamples(this.key, local, remote),
							onlyImprovementDecider.test(localAndRemoteValue),
							false
					)
			);
		}

		// Equal counter sets yield no diff entry.
		if (Objects.equals(localValue, remoteValue)) {
			return Optional.empty();
		}

		double acceptedDeviation = context.getAcceptedComparisonDeviation(getAcceptedDeviationKey());

		boolean withinAcceptedDeviation = true;

		//Check if the number of occurrences of all keys are within the accepted deviation.
		for (T key : Sets.union(localValue.getKeys(), remoteValue.getKeys())) {
			int localCount = localValue.getValue(key);
			int remoteCount = remoteValue.getValue(key);
			withinAcceptedDeviation &= IInstanceComparisonValue.isWithinAcceptedDeviation(localCount, remoteCount, acceptedDeviation);
		}

		return Optional.of(
				PredefinedImprovedInstanceComparisonDiffEntry.fromObject(
						this.key,
						formatToString(localValue),
						formatToString(remoteValue),
						IInstanceComparisonValue.computeExamples(this.key, local, remote),
						onlyImprovementDecider.test(localAndRemoteValue),
						withinAcceptedDeviation
				)
		);

	}

	/**
	 * Formats the given counter set as string. The entries are sorted by key, each key is represented by its string
	 * retrieved from the {@link #toStringFunction}, and the following format is applied:
	 * {@code toString(KEY_0)}: {@code count(KEY_0)}, {@code toString(KEY_1)}: {@code count(KEY_1)}, ...,
	 * {@code toString(KEY_N)}: {@code count(KEY_N)}
	 *
	 * If {@code set} is {@code null}, {@code null} is returned.
	 */
	private @Nullable String formatToString(@Nullable CounterSet<T> set) {
		if (set == null) {
			return null;
		} else {
			// Sorting by key keeps the string stable across instances, so equal sets render
			// identically. For example, {b=2, a=1} renders as "a: 1, b: 2". An empty set renders
			// as an empty string.
			return set.toSortedMap().entrySet()
					.stream()
					.map(entry -> "%s: %d".formatted(toStringFunction.apply(entry.getKey()), entry.getValue()))
					.collect(Collectors.joining(", "));
		}
	}
}
