package com.melnevo.core.runtime.impl.scheduling;

import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Manages periodic scheduling logic. Calculates and records which ticks should be processed.
 */
public class PeriodicSchedulingData {

	/** The timestamp of the last tick that was processed. */
	@VisibleForTesting
	long lastPeriodicSchedulingTimestamp = 0;

	/** Prevents 2 concurrent scheduling actions from being performed for the same time. */
	private final Object lastPeriodicSchedulingLock = new Object();

	/**
	 * @return A list of timestamps (unix seconds) that should be scheduled and processed as a result of this call.
	 * This may contain multiple ticks when the method wasn't called for a while.
	 */
	public List<Integer> getPeriodicSchedulingTicks() {
		long nowMillis = DateTimeUtils.millisNow();
		// Epoch seconds fit in an int only until early 2038; past that the cast overflows.
		int nowSeconds = (int) (nowMillis / 1000);

		// Short check without synchronization to avoid waiting for the lock when no new ticks can be contributed.
		if (this.lastPeriodicSchedulingTimestamp / 1000 == nowSeconds) {
			return Collections.emptyList();
		}

		synchronized (this.lastPeriodicSchedulingLock) {
			int lastSeconds = (int) (this.lastPeriodicSchedulingTimestamp / 1000);

			// Another thread may have processed the current second in the meantime.
			if (lastSeconds == nowSeconds) {
				return Collections.emptyList();
			}

			// The timestamp is stored before the ticks are returned, so a concurrent caller that
			// gets the lock next sees the current second as done.
			this.lastPeriodicSchedulingTimestamp = nowMillis;
			// Zero marks both the initial state and a forced reset; without this check the range
			// would start at second 1 and hold billions of entries.
			if (lastSeconds == 0) {
				// First run: there is no previous tick to go on, so only the current second is returned.
				return List.of(nowSeconds);
			}
			// Ticks missed since the last call are caught up one per second: last 100 and now 103
			// gives 101, 102, 103.
			return IntStream.rangeClosed(lastSeconds + 1, nowSeconds).boxed().toList();

		}
	}

	/**
	 * Resets the last scheduling timestamp, so that the next run of
	 * {@link PeriodicSchedulingData#getPeriodicSchedulingTicks()} returns the current tick.
	 */
	public void forcePeriodicSchedulingOnNextRun() {
		// Zero makes the next call return only the current second instead of replaying every
		// missed tick.
		this.lastPeriodicSchedulingTimestamp = 0;
	}

}
