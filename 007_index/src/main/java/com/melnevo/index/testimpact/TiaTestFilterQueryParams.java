package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/** Filtering options for test impact analysis requests. */
public class TiaTestFilterQueryParams {

	/** Name of the include-added query parameter in controllers. */
	public static final String INCLUDE_ADDED_TESTS_PARAMETER_NAME = "include-added-tests";

	/** Name of the include-non-impacted query parameter in controllers. */
	public static final String INCLUDE_NON_IMPACTED = "include-non-impacted";

	/** Name of the include-failed-and-skipped query parameter in controllers. */
	private static final String INCLUDE_FAILED_AND_SKIPPED = "include-failed-and-skipped";

	/** Whether to include non-impacted tests in the results. */
	@JsonProperty("includeNonImpactedTests")
	@QueryParam(INCLUDE_NON_IMPACTED)
	@Parameter(description = "Append and prioritize non-impacted tests after impacted tests.")
	private boolean includeNonImpactedTests;

	/** Whether to include previously failed and skipped tests in the results. */
	@JsonProperty("includeFailedAndSkippedTests")
	@QueryParam(INCLUDE_FAILED_AND_SKIPPED)
	@Parameter(description = "Append and prioritize previously failed and skipped tests before impacted tests.")
	private boolean includeFailedAndSkippedTests;

	/** Whether to include added tests in the results. */
	@JsonProperty("includeAddedTests")
	@QueryParam(INCLUDE_ADDED_TESTS_PARAMETER_NAME)
	@Parameter(description = "Append and prioritize tests for which there is no coverage yet.")
	private boolean includeAddedTests;

	/** Empty constructor. Fields populated by REST framework. */
	public TiaTestFilterQueryParams() {
	}

	/** Constructor. */
	public TiaTestFilterQueryParams(boolean includeNonImpactedTests, boolean includeFailedAndSkippedTests,
			boolean includeAddedTests) {
		// All three flags default to false when built by the framework and the query parameter is
		// absent.
		this.includeNonImpactedTests = includeNonImpactedTests;
		this.includeFailedAndSkippedTests = includeFailedAndSkippedTests;
		this.includeAddedTests = includeAddedTests;
	}

	/**
	 * Per the parameter text, non-impacted tests are appended after impacted ones.
	 */
	public boolean isIncludeNonImpactedTests() {
		return includeNonImpactedTests;
	}

	/**
	 * Per the parameter text, previously failed and skipped tests come before impacted ones.
	 */
	public boolean isIncludeFailedAndSkippedTests() {
		return includeFailedAndSkippedTests;
	}

	/**
	 * Per the parameter text, this covers tests with no coverage yet.
	 */
	public boolean isIncludeAddedTests() {
		return includeAddedTests;
	}
}
