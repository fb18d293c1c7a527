/*
 * Holds the inputs of a change-based test suggestion job: the risks definition naming the changed
 * code, the query choosing candidate tests, and a flag limiting them to tests with coverage.
 * Instances come either from REST query parameters through the no-argument constructor or from the
 * checked three-argument constructor.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Options used for computing and storing the suggested tests on the backend side.
 *
 * <p><b>Careful:</b> This class is serialized to index and JSON. Adding fields here should be backwards compatible!</p>
 */
@IndexValueClass
public final class ChangeBasedSuggestionJobOptions extends TestSuggestionJobBase {

	private static final long serialVersionUID = 1;

	/**
	 * Filled from the request's query parameters as a nested bean and stays null when the
	 * no-argument constructor is used and nothing binds it.
	 */
	@BeanParam
	private RisksDefinition risksDefinition;

	@JsonProperty("testQuery")
	@QueryParam("test-query")
	@Parameter(description = "The tests to select from.", required = true)
	private String testQuery;

	@QueryParam("only-with-coverage")
	@Parameter(description = "If true, only tests with recorded test coverage are considered.")
	boolean onlyWithCoverage;

	public ChangeBasedSuggestionJobOptions() {
	}

	/**
	 * Rejects a null risks definition or test query through CCSMAssert; the flag is a primitive
	 * and needs no check.
	 */
	public ChangeBasedSuggestionJobOptions(RisksDefinition risksDefinition, String testQuery, boolean onlyWithCoverage) {
		CCSMAssert.isNotNull(risksDefinition);
		CCSMAssert.isNotNull(testQuery);

		this.risksDefinition = risksDefinition;
		this.testQuery = testQuery;
		this.onlyWithCoverage = onlyWithCoverage;
	}

	public String getTestQuery() {
		return testQuery;
	}

	public RisksDefinition getRisksDefinition() {
		return risksDefinition;
	}

	public boolean isOnlyWithCoverage() {
		return onlyWithCoverage;
	}
}
