package org.solmerio.engine.sourcecode.coverage;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * Collects the information about a single test from a testwise coverage report while the report is parsed. The
 * coverage of the test is collected separately in a {@link CoverageUnitContainer} of the same uniform path.
 */
public class TestInfoContainer {

	/** Uniform path of the test execution. */
	private final String uniformPath;

	/** Whether the test is part of a report that contains only part of the tests of the test suite. */
	private boolean partOfPartialReport;

	/** Unique locations of the test as found by the test engine. */
	private @Nullable List<String> testLocations;

	/** Human-readable name of the test. */
	private @Nullable String readableName;

	/** Hash that changes whenever the content of the test changes. */
	private @Nullable String hash;

	/** Duration of the test execution in seconds. */
	private @Nullable Double durationSeconds;

	/** Result of the test execution, {@code null} if the test was not executed. */
	private @Nullable ETestExecutionResult result;

	/** Arbitrary properties of the test. */
	private @Nullable Map<String, String> properties;

	/** Link to the test execution (e.g. in a CI system). */
	private @Nullable String externalLink;

	/** Message of the test execution, e.g. a stack trace. */
	private @Nullable String message;

	/** Uniform path of the execution unit the test belongs to. */
	private @Nullable String executionUnit;

	/** Names of the specification items the test is associated with. */
	private @Nullable List<String> associatedSpecItems;

	/** Constructor. */
	public TestInfoContainer(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** See {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** See {@link #partOfPartialReport}. */
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	/** See {@link #partOfPartialReport}. */
	public void setPartOfPartialReport(boolean partOfPartialReport) {
		this.partOfPartialReport = partOfPartialReport;
	}

	/** See {@link #testLocations}. */
	public void setTestLocations(@Nullable List<String> testLocations) {
		this.testLocations = testLocations;
	}

	/** See {@link #readableName}. */
	public void setReadableName(@Nullable String readableName) {
		this.readableName = readableName;
	}

	/** See {@link #hash}. */
	public void setHash(@Nullable String hash) {
		this.hash = hash;
	}

	/** See {@link #durationSeconds}. */
	public void setDurationSeconds(@Nullable Double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/** See {@link #result}. */
	public void setResult(@Nullable ETestExecutionResult result) {
		this.result = result;
	}

	/** See {@link #properties}. */
	public void setProperties(@Nullable Map<String, String> properties) {
		this.properties = properties;
	}

	/** See {@link #externalLink}. */
	public void setExternalLink(@Nullable String externalLink) {
		this.externalLink = externalLink;
	}

	/** See {@link #message}. */
	public void setMessage(@Nullable String message) {
		this.message = message;
	}

	/** See {@link #executionUnit}. */
	public void setExecutionUnit(@Nullable String executionUnit) {
		this.executionUnit = executionUnit;
	}

	/** See {@link #associatedSpecItems}. */
	public void setAssociatedSpecItems(@Nullable List<String> associatedSpecItems) {
		this.associatedSpecItems = associatedSpecItems;
	}

	/** Returns whether the test was executed, i.e. has a result from which a {@link TestExecution} can be built. */
	public boolean hasTestExecution() {
		return result != null;
	}

	/**
	 * Returns the test execution of the test. May only be called if {@link #hasTestExecution()}. A missing duration
	 * becomes 0, which means unknown for a test execution.
	 */
	public TestExecution getTestExecution() {
		double duration = 0;
		if (durationSeconds != null) {
			duration = durationSeconds;
		}
		return new TestExecution(uniformPath, testLocations, duration, result, message, hash, externalLink,
				executionUnit, associatedSpecItems);
	}
}
