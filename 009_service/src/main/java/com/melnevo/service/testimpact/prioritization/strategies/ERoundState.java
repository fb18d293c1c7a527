package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;

/**
 * Represents the different states that we have when going over the rounds in test selection and schedule the test based on the current
 * state. Each round (i.e., each processing state) is filtered down to the tests that contain the {@link ETestSelectionReason} that this state
 * is focusing on.
 * <p>
 * In each new state/round, we start again traversing all remaining tests and select the set of tests that match the current state's filtering
 * criteria. Hence, tests that were previously not considered relevant can become relevant in later states.
 */
public enum ERoundState {
	/** Run previously failed tests first. */
	ROUND_FAILED_TESTS(ETestSelectionReason.PREVIOUSLY_FAILED),

	/** Run previously skipped tests second. */
	ROUND_SKIPPED_TESTS(ETestSelectionReason.PREVIOUSLY_SKIPPED),

	/** Select tests covering changes once */
	ROUND_COVER_CHANGES_ONCE(ETestSelectionReason.COVERS_CHANGES),

	/** Select newly added or modified tests. */
	ROUND_CHANGED_TESTS(ETestSelectionReason.ADDED_OR_MODIFIED_TEST),

	/** Run tests that cover functionality that was deleted */
	ROUND_DELETED_FUNCTIONALITY_TESTS(ETestSelectionReason.COVERS_DELETED),

	/** Select tests covering changes till no additional coverage can be reached (the test suite is exhausted) */
	ROUND_COVER_CHANGES_TO_EXHAUSTION(ETestSelectionReason.COVERS_CHANGES),

	/**
	 * Append all other tests that are neither changed, failing, skipped, deleted functionality etc.
	 */
	ROUND_APPEND_REST(ETestSelectionReason.COVERS_OTHER);

	private final ETestSelectionReason testSelectionReason;

	ERoundState(ETestSelectionReason testSelectionReason) {
		this.testSelectionReason = testSelectionReason;
	}

	/**
	 * Returns the next state, or the end state if this already is the end state.
	 */
	public ERoundState nextState() {
		// Calling this on the last state returns the last state again, so the round loop never
		// runs off the end.
		ERoundState[] values = ERoundState.values();
		return values[Math.min(ordinal() + 1, values.length - 1)];
	}

	/**
	 * Returns the start state.
	 */
	public static ERoundState startState() {
		return ROUND_FAILED_TESTS;
	}

	/**
	 * Returns whether this state represents the end state.
	 */
	public boolean isEndState() {
		return this == ROUND_APPEND_REST;
	}

	/**
	 * Only these two rounds use coverage-based scoring and abort checks.
	 */
	public boolean isCoverageBasedPrioritizationRound() {
		return this == ROUND_COVER_CHANGES_ONCE || this == ROUND_COVER_CHANGES_TO_EXHAUSTION;
	}

	public ETestSelectionReason getRelevantTestSelectionReason() {
		return testSelectionReason;
	}

}
