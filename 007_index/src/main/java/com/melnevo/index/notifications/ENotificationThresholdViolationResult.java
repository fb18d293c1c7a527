package com.melnevo.index.notifications;

/**
 * This notification result rises if the current and last analysis result for a notification rule didn't match. If the
 * last result was a {@link EThresholdViolationResult#NO_VIOLATION} and the current result was a
 * {@link EThresholdViolationResult#VIOLATION} a new notification will be added as
 * {@link #ADDED_VIOLATION}. If the opposite occurs this violation will be marked as {@link #RESOLVED_VIOLATION}.
 */
public enum ENotificationThresholdViolationResult {

	/**
	 * If the last result was a violation and the current result isn't anymore, a notification to inform the user that
	 * the violation is resolved is created.
	 */
	RESOLVED_VIOLATION,

	/**
	 * If the last result wasn't a violation and the current result violates the metric a notification is inform the
	 * user about the new violation.
	 */
	ADDED_VIOLATION,

	/**
	 * This result occurs if the last and the current result were either both violating or both not violating, so no
	 * notification is created.
	 */
	NO_MATCH;

	/**
	 * Computes the result depending on whether or whether not the last and current result differ regarding the
	 * violation status. If they don't differ, #NO_MATCH is returned as result, otherwise either
	 * #RESOLVED_VIOLATION or #ADDED_VIOLATION depending on the direction of the change of the result.
	 */
	public static ENotificationThresholdViolationResult determineResult(EThresholdViolationResult previousResult,
			EThresholdViolationResult currentResult) {
		// Only a change from NO_VIOLATION to VIOLATION counts as added, so a violation that
		// persists across analyses does not trigger a repeated notification.
		if (previousResult == EThresholdViolationResult.NO_VIOLATION
				&& currentResult == EThresholdViolationResult.VIOLATION) {
			return ENotificationThresholdViolationResult.ADDED_VIOLATION;
		} else if (previousResult == EThresholdViolationResult.VIOLATION
				&& currentResult == EThresholdViolationResult.NO_VIOLATION) {
			// The reverse change, from VIOLATION to NO_VIOLATION, reports the violation as
			// resolved.
			return ENotificationThresholdViolationResult.RESOLVED_VIOLATION;
		}

		// Equal results, and any null argument, fall through to NO_MATCH, so no notification is
		// created.
		return ENotificationThresholdViolationResult.NO_MATCH;
	}
}
