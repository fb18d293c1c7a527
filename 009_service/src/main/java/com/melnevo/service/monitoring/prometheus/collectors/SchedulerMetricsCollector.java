/*
 * Publishes the scheduler's current mode as a Prometheus gauge that is read fresh on every scrape.
 * The constructor registers the gauge once, and on each scrape collectSchedulerState opens the
 * global worker index, reads its scheduling filter and reports the mode as an enum ordinal. The
 * help text carries the mapping from ordinal to mode name.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;
import com.melnevo.service.monitoring.prometheus.PrometheusMetricsUtils;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/** Reports the state of the scheduler as a Prometheus metric. */
public class SchedulerMetricsCollector extends IndexCallbackMetricsProviderBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor to register {@link GaugeWithCallback} because we want to report data whenever this metric is
	 * scraped.
	 */
	public SchedulerMetricsCollector(IndexLayer indexLayer) {
		super(indexLayer);
		GaugeWithCallback.builder()
				.name("scheduler_state")
				.help("The state of the scheduler. " + PrometheusMetricsUtils.createCommentForEnumConversion(
						ProjectSchedulingFilter.ESchedulingMode.class))
				.callback(this::collectSchedulerState).register();
	}

	/**
	 * If opening the index throws StorageException, the error is logged and no value is reported
	 * for that scrape.
	 */
	private void collectSchedulerState(GaugeWithCallback.Callback cb) {
		try {
			WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
			ProjectSchedulingFilter projectSchedulingFilter = workerIndex.getSchedulingFilterAccess().get();
			ProjectSchedulingFilter.ESchedulingMode schedulingMode = projectSchedulingFilter.getSchedulingMode();
			// The ordinal follows the declaration order of ESchedulingMode, so reordering its
			// constants changes the numbers that earlier scrapes recorded.
			cb.call(schedulingMode.ordinal());
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve job size.", e);
		}
	}

}
