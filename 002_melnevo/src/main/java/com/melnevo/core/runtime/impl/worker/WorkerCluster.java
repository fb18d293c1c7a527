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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoCustomLogAppender;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This class starts the worker cluster, i.e. the cluster status heartbeat thread and the actual worker threads.
 */
public class WorkerCluster extends IndexRunnableBase {

    /** The maximal time to wait between restarts. */
    @VisibleForTesting
    static final Duration MAX_RESTART_WAIT = DurationUtils.ONE_SECOND;

    /** The logger. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** The number of workers. */
    private final int numWorkers;

    /** The global instance configuration. */
    private final InstanceConfiguration instanceConfiguration;

    /** Pool of worker threads. */
    private final List<WorkerThread> workers = new ArrayList<>();

    /** Thread updating the {@link WorkerClusterStatus}. */
    private ClusterStatusThread heartbeatThread;

    /** Thread scheduling the option-scheduled runners. */
    private OptionScheduledRunnersSchedulerThread optionScheduledRunnersSchedulerThread;

    /** Timer to collect and persist MelnevoCustomLogs. */
    private Timer melnevoCustomLogCollector;

    /** Scheduling-related data shared with other components. */
    private SchedulingData schedulingData;

    /** An ID assigned to this worker cluster that should be unique throughout all processes in the team. */
    private final String processId;

    /**
     * CDI container that the demon start and every worker thread run inside, so injected beans
     * resolve against one shared scope.
     */
    private final ScopedSeContainer cdiContainer;

    /** Constructor. */
    public WorkerCluster(int numWorkers, InstanceConfiguration instanceConfiguration, String processId,
            ScopedSeContainer cdiContainer) {
        this.numWorkers = numWorkers;
        this.instanceConfiguration = instanceConfiguration;
        this.processId = processId;
        this.cdiContainer = cdiContainer;
    }

    @Override
    protected void startDemons() {
        // Demon startup runs inside the CDI container so that the objects created there can
        // resolve injected beans.
        cdiContainer.run(this::doStartDemons);
    }

    private void doStartDemons() {
        // One ID generator is shared by the scheduling data and all workers, so job and delta IDs
        // drawn from it stay unique across the cluster.
        DurableIdGenerator idGenerator = workerIndex.createJobAndDeltaIdGenerator();
        schedulingData = new SchedulingData(indexLayer, idGenerator, numWorkers);

        WorkerClusterStatus status = new WorkerClusterStatus(processId);

        // A failed heartbeat start is only logged; the workers still start, and heartbeatThread
        // may be left from an earlier start or null, which stopDemons then has to cope with.
        try {
            heartbeatThread = new ClusterStatusThread(status, indexLayer, schedulingData);
            heartbeatThread.start();
        } catch (StorageException e) {
            LOGGER.fatal("Failed to start heartbeat: " + e.getMessage(), e);
        }

        optionScheduledRunnersSchedulerThread = new OptionScheduledRunnersSchedulerThread(indexLayer);
        optionScheduledRunnersSchedulerThread.start();

        // Worker IDs are the process ID plus an index, e.g. process "p1" with 3 workers gives
        // "p1-0", "p1-1" and "p1-2".
        String workerIdPrefix = processId + "-";
        for (int i = 0; i < numWorkers; ++i) {
            // A worker whose construction fails is logged and skipped, so fewer than numWorkers
            // threads may run.
            try {
                WorkerThread worker =
                        new WorkerThread(workerIdPrefix + i, status, instanceConfiguration, indexLayer, lockProvider,
                                schedulingData, idGenerator, this::wakeUpIdleWorkers, cdiContainer
                        );
                workers.add(worker);
            } catch (StorageException e) {
                LOGGER.fatal("Failed to start worker: " + e.getMessage(), e);
            }
        }
        // Workers are started only after all are built and added, so wakeUpIdleWorkers sees the
        // full list once any worker can call it.
        workers.forEach(Thread::start);

        try {
            setUpCustomLogCollector();
        } catch (StorageException e) {
            LOGGER.fatal("Failed to start custom log collector", e);
        }
    }

    private void setUpCustomLogCollector() throws StorageException {
        CustomLogConfigurationIndex customLogConfigurationIndex =
                indexLayer.openGlobalIndex(CustomLogConfigurationIndex.class);
        // Stored custom log configuration is replayed before the collector starts, so collected
        // events follow the persisted settings.
        customLogConfigurationIndex.replayConfiguration();
        
        CustomLogEventIndex debugLogEventIndex = indexLayer.openGlobalIndex(CustomLogEventIndex.class);
        // Daemon timer, so it never keeps the JVM alive; it runs every second after a one second
        // delay.
        melnevoCustomLogCollector = new Timer("Melnevo Custom Log Collector", true);
        melnevoCustomLogCollector.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    debugLogEventIndex
                            .addLoggingEvents(LoggingEventTransport
                                    .convertFromLog4j(MelnevoCustomLogAppender.getAndClearEvents()));
                } catch (StorageException e) {
                    // A failed store is only logged; events already taken from the appender are
                    // not put back.
                    LOGGER.error("Unable to store debug events", e);
                }
            }
        }, TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(1));

    }

    /** Stops the worker cluster, i.e. all worker threads and the other demons. */
    public void stop() {
        LOGGER.info("Restart of worker cluster requested. Stopping...");
        stopDemons();
    }

    public boolean isStopped() {
        // The workers list is cleared on stop, so an empty list means stopped; it is also empty if
        // no worker could be built.
        return workers.isEmpty();
    }

    /** Clears the workers and starts the job threads etc. */
    public void start() {
        LOGGER.info("Clearing all jobs and starting...");
        // Clears workers left over from a previous run so the list never holds stale threads when
        // new ones are added.
        workers.clear();
        startDemons();
    }

    /**
     * Stops the worker threads, the heartbeat thread and the scheduler thread by interrupting and joining them, and
     * cancels the custom log collector.
     */
    private void stopDemons() {
        List<ShutdownManagerAwareThread> threadsToStop = new ArrayList<>(this.workers);
        threadsToStop.add(heartbeatThread);
        threadsToStop.add(optionScheduledRunnersSchedulerThread);

        // All threads are told to prepare to exit before any is interrupted, so none of them picks
        // up new work while the others are still being stopped.
        threadsToStop.forEach(ShutdownManagerAwareThread::prepareExit);

        for (Thread thread : threadsToStop) {
            try {
                thread.interrupt();
                // Join waits until the thread has finished; an interrupt of this thread skips only
                // the join of the current thread and stopping goes on with the rest.
                thread.join();
            } catch (InterruptedException e) {
                // Ignored, continue stopping the remaining threads.
            }
        }
        workers.clear();

        // Cancelled last; this throws if the collector was never created because its setup failed.
        melnevoCustomLogCollector.cancel();
    }

    /** Returns the scheduling data shared with other components. */
    public SchedulingData getSchedulingData() {
        return schedulingData;
    }

    /** Tries to interrupt workers that are waiting for the next job. */
    private void wakeUpIdleWorkers() {
        workers.forEach(WorkerThread::interruptIfPossible);
    }

    @Override
    public String toString() {
        // Throws if called before the first start, as schedulingData is only set there.
        return "Worker cluster (queue size: " + schedulingData.getOverallJobQueueSize() + ")";
    }
}
