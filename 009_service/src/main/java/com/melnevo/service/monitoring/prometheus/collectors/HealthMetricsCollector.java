/*
 * Registers three worker gauges (count, load ratio and per-worker runtime) whose callbacks query
 * the health utilities at scrape time, plus a version info metric whose label is set once at
 * construction. Storage failures while reading the count or load are logged through the base
 * helper, and the gauge then reports nothing for that scrape.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.system.health.HealthMetricsUtils;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.core.metrics.Info;
import io.prometheus.metrics.model.snapshots.Unit;

import java.util.Map;

import org.solmerio.lib.commons.collections.TwoDimHashMap;

public class HealthMetricsCollector extends IndexCallbackMetricsProviderBase {

	public HealthMetricsCollector(IndexLayer indexLayer) {
		super(indexLayer);

		GaugeWithCallback.builder().name("workers").help("Number of workers.").callback(cb -> {
			wrapInStorageExceptionLogger(cb, () -> (double) HealthMetricsUtils.getWorkerCount(indexLayer));
		}).register();

		GaugeWithCallback.builder().name("workers_load_ratio").help("Worker load in percent.").unit(Unit.RATIO).callback(cb -> {
			wrapInStorageExceptionLogger(cb, () -> HealthMetricsUtils.getWorkerLoad(indexLayer));
		}).register();

		// Each process/worker pair becomes one sample, labeled in that order. The runtime map is
		// rebuilt on every scrape, so workers that disappear stop being reported.
		GaugeWithCallback.builder().name("worker_runtime_seconds").help("Runtime of workers in seconds").labelNames(new String[]{"process_id", "worker_id"}).unit(Unit.SECONDS).callback(cb -> {
			TwoDimHashMap<String, String, Double> runtimes = HealthMetricsUtils.collectWorkerRuntime(indexLayer);

			for (String processId : runtimes.getFirstKeys()) {
				for (Map.Entry<String, Double> runtimePerWorkerId : runtimes.getSecondMap(processId).entrySet()) {
					cb.call(runtimePerWorkerId.getValue(), processId, runtimePerWorkerId.getKey());
				}
			}
		}).register();

		// The version is registered as an 'info' type metric with the version as label.
		Info.builder().
				name("version")
				.help("Version of Melnevo.")
				.labelNames("version")
				.register()
				.setLabelValues(String.valueOf(EMelnevoVersion.CURRENT_VERSION));

	}

}
