package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.log.custom.CustomLogConfigurationIndex;
import com.melnevo.core.log.custom.CustomLogEventIndex;
import com.melnevo.core.runtime.impl.scheduling.SchedulingData;
import com.melnevo.core.runtime.impl.util.IndexRunnableBase;
import com.melnevo.core.shutdown.ShutdownManagerAwareThread;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoCustomLogAppender;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Cluster of worker threads.
 */
public class WorkerCluster extends IndexRunnableBase {

	/** Maximum wait time before restarting the worker cluster (1 second). */
	@VisibleForTesting
	static final Duration MAX_RESTART_WAIT = DurationUtils.ONE_SECOND;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Number of workers to start per lane. */
	private final Map<EWorkerLane, Integer> numWorkers;

	/** Instance configuration passed to the worker threads. */
	private final InstanceConfiguration instanceConfiguration;

	/** Worker threads of the cluster. */
	private final List<WorkerThread> workers = new ArrayList<>();

	/** Cluster status writer thread. */
	private ClusterStatusThread heartbeatThread;

	private OptionScheduledRunnersSchedulerThread optionScheduledRunnersSchedulerThread;

	/** Collects Melnevo custom logging messages and stores them in an index. */
	private Timer melnevoCustomLogCollector;

	/** Data structures for job scheduling. */
	private SchedulingData schedulingData;

	/** Used for sending wakeup calls to workers. */
	private WorkerWakeupService wakeupService;

	/**
	 * ID prefix for worker threads.
	 */
	private final String processId;

	/**
	 * Scoped CDI container in which the demons are started.
	 */
	private final ScopedSeContainer cdiContainer;

	/**
	 *
	 * @param numWorkers
	 * 		the number of worker threads to start
	 * @param lightWorkerCount
	 *        the number of light-weight workers to start
	 * @param instanceConfiguration
	 * 		configuration instance for the worker threads
	 * @param processId
	 * 		used to identify heartbeat
	 * @param cdiContainer
	 * 		the scoped CDI container in which the demons are started.
	 */
	public WorkerCluster(int numWorkers, int lightWorkerCount, InstanceConfiguration instanceConfiguration,
			String processId, ScopedSeContainer cdiContainer) {
		// Every lane in EWorkerLane.ALL gets an entry; the switch must cover each lane, so adding
		// a lane requires a case here.
		this.numWorkers = Arrays.stream(EWorkerLane.ALL).collect(Collectors.toUnmodifiableMap(Function.identity(),
				lane -> switch (lane) {
					case DEFAULT -> numWorkers;
					case LIGHTWEIGHT -> lightWorkerCount;
				}));

		// Every lane must have at least one worker, otherwise jobs assigned to that lane could
		// never run; zero or negative counts are rejected.
		this.numWorkers.forEach((lane, num) -> {
			if (num <= 0) {
				throw new IllegalArgumentException("Need at least a single worker in %s lane".formatted(lane));
			}
		});

		this.instanceConfiguration = instanceConfiguration;
		this.processId = processId;
		this.cdiContainer = cdiContainer;
	}

	/**
	 * Start all helper threads and worker threads.
	 */
	@Override
	protected void startDemons() {
		// open all resources in a CDI scope.
		cdiContainer.run(this::doStartDemons);
	}

	private void doStartDemons() {
		// One generator is shared by the scheduling data and all workers, so job and delta IDs
		// come from a single sequence.
		DurableIdGenerator idGenerator = workerIndex.createJobAndDeltaIdGenerator();
		schedulingData = new SchedulingData(indexLayer, idGenerator, numWorkers);
		wakeupService = new WorkerWakeupService(schedulingData);

		WorkerClusterStatus status = new WorkerClusterStatus(processId);
		// A failed heartbeat start is logged but does not stop the workers from starting, so
		// heartbeatThread may stay unassigned.
		try {
			heartbeatThread = new ClusterStatusThread(status, indexLayer, schedulingData);
			heartbeatThread.start();
		} catch (StorageException e) {
			LOGGER.fatal("Failed to start heartbeat: " + e.getMessage(), e);
		}

		optionScheduledRunnersSchedulerThread = new OptionScheduledRunnersSchedulerThread(indexLayer);
		optionScheduledRunnersSchedulerThread.start();

		String workerIdPrefix = processId + "-";

		for (Map.Entry<EWorkerLane, Integer> entry : numWorkers.entrySet()) {
			EWorkerLane lane = entry.getKey();
			int threadCount = entry.getValue();
			for (int i = 0; i < threadCount; i++) {
				// Worker IDs have the form prefix-LANE-index, e.g. process "p1" gives
				// "p1-DEFAULT-0" and "p1-LIGHTWEIGHT-0".
				createWorker(workerIdPrefix + lane.name() + "-" + i, lane, status, idGenerator);
			}
		}

		// All workers are created before any is started, so every worker exists in the list by the
		// time the first one runs.
		workers.forEach(Thread::start);

		try {
			setUpCustomLogCollector();
		} catch (StorageException e) {
			LOGGER.fatal("Failed to start custom log collector", e);
		}
	}

	/**
	 * Create a worker with the given parameters.
	 *
	 */
	private void createWorker(String workerId, EWorkerLane lane, WorkerClusterStatus status,
			DurableIdGenerator idGenerator) {
		// A worker that fails to construct is logged and skipped, so the cluster may run with
		// fewer workers than configured.
		try {
			workers.add(new WorkerThread(workerId, lane, status, instanceConfiguration, indexLayer, lockProvider,
					schedulingData, idGenerator, wakeupService, cdiContainer));
		} catch (StorageException e) {
			LOGGER.fatal("Failed to start worker: " + e.getMessage(), e);
		}
	}

	/** Set up a timer that collects Melnevo custom logging messages and stores them in an index. */
	private void setUpCustomLogCollector() throws StorageException {
		// Configuration is replayed before the collector timer starts, so the first collected
		// events already follow the stored log configuration.
		indexLayer.openGlobalIndex(CustomLogConfigurationIndex.class).replayConfiguration();

		CustomLogEventIndex debugLogEventIndex = indexLayer.openGlobalIndex(CustomLogEventIndex.class);

		// A daemon timer does not keep the JVM alive; it drains the buffered custom log events
		// once per second, after a one-second delay.
		melnevoCustomLogCollector = new Timer("Melnevo Custom Log Collector", true);
		melnevoCustomLogCollector.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					debugLogEventIndex.addLoggingEvents(LoggingEventTransport
							.convertFromLog4j(MelnevoCustomLogAppender.getAndClearEvents()));
				} catch (StorageException e) {
					LOGGER.error("Unable to store debug events", e);
				}
			}
		}, TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(1));
	}

	/**
	 * Stops the worker cluster by interrupting all worker threads and {@link Thread#join()}-ing until all termination.
	 */
	public void stop() {
		LOGGER.info("Restart of worker cluster requested. Stopping...");
		stopDemons();
	}

	/** Whether all worker threads are currently stopped. */
	public boolean isStopped() {
		return workers.isEmpty();
	}

	/**
	 * Cleans and restarts the worker cluster. It is emptied and initialized with all worker threads where all are started
	 * again.
	 */
	public void start() {
		// Clearing first means a restart never keeps threads from the previous run in the list.
		LOGGER.info("Clearing all jobs and starting...");
		workers.clear();
		startDemons();
	}

	/** Interrupt and join all worker cluster daemon threads, including the {@link #workers}. */
	private void stopDemons() {
		// prepareExit is called on all threads before any is interrupted, so none runs a further
		// loop while others are being joined.
		List<ShutdownManagerAwareThread> threadsToStop = new ArrayList<>(workers);
		threadsToStop.add(heartbeatThread);
		threadsToStop.add(optionScheduledRunnersSchedulerThread);
		threadsToStop.forEach(ShutdownManagerAwareThread::prepareExit);

		for (Thread thread : threadsToStop) {
			try {
				thread.interrupt();
				// Joins one thread after another; an interrupt while waiting skips that thread's
				// remaining join and moves on to the next.
				thread.join();
			} catch (InterruptedException e) {/* ignore */}
		}
		// Emptying the list is what makes isStopped report true.
		workers.clear();

		// The timer is only assigned once demons have started, so stopping must follow a start.
		melnevoCustomLogCollector.cancel();
	}

	/**
	 * Get the data structures for job scheduling.
	 */
	public SchedulingData getSchedulingData() {
		return schedulingData;
	}

	@Override
	public String toString() {
		return "Worker cluster (queue size: " + schedulingData.getOverallJobQueueSize() + ")";
	}
}
