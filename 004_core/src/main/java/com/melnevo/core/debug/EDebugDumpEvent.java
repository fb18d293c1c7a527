package com.melnevo.core.debug;

/**
 * Enum representing the different events for which we can dump data to a file for debugging purposes.
 */
public enum EDebugDumpEvent {

	/** Event signaling that the data index is in the state before a rollback takes place. */
	PRE_ROLLBACK,

	/** Event signaling that the data index is in the state after a rollback took place. */
	POST_ROLLBACK,

	/** Event signaling that the data index is in the state after a git-triggered rollback took place. */
	GIT_TRIGGERED_ROLLBACK,

	/**
	 * Event signaling that the user has requested a dump and does not have a context where they can trigger a
	 * rollback.
	 */
	USER_REQUESTED_GIT_DUMP,

}
