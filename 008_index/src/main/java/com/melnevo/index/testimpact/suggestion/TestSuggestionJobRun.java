/*
 * Describes one test suggestion job run. The base AsyncServiceJobRun holds the id, user, start
 * time, description, progress stack and status, and this class adds an optional result summary
 * whose concrete type is S. The shown methods never change a run in place. Each with-method reads
 * the current values through the base getters, swaps in one new value and builds a new run through
 * the Jackson constructor. Jackson uses that same constructor when it reads a run back.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A test suggestion job run with an optional, generically typed result summary.
 */
@IndexValueClass
public class TestSuggestionJobRun<S extends ITestSuggestionJobResultSummary> extends AsyncServiceJobRun {

	/**
	 * This is the Java serialization version tag. If it changes, runs written before the change
	 * can no longer be deserialized.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The summary stays null until a run is built with one. The JSON key must match the key of the
	 * constructor parameter, or the value is lost on reading.
	 */
	@JsonProperty("resultSummary")
	private @Nullable S resultSummary;

	/** This constructor is used by Jackson to deserialize the {@link TestSuggestionJobRun} class. */
	@JsonCreator
	public TestSuggestionJobRun(@JsonProperty("id") String id, @JsonProperty("username") String username,
			@JsonProperty("startTimestamp") long startTimestamp,
			@JsonProperty("jobDescription") String jobDescription,
			@JsonProperty("progressStack") @Nullable List<ProcessProgress> progressStack,
			@JsonProperty("status") EJobStatus jobStatus, @JsonProperty("resultSummary") @Nullable S resultSummary) {
		// Every value, including the id, comes from the caller. This constructor is how both
		// Jackson and the with-methods rebuild a run.
		super(id, username, startTimestamp, jobDescription, progressStack, jobStatus);
		this.resultSummary = resultSummary;
	}

	/**
	 * The nullable field is wrapped so callers test presence instead of checking for null. A run
	 * made with the three-argument constructor always yields an empty Optional here.
	 */
	public @NonNull Optional<S> getResultSummary() {
		return Optional.ofNullable(resultSummary);
	}

	/** Creates a new {@link TestSuggestionJobRun} with the given parameters. */
	public TestSuggestionJobRun(String username, long startTimestamp, String description) {
		// The result summary is not set here, so it stays null.
		super(username, startTimestamp, description);
	}

	/*
	 * Copy methods that return a modified copy of this job run.
	 */

	public TestSuggestionJobRun<S> withDescription(String description) {
		// Every value except the description is carried over, and the same summary object is
		// passed along.
		return new TestSuggestionJobRun<>(getId(), getUsername(), getStartTimestamp(), description, getProgressStack(),
				getStatus(), resultSummary);
	}

	public TestSuggestionJobRun<S> withJobStatus(EJobStatus jobStatus) {
		return new TestSuggestionJobRun<>(getId(), getUsername(), getStartTimestamp(), getDescription(),
				getProgressStack(), jobStatus, resultSummary);
	}

	public TestSuggestionJobRun<S> withStartTimestamp(long startTimestamp) {
		return new TestSuggestionJobRun<>(getId(), getUsername(), startTimestamp, getDescription(), getProgressStack(),
				getStatus(), resultSummary);
	}

	public TestSuggestionJobRun<S> withProgressStack(List<AsyncServiceJobRun.ProcessProgress> progressStack) {
		return new TestSuggestionJobRun<>(getId(), getUsername(), getStartTimestamp(), getDescription(), progressStack,
				getStatus(), resultSummary);
	}

	/**
	 * The copy is typed with the interface rather than S, because any summary implementation may
	 * be passed in. Callers that need the concrete type read it back through
	 * TestSuggestionJobsIndex.getJobWithId with the expected class.
	 */
	public TestSuggestionJobRun<ITestSuggestionJobResultSummary> withResultSummary(ITestSuggestionJobResultSummary resultSummary) {
		return new TestSuggestionJobRun<>(getId(), getUsername(), getStartTimestamp(), getDescription(),
				getProgressStack(), getStatus(), resultSummary);
	}
}
