package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A test and metadata outputted from a {@link com.melnevo.service.testimpact.prioritization.ITestPrioritizationAlgorithm}.
 *
 * @param partition The partition of the test from which it results. It should be used in the request head to
 * uniquely identify the test within partitions and is usually mandatory.
 * @param durationInMs The test duration in milliseconds
 * ({@link com.melnevo.service.testimpact.prioritization.PrioritizableTest#getDurationInMs(long)}).
 * @param rank The position (1-based) of a test in a test suite
 * ({@link com.melnevo.service.testimpact.prioritization.PrioritizableTest#getRank()} ).
 * @param suiteDurationInMsUntilAfter the total duration of a test suite up until and including the current test,
 * measured in milliseconds.
 * @param numberOfAdditionallyCoveredMethods The number of additionally covered methods
 * ({@link com.melnevo.service.testimpact.prioritization.PrioritizableTest#getNumberOfAdditionallyCoveredMethods()}).
 */
@IndexValueClass
public record SelectedTest(@JsonProperty String uniformPath, @JsonProperty @Nullable String partition,
						   @JsonProperty long durationInMs, @JsonProperty int rank,
						   @JsonProperty Long suiteDurationInMsUntilAfter,
						   @JsonProperty int numberOfAdditionallyCoveredMethods) implements Serializable {

	/**
	 * Creates a {@link SelectedTest} from a partition, a uniform path and a duration without ranking information.
	 */
	public static SelectedTest withoutRanking(String uniformPath, String partition, Long duration) {
		// Rank 0 and suite duration 0 mean no ranking information.
		return new SelectedTest(uniformPath, partition, duration, 0, 0L, 0);
	}

	/**
	 * Replaces the {@link #suiteDurationInMsUntilAfter} of a test.
	 */
	public static SelectedTest withSuiteDuration(SelectedTest test, long suiteDurationInMsUntilAfter) {
		// All other fields are copied unchanged.
		return new SelectedTest(test.uniformPath, test.partition, test.durationInMs, test.rank, suiteDurationInMsUntilAfter, test.numberOfAdditionallyCoveredMethods);
	}

	/**
	 * Replaces the {@link #numberOfAdditionallyCoveredMethods} of a test.
	 */
	public static SelectedTest withAdditionallyCoveredMethods(SelectedTest result, int numberOfAdditionallyCoveredMethods) {
		return new SelectedTest(result.uniformPath, result.partition, result.durationInMs, result.rank,
				result.suiteDurationInMsUntilAfter, numberOfAdditionallyCoveredMethods);
	}

	public PartitionAndPath toPartitionAndPath() {
		return new PartitionAndPath(partition, uniformPath);
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use only path and partition, so duration, rank and coverage count do
		// not make two tests differ.
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SelectedTest that = (SelectedTest) o;
		// Objects.equals lets a null partition match another null partition.
		return Objects.equals(uniformPath, that.uniformPath) && Objects.equals(partition, that.partition);
	}

	@Override
	public int hashCode() {
		// Must use the same fields as equals, or hash sets holding tests break.
		return Objects.hash(uniformPath, partition);
	}
}
