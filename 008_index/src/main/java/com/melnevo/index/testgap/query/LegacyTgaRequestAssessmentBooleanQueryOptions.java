package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * Legacy-only holder for the old boolean-style query options `execution-only` and `churn`, which are replaced by
 * the single {@link ETgaAssessmentType} enum.
 *
 * @see TgaRequestAssessmentQueryOption
 */
public class LegacyTgaRequestAssessmentBooleanQueryOptions {

	/** HTTP query parameter key for {@link #executionOnly} */
	public static final String EXECUTION_ONLY_PARAMETER_NAME = "execution-only";

	/** HTTP query parameter key for {@link #churn} */
	public static final String CHURN_PARAMETER_NAME = "churn";

	/** Parameter documentation for {@link #executionOnly}. */
	private static final String EXECUTION_ONLY_PARAMETER_DOC = "If this parameter is given, the service disregards code changes and only assesses execution/coverage of methods. The result will not contain information about test gaps, but only about which methods were executed.";

	/**
	 * Parameter documentation for churn.
	 */
	private static final String CHURN_PARAMETER_DOC = "Whether we want to view only the churn. "
			+ "This means coverage is ignored for the assessment and methods are only classified as unchanged, added or modified.";

	/**
	 * Absent from the request means false.
	 */
	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	@QueryParam(EXECUTION_ONLY_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean executionOnly;

	@Parameter(description = CHURN_PARAMETER_DOC)
	@QueryParam(CHURN_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean churn;

	/**
	 * Maps to an option. Precedence (top wins): `executionOnly` → `EXECUTION_ONLY`, then `churn` → `CHURN`, then
	 * matches the default test-gap mode.
	 */
	public TgaRequestAssessmentQueryOption toTgaRequestAssessmentQueryOption() {
		// If both flags are set, executionOnly takes precedence and churn is ignored.
		ETgaAssessmentType assessmentType;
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
