/*
 * Registers a gauge for the days left until the license expires, read from the license manager
 * singleton on each scrape.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.license.License;
import com.melnevo.core.license.LicenseManager;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

public class LicenseMetricsCollector {

	public LicenseMetricsCollector() {
		GaugeWithCallback.builder()
				.name("license_days_left")
				.help("Number of days left until the license expires.")
				.callback(this::collectDaysLeft)
				.register();
	}

	private void collectDaysLeft(GaugeWithCallback.Callback callback) {
		License license = LicenseManager.getInstance()
				.getLicense();
		double daysLeft;
		// With no license loaded, the gauge reports 0 instead of leaving out the sample.
		if (license == null) {
			daysLeft = 0;
		} else {
			daysLeft = license.daysLeft();
		}
		callback.call(daysLeft);
	}

}
