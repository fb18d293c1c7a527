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
 * Thread that periodically reports the cluster node status to the persistence layer.
 */
public class ClusterStatusThread extends ShutdownManagerAwareThread {

	/** Reports delayed for this duration will be written after finishing or pausing jobs */
	private static final Duration AVAILABILITY_REPORTING_DELAY = Duration.ofMillis(200);

	/** The minimum reporting for progress to be considered in reporting */
	private static final Duration MIN_REPORTING = Duration.ofSeconds(5);

	/** Node availability is reported at least this often (also while idle) */
	private static final Duration REGULAR_REPORTING =
			Duration.ofMillis(WorkerIndex.ONE_OF_MANY_NODES_MAX_AGE.toMillis() / 2);

	private static final Logger LOGGER = LogManager.getLogger();

	/** Holds the status data */
	private final WorkerIndex workerIndex;

	/** Index to report metrics to */
	private final PerformanceMetricsIndex performanceMetricsIndex;

	/** Cluster status for the node */
	private final WorkerClusterStatus clusterStatus;

	/** Scheduling data of this node */
	private final SchedulingData schedulingData;

	public ClusterStatusThread(WorkerClusterStatus clusterStatus, IndexLayer indexLayer,
							   SchedulingData schedulingData) throws StorageException {
		this.clusterStatus = Preconditions.checkNotNull(clusterStatus);
		this.schedulingData = Preconditions.checkNotNull(schedulingData);
		workerIndex = Preconditions.checkNotNull(indexLayer).openGlobalIndex(WorkerIndex.class);
		performanceMetricsIndex = Preconditions.checkNotNull(indexLayer).openGlobalIndex(PerformanceMetricsIndex.class);
		// As a daemon thread it does not keep the JVM alive during shutdown.
		setPriority(Thread.NORM_PRIORITY);
		setDaemon(true);
	}

	/** Report the job queue-size */
	private static final Gauge JOB_QUEUE_GAUGE =
			Gauge.builder().name("job_queue_size_all").labelNames("process").help("Number of jobs in the job queue.")
					.register();

	/** Report the number of delayed jobs */
	private static final Gauge JOB_QUEUE_DELAYED_GAUGE =
			Gauge.builder().name("job_queue_size_delayed").labelNames("process")
					.help("Number of delayed jobs in the job queue.").register();

	@Override
	protected void loop() {
		// Sleeping first spaces out the checks, so the status is written at most about every 200
		// ms even when progress reporting is requested on every pass.
		ThreadUtils.sleep(AVAILABILITY_REPORTING_DELAY.toMillis());
		// stop immediately on interrupted status to be ready to shutdown
		if (isInterrupted()) {
			return;
		}

		// Progress-driven reporting is throttled to at most once per MIN_REPORTING (5 s) since the
		// last refresh, so a busy node does not write its status on every loop.
		boolean instantReporting =
				schedulingData.isProgressReportingNeeded() && DurationUtils.elapsed(MIN_REPORTING,
						clusterStatus.getLastRefreshed());
		// Even when idle, the status is written at least every REGULAR_REPORTING, which is half of
		// ONE_OF_MANY_NODES_MAX_AGE, so a fresh entry always lands before the previous one
		// expires.
		boolean regularReporting = DurationUtils.elapsed(REGULAR_REPORTING, clusterStatus.getLastRefreshed());

		if (instantReporting || regularReporting) {
			reportClusterNodeAvailability();
		}
	}

	/**
	 * Reports the availability of this cluster node to the cluster state index to allow other nodes to balance work
	 * and/or start rollbacks after node failure.
	 */
	private void reportClusterNodeAvailability() {
		try {
			JOB_QUEUE_GAUGE.labelValues(clusterStatus.getProcessId()).set(schedulingData.getOverallJobQueueSize());
			JOB_QUEUE_DELAYED_GAUGE.labelValues(clusterStatus.getProcessId()).set(schedulingData.getOverallDelayedJobQueueSize());

			// Must run before persisting, since it readies the status object that is written next.
			clusterStatus.prepareDataForPersistence(schedulingData.getOverallJobQueueSize());

			workerIndex.getWorkerClusterStatusAccess().persistClusterStatus(clusterStatus);

			performanceMetricsIndex.recordMetrics(System.currentTimeMillis(), clusterStatus,
					schedulingData.getCompletedRevisionSupport());
		} catch (StorageException storageException) {
			// Storage failures are only logged so the thread keeps running and retries on the next
			// due report.
			LOGGER.error("Error writing system state (heartbeat): " + storageException.getMessage(), storageException);
		}
	}

}
