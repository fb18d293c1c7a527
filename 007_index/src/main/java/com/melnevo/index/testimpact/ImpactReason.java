package com.melnevo.index.testimpact;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the reason why a test is impacted. Is a source code change and/or the <i>last</i> execution result for
 * this test.
 */
@IndexValueClass
public class ImpactReason {

	/**
	 * Timestamp of the last change (i.e. coverage or code change that influenced the impacted test). Can be
	 * {@code null} if the impact results only from a failed test run.
	 */
	private final @Nullable Long timestampOfLastChange;

	/** The result of the last test execution. Can be {@code null} if the impact results from a source code change. */
	private final @Nullable ETestExecutionResult lastTestExecutionResult;

	/** The changed methods covered by the impacted test. */
	private final HashMap<MethodId, Long> changedMethods = new HashMap<>();

	/**
	 * Every changed method gets the same timestamp as the overall change.
	 */
	static ImpactReason codeChangeAt(long timestamp, Collection<MethodId> changedMethods) {
		var methods = new HashMap<MethodId, Long>();
		for (var changedMethod : changedMethods) {
			methods.put(changedMethod, timestamp);
		}
		return new ImpactReason(timestamp, methods, null);
	}

	/**
	 * A deletion records a change time but no changed methods.
	 */
	static ImpactReason codeDeletionAt(long timestamp) {
		var methods = new HashMap<MethodId, Long>();
		return new ImpactReason(timestamp, methods, null);
	}

	static ImpactReason testResultOf(ETestExecutionResult executionResult) {
		return new ImpactReason(null, null, executionResult);
	}

	/**
	 * The given map is copied, so later changes to the caller's map do not affect this instance.
	 */
	ImpactReason(@Nullable Long timestampOfLastChange, @Nullable HashMap<MethodId, Long> changedMethods,
				 @Nullable ETestExecutionResult lastTestExecutionResult) {
		this.timestampOfLastChange = timestampOfLastChange;
		if (changedMethods != null) {
			this.changedMethods.putAll(changedMethods);
		}
		this.lastTestExecutionResult = lastTestExecutionResult;
	}

	/**
	 * Merges the v1 and v2's timestampOfLastChange, lastTestExecutionResult and changedMethods fields, returning a
	 * newly constructed instance with them.
	 */
	/* package */ static ImpactReason merge(ImpactReason v1, ImpactReason v2) {
		Long timestamp = v1.timestampOfLastChange;
		// Keeps the later change timestamp; a null on either side yields the other side's value.
		if (timestamp == null || (v2.timestampOfLastChange != null && v2.timestampOfLastChange > timestamp)) {
			timestamp = v2.timestampOfLastChange;
		}

		ETestExecutionResult result = v1.lastTestExecutionResult;
		// Of two results, the one with the higher enum ordinal wins, so reordering
		// ETestExecutionResult changes merge outcomes and stored ordinals.
		if (result == null
				|| (v2.lastTestExecutionResult != null && v2.lastTestExecutionResult.ordinal() > result.ordinal())) {
			result = v2.lastTestExecutionResult;
		}

		// This call mutates v1's map in place, so v1 changes after the merge.
		var changedMethods = merge(v1.changedMethods, v2.changedMethods);

		return new ImpactReason(timestamp, changedMethods, result);
	}

	private static HashMap<MethodId, Long> merge(HashMap<MethodId, Long> a, HashMap<MethodId, Long> b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}

		// Per method the later timestamp is kept, e.g. {m:5} merged with {m:9, n:3} gives {m:9,
		// n:3}.
		b.forEach((key, value) -> a.merge(key, value, Math::max));
		return a;
	}

	/**
	 * Uses the given {@link FunctionWithException} to transform the old method IDs to their new method IDs. Also merges
	 * their timestamps. The transformation has to happen within this class as timestamp merging would get lost.
	 */
	public <E extends Exception> boolean transform(
			FunctionWithException<MethodId, Optional<MethodId>, E> mapping) throws E {
		Map<MethodId, Long> mappedChangedMethods = new HashMap<>();
		boolean hadChanges = false;
		for (MethodId method : changedMethods.keySet()) {
			Optional<MethodId> mappedMethod = mapping.apply(method);
			// An empty mapping drops the method and counts as a change.
			if (mappedMethod.isEmpty()) {
				hadChanges = true;
			} else {
				hadChanges = hadChanges || !method.equals(mappedMethod.get());
				// If two old ids map to the same new id, the later one iterated overwrites the
				// other's timestamp.
				mappedChangedMethods.put(mappedMethod.get(), changedMethods.get(method));
			}
		}
		// Replaced in place because the field is final and owned by this instance.
		changedMethods.clear();
		changedMethods.putAll(mappedChangedMethods);
		return hadChanges;
	}

	/**
	 * Returns <code>true</code> iff the impact reason is a test failure (error or failure).
	 */
	public boolean isFailReason() {
		// A null result is not contained, so this returns false when there is no test result.
		return EnumSet.of(ETestExecutionResult.ERROR, ETestExecutionResult.FAILURE).contains(lastTestExecutionResult);
	}

	/** Returns true iff the reason for impact was a previous skip or ignore of the test run. */
	public boolean isSkipReason() {
		return EnumSet.of(ETestExecutionResult.IGNORED, ETestExecutionResult.SKIPPED).contains(lastTestExecutionResult);
	}

	/**
	 * Returns <code>true</code> if the impact reason is a code change
	 * <strong>after</strong> the given baseline, i.e. is code that has changed since the given point in time. This does
	 * <strong>not</strong> check at all whether the impacted tests relation to that code has been affected.
	 */
	public boolean isCodeChangeReasonAfter(long baseline) {
		// Strictly after: a change exactly at the baseline does not count.
		return timestampOfLastChange != null && timestampOfLastChange > baseline;
	}

	/**
	 * Returns all {@link MethodId}s, whose location have changed between baseline timestamp and current time.
	 */
	public Set<MethodId> getChangedMethodLocations(long baselineTimestamp) {
		// Uses per-method timestamps, which can be older than timestampOfLastChange.
		return changedMethods.entrySet().stream().filter(entry -> entry.getValue() > baselineTimestamp)
				.map(Map.Entry::getKey).collect(Collectors.toSet());
	}

	/*
	 * GETTERS FOR THE INDEX SERIALIZATION
	 */

	HashMap<MethodId, Long> getChangedMethods() {
		// The live internal map is returned, not a copy.
		return changedMethods;
	}

	@Nullable
	ETestExecutionResult getLastTestExecutionResult() {
		return lastTestExecutionResult;
	}

	@Nullable
	Long getTimestampOfLastChange() {
		return timestampOfLastChange;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ImpactReason that = (ImpactReason) o;
		return Objects.equals(timestampOfLastChange, that.timestampOfLastChange)
				&& lastTestExecutionResult == that.lastTestExecutionResult
				&& Objects.equals(changedMethods, that.changedMethods);
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestampOfLastChange, lastTestExecutionResult, changedMethods);
	}
}
