package com.melnevo.index.notifications;

/**
 * Any notification rule based on metrics has either {@link #NO_VIOLATION} or {@link #VIOLATION} as result, indicating
 * whether or whether none of the used metrics violate these notification rules.
 */
public enum EThresholdViolationResult {

	/**
	 * If this result is given, the metric doesn't violate the notification rules thresholds.
	 */
	NO_VIOLATION,

	/**
	 * If this result is given, then metric violate the notification thresholds.
	 */
	VIOLATION
}
