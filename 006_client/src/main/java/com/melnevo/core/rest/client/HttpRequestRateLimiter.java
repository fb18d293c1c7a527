package com.melnevo.core.rest.client;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.waiting.WaitUtil;
import org.jspecify.annotations.NonNull;

/**
 * Delays requests to a REST endpoint that signals rate limiting and retries them.
 * <p>
 * In detail, the Interceptor will apply an exponential backoff, to enforce the same endpoint is not accessed too
 * often.
 */
public class HttpRequestRateLimiter implements Interceptor {

	private static final String RETRY_AFTER_HEADER_NAME = "Retry-After";

	/** The time after which we will stop trying to establish a connection. */
	private static final long TIMEOUT_MINUTES = 10;

	/** Maximum time between two retries. */
	private static final Duration MAX_RETRY_DELAY = Duration.ofMinutes(5);

	/** HTTP status code for too many requests. */
	private static final int STATUS_CODE_TOO_MANY_REQUESTS = 429;

	/** HTTP status code for service unavailable. */
	private static final int STATUS_CODE_SERVICE_UNAVAILABLE = 503;

	/**
	 * The initial delay before which the next request will be triggered after the first request was blocked.
	 */
	private final Duration initialRetryDelay;

	/**
	 * Remembers the last retry delay.
	 */
	private Duration lastRetryDelay;

	/** Remembers the time after which making a request to this REST endpoint is allowed. */
	private LocalDateTime nextCallAllowed = LocalDateTime.MIN;

	/**
	 * Since requests are executed in parallel, we synchronize several writing operations.
	 */
	private final Object lock = new Object();

	public HttpRequestRateLimiter() {
		this(Duration.ofSeconds(5));
	}

	/**
	 * Constructor to set initial delay.
	 */
	protected HttpRequestRateLimiter(Duration initialRetryDelay) {
		this.initialRetryDelay = initialRetryDelay;
		this.lastRetryDelay = initialRetryDelay;
	}

	@Override
	public @NonNull Response intercept(Interceptor.@NonNull Chain chain) throws IOException {
		try {
			return executeCallWithExponentialBackoff(chain);
		} catch (InterruptedException e) {
			throw new IOException(
					"Interrupted during rate-limited request " + chain.request().url() + ".", e);
		}
	}

	/**
	 * Executes the request. Requests rejected with a 503 or 429 Http Status are retried with an exponential retry
	 * back-off.
	 */
	private Response executeCallWithExponentialBackoff(Chain chain) throws IOException, InterruptedException {
		// The ten-minute limit counts from the first attempt and includes all waiting. It is
		// checked only after a rate-limited response.
		LocalDateTime timeout = LocalDateTime.now().plusMinutes(TIMEOUT_MINUTES);

		while (true) {
			waitUntilNextCallIsAllowed();
			Response httpResponse = chain.proceed(chain.request());

			Optional<String> retryAfter = getRetryAfterHeaderValue(httpResponse);
			if (!isRequestRateLimited(httpResponse)) {

				// if the rate limiting did not take effect, we have to update the retry parameters when we find a
				// Retry-After header. If we find it, we respect it for the next call.
				if (retryAfter.isPresent()) {
					// A successful response that carries Retry-After still pushes back
					// nextCallAllowed, which also holds back calls on other threads.
					updateRetryParameters(getRetryDelay(httpResponse, lastRetryDelay));
					return httpResponse;
				}
				// no retry-after header and no rate limiting occurred, we can execute regularly again
				resetRetryDelay();
				return httpResponse;
			}
			// lastRetryDelay is read here without the lock. A concurrent update may be missed,
			// which only shifts the backoff.
			updateRetryParameters(getRetryDelay(httpResponse, lastRetryDelay));
			if (httpResponse.body() != null) {
				// we don't need these resources later on, so we can free them.
				httpResponse.close();
			}
			// When the timeout has not been reached yet, the loop continues, and the next pass
			// waits for the updated nextCallAllowed first.
			if (LocalDateTime.now().isBefore(timeout)) {
				continue;
			}
			throw new IOException("Timeout after waiting for access to rate limited resource "
					+ chain.request().url().host() + " for " + TIMEOUT_MINUTES + " minutes.");
		}
	}

	/**
	 * Returns whether the response signals that the request was rate limited.
	 */
	protected boolean isRequestRateLimited(Response httpResponse) {
		int statusCode = httpResponse.code();
		return statusCode == STATUS_CODE_TOO_MANY_REQUESTS
				|| statusCode == STATUS_CODE_SERVICE_UNAVAILABLE;
	}

	/**
	 * Returns the retry delay found in the Retry-After HTTP header or an empty optional if there is no such header
	 */
	protected Optional<Duration> getRetryDelayFromHeaders(Response httpResponse) {
		Optional<String> retryAfter = getRetryAfterHeaderValue(httpResponse);
		return retryAfter.map(this::parseRetryDelayHeaderValue);
	}

	/**
	 * Allows to adapt the parsing of the {@code Retry-After} Header. Returns the initial delay if we received invalid
	 * data.
	 */
	protected Duration parseRetryDelayHeaderValue(String retryAfter) {
		try {
			// 1. check whether this contains a delay in seconds
			long delayInSeconds = Long.parseLong(retryAfter);
			// Zero and negative values fall through to initialRetryDelay at the end of the method.
			// Positive values are capped at five minutes, so "600" gives five minutes.
			if (delayInSeconds > 0) {
				Duration retryDelay = Duration.ofSeconds(delayInSeconds);
				return DurationUtils.getSmallerDuration(retryDelay, MAX_RETRY_DELAY);
			}
		} catch (NumberFormatException e) {
			try {
				// 2. check if this is a date when to retry, in RFC 1123 format
				ZonedDateTime httpDate = ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME);
				ZonedDateTime now = ZonedDateTime.now();
				if (httpDate.isAfter(now)) {
					Duration retryDelay = Duration.between(now, httpDate);
					return DurationUtils.getSmallerDuration(retryDelay, MAX_RETRY_DELAY);
				}
			} catch (DateTimeParseException ex) {
				// In case of parsing errors we return the initial retry delay
				return initialRetryDelay;
			}
		}
		return initialRetryDelay;
	}

	protected static Optional<String> getRetryAfterHeaderValue(Response httpResponse) {
		return getHeaderValue(httpResponse, RETRY_AFTER_HEADER_NAME);
	}

	protected static Optional<String> getHeaderValue(Response httpResponse, String headerName) {
		// Only the first Retry-After value is used when several are present.
		return httpResponse.headers().values(headerName).stream().findFirst();
	}

	/**
	 * Resets retry delay after a successful request.
	 */
	private void resetRetryDelay() {
		synchronized (lock) {
			lastRetryDelay = initialRetryDelay;
		}
	}

	/**
	 * Updates the next time a call is allowed and the current retry delay. We have to update the next retry if and only
	 * if the local retry is after the next call allowed as only the latest retry should be considered.
	 */
	private void updateRetryParameters(Duration retryDelay) {
		synchronized (lock) {
			// Only a later deadline replaces the stored one. A shorter delay computed by a
			// parallel thread cannot shorten an existing wait.
			LocalDateTime localThreadNextCallAllowed = LocalDateTime.now().plus(retryDelay);
			if (localThreadNextCallAllowed.isAfter(nextCallAllowed)) {
				lastRetryDelay = retryDelay;
				nextCallAllowed = localThreadNextCallAllowed;
			}
		}
	}

	/**
	 * Waits until a new call to the REST endpoint is allowed.
	 */
	private void waitUntilNextCallIsAllowed() {
		// The loop checks again after each wait because another thread may push nextCallAllowed
		// further back meanwhile. The field is read without the lock.
		while (LocalDateTime.now().isBefore(nextCallAllowed)) {
			WaitUtil.until(nextCallAllowed);
		}
	}

	/**
	 * Returns the value from the Retry-After Header or if that is not possible takes the retry delay from past requests
	 * and adds it again with some random jitter, capped at the maximum retry delay.
	 */
	private Duration getRetryDelay(Response httpResponse, Duration lastRetryDelay) {
		Optional<Duration> duration = getRetryDelayFromHeaders(httpResponse);
		if (duration.isPresent()) {
			return duration.get();
		}
		// Without a header, the new delay is the old delay plus the old delay times 0.7 to 1.3, so
		// it grows about 1.7 to 2.3 times. For example, 5 s becomes 8 to 11 s.
		long nextRetryDelay = lastRetryDelay.toSeconds() + withRandomJitter(lastRetryDelay.toSeconds());
		// Capping at five minutes keeps the doubling from growing without bound.
		return DurationUtils.getSmallerDuration(Duration.ofSeconds(nextRetryDelay), MAX_RETRY_DELAY);
	}

	/**
	 * Calculates the retry delay multiplied by something from 0.7 to 1.3.
	 */
	private static long withRandomJitter(long retryDelayMillis) {
		// Gives a uniform factor in the range [0.7, 1.3). The callers pass seconds, not
		// milliseconds.
		double randomJitter = 0.7 + (Math.random() * (1.3 - 0.7));
		return (long) (retryDelayMillis * randomJitter);
	}
}
