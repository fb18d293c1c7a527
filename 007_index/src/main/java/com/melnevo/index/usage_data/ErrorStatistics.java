/*
 * Holds five fixed log counts: errors and warnings for worker and service logs, plus parse
 * warnings. Jackson serializes them through the annotated private fields; the class has no getters
 * or setters.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorStatistics {

	@JsonProperty("workerLogErrors")
	private final int workerLogErrors;

	@JsonProperty("workerLogWarnings")
	private final int workerLogWarnings;

	@JsonProperty("serviceLogErrors")
	private final int serviceLogErrors;

	@JsonProperty("serviceLogWarnings")
	private final int serviceLogWarnings;

	@JsonProperty("parseLogWarnings")
	private final int parseLogWarnings;

	/**
	 * Arguments are taken in the same order as the fields, so swapping two ints compiles but
	 * mislabels the JSON.
	 */
	public ErrorStatistics(int workerLogErrors, int workerLogWarnings, int serviceLogErrors, int serviceLogWarnings,
			int parseLogWarnings) {
		this.workerLogErrors = workerLogErrors;
		this.workerLogWarnings = workerLogWarnings;
		this.serviceLogErrors = serviceLogErrors;
		this.serviceLogWarnings = serviceLogWarnings;
		this.parseLogWarnings = parseLogWarnings;
	}
}
