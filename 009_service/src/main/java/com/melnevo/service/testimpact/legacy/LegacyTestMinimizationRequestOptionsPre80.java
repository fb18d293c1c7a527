/*
 * Adds the minimization-only query parameters to the legacy TIA options and combines them with the
 * inherited end commit, partitions and ensure-processed flag into a
 * TestMinimizationRequestOptions. Baseline, prioritization strategy and the include flags of the
 * parent class are not carried over.
 */
package com.melnevo.service.testimpact.legacy;

import com.melnevo.index.testimpact.TestMinimizationRequestOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;

public class LegacyTestMinimizationRequestOptionsPre80 extends LegacyTiaRequestOptionsPre80 {
	@QueryParam("query")
	@Parameter(description = "Do the minimization only for the tests specified by the query.", allowEmptyValue = true)
	private String query;

	/**
	 * A primitive without DefaultValue, so an absent parameter leaves it at 0.
	 */
	@QueryParam("max-exec-time")
	@Parameter(description = "The maximum duration of the minimized test suite (only relevant for test suite "
			+ "minimization)")
	private long maxTestSuiteRuntime;

	@QueryParam("clustering-regex")
	@Parameter(description = "The regex that is used to determine the clustering of tests. If left empty, minimization "
			+ "will happen per test.")
	@DefaultValue("(.*)")
	private Pattern clusteringRegex;

	public TestMinimizationRequestOptions toTestMinimizationRequestOptions() {
		// Reads the inherited fields through getters, since they are private in
		// LegacyTiaRequestOptionsPre80.
		return new TestMinimizationRequestOptions(getEndCommit(), getPartitions(), isEnsureProcessed(), query, maxTestSuiteRuntime, clusteringRegex);
	}
}
