package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

/**
 * Combines information about execution and change into a single enum to be
 * stored for each intersection.
 *
 * Note: Enum names of this class end up in the JSON response for coverage and
 * polymetric views. Changing a name is harmless for files that are already
 * analyzed, but can be cumbersome for initial analyses during system
 * migrations.
 */
public enum ETgaAssessment {

	/* no longer a test gap */
	ADDITION_TESTED_AFTER_LAST_CHANGE(ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED,
			ETestGapState.UNTESTED_ADDITION),

	/* still a test gap */
	ADDITION_EXECUTED_BEFORE_LAST_CHANGE(ETestGapState.UNTESTED_ADDITION, ETestGapState.EXECUTED,
			ETestGapState.UNTESTED_ADDITION),
	/* still a test gap */
	ADDITION_NEVER_EXECUTED(ETestGapState.UNTESTED_ADDITION, ETestGapState.NOT_EXECUTED,
			ETestGapState.UNTESTED_ADDITION),

	/* no longer a test gap */
	MODIFICATION_TESTED_AFTER_LAST_CHANGE(ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED,
			ETestGapState.UNTESTED_CHANGE),

	/* still a test gap */
	MODIFICATION_EXECUTED_BEFORE_LAST_CHANGE(ETestGapState.UNTESTED_CHANGE, ETestGapState.EXECUTED,
			ETestGapState.UNTESTED_CHANGE),
	/* still a test gap */
	MODIFICATION_NEVER_EXECUTED(ETestGapState.UNTESTED_CHANGE, ETestGapState.NOT_EXECUTED, ETestGapState.UNTESTED_CHANGE),

	/* never a test gap */
	UNCHANGED_EXECUTED(ETestGapState.UNCHANGED, ETestGapState.EXECUTED, ETestGapState.UNCHANGED),
	/* never a test gap */
	UNCHANGED_NOT_EXECUTED(ETestGapState.UNCHANGED, ETestGapState.NOT_EXECUTED, ETestGapState.UNCHANGED);

	private final ETestGapState testGapState;
	private final ETestGapState executionState;
	private final ETestGapState churnState;

	/**
	 * The three states give this assessment's view under TEST_GAP, EXECUTION_ONLY and CHURN, in
	 * that order; the churn state never shows tested churn, so a tested change still counts as a
	 * change.
	 */
	ETgaAssessment(ETestGapState testGapState, ETestGapState executionState, ETestGapState churnState) {
		this.testGapState = testGapState;
		this.executionState = executionState;
		this.churnState = churnState;
	}

	/**
	 * Returns the underlying state for a given assessment type
	 */
	public ETestGapState getStateForAssessmentType(ETgaAssessmentType assessmentType) {
		// The switch covers every assessment type with no default, so a new type fails to compile
		// until a case is added here.
		return switch (assessmentType) {
		case TEST_GAP -> this.testGapState;
		case EXECUTION_ONLY -> this.executionState;
		case CHURN -> this.churnState;
		};
	}

}
