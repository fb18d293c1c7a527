/*
 * Compares one keyed Assessment value from the local instance with the same key's value from a
 * remote instance and produces at most one diff entry. computeDifference returns no entry when
 * both values are present and equal. It returns an entry marked outside the accepted deviation
 * when either side is missing. Otherwise its entry's deviation flag holds only if every traffic
 * light color's frequency is within the deviation the context gives for this value's
 * accepted-deviation key.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Class for comparing an {@link Assessment} between to different instances using the {@link Assessment#getColorFrequency(ETrafficLightColor)} method.
 */
public class AssessmentInstanceComparisonValue extends KeyValueInstanceComparisonValueBase<Assessment> {

	/**
	 * Construction using the defaults of {@link #AssessmentInstanceComparisonValue(String, Assessment, IDetailedInstanceComparisonContribution, Predicate)}
	 * with {@code detail = null} and {@code onlyImprovementDecider = noImprovement()}.
	 */
	public AssessmentInstanceComparisonValue(@NonNull String key, @NonNull Assessment value) {
		// Public callers get no detail and the noImprovement decider; the full constructor is
		// private, so this class offers no way to supply either.
		this(key, value, null, noImprovement());
	}

	/**
	 * Constructs an {@link AssessmentInstanceComparisonValue}.
	 */
	private AssessmentInstanceComparisonValue(
			@NonNull String key,
			@NonNull Assessment value,
			@Nullable IDetailedInstanceComparisonContribution detail,
			Predicate<Pair<@Nullable Assessment, @Nullable Assessment>> onlyImprovementDecider
	) {
		super(key, value, detail, onlyImprovementDecider, null);
	}

	@Override
	protected Optional<? extends InstanceComparisonDiffEntryBase<?>> computeDifference(
			InstanceComparisonContributionBase.ComparisonContext context,
			@Nullable KeyValueInstanceComparisonValueBase<Assessment> local,
			@Nullable KeyValueInstanceComparisonValueBase<Assessment> remote
	) {
		// A missing wrapper on either side becomes a null value, which the next check treats as a
		// one-sided difference.
		@Nullable Assessment localValue = local != null ? local.value : null;
		@Nullable Assessment remoteValue = remote != null ? remote.value : null;

		Pair<@Nullable Assessment, @Nullable Assessment> localAndRemoteValue = Pair.createPair(localValue, remoteValue);

		// One-sided or fully missing values still yield an entry, with the deviation flag forced
		// to false, so they are never treated as within tolerance.
		if (localValue == null || remoteValue == null) {
			return Optional.of(
					PredefinedImprovedInstanceComparisonDiffEntry.fromObject(
							key,
							localValue,
							remoteValue,
							IInstanceComparisonValue.computeExamples(key, local, remote),
							onlyImprovementDecider.test(localAndRemoteValue),
							false
					)
			);
		}

		// Only present, equal values produce no entry, and this relies on Assessment's equals.
		if (Objects.equals(localValue, remoteValue)) {
			return Optional.empty();
		}

		// The tolerance is read from the context under this value's accepted-deviation key rather
		// than being fixed in this class.
		double acceptedDeviation = context.getAcceptedComparisonDeviation(getAcceptedDeviationKey());

		boolean withinAcceptedDeviation = true;

		//Check if the frequencies of all ETrafficLightColors are within the accepted deviation.
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			int localFrequency = localValue.getColorFrequency(color);
			int remoteFrequency = remoteValue.getColorFrequency(color);
			// The &= keeps checking every color, but a single out-of-tolerance color makes the
			// result false. For example, if the GREEN frequencies are within tolerance and the RED
			// ones are not, the entry is flagged as outside.
			withinAcceptedDeviation &= IInstanceComparisonValue.isWithinAcceptedDeviation(localFrequency, remoteFrequency, acceptedDeviation);
		}

		// Unequal values always produce an entry; the flag only tells whether the difference is
		// tolerable.
		return Optional.of(
				PredefinedImprovedInstanceComparisonDiffEntry.fromObject(
						key,
						localValue,
						remoteValue,
						IInstanceComparisonValue.computeExamples(key, local, remote),
						onlyImprovementDecider.test(localAndRemoteValue),
						withinAcceptedDeviation
				)
		);
	}
}
