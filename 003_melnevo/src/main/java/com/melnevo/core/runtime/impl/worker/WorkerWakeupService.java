package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.runtime.impl.scheduling.SchedulingData;

import java.util.EnumMap;
import java.util.Map;

/**
 * Allows to wake up worker threads in the local process. A wakeup must be requested with
 * {@link #signalNewJobs()} or {@link #signalTasksOffered}. Worker threads in need of a wakeup call
 * {@link #getSignalToken} to obtain a token and then call {@link #awaitWork} to wait for work.
 *
 * <h2>Activity Propagation</h2>
 *
 * To keep any signaling overhead low we generally do not wake up all workers. Each sender should wake up enough
 * workers until all necessary workers are active without excess.
 *
 * <h2>Implementation Details</h2>
 *
 * <ul>
 * <li>There is one wait station per lane. A signaler can interact with such wait stations via
 * {@link WaitStation#signal}.
 * <li>The receiver reads the current signal count (the amount of signals ever received) via
 * {@link WaitStation#getSignalToken} and later passes it to {@link WaitStation#awaitWork} to wait for the next signal.
 * </ul>
 *
 * Multiple signals may get collapsed into a single signal. If multiple senders and/or receivers interact with a wait
 * station, receivers may miss signals or may be woken up due to signals that were not intended for them.
 */
public class WorkerWakeupService {

	/** The amount of workers to wake up per signal about new jobs. */
	static final int WORKERS_TO_WAKE_PER_SIGNAL = 10;

	private final SchedulingData schedulingData;

	private final Map<EWorkerLane, WaitStation> stationPerLane = new EnumMap<>(EWorkerLane.class);

	/** Constructor. */
	public WorkerWakeupService(SchedulingData schedulingData) {
		this.schedulingData = schedulingData;
		for (EWorkerLane lane : EWorkerLane.ALL) {
			stationPerLane.put(lane, new WaitStation());
		}
	}

	/** Returns a signal token to be passed to {@link #awaitWork}. See {@link WaitStation#getSignalToken}. */
	public long getSignalToken(EWorkerLane lane) {
		return stationPerLane.get(lane).getSignalToken();
	}

	/** Awaits work on the given lane as described in {@link WaitStation#awaitWork}. */
	public void awaitWork(EWorkerLane lane, long signalToken, long timeoutMillis) {
		stationPerLane.get(lane).awaitWork(signalToken, timeoutMillis);
	}

	/**
	 * Signals new jobs to the workers of all lanes that have queued jobs.
	 */
	public void signalNewJobs() {
		for (EWorkerLane lane : schedulingData.getLanesWithQueuedJobs()) {
			// Lanes with no queued jobs are not signalled, so their idle workers keep waiting
			// until timeout.
			stationPerLane.get(lane).signal(WORKERS_TO_WAKE_PER_SIGNAL);
		}
	}

	/**
	 * Signals workers about offered tasks. Unlike {@link #signalNewJobs()}, we wake up as many workers as tasks have
	 * been offered. The amount of workers to wake is capped at
	 * {@link WorkerClusterStatus#MAX_TRIGGER_PARALLEL_THREADS}.
	 */
	public void signalTasksOffered(EWorkerLane lane, int taskCount) {
		// For example, 50 offered tasks with a limit of 4 wake 4 workers, while 2 tasks wake only
		// 2.
		int workersToWake = Math.min(taskCount, WorkerClusterStatus.MAX_TRIGGER_PARALLEL_THREADS);
		stationPerLane.get(lane).signal(workersToWake);
	}

	/** A station where workers can wait for incoming work. See class JavaDoc. */
	private static class WaitStation {

		/**
		 * The amount of signals ever received. This is compared by {@link #awaitWork} with the passed signal token.
		 * See class JavaDoc.
		 */
		private volatile long signalCount;

		/**
		 * Returns a signal token to be passed to {@link #awaitWork}. The signal token describes what "version" of the
		 * wait station is waited for.
		 */
		public long getSignalToken() {
			return signalCount;
		}

		/**
		 * Waits on the wait station for work. A "signal token" {@link #getSignalToken} must be provided. If no signal
		 * has arrived since the token was obtained, this method blocks until it is notified or the timeout is reached.
		 *
		 * @param timeoutMillis
		 *            the timeout when to give up waiting for the signal. A timeout of 0 or less means to not wait at
		 *            all.
		 */
		public synchronized void awaitWork(long signalToken, long timeoutMillis) {
			// The count is compared under the station lock, and signal increments it under that
			// same lock, so a signal sent after the token was taken is never slept through.
			if (timeoutMillis <= 0 || signalCount != signalToken) {
				// no waiting requested or a signal arrived since the token was obtained
				return;
			}
			try {
				// Returns on notify, timeout or a spurious wakeup alike; callers must recheck for
				// work themselves.
				wait(timeoutMillis);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so the worker loop can still see and handle the
				// interrupt.
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * Signals work to the given number of workers waiting via {@link #awaitWork}.
		 */
		public synchronized void signal(int workersToWake) {
			signalCount += 1; // <-- thread safe because of lock
			// Each notify wakes at most one waiter; surplus notifies with nobody waiting are lost,
			// which is why the count is bumped as well.
			for (int i = 0; i < workersToWake; i++) {
				notify();
			}
		}
	}

}
