package com.melnevo.core.runtime.impl.util;

import java.time.Duration;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Measures how much time is spent while/ between busy states.
 */
public class BusyTimer {

	/** A time interval to measure the utilization of busy and waiting phases. */
	private static final long OBSERVED_DURATION_NANOS = Duration.ofSeconds(10).toNanos();

	/** Limited queue of previously measured time periods. New durations are added at the front. */
	@VisibleForTesting
	Deque<Long> phaseDurations = new LinkedList<>();

	/**
	 * Whether the last observed phase was busy or not. Only relevant for an active worker when all previously recorded
	 * periods are outdated.
	 */
	private boolean lastIsBusy = false;

	/** Whether the considered worker is currently busy or not. */
	private boolean isInBusyPhase = false;

	/** Total duration of the worker being busy. */
	@VisibleForTesting
	long busyTimeNanos = 0L;

	/** Total duration of the worker idling/ or waiting. */
	@VisibleForTesting
	long waitingTimeNanos = 0L;

	/** Time when the current period was started. */
	private long currentStartTimeNanos = 0L;

	public BusyTimer() {
		storeTimeAndUpdate();
	}

	/** Returns time spent busy/ all measured time */
	public double getUtilization() {
		storeTimeAndUpdate();
		long overallNanos = busyTimeNanos + waitingTimeNanos;
		// Before any time has elapsed both totals are zero, and utilization is reported as 0
		// instead of dividing by zero.
		if (overallNanos == 0L) {
			return 0;
		}

		return ((double) busyTimeNanos) / (overallNanos);
	}

	/** The worker has started busy waiting. */
	public void beginBusyPhase() {
		storeTimeAndUpdate();

		isInBusyPhase = true;
	}

	/** The worker has stopped busy waiting. */
	public void beginWaitingPhase() {
		storeTimeAndUpdate();

		isInBusyPhase = false;
	}

	/**
	 * Stores current time as the start/end of the period being measured. Afterwards updates the statistics pertaining
	 * to the last period and current period.
	 */
	private synchronized void storeTimeAndUpdate() {
		long currentEndTime = getCurrentTime();

		// currentStartTimeNanos == 0L when called for the first time in the constructor.
		if (currentStartTimeNanos > 0L) {
			/* The end of this measured period is the beginning of the next one. */
			long elapsedTime = currentEndTime - currentStartTimeNanos;

			// Consecutive measurements of the same phase are merged into the newest entry, so the
			// deque always alternates busy and waiting from the front.
			if (isInBusyPhase == lastIsBusy && !phaseDurations.isEmpty()) {
				// Replace the last measured period by this one with merged durations
				phaseDurations.addFirst(elapsedTime + phaseDurations.pollFirst());
			} else if (elapsedTime > 0L) {
				// Store newly measured period (will be truncated to a period of 10 seconds)
				phaseDurations.addFirst(elapsedTime);
				// The phase of the front entry is tracked here; it is updated only when a new
				// entry is pushed, which keeps the alternation walk in the update correct.
				lastIsBusy = isInBusyPhase;
			}
		}
		currentStartTimeNanos = currentEndTime;

		// Cut-off periods that are older than 10 seconds
		updateBusyAndWaitingTimes();
	}

	/**
	 * Removes measured periods that are older than 10 seconds and updates how much time the worker spent busy/ idling
	 * in the last 10 seconds respectively.
	 */
	private synchronized void updateBusyAndWaitingTimes() {
		long busyTimeNanos = 0L;
		long waitingTimeNanos = 0L;

		Iterator<Long> periodIterator = phaseDurations.iterator();
		// Walking from newest to oldest, phases alternate starting with the phase of the front
		// entry.
		boolean busy = lastIsBusy;
		while (periodIterator.hasNext()) {
			// Only the most recent 10 seconds count; e.g. entries of 6 s and 7 s contribute 6 s
			// and 4 s, and any older entry gets zero and is dropped.
			long remaining = OBSERVED_DURATION_NANOS - waitingTimeNanos - busyTimeNanos;
			long amount = Math.min(periodIterator.next(), remaining);

			if (amount <= 0L) {
				// Periods having zero or negative duration can be safely removed, as well as all periods older than
				// observation time
				periodIterator.remove();
				continue;
			}

			if (busy) {
				busyTimeNanos += amount;
			} else {
				waitingTimeNanos += amount;
			}

			busy = !busy;
		}

		this.busyTimeNanos = busyTimeNanos;
		this.waitingTimeNanos = waitingTimeNanos;
	}

	/** Obtains current time in nanoseconds. */
	protected long getCurrentTime() {
		return System.nanoTime();
	}
}
