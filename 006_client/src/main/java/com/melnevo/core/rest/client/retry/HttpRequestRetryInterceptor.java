/*
 * Retries an OkHttp request after an IOException that the policy marks as retryable, sleeping with
 * exponential backoff between attempts. intercept makes the first call. Only on a retryable
 * failure does retryRequestWithExponentialBackoff run up to getNumberOfRetries further calls, each
 * preceded by a capped sleep through the injected sleeper. A non-retryable exception at any point
 * is rethrown at once.
 */
package com.melnevo.core.rest.client.retry;

import java.io.IOException;
import java.time.Duration;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.date.DurationUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Used to tune our preset HTTP retry logic retry interceptor with our own logic.
 */
class HttpRequestRetryInterceptor implements Interceptor {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int EXPONENTIAL_BACKOFF_FACTOR = 2;

	/** We refuse to sleep for longer than this amount of time. */
	private static final Duration MAX_SLEEP_TIME = Duration.ofHours(6);

	private final HttpRequestRetryPolicy retryPolicy;

	private final ISleeper sleeper;

	HttpRequestRetryInterceptor(HttpRequestRetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
		// The production sleeper blocks the calling thread for the whole wait.
		this.sleeper = this::defaultSleep;
	}

	HttpRequestRetryInterceptor(HttpRequestRetryPolicy retryPolicy, ISleeper sleeper) {
		this.retryPolicy = retryPolicy;
		this.sleeper = sleeper;
	}

	@NonNull
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		try {
			return chain.proceed(request);
		} catch (IOException e) {
			// With zero retries configured, even a retryable exception is rethrown unchanged.
			if (retryPolicy.getNumberOfRetries() != 0 && retryPolicy.isExceptionToRetry(e)) {
				LOGGER.warn("API request {} suffered a connection failure. Will retry {} times.", request.url(),
						retryPolicy.getNumberOfRetries(), e);
				return retryRequestWithExponentialBackoff(chain, request);
			}
			throw e;
		}
	}

	private Response retryRequestWithExponentialBackoff(Chain chain,
			Request initialRequest) throws IOException {
		IOException lastCaughtException = null;
		for (int i = 0; i < retryPolicy.getNumberOfRetries(); i++) {
			// The delay doubles with each attempt: with a 1000 ms initial delay and three retries,
			// the waits are 1 s, 2 s and 4 s for i = 0, 1 and 2.
			Duration waitDuration = retryPolicy.getInitialDelay().multipliedBy((long) Math.pow(EXPONENTIAL_BACKOFF_FACTOR, i));
			// Caps the wait at six hours, so a large initial delay or many retries cannot produce
			// an unbounded sleep.
			if (waitDuration.compareTo(MAX_SLEEP_TIME) > 0) {
				LOGGER.warn("Refusing to sleep for " + DurationUtils.formatDurationHumanReadable(waitDuration)
						+ " which is longer than the maximum sleep time of "
						+ DurationUtils.formatDurationHumanReadable(MAX_SLEEP_TIME));
				waitDuration = MAX_SLEEP_TIME;
			}

			LOGGER.warn("Waiting for " + DurationUtils.formatDurationHumanReadable(
					waitDuration) + " before retrying request");

			sleeper.sleep(waitDuration);

			try {
				return chain.proceed(initialRequest);
			} catch (IOException e) {
				if (retryPolicy.isExceptionToRetry(e)) {
					lastCaughtException = e;
					LOGGER.warn(
							"API request {} suffered a connection failure (again) during retry #{}. Will retry {} more times.",
							initialRequest.url(), (i + 1), retryPolicy.getNumberOfRetries() - (i + 1), e);
				} else {
					throw e;
				}
			}
		}
		// Reached only when every retry failed with a retryable exception; the last of those
		// exceptions is kept as the cause.
		throw new IOException(
				"Connection problems even after retries: Failed to complete request " + initialRequest.url() +
						" even after " + retryPolicy.getNumberOfRetries() + " retries", lastCaughtException);
	}

	private void defaultSleep(Duration duration) {
		try {
			//noinspection BusyWait
			Thread.sleep(duration.toMillis());
		} catch (InterruptedException e) {
			// An interruption just ends the wait early, and the loop goes on to the next attempt.
			LOGGER.error("Retry thread was unexpectedly interrupted. Retrying early", e);
		}
	}

	/**
	 * Wrapper for Thread.sleep() to mock in unit tests.
	 */
	@FunctionalInterface
	@VisibleForTesting
	interface ISleeper {
		void sleep(Duration time);
	}
}
