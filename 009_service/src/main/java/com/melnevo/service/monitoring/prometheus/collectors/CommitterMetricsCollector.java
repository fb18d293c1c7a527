/*
 * Registers six gauges that count committers over windows from one day to one year. Each callback
 * reopens the global user-activity index at scrape time and reads the count for its period, so
 * nothing is cached between scrapes. Storage failures are logged through the base class helper,
 * and that gauge then reports no sample for the scrape. Registration happens in the constructor,
 * so the class relies on the once-only guard in registerAll to avoid registering these names a
 * second time.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.EUserActivityPeriods;
import com.melnevo.core.user.UserLastActivityIndex;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

public class CommitterMetricsCollector extends IndexCallbackMetricsProviderBase {

	public CommitterMetricsCollector(IndexLayer indexLayer) {
		super(indexLayer);

		GaugeWithCallback.builder().name("committers_last_day").help("Committers in the last day").callback(cb -> {
			// The integer count is cast because gauge samples are doubles.
			wrapInStorageExceptionLogger(cb, () -> (double) indexLayer.openGlobalIndex(UserLastActivityIndex.class).getNumberOfCommitters(EUserActivityPeriods.LAST_DAY));
		}).register();

		GaugeWithCallback.builder().name("committers_last_week").help("Committers in the last week").callback(cb -> {
			wrapInStorageExceptionLogger(cb, () -> (double) indexLayer.openGlobalIndex(UserLastActivityIndex.class).getNumberOfCommitters(EUserActivityPeriods.LAST_WEEK));
		}).register();

		GaugeWithCallback.builder().name("committers_last_month").help("Committers in the last month").callback(cb -> {
			wrapInStorageExceptionLogger(cb, () -> (double) indexLayer.openGlobalIndex(UserLastActivityIndex.class).getNumberOfCommitters(EUserActivityPeriods.LAST_MONTH));
		}).register();

		// The metric named "quarter" is backed by the 90-day period, not a calendar quarter.
		GaugeWithCallback.builder().name("committers_last_quarter").help("Committers in the last quarter").callback(cb -> {
			wrapInStorageExceptionLogger(cb, () -> (double) indexLayer.openGlobalIndex(UserLastActivityIndex.class).getNumberOfCommitters(EUserActivityPeriods.LAST_90DAYS));
		}).register();

		GaugeWithCallback.builder().name("committers_last_180_days").help("Committers in the last 180 days").callback(cb -> {
			wrapInStorageExceptionLogger(cb, () -> (double) indexLayer.openGlobalIndex(UserLastActivityIndex.class).getNumberOfCommitters(EUserActivityPeriods.LAST_180DAYS));
		}).register();

		GaugeWithCallback.builder().name("committers_last_year").help("Committers in the last year").callback(cb -> {
			wrapInStorageExceptionLogger(cb, () -> (double) indexLayer.openGlobalIndex(UserLastActivityIndex.class).getNumberOfCommitters(EUserActivityPeriods.LAST_YEAR));
		}).register();

	}

}
