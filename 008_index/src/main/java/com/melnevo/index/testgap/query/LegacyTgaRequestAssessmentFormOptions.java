package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

/**
 * Legacy-only holder for the old boolean-style form fields `executionOnly` and `churn`, which are replaced by the
 * single {@link ETgaAssessmentType} JSON field.
 *
 * @see TgaRequestAssessmentQueryOption
 */
public final class LegacyTgaRequestAssessmentFormOptions {

	/**
	 * The JSON name differs from the form name, which is the hyphenated query-parameter constant.
	 */
	@JsonProperty("executionOnly")
	@FormParam(LegacyTgaRequestAssessmentBooleanQueryOptions.EXECUTION_ONLY_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean executionOnly;

	@JsonProperty("churn")
	@FormParam(LegacyTgaRequestAssessmentBooleanQueryOptions.CHURN_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean churn;

	/**
	 * No-args constructor so Jackson can deserialize this fragment when it appears as a property in a parent form's
	 * JSON body.
	 */
	@JsonCreator
	public LegacyTgaRequestAssessmentFormOptions() {
	}

	/**
	 * Maps to an option. Precedence (top wins): `executionOnly` → `EXECUTION_ONLY`, then `churn` → `CHURN`, then
	 * matches the default test-gap mode.
	 */
	public TgaRequestAssessmentQueryOption toTgaRequestAssessmentQueryOption() {
		ETgaAssessmentType assessmentType;
		// If both flags are set, executionOnly takes precedence and churn is ignored. This mirrors
		// the query-parameter variant.
		if (executionOnly) {
			assessmentType = ETgaAssessmentType.EXECUTION_ONLY;
		} else if (churn) {
			assessmentType = ETgaAssessmentType.CHURN;
		} else {
			// the default TEST_GAP type
			assessmentType = ETgaAssessmentType.TEST_GAP;
		}
		return new TgaRequestAssessmentQueryOption(assessmentType);
	}
}
