package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;
import java.util.List;

/**
 * Stored form of the execution result of a single test at storage version 123.
 */
public final class V123TestExecution implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the test. */
	private String uniformPath;

	/** The locations of the test's implementation. */
	private List<String> testLocations;

	/** The duration of the test in seconds. */
	private double durationSeconds;

	/** The result of the test execution. */
	private V123ETestExecutionResult result;

	/** A link to the test execution in an external system. */
	private String externalLink;

	/** The failure message, e.g. a stack trace. */
	private String message;

	/** The hash of the test's implementation. */
	private String hash;

	/** The execution unit the test ran in. */
	private String executionUnit;

	/** The spec items the test is associated with. */
	private List<String> associatedSpecItems;

	@Override
	public String toString() {
		return uniformPath + ": " + result;
	}
}
