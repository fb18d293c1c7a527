package com.melnevo.index.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * A test result for a test for a single partition.
 * 
 * @param partition               the partition this result was measured in
 * @param testExecutionUniformPath the uniform path of the test
 * @param result                  the result of the test execution
 */
public record PartitionAndTestExecutionResult(@JsonProperty("partition") String partition,
		@JsonProperty("testExecutionUniformPath") String testExecutionUniformPath,
		@JsonProperty("result") ETestExecutionResult result) {

	/**
	 * Lets Jackson build the record through the canonical constructor from the named properties.
	 */
	@JsonCreator
	public PartitionAndTestExecutionResult {
	}

	/**
	 * The accessors repeat the property names so serialization uses the same names as
	 * deserialization.
	 */
	@JsonProperty("partition")
	@Override
	public String partition() {
		return partition;
	}

	@JsonProperty("testExecutionUniformPath")
	@Override
	public String testExecutionUniformPath() {
		return testExecutionUniformPath;
	}

	@JsonProperty("result")
	@Override
	public ETestExecutionResult result() {
		return result;
	}
}
