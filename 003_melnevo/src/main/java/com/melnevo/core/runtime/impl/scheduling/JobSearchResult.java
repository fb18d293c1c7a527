/*
 * Holds a job search outcome: either the assignable job, or null plus the earliest time a
 * time-based blocker clears.
 */
package com.melnevo.core.runtime.impl.scheduling;

import org.jspecify.annotations.Nullable;

public record JobSearchResult(
		@Nullable ScheduledJob assignedJob,
		long earliestTimeBasedUnblockMillis
) {
	/**
	 * Long.MAX_VALUE marks that no time-based unblock is pending; assignable results always carry
	 * it.
	 */
	public static final long NO_TIME_BASED_UNBLOCK = Long.MAX_VALUE;

	static JobSearchResult assignable(ScheduledJob job) {
		return new JobSearchResult(job, NO_TIME_BASED_UNBLOCK);
	}

	static JobSearchResult nothingAssignable(long earliestTimeBasedUnblockMillis) {
		return new JobSearchResult(null, earliestTimeBasedUnblockMillis);
	}
}
