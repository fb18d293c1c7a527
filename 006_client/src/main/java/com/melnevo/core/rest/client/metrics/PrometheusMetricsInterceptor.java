/*
 * Counts each outgoing OkHttp request in a Prometheus counter labelled by target and outcome. The
 * target is the request host, unless a regex from a JVM property extracts a different value from
 * the full URL.
 */
package com.melnevo.core.rest.client.metrics;

import io.prometheus.metrics.core.datapoints.CounterDataPoint;
import io.prometheus.metrics.core.metrics.Counter;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * This interceptor is used to collect metrics about the outgoing requests.
 */
public class PrometheusMetricsInterceptor implements Interceptor {

	private static final Counter OUTGOING_REQUESTS_COUNTER = Counter.builder().labelNames("request_url", "status").help(
			"Number of outgoing requests per request URL target. By default, the URL only reflects the hostname to keep dimensions of this metric small. Can be adjusted using a JVM flag.")
			.name("outgoing_rest_requests").register();

	/**
	 * An empty property value keeps the host as the label. The pattern is compiled once, when the
	 * class loads.
	 */
	private static final String URL_REGEX = System.getProperty("com.melnevo.rest.prometheus-url-matcher", "");
	private static final Pattern URL_MATCHER = Pattern.compile(URL_REGEX);

	@NonNull
	@Override
	public Response intercept(Chain chain) throws IOException {
		String requestUrl = chain.request().url().host();

		if (!StringUtils.isEmpty(URL_REGEX)) {
			Matcher matcher = URL_MATCHER.matcher(chain.request().url().toString());
			// The whole URL must match and the pattern must have exactly one capturing group;
			// otherwise the host label is kept.
			if (matcher.matches() && matcher.groupCount() == 1) {
				requestUrl = matcher.group(1);
			}
		}

		String status = "";
		try {
			Response response = chain.proceed(chain.request());

			status = String.valueOf(response.code());
			return response;
		} catch (Throwable e) {
			status = "ERROR";
			throw e;
		} finally {
			OUTGOING_REQUESTS_COUNTER.labelValues(requestUrl, status).inc();
		}
	}
}
