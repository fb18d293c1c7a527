package com.melnevo.core.runtime.impl.scheduling;

/** Determines which kind of jobs are queried from a waiting queue table index. */
public enum EJobSelectionMode {

	/** Query all waiting jobs */
	ALL_JOBS,

	/** Query only privileged waiting jobs */
	PRIVILEGED_ONLY
}
