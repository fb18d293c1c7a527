package com.melnevo.core.runtime.impl.util;

import java.time.Duration;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * The purpose of this class is to track the ratio of how long a system is busy and how long it is waiting to calculate
 * a utilization.
 *
 * <p>
 * The {@link #getUtilization()} method calculates the utilization factor on the last 10 seconds. Before each job
 * execution {@link #beginBusyPhase()} is called, and {@link #beginWaitingPhase()} is called after the job execution.
 * <p>
 * {@link #beginBusyPhase()} and {@link #beginWaitingPhase()} are intended to be called by a single consumer thread.
 * The method {@link #getUtilization()} can be used at any time by any caller.
 */
public class BusyTimer {

	/** Duration of the observed time frame (the last 10 seconds) */
	private static final long OBSERVED_DURATION_NANOS = Duration.ofSeconds(10).toNanos();

	/**
	 * Newest phase first; entries alternate busy and waiting, starting with the state in
	 * lastIsBusy.
	 */
	@VisibleForTesting
	Deque<Long> phaseDurations = new LinkedList<>();

	private boolean lastIsBusy = false;

	private boolean isInBusyPhase = false;

	/** Current busy time within the last 10 seconds */
	@VisibleForTesting
	long busyTimeNanos = 0;

	/** Current waiting time within the last 10 seconds */
	@VisibleForTesting
	long waitingTimeNanos = 0;

	private long currentStartTimeNanos = 0;

	/**
	 * Initializes the first time stamp for the time frame.
	 */
	public BusyTimer() {
		storePhaseDuration();
	}

	/** Returns the current utilization factor, which is the ratio of busy time to the overall observed time. */
	public double getUtilization() {
		storePhaseDuration();
		updateBusyAndWaitingTimes();
		long overallNanos = busyTimeNanos + waitingTimeNanos;
		// No time recorded yet, e.g. right after construction, yields 0 instead of dividing by
		// zero.
		if (overallNanos == 0) {
			return 0;
		}
		return busyTimeNanos / (double) overallNanos;
	}

	/** Marks the beginning of a busy phase, e.g. a job execution. */
	public void beginBusyPhase() {
		storePhaseDuration();
		isInBusyPhase = true;
	}

	/** Marks the beginning of a waiting phase, e.g. when there are no jobs to execute. */
	public void beginWaitingPhase() {
		storePhaseDuration();
		isInBusyPhase = false;
	}

	/**
	 * Stores the duration since the last invocation of this method, as part of the current phase. If no previous
	 * invocation has occurred, it initializes the time stamp used as the beginning of a phase as the first statement
	 * inside the constructor.
	 */
	private synchronized void storePhaseDuration() {
		long currentEndTime = getCurrentTime();
		// A start time of 0 means that no time stamp has been taken yet
		if (currentStartTimeNanos > 0) {
			long elapsedTime = currentEndTime - currentStartTimeNanos;
			if (isInBusyPhase == lastIsBusy && !phaseDurations.isEmpty()) {
				// Same state as the newest entry: extend it instead of adding, keeping the
				// alternation invariant.
				phaseDurations.addFirst(elapsedTime + phaseDurations.pollFirst());
			} else if (elapsedTime > 0) {
				phaseDurations.addFirst(elapsedTime);
				lastIsBusy = isInBusyPhase;
			}
		}
		currentStartTimeNanos = currentEndTime;
	}

	/**
	 * Calculates the current values for {@link #busyTimeNanos} and {@link #waitingTimeNanos} based on logged phase
	 * durations in {@link #storePhaseDuration()}. Only the most recent {@link #OBSERVED_DURATION_NANOS} are counted;
	 * phases lying completely before that are removed.
	 */
	@VisibleForTesting
	synchronized void updateBusyAndWaitingTimes() {
		long busyTimeNanos = 0;
		long waitingTimeNanos = 0;
		Iterator<Long> iterator = phaseDurations.iterator();
		// Walks newest to oldest, flipping state per entry because consecutive entries always
		// differ.
		boolean busy = lastIsBusy;
		while (iterator.hasNext()) {
			// Example: with 8 s already counted, a 5 s phase adds only 2 s; every older phase then
			// gets 0 and is removed.
			long remaining = OBSERVED_DURATION_NANOS - waitingTimeNanos - busyTimeNanos;
			long amount = Math.min(iterator.next(), remaining);
			if (amount <= 0) {
				iterator.remove();
				continue;
			}
			if (busy) {
				busyTimeNanos += amount;
			} else {
				waitingTimeNanos += amount;
			}
			busy = !busy;
		}

		// Fields are overwritten only after the full pass, giving a total of at most 10 s.
		this.busyTimeNanos = busyTimeNanos;
		this.waitingTimeNanos = waitingTimeNanos;
	}

	/** Gets the current time in nanoseconds */
	protected long getCurrentTime() {
		return System.nanoTime();
	}

}
