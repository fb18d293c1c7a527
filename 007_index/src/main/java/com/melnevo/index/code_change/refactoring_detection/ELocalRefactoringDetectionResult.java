package com.melnevo.index.code_change.refactoring_detection;

/**
 * Per-token verdict returned by local refactoring detectors.
 */
public enum ELocalRefactoringDetectionResult {
	/** We are not able to make a decision based on the current token. */
	NO_DECISION,
	/** The two tokens could not belong to a refactoring */
	REAL_CHANGE,
	/** The two tokens belong to a refactoring */
	REFACTORING
}
