/*
 * Scheduled task that renders the current metrics in the Prometheus text format and posts them
 * over HTTP, with a bearer secret, to a URL taken from PrometheusPushMetricsOption. run reads the
 * triggering option and the global ServerOptionIndex, then hands both to the package-level
 * sendMetrics. That method picks the staging URL and secret only when a separate staging server is
 * enabled and shadow mode is on, and otherwise uses the production pair. The private overload
 * builds the HTTP client and performs the post. The instance name is static state shared by every
 * run and by option validation.
 */
package com.melnevo.index.monitoring.prometheus;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.option.OptionScheduledRunnable;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.rest.client.Retrofit;

import io.prometheus.metrics.expositionformats.ExpositionFormats;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Cron runnable for regularly uploading metrics.
 * <p>
 * Uses the production and staging URLs configured in {@link PrometheusPushMetricsOption} to get the URL to push to.
 */
public class PrometheusMetricsUploader extends OptionScheduledRunnable {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Stays null until setInstanceName is called, and is passed unchanged to the metrics writer on
	 * every push.
	 */
	private static String instanceName;

	/** Sets the instance name that is included in the exported metrics. */
	public static void setInstanceName(@Nullable String instanceName) {
		// A null argument is stored as an empty string, so later exports never receive null once
		// this has been called.
		PrometheusMetricsUploader.instanceName = StringUtils.emptyIfNull(instanceName);
	}

	@Override
	public void run() {
		try {
			PrometheusPushMetricsOption option = getTriggeringOption(PrometheusPushMetricsOption.class);
			ServerOptionIndex serverOptionIndex = getIndexLayer().openGlobalIndex(ServerOptionIndex.class);
			sendMetrics(option, serverOptionIndex);
		} catch (StorageException | ServiceCallException e) {
			LOGGER.error("Failed to upload monitoring data to prometheus.", e);
		}
	}

	/**
	 * Package-private so PrometheusPushMetricsOption.validate can do a real push with the option
	 * values being validated, before they are saved.
	 */
	static void sendMetrics(
			PrometheusPushMetricsOption option, ServerOptionIndex serverOptionIndex
	) throws ServiceCallException, StorageException {
		boolean shadowMode = ShadowModeOption.isShadowModeEnabled(serverOptionIndex);
		String metrics = PrometheusMetricsExportUtils.writePrometheusMetrics(
				ExpositionFormats.init().getPrometheusTextFormatWriter(), instanceName, serverOptionIndex);
		// Both conditions must hold for staging. With enableDifferentServerForStaging false and
		// shadow mode on, the production URL and secret are still used.
		if (option.enableDifferentServerForStaging && shadowMode) {
			sendMetrics(option.stagingUrl, option.pushSecretStaging, metrics);
		} else {
			sendMetrics(option.productionUrl, option.pushSecretProduction, metrics);
		}
	}

	/**
	 * The same URL is used to build the client and as the request target. The secret becomes a
	 * Bearer Authentication header.
	 */
	private static void sendMetrics(String url, String secret, String metrics) throws ServiceCallException {
		OkHttpClient client = Retrofit.builder(url)
				.withBearerAuthentication(secret)
				.withInteractionLogger(LOGGER)
				.buildOkHttpClient();

		// The response is opened only so try-with-resources closes it. Any IOException from the
		// call is wrapped in a ServiceCallException for the caller.
		try (Response ignored = client.newCall(new Request.Builder().url(url)
				.post(RequestBody.create(metrics, MediaType.parse(jakarta.ws.rs.core.MediaType.TEXT_PLAIN)))
				.build()).execute()) {
			LOGGER.info("Successfully pushed Prometheus metrics to webserver.");
		} catch (IOException e) {
			throw new ServiceCallException("Could not push Prometheus metrics to configured webserver.", e);
		}
	}
}
