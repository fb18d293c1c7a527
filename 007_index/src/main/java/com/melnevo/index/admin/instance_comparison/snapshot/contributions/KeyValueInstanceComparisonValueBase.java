/*
 * Base for comparison values that pair a non-null key and value with an optional detail
 * contribution for examples, an improvement predicate and an optional key override for the
 * deviation lookup. The public computeDifference rejects an incompatible other value, orders this
 * and other into local and remote by selfIsLocal, and delegates to the abstract overload that
 * subclasses implement. Within that overload, getAcceptedDeviationKey gives the key used to look
 * up the accepted deviation.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;

import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.jetbrains.annotations.VisibleForTesting;

public abstract class KeyValueInstanceComparisonValueBase<V> implements IInstanceComparisonValue {
	protected static final Logger LOGGER = LogManager.getLogger();

	protected final @NonNull String key;
	protected final @NonNull V value;
	protected final @Nullable IDetailedInstanceComparisonContribution detail;
	/**
	 * When non-null, it is used instead of key to look up the accepted deviation, so a value can
	 * use a deviation configured under a different key.
	 */
	private final String acceptedDeviationKeyOverride;

	/**
	 * Tests if the difference between alternatives is actually an improvement. The first value is the local value,
	 * the second is the remote value.
	 */
	protected final Predicate<Pair<@Nullable V, @Nullable V>> onlyImprovementDecider;

	protected KeyValueInstanceComparisonValueBase(@NonNull String key, @NonNull V value,
			@Nullable IDetailedInstanceComparisonContribution detail,
			Predicate<Pair<@Nullable V, @Nullable V>> onlyImprovementDecider, @Nullable String acceptedDeviationKeyOverride) {
		// The null checks run in the constructor, so key, value and onlyImprovementDecider are
		// non-null for the object's whole life; detail and the override may stay null.
		CCSMAssert.isNotNull(key, () -> String.format("Expected \"%s\" to be not null", "key"));
		CCSMAssert.isNotNull(value, () -> String.format("Expected \"%s\" to be not null", "value"));
		CCSMAssert.isNotNull(onlyImprovementDecider,
				() -> String.format("Expected \"%s\" to be not null", "onlyImprovementsDecider"));
		this.key = key;
		this.value = value;
		this.detail = detail;
		this.onlyImprovementDecider = onlyImprovementDecider;
		this.acceptedDeviationKeyOverride = acceptedDeviationKeyOverride;
	}

	@Override
	public Optional<? extends InstanceComparisonDiffEntryBase<?>> computeDifference(@Nullable IInstanceComparisonValue other,
			boolean selfIsLocal, InstanceComparisonContributionBase.ComparisonContext context) {
		// This passes only when other's class is this class or one of its superclasses. Because
		// the class hierarchy above this class goes through this base, that makes the casts below
		// hold. A null other passes and stands for a value absent on one side.
		if (other != null && !other.getClass().isAssignableFrom(getClass())) {
			LOGGER.warn(
					"Received unsupported other instance ({}: {}) for key {}, that cannot be compared with this instance.",
					other.getClass(), other, key);
			return Optional.empty();
		}

		IInstanceComparisonValue local;
		IInstanceComparisonValue remote;
		if (selfIsLocal) {
			local = this;
			remote = other;
		} else {
			local = other;
			remote = this;
		}

		// Exactly one of local and remote may be null, so subclass implementations must handle a
		// missing side.
		return computeDifference(context, (KeyValueInstanceComparisonValueBase) local,
				(KeyValueInstanceComparisonValueBase) remote);
	}

	protected abstract Optional<? extends InstanceComparisonDiffEntryBase<?>> computeDifference(
			InstanceComparisonContributionBase.ComparisonContext context,
			@Nullable KeyValueInstanceComparisonValueBase<V> local, @Nullable KeyValueInstanceComparisonValueBase<V> remote);

	@Override
	public @Nullable IDetailedInstanceComparisonContribution getDetails() {
		return detail;
	}

	@Override
	public String getValueHumanReadable() {
		// String.valueOf on the non-null value, so the text comes from the value's toString.
		return String.valueOf(getValue());
	}

	@VisibleForTesting
	public @NonNull V getValue() {
		return value;
	}

	/** Only to be used when overwriting {@link #computeDifference}! */
	protected String getAcceptedDeviationKey() {
		// Without an override, the deviation is looked up under the value's own key.
		return acceptedDeviationKeyOverride != null ? acceptedDeviationKeyOverride : key;
	}

	public static <T> Predicate<Pair<T, T>> noImprovement() {
		// Predicate that never reports an improvement; number values use it when no decider is
		// given.
		return ignored -> false;
	}
}
