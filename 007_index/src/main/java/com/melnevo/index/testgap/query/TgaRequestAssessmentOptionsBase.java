package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

/**
 * Sealed so that only the form and query variants exist. It holds the parameter names and
 * documentation both variants share. It also turns their two boolean flags into one assessment
 * type, which is also the object's text form.
 */
public sealed abstract class TgaRequestAssessmentOptionsBase permits TgaRequestAssessmentFormOptions, TgaRequestAssessmentQueryOptions {
	
	public static final String EXECUTION_ONLY_PARAMETER_NAME = "execution-only";
	public static final String CHURN_PARAMETER_NAME = "churn";

	protected static final String EXECUTION_ONLY_PARAMETER_DOC = "If this parameter is given, the service " +
			"disregards code changes and only assesses execution/coverage of methods. The result will not contain " +
			"information about test gaps, but only about which methods were executed.";

	protected static final String CHURN_PARAMETER_DOC = "Whether we want to view only the churn. This means coverage " +
			"is ignored for the assessment and methods are only classified as unchanged, added or modified.";

	public abstract boolean isExecutionOnly();
	public abstract boolean isChurn();

	/**
	 * Execution-only takes precedence: with both flags true the result is EXECUTION_ONLY, with
	 * only churn true it is CHURN, and with neither it is TEST_GAP.
	 */
	public ETgaAssessmentType getAssessmentType() {
		if (isExecutionOnly()) {
			return ETgaAssessmentType.EXECUTION_ONLY;
		} else if (isChurn()) {
			return ETgaAssessmentType.CHURN;
		} else {
			return ETgaAssessmentType.TEST_GAP;
		}
	}

	@Override
	public String toString() {
		// Gives the enum constant name, for example "CHURN" when only the churn flag is set.
		return getAssessmentType().name();
	}
}
