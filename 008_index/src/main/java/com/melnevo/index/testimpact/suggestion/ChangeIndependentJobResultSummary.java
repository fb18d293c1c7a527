/*
 * Immutable result summary of a change-independent suggestion job: retained coverage, number of
 * tests, an optional hash of the test list and the total test duration. The compact constructor
 * guards the duration, and each with-method returns a copy with one component replaced, so a
 * summary can be built up step by step from empty(). The component retainedTestCoverage is written
 * to JSON under the name "coverage".
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Change-independent specific summary stats that are computed at the end of a
 * test suggestion job and are returned to the frontend.
 *
 * <p><b>Careful:</b> This class is serialized to index, JSON and TypeScript. Adding fields here should be backwards compatible!</p>
 */
@IndexValueClass
public record ChangeIndependentJobResultSummary(@JsonProperty("coverage") double retainedTestCoverage,
												@JsonProperty("testCount") int testCount,
												@JsonProperty("testListHash") @Nullable String testListHash,
												@JsonProperty("testDurationMillis") long testDurationMillis) implements ITestSuggestionJobResultSummary {

	/**
	 * Runs on every construction, including each with-method, so a duration of -1 fails there with
	 * IllegalArgumentException; zero is allowed.
	 */
	public ChangeIndependentJobResultSummary {
		if (testDurationMillis < 0) {
			throw new IllegalArgumentException("Test duration must not be negative!");
		}
	}

	/**
	 * Zero coverage, count and duration with no hash; it passes the duration check because 0 is
	 * not negative.
	 */
	public static ChangeIndependentJobResultSummary empty() {
		return new ChangeIndependentJobResultSummary(0, 0, null, 0);
	}

	public ChangeIndependentJobResultSummary withTestListHash(@Nullable String testListHash) {
		return new ChangeIndependentJobResultSummary(retainedTestCoverage(), testCount(), testListHash, testDurationMillis());
	}

	public ChangeIndependentJobResultSummary withTestDuration(long testDurationMs) {
		return new ChangeIndependentJobResultSummary(retainedTestCoverage(), testCount(), testListHash(), testDurationMs);
	}

	public ChangeIndependentJobResultSummary withTestCount(int testCount) {
		return new ChangeIndependentJobResultSummary(retainedTestCoverage(), testCount, testListHash(), testDurationMillis());
	}

	@JsonProperty("coverage")
	@Override
	public double retainedTestCoverage() {
		return retainedTestCoverage;
	}

	@JsonProperty("testCount")
	@Override
	public int testCount() {
		return testCount;
	}

	@JsonProperty("testListHash")
	@Override
	public @Nullable String testListHash() {
		return testListHash;
	}

	@JsonProperty("testDurationMillis")
	@Override
	public long testDurationMillis() {
		return testDurationMillis;
	}
}
