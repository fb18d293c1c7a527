package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Execution status information for a single test.
 */
public class V66TestExecution implements Serializable {

	/**
	 * Keep this value fixed, or instances stored under it will no longer deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** The unique test ID. */
	private String uniformPath;

	/** The path in the guest system to the test's source (if any). */
	private final @Nullable String testImplementationPath = null;

	/** The duration of the test in seconds. */
	private double durationSeconds;

	/** The result of the test execution. */
	private V48ETestExecutionResult result;

	/**
	 * Error message (e.g. stack trace) for tests with status ERROR or FAILURE.
	 * <code>null</code> otherwise.
	 */
	private String message;

	/** Returns the unique test ID . */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Sets the unique test ID. */
	public void setUniformPath(String uniformPath) {
		// This is the only mutator shown; the other fields change only through deserialization.
		this.uniformPath = uniformPath;
	}

	/**
	 * The duration of the test in seconds.
	 */
	public double getDurationSeconds() {
		return durationSeconds;
	}

	/** The result of the test execution. */
	public V48ETestExecutionResult getResult() {
		// May be null if the field was never set or restored.
		return result;
	}

	/**
	 * Error message (e.g. stack trace) for tests with status ERROR or FAILURE.
	 * <code>null</code> otherwise.
	 */
	public String getMessage() {
		return message;
	}

}
