/*
 * Binds two legacy assessment switches, from either form fields or JSON, and converts them into
 * TgaRequestAssessmentQueryOptions.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

/**
 * SERVE AS FORM PARAMETERS ONLY FOR OLD TGA REQUESTS.
 */
public final class LegacyTgaRequestAssessmentFormOptions {

	/**
	 * The same switch arrives as "executionOnly" in JSON but as "execution-only" in a form.
	 */
	@JsonProperty(value = "executionOnly")
	@Parameter(description = "If this parameter is given, the service disregards code changes and only assesses execution/coverage of methods. The result will not contain information about test gaps, but only about which methods were executed.")
	@FormParam("execution-only")
	@DefaultValue("false")
	private boolean executionOnly;

	@JsonProperty(value = "churn")
	@Parameter(description = "Whether we want to view only the churn. This means coverage is ignored for the assessment and methods are only classified as unchanged, added or modified.")
	@FormParam("churn")
	@DefaultValue("false")
	private boolean churn;

	/**
	 * Additional constructor for de-serialization.
	 */
	@JsonCreator
	public LegacyTgaRequestAssessmentFormOptions() {
	}

	/**
	 * Passes executionOnly first and churn second, and any switch that was never supplied stays
	 * false.
	 */
	public TgaRequestAssessmentQueryOptions toTgaRequestAssessmentQueryOptions() {
		return new TgaRequestAssessmentQueryOptions(executionOnly, churn);
	}
}
