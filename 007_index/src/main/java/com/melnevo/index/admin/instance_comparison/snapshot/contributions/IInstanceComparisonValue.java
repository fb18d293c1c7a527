package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;

import java.util.Optional;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface IInstanceComparisonValue {
	/**
	 * Compares this value with the other value, where this value is the local one if <code>selfIsLocal</code> is set.
	 * Returns an empty optional if there is no difference.
	 */
	Optional<? extends InstanceComparisonDiffEntryBase<?>> computeDifference(
			@Nullable IInstanceComparisonValue other, boolean selfIsLocal,
			InstanceComparisonContributionBase.ComparisonContext context);

	/**
	 * The band is relative to the remote value. Example: remote 100, deviation 0.1 accepts local
	 * values 90 through 110. If remote is negative the bounds invert and nothing matches unless
	 * the deviation is 0 and the values are equal.
	 */
	static boolean isWithinAcceptedDeviation(double localValue, double remoteValue, double acceptedDeviation) {
		return localValue >= ((1. - acceptedDeviation) * remoteValue)
				&& localValue <= ((1. + acceptedDeviation) * remoteValue);
	}

	/**
	 * There are some values for which we can provide details for examples. Return the <code>
	 * IDetailedInstanceComparisonContribution</code>s here so the comparison can use the keys returned in <code>
	 * getDetailedValues</code>.
	 */
	@Nullable
	IDetailedInstanceComparisonContribution getDetails();

	/** Ideally self descriptive for reports etc. */
	String getValueHumanReadable();

	static InstanceComparisonDiffEntryExamples computeExamples(String key, @Nullable IInstanceComparisonValue local,
			@Nullable IInstanceComparisonValue remote) {
		// A missing side does not block examples; only a present value without details does.
		Predicate<IInstanceComparisonValue> isDetailImplemented = icv -> icv == null || icv.getDetails() != null;

		if (isDetailImplemented.test(local) &&
				isDetailImplemented.test(remote)) {
			return IDetailedInstanceComparisonContribution.computeExamples(key,
					Optional.ofNullable(local).map(IInstanceComparisonValue::getDetails).orElse(null),
					Optional.ofNullable(remote).map(IInstanceComparisonValue::getDetails).orElse(null));
		}
		// Examples are skipped entirely if either present side gives no details.
		return InstanceComparisonDiffEntryExamples.EMPTY;
	}

}
