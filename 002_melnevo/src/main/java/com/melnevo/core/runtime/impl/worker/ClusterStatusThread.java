/*
 * Publishes this node's worker cluster status as a heartbeat. Each loop() pass sleeps briefly,
 * then checks how long ago the status was last refreshed. If enough time has passed, it updates
 * two queue-size gauges, persists the status into the worker index and records performance
 * metrics. A report is due either once half of the worker index's node max age has elapsed, or
 * after 5 seconds when the scheduling data says progress reporting is needed. The
 * WorkerClusterStatus and SchedulingData objects are handed in by the constructor's caller and may
 * be shared with other code.
 */
package com.melnevo.core.runtime.impl.worker;

import com.google.common.base.Preconditions;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.impl.scheduling.SchedulingData;
import com.melnevo.core.shutdown.ShutdownManagerAwareThread;

import io.prometheus.metrics.core.datapoints.GaugeDataPoint;
import io.prometheus.metrics.core.metrics.Gauge;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * Thread that writes the {@link WorkerClusterStatus} periodically into the {@link WorkerIndex}.
 * <p>
 * Note that this thread writes a new status at least every half of {@link WorkerIndex#ONE_OF_MANY_NODES_MAX_AGE}.
 */
public class ClusterStatusThread extends ShutdownManagerAwareThread {

	/**
	 * Wait for a bit before checking whether the cluster status should be reported.
	 */
	private static final Duration AVAILABILITY_REPORTING_DELAY = Duration.ofMillis(200);

	/**
	 * Min delay for the instant-reporting (in case instant reporting is needed).
	 */
	private static final Duration MIN_REPORTING = Duration.ofSeconds(5);

	/**
	 * Amount of time between the reportings of the cluster status (regular reporting).
	 */
	private static final Duration REGULAR_REPORTING = Duration.ofMillis(WorkerIndex.ONE_OF_MANY_NODES_MAX_AGE.toMillis() / 2);

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Opened once in the constructor from the index layer. persistClusterStatus writes the
	 * heartbeat through it.
	 */
	private final WorkerIndex workerIndex;

	private final PerformanceMetricsIndex performanceMetricsIndex;

	private final WorkerClusterStatus clusterStatus;

	private final SchedulingData schedulingData;

	/**
	 * Both gauges are static and registered once when the class loads. Each instance sets the
	 * series labelled with its status's process id, so instances with distinct process ids in one
	 * JVM get separate series.
	 */
	private static final Gauge JOB_QUEUE_GAUGE = Gauge.builder()
			.name("job_queue_size_all")
			.labelNames("process")
			.help("Number of jobs in the job queue.")
			.register();

	private static final Gauge JOB_QUEUE_DELAYED_GAUGE = Gauge.builder()
			.name("job_queue_size_delayed")
			.labelNames("process")
			.help("Number of delayed jobs in the job queue.")
			.register();

	/**
	 * Constructor.
	 */
	public ClusterStatusThread(WorkerClusterStatus clusterStatus, IndexLayer indexLayer, SchedulingData schedulingData) throws StorageException {
		// All three arguments are null-checked before use. Both indexes are opened eagerly, so a
		// StorageException while opening aborts construction instead of surfacing later in the
		// loop.
		this.clusterStatus = Preconditions.checkNotNull(clusterStatus);
		this.schedulingData = Preconditions.checkNotNull(schedulingData);
		this.workerIndex = Preconditions.checkNotNull(indexLayer).openGlobalIndex(WorkerIndex.class);
		this.performanceMetricsIndex = Preconditions.checkNotNull(indexLayer).openGlobalIndex(PerformanceMetricsIndex.class);

		// The daemon flag means this thread alone does not keep the JVM alive. The priority is set
		// explicitly because a new thread otherwise inherits its creator's priority.
		setPriority(Thread.NORM_PRIORITY);
		setDaemon(true);
	}

	@Override
	protected void loop() {
		// The sleep paces the loop, so the elapsed-time checks run about five times per second
		// instead of spinning.
		ThreadUtils.sleep(ClusterStatusThread.AVAILABILITY_REPORTING_DELAY.toMillis());

		if (isInterrupted()) {
			return;
		}

		// Example: with progress reporting needed and the last refresh 6 s ago, the 5 s minimum
		// has passed and a report is written; at 3 s it is not. The regular check uses half of
		// ONE_OF_MANY_NODES_MAX_AGE, so a 60 s max age would force a report every 30 s even with
		// nothing pending.
		boolean instantReporting = schedulingData.isProgressReportingNeeded() && DurationUtils.hasElapsed(MIN_REPORTING, clusterStatus.getLastRefreshed()) ;
		boolean regularReporting = DurationUtils.hasElapsed(REGULAR_REPORTING, clusterStatus.getLastRefreshed());
		if (instantReporting || regularReporting) {
			reportClusterNodeAvailability();
		}
	}

	private void reportClusterNodeAvailability() {
		try {
			// The gauges are set before persistence, so they reflect the queue even if the write
			// below fails. The overall queue size is read again for the status, so the two values
			// can differ if the queue changes in between.
			JOB_QUEUE_GAUGE.labelValues(clusterStatus.getProcessId()).set(schedulingData.getOverallJobQueueSize());
			JOB_QUEUE_DELAYED_GAUGE.labelValues(clusterStatus.getProcessId()).set(schedulingData.getOverallDelayedJobQueueSize());

			clusterStatus.prepareDataForPersistence(schedulingData.getOverallJobQueueSize());
			workerIndex.getWorkerClusterStatusAccess().persistClusterStatus(clusterStatus);

			// Metrics are recorded only after the status was persisted. A StorageException from
			// any of these calls skips the remaining steps and is logged rather than thrown, so
			// the thread keeps running.
			performanceMetricsIndex.recordMetrics(System.currentTimeMillis(), clusterStatus, schedulingData.getCompletedRevisionSupport());
		} catch (StorageException storageException) {
			LOGGER.error("Error writing system state (heartbeat): " + storageException.getMessage(), storageException);
		}
	}

}
