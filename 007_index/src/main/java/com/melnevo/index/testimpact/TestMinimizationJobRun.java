/*
 * Describes one minimization job run on top of the generic async job fields, adding retained
 * coverage, test count, total test duration and an optional test list hash. No method here changes
 * an instance: each with-method copies every field through the private all-field constructor and
 * replaces one value, so callers must keep the returned object. A new run starts with zero
 * coverage, count and duration and no hash.
 */
package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains various information about test minimization job runs.
 */
@IndexValueClass
public class TestMinimizationJobRun extends AsyncServiceJobRun {

	private static final long serialVersionUID = 1L;

	/**
	 * Serialized under the JSON key "coverage"; it has no public getter and is read only to carry
	 * it into copies.
	 */
	@JsonProperty("coverage")
	private double retainedTestCoverage;

	@JsonProperty("testCount")
	private int testCount;

	/**
	 * Stays null until a copy is made with withTestListHash.
	 */
	@JsonProperty("testListHash")
	private @Nullable String testListHash;

	/**
	 * Holds milliseconds despite its name, matching getTestDurationMs and the JSON key
	 * testDurationMs.
	 */
	@JsonProperty("testDurationMs")
	private long testDurationSecondsMs;

	/**
	 * Full-state constructor used only by the with-methods to build copies.
	 */
	private TestMinimizationJobRun(String id, String username, long startTimestamp, String jobDescription,
								   List<ProcessProgress> progressStack, double retainedTestCoverage, int testCount,
								   long testDurationSecondsMs, @Nullable String testListHash, EJobStatus jobStatus) {
		super(id, username, startTimestamp, jobDescription, progressStack, jobStatus);
		this.retainedTestCoverage = retainedTestCoverage;
		this.testDurationSecondsMs = testDurationSecondsMs;
		this.testCount = testCount;
		this.testListHash = testListHash;
	}

	public TestMinimizationJobRun(String username, long startTimestamp, String description) {
		super(username, startTimestamp, description);
		retainedTestCoverage = 0;
		testDurationSecondsMs = 0;
		testCount = 0;
		testListHash = null;
	}

	/**
	 * Private because it only serves the with-methods in passing coverage into the copy.
	 */
	private double getRetainedTestCoverage() {
		return retainedTestCoverage;
	}

	public int getTestCount() {
		return testCount;
	}

	public long getTestDurationMs() {
		return testDurationSecondsMs;
	}

	public @Nullable String getTestListHash() {
		return testListHash;
	}

	/**
	 * Keeps id, user, start time, progress, metrics, hash and status and changes only the
	 * description.
	 */
	public TestMinimizationJobRun withDescription(String description) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), description,
				getProgressStack(), getRetainedTestCoverage(), getTestCount(), getTestDurationMs(), getTestListHash(),
				getStatus());
	}

	public TestMinimizationJobRun withProgressStack(List<ProcessProgress> progressStack) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), getDescription(), progressStack,
				getRetainedTestCoverage(), getTestCount(), getTestDurationMs(), getTestListHash(), getStatus());
	}

	public TestMinimizationJobRun withJobStatus(EJobStatus jobStatus) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), getDescription(),
				getProgressStack(), getRetainedTestCoverage(), getTestCount(), getTestDurationMs(), getTestListHash(),
				jobStatus);
	}

	public TestMinimizationJobRun withRetainedCoverage(double retainedTestCoverage) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), getDescription(),
				getProgressStack(), retainedTestCoverage, getTestCount(), getTestDurationMs(), getTestListHash(),
				getStatus());
	}

	public TestMinimizationJobRun withTestCount(int testCount) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), getDescription(),
				getProgressStack(), getRetainedTestCoverage(), testCount, getTestDurationMs(), getTestListHash(),
				getStatus());
	}

	/**
	 * The given value is in milliseconds and lands in testDurationSecondsMs.
	 */
	public TestMinimizationJobRun withTestDuration(long testDurationMs) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), getDescription(),
				getProgressStack(), getRetainedTestCoverage(), getTestCount(), testDurationMs, getTestListHash(),
				getStatus());
	}

	/**
	 * Unlike the other with-methods, this one replaces a value that the public constructor sets
	 * from its caller.
	 */
	public TestMinimizationJobRun withStartTimestamp(long startTimestamp) {
		return new TestMinimizationJobRun(getId(), getUsername(), startTimestamp, getDescription(),
				getProgressStack(), getRetainedTestCoverage(), getTestCount(), getTestDurationMs(), getTestListHash(),
				getStatus());
	}

	public TestMinimizationJobRun withTestListHash(@Nullable String testListHash) {
		return new TestMinimizationJobRun(getId(), getUsername(), getStartTimestamp(), getDescription(),
				getProgressStack(), getRetainedTestCoverage(), getTestCount(), getTestDurationMs(), testListHash,
				getStatus());
	}
}
