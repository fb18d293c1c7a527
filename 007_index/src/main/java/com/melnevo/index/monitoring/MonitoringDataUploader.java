/*
 * Runs as a scheduled job that gathers a few server health metrics and uploads them as JSON with a
 * checksum. Each run first checks the monitoring-upload feature toggle and the shadow-mode option,
 * and stops early if either rules out sending. Otherwise buildMonitoringInfoJson fills a
 * MonitoringInfo with three kinds of metric: available RAM, usable disk space for each
 * health-check path, and how long the oldest worker thread has been running. Failures while
 * reading RAM or disk are logged per metric and do not stop the rest of the report.
 */
package com.melnevo.index.monitoring;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.OptionScheduledRunnable;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.runtime.impl.worker.WorkerClusterStatus;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;
import com.melnevo.index.system_info.ESystemHealthCheck;
import com.melnevo.index.system_info.SystemLoadFragment;
import com.melnevo.index.usage_data.InstanceInformationCollectionUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import oshi.SystemInfo;

/** Runnable for uploading monitoring data to the monitoring server */
public class MonitoringDataUploader extends OptionScheduledRunnable {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String TARGET_URL = "https://monitoring.vendor.example/";

	@Override
	public void run() {
		// The toggle is checked again on every run. When it is off, the run logs a warning and
		// neither collects nor sends anything.
		if (!EFeatureToggle.ENABLE_MONITORING_UPLOAD.isEnabled()) {
			LOGGER.warn("Attempting to run monitoring upload although feature is disabled!");
			return;
		}

		try {
			IndexLayer indexLayer = getIndexLayer();
			GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

			// This check comes before any metric is gathered, so a shadow instance does no
			// collection work at all.
			if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
				// Shadow instances should not send monitoring data
				return;
			}

			String monitoringInfoJson = buildMonitoringInfoJson(indexLayer);
			InstanceInformationCollectionUtils.sendJsonData(monitoringInfoJson, "monitoring", TARGET_URL);
		} catch (StorageException e) {
			// Only storage failures from opening indexes or reading options are caught here. They
			// end this run after logging instead of propagating out of run().
			LOGGER.error("Failed to upload monitoring data", e);
		}
	}

	/** Builds the json string for the monitoring report */
	public static String buildMonitoringInfoJson(IndexLayer indexLayer) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

		String instanceId = InstanceIdOption.getId(optionIndex);
		MonitoringInfo monitoringInfo = new MonitoringInfo(instanceId);
		insertMonitoringMetrics(monitoringInfo, indexLayer);
		// Serialization must happen first, because the checksum is inserted into the
		// already-serialized text, where MonitoringInfo's placeholder field holds its spot.
		return InstanceInformationCollectionUtils.insertCheckSum(JsonUtils.serializeToJSON(monitoringInfo));
	}

	private static void insertMonitoringMetrics(MonitoringInfo monitoringInfo, IndexLayer indexLayer)
			throws StorageException {
		// Each helper adds its own keys. RAM and disk errors are caught inside their helpers, so
		// they cannot prevent the job-duration metric from being added.
		insertFreeRam(monitoringInfo);
		insertAvailableDiskSpace(monitoringInfo, indexLayer);
		insertJobDuration(monitoringInfo, indexLayer);
	}

	private static void insertFreeRam(MonitoringInfo info) {
		try {
			// A new SystemInfo is created on each call. Throwable, including Errors from system
			// probing, is caught so that only this one metric is lost.
			info.addMetric("ram.available-mb", SystemLoadFragment.getRamAvailableMB(new SystemInfo()));
		} catch (Throwable t) {
			LOGGER.error("Failed to collect available RAM information: " + t.getMessage(), t);
		}
	}

	private static void insertAvailableDiskSpace(MonitoringInfo info, IndexLayer indexLayer) throws StorageException {
		ESystemHealthCheck.getPathsToCheck(indexLayer).forEach((pathName, path) -> {
			try {
				// A path is skipped silently if it does not exist or its resolved real path does
				// not. Each remaining path yields a key such as disk.<name>.available-gb. The
				// usable bytes are divided by 1073741824 (1024^3), so 5368709120 bytes gives 5.0.
				if (Files.exists(path) && Files.exists(path.toRealPath())) {
					//noinspection ConstantConditions
					info.addMetric("disk." + pathName + ".available-gb",
							Files.getFileStore(path.toRealPath()).getUsableSpace() / 1073741824d);
				}
			} catch (IOException e) {
				// An IOException on one path skips only that path; the other paths are still
				// reported.
				LOGGER.error("Skipped data collection for path: " + path + ": " + e.getMessage(), e);
			}
		});
	}

	private static void insertJobDuration(MonitoringInfo monitoringInfo, IndexLayer indexLayer)
			throws StorageException {
		// Starting at Long.MAX_VALUE ensures the first thread start timestamp always wins the min.
		long earliestStart = Long.MAX_VALUE;
		WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		List<WorkerClusterStatus> workerClusterStatuses = workerIndex.getWorkerClusterStatusAccess().listAll();
		for (WorkerClusterStatus workerStatus : workerClusterStatuses) {
			for (WorkerClusterStatus.WorkerThreadStatus workerThreadStatus : workerStatus.getThreadStatuses()) {
				earliestStart = Math.min(earliestStart, workerThreadStatus.getStartTimestamp());
			}
		}
		// Time since the earliest start across all worker threads, in seconds: a start 90000 ms
		// ago gives 90.0. With no threads, earliestStart stays MAX_VALUE, the difference is
		// negative, and max clamps the result to 0.0.
		double jobDuration = Math.max(0, System.currentTimeMillis() - earliestStart) / 1000d;
		monitoringInfo.addMetric("job.max-duration-seconds", jobDuration);
	}
}
