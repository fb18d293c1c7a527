package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * A way to define the type of the assessment (i.e. which data to take into account while the analysis) for TGA
 * requests. It can take several types as values defined in {@link ETgaAssessmentType}.
 */
public final class TgaRequestAssessmentQueryOption {

	/** HTTP query parameter key for {@link #tgaAssessmentType} */
	public static final String TGA_ASSESSMENT_TYPE_PARAMETER_NAME = "tga-assessment-type";

	/**
	 * The field initializer and the DefaultValue annotation both give TEST_GAP, so deserialization
	 * without this field and a request without the query parameter agree.
	 */
	@JsonProperty("tgaAssessmentType")
	@Parameter(description = "Selects the kind of TGA assessment to perform. TEST_GAP (default): classifies methods by whether they were changed after the baseline and tested after their last change. EXECUTION_ONLY: disregards code changes and only assesses whether methods were executed/covered after the baseline. CHURN: ignores coverage and only classifies methods as unchanged, added, or modified.")
	@QueryParam(TGA_ASSESSMENT_TYPE_PARAMETER_NAME)
	@DefaultValue("TEST_GAP")
	private ETgaAssessmentType tgaAssessmentType = ETgaAssessmentType.TEST_GAP;

	/** No-args constructor for (de-)serialization libraries. */
	@JsonCreator
	public TgaRequestAssessmentQueryOption() {
	}

	/**
	 * No null check is done here. A null type makes toString throw.
	 */
	public TgaRequestAssessmentQueryOption(ETgaAssessmentType tgaAssessmentType) {
		this.tgaAssessmentType = tgaAssessmentType;
	}

	public ETgaAssessmentType getAssessmentType() {
		return tgaAssessmentType;
	}

	/**
	 * Converts this option to the flag-based {@link TgaRequestAssessmentQueryOptions} that the TGA services take.
	 */
	public TgaRequestAssessmentQueryOptions toTgaRequestAssessmentQueryOptions() {
		return new TgaRequestAssessmentQueryOptions(tgaAssessmentType == ETgaAssessmentType.EXECUTION_ONLY,
				tgaAssessmentType == ETgaAssessmentType.CHURN);
	}

	@Override
	public String toString() {
		// Renders the enum constant name, for example "CHURN".
		return getAssessmentType().name();
	}

}
