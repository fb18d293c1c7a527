/*
 * Holds five feature-usage counts, set once in the constructor and serialized by Jackson from the
 * annotated private fields.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FeatureUsageCounts {

	@JsonProperty("architectures")
	private final int architectures;

	/**
	 * The JSON key is "issueMetrics", not the field name, so consumers must read issue query
	 * counts under that key.
	 */
	@JsonProperty("issueMetrics")
	private final int issueQueries;

	@JsonProperty("projectsWithNonCodeMetrics")
	private final int projectsWithNonCodeMetrics;

	@JsonProperty("projectsWithTestResults")
	private final int projectsWithTestResults;

	@JsonProperty("projectsWithTestCoverage")
	private final int projectsWithTestCoverage;

	/**
	 * All counts are plain ints with no range check.
	 */
	public FeatureUsageCounts(int architectures, int issueQueries, int projectsWithNonCodeMetrics,
			int projectsWithTestResults, int projectsWithTestCoverage) {
		this.architectures = architectures;
		this.issueQueries = issueQueries;
		this.projectsWithNonCodeMetrics = projectsWithNonCodeMetrics;
		this.projectsWithTestResults = projectsWithTestResults;
		this.projectsWithTestCoverage = projectsWithTestCoverage;
	}
}
