package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.List;

/** The resulting tests to run determined by a minimization job. */
public class TestMinimizationResult {

	/**
	 * These keys are shared by the field annotations and the creator parameters, so the serialized
	 * names and the deserialized names cannot drift apart.
	 */
	private static final String TEST_CLUSTER = "testCluster";
	private static final String COVERAGE = "coverage";

	/** The percentage of test coverage retained when running only the tests in testCluster. */
	@JsonProperty(COVERAGE)
	private double retainedTestCoverage;

	/** The clusters of selected tests. */
	@JsonProperty(TEST_CLUSTER)
	private List<PrioritizableTestCluster> testCluster;

	/**
	 * Jackson builds instances through this constructor, because the class has no no-argument
	 * constructor and no setters.
	 */
	@JsonCreator
	public TestMinimizationResult(@JsonProperty(TEST_CLUSTER) List<PrioritizableTestCluster> testCluster,
			@JsonProperty(COVERAGE) double retainedTestCoverage) {
		this.testCluster = testCluster;
		this.retainedTestCoverage = retainedTestCoverage;
	}

	public double getRetainedTestCoverage() {
		return retainedTestCoverage;
	}

	public List<PrioritizableTestCluster> getTestCluster() {
		return this.testCluster;
	}
}
