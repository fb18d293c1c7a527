/*
 * Carries the two assessment flags when they are sent as URL query parameters. Each defaults to
 * false when absent, and the base class maps the pair to one assessment type. A second constructor
 * lets code set both flags directly without binding.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

public final class TgaRequestAssessmentQueryOptions extends TgaRequestAssessmentOptionsBase {

	@JsonProperty("executionOnly")
	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	@QueryParam(EXECUTION_ONLY_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean executionOnly;

	@JsonProperty(CHURN_PARAMETER_NAME)
	@Parameter(description = CHURN_PARAMETER_DOC)
	@QueryParam(CHURN_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean churn;

	/**
	 * Used by JSON and query parameter binding; both flags stay false until injection sets them.
	 */
	@JsonCreator
	public TgaRequestAssessmentQueryOptions() {
	}

	/** Creates options with the given flags. */
	public TgaRequestAssessmentQueryOptions(boolean executionOnly, boolean churn) {
		// With executionOnly true the churn flag is ignored by getAssessmentType.
		this.executionOnly = executionOnly;
		this.churn = churn;
	}

	@Override
	public boolean isExecutionOnly() {
		return executionOnly;
	}

	@Override
	public boolean isChurn() {
		return churn;
	}
}
