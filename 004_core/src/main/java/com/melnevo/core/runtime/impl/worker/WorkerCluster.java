/*
 * Starts and stops one process's worker threads together with a heartbeat thread and a scheduler
 * thread, all sharing one cluster status object and one scheduling state. startDemons builds a job
 * and delta id generator and SchedulingData from the index layer, starts the heartbeat and
 * scheduler threads, creates the workers and starts them. stop signals every thread to exit,
 * interrupts and joins each one, then empties the worker list, and isStopped reads that empty list
 * as stopped. Each worker gets wakeUpIdleWorkers as a callback, so any worker can interrupt the
 * others.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.runtime.impl.scheduling.SchedulingData;
import com.melnevo.core.runtime.impl.util.IndexRunnableBase;
import com.melnevo.core.shutdown.ShutdownManagerAwareThread;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Creates and handles the worker cluster.
 */
public class WorkerCluster extends IndexRunnableBase {

	@VisibleForTesting
	/* package */ static final Duration MAX_RESTART_WAIT = DurationUtils.ONE_SECOND;

	private final static Logger LOGGER = LogManager.getLogger();

	/** Number of worker threads to create */
	private final int numWorkers;

	/** Global instance configuration */
	private final InstanceConfiguration instanceConfiguration;

	/** The worker threads. */
	private final List<WorkerThread> workers = new ArrayList<>();

	/**
	 * Assigned in startDemons; it stays null until the first start, or if its construction throws.
	 */
	private ClusterStatusThread heartbeatThread;

	private OptionScheduledRunnersSchedulerThread optionScheduledRunnersSchedulerThread;

	private SchedulingData schedulingData;

	private final String processId;

	/**
	 * Creates a new instance with the specified number of worker threads.
	 */
	public WorkerCluster(int numWorkers, InstanceConfiguration instanceConfiguration, String processId) {
		this.numWorkers = numWorkers;
		this.instanceConfiguration = instanceConfiguration;
		this.processId = processId;
	}

	@Override
	protected void startDemons() {

		DurableIdGenerator idGenerator = workerIndex.createJobAndDeltaIdGenerator();
		// A new instance is made on each start, so getSchedulingData returns the one from the
		// latest start.
		schedulingData = new SchedulingData(indexLayer, idGenerator, numWorkers);

		WorkerClusterStatus status = new WorkerClusterStatus(processId);

		try {
			heartbeatThread = new ClusterStatusThread(status, indexLayer, schedulingData);
			heartbeatThread.start();
		} catch (StorageException e) {
			LOGGER.fatal("Failed to start heartbeat: " + e.getMessage(), e);
		}

		optionScheduledRunnersSchedulerThread = new OptionScheduledRunnersSchedulerThread(indexLayer);
		optionScheduledRunnersSchedulerThread.start();

		// Worker ids are the process id, a dash and the loop index: process "p1" with 3 workers
		// gives "p1-0", "p1-1" and "p1-2".
		String workerIdPrefix = processId + "-";

		for (int i = 0; i < numWorkers; i++) {
			try {
				WorkerThread worker = new WorkerThread(workerIdPrefix + i, status, instanceConfiguration, indexLayer,
						lockProvider, schedulingData, idGenerator, this::wakeUpIdleWorkers);
				workers.add(worker);
			} catch (StorageException e) {
				// A failed worker is logged and skipped, so the list can hold fewer than
				// numWorkers threads.
				LOGGER.fatal("Failed to start worker: " + e.getMessage(), e);
			}
		}

		// Threads start only after the loop, so the list is complete and no longer being added to
		// when a running worker calls wakeUpIdleWorkers.
		workers.forEach(WorkerThread::start);
	}

	/**
	 * Stops the worker cluster.
	 */
	public void stop() {
		LOGGER.info("Restart of worker cluster requested. Stopping...");
		stopDemons();
	}

	/**
	 * Returns true if the worker cluster is stopped, otherwise false.
	 */
	public boolean isStopped() {
		return workers.isEmpty();
	}

	/**
	 * Starts the worker cluster.
	 */
	public void start() {
		LOGGER.info("Clearing all jobs and starting...");

		// Dropping workers left from an earlier run keeps them out of the new list, which
		// startDemons fills again.
		workers.clear();

		startDemons();
	}

	/** Stops all worker threads and cluster demons */
	private void stopDemons() {
		List<ShutdownManagerAwareThread> threadsToStop = new ArrayList<ShutdownManagerAwareThread>(workers);
		threadsToStop.add(heartbeatThread);
		threadsToStop.add(optionScheduledRunnersSchedulerThread);

		// Every thread is told to exit before any join, so all of them can start winding down
		// while the earlier ones are still being joined.
		threadsToStop.forEach(ShutdownManagerAwareThread::prepareExit);

		for (Thread thread : threadsToStop) {
			try {
				thread.interrupt();
				thread.join();
			} catch (InterruptedException e) {
				// Ignore
			}
		}

		// Emptying the list is what makes isStopped return true.
		workers.clear();
	}

	/**
	 * Returns the scheduling data.
	 */
	public SchedulingData getSchedulingData() {
		return schedulingData;
	}

	/**
	 * Interrupts all worker threads that could run another job.
	 * 
	 * @see WorkerThread#interruptIfPossible
	 */
	private void wakeUpIdleWorkers() {
		workers.forEach(WorkerThread::interruptIfPossible);
	}

	@Override
	public String toString() {
		return "Worker cluster (queue size: " + schedulingData.getOverallJobQueueSize() + ")";
	}

}
