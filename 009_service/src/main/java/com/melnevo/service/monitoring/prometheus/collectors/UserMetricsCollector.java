/*
 * Registers Prometheus gauges for user counts that are computed on each scrape. They report
 * enabled users from the global user index, licensed seats from the current license, and six
 * active-user counts over sliding windows from five minutes to 365 days. All six active-user
 * gauges share getActiveUsers, which reads every user's last-activity timestamps and leaves the
 * counting to UsageDataCollector.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.license.LicenseManager;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.usage_data.UsageDataCollector;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/** Measures users by registering collectors in the Prometheus CollectorRegistry. */
public class UserMetricsCollector extends IndexCallbackMetricsProviderBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor to register {@link GaugeWithCallback} instances because we want to report data whenever these metrics
	 * are scraped.
	 */
	public UserMetricsCollector(IndexLayer indexLayer) {
		super(indexLayer);
		GaugeWithCallback.builder().name("users_enabled")
				.help("Number of enabled users.")
				.callback(cb -> wrapInStorageExceptionLogger(cb, () -> (double) indexLayer.openGlobalIndex(UserIndex.class)
						.getEnabledUserCount()))
				.register();
		GaugeWithCallback.builder().name("users_licensed")
				.help("Number of licensed users.")
				.callback(cb -> wrapInStorageExceptionLogger(cb, () -> {
					// Without a license the gauge reports 0 instead of leaving the series empty.
					if (LicenseManager.getInstance().getLicense() != null) {
						return (double) LicenseManager.getInstance().getLicense().getNumUsers();
					}
					return 0.0;
				})).register();

		GaugeWithCallback.builder().name("users_active_last_5_minutes").help("Number of active users in the last 5 minutes")
				.callback(cb -> getActiveUsers(cb, Duration.ofMinutes(5))).register();
		GaugeWithCallback.builder().name("users_active_last_day").help("Number of active users in the last day")
				.callback(cb -> getActiveUsers(cb, Duration.ofDays(1))).register();
		// A month and a quarter are approximated as 30 and 90 days, and a year as 365 days.
		GaugeWithCallback.builder().name("users_active_last_month").help("Number of active users in the last month")
				.callback(cb -> getActiveUsers(cb, Duration.ofDays(30))).register();
		GaugeWithCallback.builder().name("users_active_last_quarter").help("Number of active users in the last quarter")
				.callback(cb -> getActiveUsers(cb, Duration.ofDays(90))).register();
		GaugeWithCallback.builder().name("users_active_last_180_days").help("Number of active users in the last 180 days")
				.callback(cb -> getActiveUsers(cb, Duration.ofDays(180))).register();
		GaugeWithCallback.builder().name("users_active_last_year").help("Number of active users in the last year")
				.callback(cb -> getActiveUsers(cb, Duration.ofDays(365))).register();
	}

	/**
	 * Each call reloads the full timestamp list, so each of the six gauges reads the index on its
	 * own during a scrape. A StorageException is logged, and that gauge then reports nothing for
	 * the scrape.
	 */
	private void getActiveUsers(GaugeWithCallback.Callback callback, Duration duration) {
		try {
			List<Long> lastActivityTimestamps = indexLayer.openGlobalIndex(UserLastActivityIndex.class)
					.getLastActivityTimestamps();
			callback.call(UsageDataCollector.calculateActiveUsers(duration, lastActivityTimestamps));
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve active users", e);
		}
	}

}
