/*
 * Reads worker cluster statuses from the global worker index and turns them into aggregate
 * numbers: total worker count, average load per worker, and per-thread runtime keyed by process id
 * and worker id. Each public method reads the statuses afresh, so a load and a count from separate
 * calls may come from different snapshots.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.worker.WorkerClusterStatus;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

public class HealthMetricsUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the average worker load, i.e. the summed load of all worker clusters divided by the total worker count
	 * (at least 1).
	 */
	public static double getWorkerLoad(IndexLayer indexLayer) throws StorageException {
		List<WorkerClusterStatus> statuses =
				indexLayer.openGlobalIndex(WorkerIndex.class).getWorkerClusterStatusAccess().listAll();
		int workerCount = getWorkerCount(indexLayer);
		double utilizationSum = statuses.stream().map(WorkerClusterStatus::getWorkerLoad)
				.reduce(Double::sum).orElse(0.);
		// Dividing by at least 1 avoids division by zero when there are no workers. For example,
		// loads 2.5 and 1.5 over clusters of 4 and 4 workers give 4.0 / 8 = 0.5, and no clusters
		// give 0 / 1 = 0.
		return utilizationSum / Math.max(1, workerCount);
	}

	public static int getWorkerCount(IndexLayer indexLayer) throws StorageException {
		List<WorkerClusterStatus> statuses =
				indexLayer.openGlobalIndex(WorkerIndex.class).getWorkerClusterStatusAccess().listAll();
		// An empty status list yields 0 through orElse.
		return statuses.stream().map(WorkerClusterStatus::getWorkerCount).reduce(Integer::sum).orElse(0);
	}

	public static TwoDimHashMap<String, String, Double> collectWorkerRuntime(IndexLayer indexLayer) {
		try {
			List<WorkerClusterStatus> workerClusterStatuses =
					indexLayer.openGlobalIndex(WorkerIndex.class).getWorkerClusterStatusAccess().listAll();
			return collectWorkerRuntimeByClusterStatuses(workerClusterStatuses);
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve worker runtime metrics.", e);
			return new TwoDimHashMap<>();
		}
	}

	private static TwoDimHashMap<String, String, Double> collectWorkerRuntimeByClusterStatuses(
			List<WorkerClusterStatus> workerClusterStatuses) {
		TwoDimHashMap<String, String, Double> result = new TwoDimHashMap<>();
		for (WorkerClusterStatus workerClusterStatus : workerClusterStatuses) {
			for (WorkerClusterStatus.WorkerThreadStatus workerThreadStatus : workerClusterStatus.getThreadStatuses()) {
				double runtime = getRuntime(workerThreadStatus);
				result.putValue(workerClusterStatus.getProcessId(), workerThreadStatus.getWorkerId(), runtime);
			}
		}
		return result;
	}

	private static double getRuntime(WorkerClusterStatus.WorkerThreadStatus workerThreadStatus) {
		double runtime = 0;
		// Idle threads report 0. Any other state reports whole seconds since the thread's start
		// timestamp, truncated, so 90,500 ms gives 90.
		if (workerThreadStatus.getRunState() != WorkerClusterStatus.WorkerThreadStatus.EWorkerThreadRunStatus.IDLE) {
			runtime = TimeUnit.MILLISECONDS
					.toSeconds(System.currentTimeMillis() - workerThreadStatus.getStartTimestamp());
		}
		return runtime;
	}
}
