/*
 * Carries the two assessment flags when they are sent as form fields. Each defaults to false,
 * which makes the base class report TEST_GAP. In JSON the execution flag uses the key
 * "executionOnly", while the form field uses the hyphenated name from the base class.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

public final class TgaRequestAssessmentFormOptions extends TgaRequestAssessmentOptionsBase {

	@JsonProperty("executionOnly")
	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	@FormParam(EXECUTION_ONLY_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean executionOnly;

	@JsonProperty(CHURN_PARAMETER_NAME)
	@Parameter(description = CHURN_PARAMETER_DOC)
	@FormParam(CHURN_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean churn;
	
	/**
	 * No-argument constructor used by JSON and form binding; the fields are then set by injection
	 * rather than through this constructor.
	 */
	@JsonCreator
	public TgaRequestAssessmentFormOptions() {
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
