/*
 * Compares the numeric value of one key between a local and a remote instance. If both sides are
 * present and lie within 1e-6 of each other, there is no diff. Otherwise the diff carries the
 * formatted values, examples from the detail contributions, the improvement predicate's verdict,
 * and whether the local value lies within the accepted relative deviation of the remote one. If
 * one side is missing, that side shows NOT_FOUND and the pair never counts as within deviation.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.google.common.math.DoubleMath;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;

public class NumberInstanceComparisonValue extends KeyValueInstanceComparisonValueBase<Number> {
	/**
	 * A missing side counts as 0. Local 3 against remote 5 gives true, and local absent against
	 * remote 2 gives 0 < 2, also true.
	 */
	public final static Predicate<Pair<@Nullable Number, @Nullable Number>> LOWER_LOCAL_IMPROVEMENT = localAndRemote -> {
		double localCount = Optional.ofNullable(localAndRemote.getFirst()).map(Number::doubleValue).orElse(0D);
		double remoteCount = Optional.ofNullable(localAndRemote.getSecond()).map(Number::doubleValue).orElse(0D);
		return localCount < remoteCount;
	};

	/**
	 * Only applied when both sides are present; a one-sided diff renders its value with
	 * String.valueOf.
	 */
	private final Function<Number, String> formatter;

	/**
	 * The constructors chain down to the last one, filling in no detail, noImprovement(), no
	 * deviation key override and String::valueOf as defaults.
	 */
	public NumberInstanceComparisonValue(@NonNull String key, @NonNull Number value) {
		this(key, value, null, noImprovement());
	}

	public NumberInstanceComparisonValue(@NonNull String key, @NonNull Number value,
			@Nullable IDetailedInstanceComparisonContribution detail) {
		this(key, value, detail, noImprovement());

	}

	public NumberInstanceComparisonValue(@NonNull String key, @NonNull
	Number value, @Nullable IDetailedInstanceComparisonContribution detail,
			Predicate<Pair<@Nullable Number, @Nullable Number>> onlyImprovementDecider) {
		this(key, value, detail, onlyImprovementDecider, null);
	}

	public NumberInstanceComparisonValue(@NonNull String key, @NonNull Number value,
			@Nullable IDetailedInstanceComparisonContribution detail,
			Predicate<Pair<@Nullable Number, @Nullable Number>> onlyImprovementDecider, String acceptedDeviationKeyOverride) {
		this(key, value, detail, onlyImprovementDecider, acceptedDeviationKeyOverride, String::valueOf);
	}

	public NumberInstanceComparisonValue(@NonNull String key, @NonNull Number value,
			@Nullable IDetailedInstanceComparisonContribution detail,
			Predicate<Pair<@Nullable Number, @Nullable Number>> onlyImprovementDecider, String acceptedDeviationKeyOverride,
			Function<Number, String> formatter) {
		super(key, value, detail, onlyImprovementDecider, acceptedDeviationKeyOverride);
		this.formatter = formatter;
	}

	@Override
	protected Optional<? extends InstanceComparisonDiffEntryBase<?>> computeDifference(
			InstanceComparisonContributionBase.ComparisonContext context,
			KeyValueInstanceComparisonValueBase<Number> local, KeyValueInstanceComparisonValueBase<Number> remote) {
		// The diff is labelled with this object's key, whichever side this object is on.
		Number localValue = local != null ? local.value : null;
		Number remoteValue = remote != null ? remote.value : null;
		Pair<Number, Number> localAndRemoteValue = Pair.createPair(localValue, remoteValue);
		if (localValue != null && remoteValue != null) {
			// The tolerance is absolute, not relative: 1.0 and 1.0000005 give no diff, while
			// 1000000 and 1000001 do.
			if (DoubleMath.fuzzyEquals(localValue.doubleValue(), remoteValue.doubleValue(), 1e-6D)) {
				return Optional.empty();
			}
			// For the deviation flag, a 0.1 deviation with remote 100 accepts local values from 90
			// to 110. So local 105 is within the deviation and 120 is not.
			return Optional.of(PredefinedImprovedInstanceComparisonDiffEntry
					.fromObject(key, formatter.apply(localValue), formatter.apply(remoteValue),
							IInstanceComparisonValue.computeExamples(key, local, remote),
							onlyImprovementDecider.test(localAndRemoteValue),
							IInstanceComparisonValue.isWithinAcceptedDeviation(localValue.doubleValue(),
									remoteValue.doubleValue(),
									context.getAcceptedComparisonDeviation(getAcceptedDeviationKey()))));
		}
		// At least one side is non-null here, because the calling object itself is always local or
		// remote; the deviation flag is fixed to false.
		return Optional.of(new PredefinedImprovedInstanceComparisonDiffEntry(key,
				Optional.ofNullable(localValue).map(String::valueOf).orElse(InstanceComparisonContributionBase.NOT_FOUND),
				Optional.ofNullable(remoteValue).map(String::valueOf).orElse(InstanceComparisonContributionBase.NOT_FOUND),
				IInstanceComparisonValue.computeExamples(key, local, remote),
				onlyImprovementDecider.test(localAndRemoteValue), false));
	}
}
