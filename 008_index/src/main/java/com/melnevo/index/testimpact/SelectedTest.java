/*
 * Immutable entry for one test in a prioritized list, with fixed JSON property names for storage.
 * Equality and hash code use only the path and the partition. Two entries for the same test with
 * different ranks or durations are therefore equal, and appendToList relies on this to skip tests
 * that are already listed. The static factories copy an entry and replace one or two fields.
 */
package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Represents a test in a test-suite. We don't have to store full test details.
 * Relevancy will be tracked by the lower the rank the sooner the test should be executed,
 * where 0 would mean a test wasn't ranked yet.
 */
@IndexValueClass
public record SelectedTest(
		@JsonProperty("uniformPath") UniformPath uniformPath,
		@JsonProperty("partition") @Nullable String partition,
		@JsonProperty("durationInMs") long durationInMs,
		@JsonProperty("rank") int rank,
		@JsonProperty("suiteDurationInMsUntilAfter") Long suiteDurationInMsUntilAfter,
		@JsonProperty("additionallyCoveredMethods") int additionallyCoveredMethods,
		@JsonProperty("additionallyCoveredRiskMethods") int additionallyCoveredRiskMethods
) implements Serializable {
	/**
	 * Gives an unranked entry with rank 0, suite duration 0 and no coverage counts.
	 */
	public static SelectedTest withoutRanking(UniformPath uniformPath, String partition, Long duration) {
		return new SelectedTest(uniformPath, partition, duration, 0, 0L, 0, 0);
	}

	/**
	 * Used when a list is rebuilt and only the running duration changes, so every other field is
	 * kept.
	 */
	public static SelectedTest withSuiteDuration(SelectedTest test, long suiteDurationInMsUntilAfter) {
		return new SelectedTest(
				test.uniformPath, test.partition, test.durationInMs, test.rank, suiteDurationInMsUntilAfter, test.additionallyCoveredMethods, test.additionallyCoveredRiskMethods
		);
	}

	/**
	 * Resets additionallyCoveredRiskMethods to 0 instead of copying it, while withCoverage sets
	 * both counts.
	 */
	public static SelectedTest withAdditionallyCoveredMethods(SelectedTest result, int additionallyCoveredMethods) {
		return new SelectedTest(
				result.uniformPath, result.partition, result.durationInMs, result.rank, result.suiteDurationInMsUntilAfter, additionallyCoveredMethods, 0
		);
	}

	public static SelectedTest withCoverage(SelectedTest result, int additionallyCoveredMethods, int additionallyCoveredRiskMethods) {
		return new SelectedTest(
				result.uniformPath, result.partition, result.durationInMs, result.rank, result.suiteDurationInMsUntilAfter, additionallyCoveredMethods, additionallyCoveredRiskMethods
		);
	}

	/**
	 * The partition is passed on as it is, so it may be null.
	 */
	public PartitionAndPath toPartitionAndPath() {
		return new PartitionAndPath(partition, uniformPath.toString());
	}

	public int getNumberOfAdditionalCoveredMethods() {
		return additionallyCoveredMethods;
	}

	/**
	 * Rank, durations and coverage counts are ignored here, so sets of SelectedTest deduplicate by
	 * test identity alone.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SelectedTest that = (SelectedTest) o;
		return Objects.equals(uniformPath, that.uniformPath) &&
				Objects.equals(partition, that.partition);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, which keeps hash-based sets and maps consistent.
		return Objects.hash(uniformPath, partition);
	}
}
