/*
 * Holds one keyed string value from an instance snapshot and turns a local/remote pair of such
 * values into a diff entry. The base class keeps the key, value, optional detail and improvement
 * decider. The computeDifference method reads the value field of both sides and passes on the
 * whitespace flag stored here.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;

/**
 * String based version of {@link KeyValueInstanceComparisonValueBase}
 */
public class StringInstanceComparisonValue extends KeyValueInstanceComparisonValueBase<String> {
	
	/**
	 * Handed unchanged to the diff entry factory when both sides exist but differ; it plays no
	 * part in the equality check.
	 */
	private final boolean ignoreWhitespace;
	
	public StringInstanceComparisonValue(@NonNull String key, @NonNull String value) {
		this(key, value, null, false, KeyValueInstanceComparisonValueBase.noImprovement());
	}
	
	public StringInstanceComparisonValue(@NonNull String key, @NonNull String value, boolean ignoreWhitespace) {
		this(key, value, null, ignoreWhitespace, KeyValueInstanceComparisonValueBase.noImprovement());
	}
	
	/**
	 * The decider receives the raw local/remote pair, with null for a missing side, and says
	 * whether a difference counts only as an improvement.
	 */
	public StringInstanceComparisonValue(@NonNull String key, @NonNull String value, @Nullable IDetailedInstanceComparisonContribution detail, boolean ignoreWhitespace, Predicate<Pair<@Nullable String, @Nullable String>> onlyImprovementDecider) {
		super(key, value, detail, onlyImprovementDecider, null);
		this.ignoreWhitespace = ignoreWhitespace;
	}
	
	@Override
	protected Optional<? extends InstanceComparisonDiffEntryBase<?>> computeDifference(InstanceComparisonContributionBase.ComparisonContext context, @Nullable KeyValueInstanceComparisonValueBase<String> local, @Nullable KeyValueInstanceComparisonValueBase<String> remote) {
		// The placeholder text is only for display; the pair built below keeps null so the decider
		// can tell a missing side from a real value.
		String localValue = local == null ? "<not found>" : local.value;
		String remoteValue = remote == null ? "<not found>" : remote.value;
		Pair<@Nullable String, @Nullable String> localAndRemoteValue = Pair.createPair(local == null ? null : local.value, remote == null ? null : remote.value);
		// A side missing from one instance always yields an entry, even if the decider is never
		// consulted about equality; for example local "a" with no remote gives "a" versus "<not
		// found>".
		if (local == null || remote == null) {
			return Optional.of(new PredefinedImprovedInstanceComparisonDiffEntry(key, localValue, remoteValue,
					IInstanceComparisonValue.computeExamples(key, local, remote), this.onlyImprovementDecider.test(localAndRemoteValue), false));
		}
		
		// Exact comparison: strings that differ only in whitespace are not filtered out here and
		// still reach the factory below with the flag.
		if (Objects.equals(localValue, remoteValue)) {
			return Optional.empty();
		}
		return Optional.of(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(key,
				localValue, remoteValue, IInstanceComparisonValue.computeExamples(key, local, remote), this.onlyImprovementDecider.test(localAndRemoteValue),
				false, ignoreWhitespace));
	}
}
