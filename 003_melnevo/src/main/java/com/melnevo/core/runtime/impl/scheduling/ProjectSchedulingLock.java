package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Bundles the locks required for a safe use of a project's scheduling data (structures, jobs and trigger configurations etc.).
 */
class ProjectSchedulingLock {

	/**
	 * Lock that should be used for updates to this project's scheduling data.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Map holding, for each worker lane, whether a worker of that lane is currently searching for a job. This avoids
	 * that several workers of the same lane run the same search concurrently.
	 */
	private final Map<EWorkerLane, AtomicBoolean> searchingPerLane;

	ProjectSchedulingLock() {
		searchingPerLane = new EnumMap<>(EWorkerLane.class);
		// Every lane gets a flag up front, so get(lane) in the search methods never returns null
		// for any lane in EWorkerLane.ALL.
		for (EWorkerLane lane : EWorkerLane.ALL) {
			searchingPerLane.put(lane, new AtomicBoolean());
		}
	}

    /**
     * Acquires the lock on this project's scheduling data.
     */
    public void acquire() {
        lock.lock();
    }

	/**
	 * Marks the given lane as searching and acquires the lock. Returns {@code false} without locking if a search for
	 * this lane is already running.
	 */
	public boolean acquireForSearch(EWorkerLane lane) {
		// A failed compareAndSet means another thread of this lane is already searching, so the
		// caller returns at once instead of waiting on the lock.
		if (!searchingPerLane.get(lane).compareAndSet(false, true)) {
			return false;
		}
		lock.lock();
		return true;
	}

    /**
     * Releases the lock on this project's scheduling data.
     */
    public void release() {
		lock.unlock();
	}

	/**
	 * Counterpart to {@link #acquireForSearch(EWorkerLane)}.
	 */
	public void releaseSearch(EWorkerLane lane) {
		// The flag is cleared before unlocking, so a new search of this lane can begin as soon as
		// the lock becomes free.
		searchingPerLane.get(lane).set(false);
		lock.unlock();
	}

	/**
	 * Returns {@code true} if the lock is acquired.
	 * <p>
	 * The returned state can be stale immediately or at any other point in time. However, according to the docs of
	 * {@link ReentrantLock#isLocked()}, this method is usually appropriate for monitoring usage.
	 */
	public boolean isHeld() {
		return lock.isLocked();
	}

	@VisibleForTesting
	boolean hasWaitingThreads() {
		return lock.hasQueuedThreads();
	}
}
