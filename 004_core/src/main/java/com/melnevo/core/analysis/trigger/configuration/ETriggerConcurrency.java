package com.melnevo.core.analysis.trigger.configuration;

/** Defines to which other jobs a job may be executed in parallel. */
public enum ETriggerConcurrency {

	/**
	 * The job has the highest possible priority (intended for the scheduler) and may run as the only job.
	 */
	PRIORITY_FULLY_ISOLATED,

	/**
	 * The job is the only non-roll-back job.
	 */
	ROLLBACK_ISOLATED,

	/**
	 * Can run as the only non-output job.
	 */
	ISOLATED,

	/**
	 * Can run as the only job that writes to its output index directly or transitively.
	 */
	OUTPUT_ISOLATED,

	/**
	 * Can run in parallel to most other triggers.
	 */
	PARALLEL,

	/**
	 * For persisted index maintenance jobs (such as output optimization) which may only be executed with exclusive
	 * access to these output indexes but run in parallel otherwise.
	 */
	MAINTENANCE,

	/**
	 * For lightweight index maintenance jobs such as crossCommitBlockingIndex writers which may run in parallel with any
	 * other jobs but will only be executed with exclusive access to these crossCommitBlockingIndex writing indexes.
	 */
	MAINTENANCE_PARALLEL;

}
