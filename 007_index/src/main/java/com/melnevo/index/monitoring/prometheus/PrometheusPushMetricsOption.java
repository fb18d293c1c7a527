/*
 * Server-level option that says whether to push metrics, on which cron schedule, and to which
 * production URL with which secret. It also holds an optional staging URL and secret that are used
 * while the instance is in shadow mode. Fields are serialized under their JsonProperty names and
 * described to the options UI through annotations. The ScheduleOption annotation ties
 * transmissionSchedule to PrometheusMetricsUploader, and pushPrometheusMetrics switches that
 * schedule on. validate checks the required values in a fixed order and then performs a live push
 * through PrometheusMetricsUploader.sendMetrics, so an enabled option is accepted only if that
 * push does not fail. It returns null on success or the message for the first problem found.
 */
package com.melnevo.index.monitoring.prometheus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contains configuration on how to push Prometheus metrics to a web server. */
@ExportToTypeScript
@Option(id = PrometheusPushMetricsOption.OPTION_ID, name = PrometheusPushMetricsOption.OPTION_NAME, type = EOptionType.SERVER, category =
		EOptionCategory.MONITORING, orderingHint = 200)
@IndexValueClass(containedInBackup = true)
public class PrometheusPushMetricsOption implements IOption {

	private static final long serialVersionUID = 1;

	public static final String OPTION_ID = "prometheus-push-metrics";

	public static final String OPTION_NAME = "Push Prometheus Metrics";

	/**
	 * The text constants below are used inside annotations, so they must stay compile-time
	 * constants.
	 */
	private static final String PROMETHEUS_PUSH_SECRET_PRODUCTION_OPTION_NAME =
			"Secret used when transmitting metrics to the configured production endpoint. "
					+ "The secret will be used in a Bearer Authentication header.";
	private static final String PROMETHEUS_PUSH_SECRET_STAGING_OPTION_NAME =
			"Secret used when transmitting metrics to the configured staging endpoint. "
					+ "The secret will be used in a Bearer Authentication header.";
	private static final String PROMETHEUS_PUSH_SCHEDULE_OPTION_NAME =
			"How often to transmit updates if the option above is enabled. Usually a low value like once per minute.";
	private static final String PROMETHEUS_PUSH_URL_PRODUCTION_OPTION_DESCRIPTION =
			"URL of the webserver to which to send metrics when this Melnevo instance *is not* in shadow mode.";
	private static final String PROMETHEUS_PUSH_URL_STAGING_OPTION_DESCRIPTION =
			"URL of the webserver to which to send metrics when this Melnevo instance *is* in shadow mode.";
	private static final String PROMETHEUS_PUSH_METRICS_OPTION_DESCRIPTION =
			"This requires an outbound connection to the configured URL. " +
					"Administrators might find this helpful to configure monitoring in cases where Prometheus can not reach Melnevo.";

	/**
	 * The dependentOptions strings match the JsonProperty names of the fields below. They must be
	 * kept in step if a property is renamed.
	 */
	@JsonProperty("pushPrometheusMetrics")
	@OptionFieldDescription(name = "Regularly transmit Prometheus metrics to a webserver",
			description = PROMETHEUS_PUSH_METRICS_OPTION_DESCRIPTION,
			dependentOptions = {
					"pushSecretProduction",
					"transmissionSchedule",
					"productionUrl",
					"enableDifferentServerForStaging"
			})
	public boolean pushPrometheusMetrics = false;

	/**
	 * The default five-field cron expression fires every minute. The schedule only runs while
	 * pushPrometheusMetrics is true.
	 */
	@JsonProperty("transmissionSchedule")
	@OptionFieldDescription(name = PROMETHEUS_PUSH_SCHEDULE_OPTION_NAME)
	@ScheduleOption(runnableClass = PrometheusMetricsUploader.class, enablementOption = "pushPrometheusMetrics")
	public String transmissionSchedule = "* * * * *";

	/**
	 * Null by default. validate rejects an empty value only when pushing is enabled.
	 */
	@JsonProperty("productionUrl")
	@OptionFieldDescription(
			name = "URL for production metrics",
			description = PROMETHEUS_PUSH_URL_PRODUCTION_OPTION_DESCRIPTION)
	public String productionUrl = null;

	/**
	 * Sent by the uploader as the Bearer token for production pushes.
	 */
	@JsonProperty("pushSecretProduction")
	@OptionFieldDescription(name = PROMETHEUS_PUSH_SECRET_PRODUCTION_OPTION_NAME)
	@PasswordOption
	public String pushSecretProduction = null;

	/**
	 * Reuses the general push description. Its dependent options are the staging URL and secret.
	 */
	@JsonProperty("enableDifferentServerForStaging")
	@OptionFieldDescription(name = "Send monitoring data to different webserver " +
			"if this Melnevo instance is in shadow mode.",
			description = PROMETHEUS_PUSH_METRICS_OPTION_DESCRIPTION,
			dependentOptions = {
					"pushSecretStaging",
					"stagingUrl"
			})
	public boolean enableDifferentServerForStaging = false;

	/**
	 * Used only when enableDifferentServerForStaging is true and the instance is in shadow mode.
	 */
	@JsonProperty("stagingUrl")
	@OptionFieldDescription(name = "URL for staging metrics",
			description = PROMETHEUS_PUSH_URL_STAGING_OPTION_DESCRIPTION)
	public String stagingUrl = null;

	/**
	 * Sent as the Bearer token for staging pushes.
	 */
	@JsonProperty("pushSecretStaging")
	@OptionFieldDescription(name = PROMETHEUS_PUSH_SECRET_STAGING_OPTION_NAME)
	@PasswordOption
	public String pushSecretStaging = null;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// A disabled option is always accepted, whatever the other fields hold.
		if (!pushPrometheusMetrics) {
			return null;
		}

		// Only emptiness is checked here, not whether the text is a valid cron expression.
		if (StringUtils.isEmpty(transmissionSchedule)) {
			return "Please enter a valid cron expression as transmission schedule.";
		}

		if (StringUtils.isEmpty(productionUrl)) {
			return "Please enter a valid URL to push metrics to.";
		}

		// Pushes the real current metrics with this unsaved configuration. A StorageException from
		// opening the index propagates out of validate instead of becoming a message.
		try {
			PrometheusMetricsUploader.sendMetrics(this, storageInfo.getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class));
		} catch (ServiceCallException e) {
			// Only a ServiceCallException, such as an IO error during the push, is turned into
			// this message.
			return "Could not send metrics to the configured URL. Are URL and secret correct?";
		}

		// The staging URL is only required when the separate staging server is enabled.
		if (!enableDifferentServerForStaging) {
			return null;
		}

		if (StringUtils.isEmpty(stagingUrl)) {
			return "Please enter a valid URL to push metrics of staging instances to.";
		}

		return null;
	}
}
