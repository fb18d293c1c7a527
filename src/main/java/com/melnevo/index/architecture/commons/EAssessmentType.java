package com.melnevo.index.architecture.commons;

/**
 * The result of assessing the dependencies between two components against their policy.
 */
public enum EAssessmentType {

	/** The dependencies conform to the architecture. */
	VALID,

	/** The dependencies violate the architecture. */
	INVALID
}
