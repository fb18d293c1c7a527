/*
 * Holds the retry settings for outgoing HTTP calls: how many retries, the initial backoff delay,
 * and which IOException types and messages count as retryable. Two shared presets are built at
 * class load from JVM system properties. createInterceptor turns a policy into an OkHttp
 * interceptor that applies it.
 */
package com.melnevo.core.rest.client.retry;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Map;
import java.util.function.Function;

import okhttp3.Interceptor;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * This policy describes when and how we retry HTTP requests against an external API.
 */
public class HttpRequestRetryPolicy {

	private static final String RETRY_ATTEMPTS_PROPERTY_NAME = "com.melnevo.client.request-retry.attempts";
	private static final String RETRY_DELAY_PROPERTY_NAME = "com.melnevo.client.request-retry.delay-millis";

	/**
	 * Accepts every exception of the mapped type, whatever its message.
	 */
	public final static Function<IOException, Boolean> RETRY_ALL_MESSAGES_FILTER = e -> true;
	/**
	 * A null message never matches, so such exceptions are not retried.
	 */
	private final static Function<IOException, Boolean> CONTAINS_CONNECTION_RESET_FILTER = e -> e.getMessage() != null && e.getMessage().contains("Connection reset");
	private final static Function<IOException, Boolean> CONTAINS_UNEXPECTED_END_OF_STREAM_FILTER = e -> e.getMessage() != null && e.getMessage().contains("unexpected end of stream");

	/**
	 * Keys are compared by exact class in isExceptionToRetry. A plain IOException is therefore
	 * retried only on an unexpected end of stream, and subclasses not listed here are never
	 * retried.
	 */
	public final static Map<Class<? extends IOException>, Function<IOException, Boolean>> DEFAULT_RETRY_EXCEPTION_TYPES_AND_MESSAGE_FILTERS = Map.of(
			SocketTimeoutException.class, RETRY_ALL_MESSAGES_FILTER,
			SocketException.class, CONTAINS_CONNECTION_RESET_FILTER,
			IOException.class, CONTAINS_UNEXPECTED_END_OF_STREAM_FILTER
	);

	/**
	 * Defaults to 3 retries starting at 1000 ms unless the two system properties are set; an
	 * unparsable property value also falls back to the default.
	 */
	public static final HttpRequestRetryPolicy SYSTEM_DEFAULT = new HttpRequestRetryPolicy(Integer.getInteger(
			RETRY_ATTEMPTS_PROPERTY_NAME, 3), Duration.ofMillis(Integer.getInteger(RETRY_DELAY_PROPERTY_NAME, 1000)),
			DEFAULT_RETRY_EXCEPTION_TYPES_AND_MESSAGE_FILTERS);

	/**
	 * Reads the azure-devops.* properties first, then the shared ones, and defaults to 5 retries
	 * and 1000 ms.
	 */
	public static final HttpRequestRetryPolicy AZURE_DEVOPS = new HttpRequestRetryPolicy(getNumberOfRetriesForAzureDevOps(),
			getRetryDelayForAzureDevOps(), DEFAULT_RETRY_EXCEPTION_TYPES_AND_MESSAGE_FILTERS);

	private final int numberOfRetries;
	public final Duration initialDelay;
	private final Map<Class<? extends IOException>, Function<IOException, Boolean>> retryExceptionTypesAndMessageFilters;

	public int getNumberOfRetries() {
		return numberOfRetries;
	}

	public Duration getInitialDelay() {
		return initialDelay;
	}

	/**
	 * Looks up the exception's exact runtime class, then applies that class's message filter; both
	 * checks must pass.
	 */
	public boolean isExceptionToRetry(IOException e) {
		return retryExceptionTypesAndMessageFilters.containsKey(e.getClass()) &&
				retryExceptionTypesAndMessageFilters.get(e.getClass()).apply(e);
	}

	public Map<Class<? extends IOException>, Function<IOException, Boolean>> getRetryExceptionTypesAndMessageFilters() {
		return retryExceptionTypesAndMessageFilters;
	}

	public HttpRequestRetryPolicy(int numberOfRetries, Duration initialDelay) {
		// Borrows the default filters from SYSTEM_DEFAULT, which is already set because static
		// fields are initialized before any outside constructor call.
		this(numberOfRetries, initialDelay, SYSTEM_DEFAULT.retryExceptionTypesAndMessageFilters);
	}

	public HttpRequestRetryPolicy(int numberOfRetries, Duration initialDelay,
								  Map<Class<? extends IOException>, Function<IOException, Boolean>> retryExceptionTypesAndMessageFilters) {
		this.numberOfRetries = numberOfRetries;
		this.initialDelay = initialDelay;
		this.retryExceptionTypesAndMessageFilters = retryExceptionTypesAndMessageFilters;
	}

	public HttpRequestRetryPolicy(Map<Class<? extends IOException>, Function<IOException, Boolean>> retryExceptionTypesAndMessageFilters) {
		this.numberOfRetries = SYSTEM_DEFAULT.numberOfRetries;
		this.initialDelay = SYSTEM_DEFAULT.initialDelay;
		this.retryExceptionTypesAndMessageFilters = retryExceptionTypesAndMessageFilters;
	}

	public Interceptor createInterceptor() {
		return new HttpRequestRetryInterceptor(this);
	}

	@VisibleForTesting
	Interceptor createInterceptor(HttpRequestRetryInterceptor.ISleeper sleeper) {
		return new HttpRequestRetryInterceptor(this, sleeper);
	}

	private static int getNumberOfRetriesForAzureDevOps() {
		// A set dedicated property wins even when it is zero, which disables retries for this
		// policy.
		Integer retries = Integer.getInteger("azure-devops.timeout-retry.attempts");
		if (retries != null) {
			return retries;
		}
		return Integer.getInteger(HttpRequestRetryPolicy.RETRY_ATTEMPTS_PROPERTY_NAME, 5);
	}

	private static Duration getRetryDelayForAzureDevOps() {
		Integer delay = Integer.getInteger("azure-devops.timeout-retry.delay-millis");
		if (delay != null) {
			return Duration.ofMillis(delay);
		}
		return Duration.ofMillis(Integer.getInteger(RETRY_DELAY_PROPERTY_NAME, 1000));
	}
}
