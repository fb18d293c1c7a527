package com.melnevo.core.rest;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;

import java.time.Duration;
import java.util.Map;

import org.jetbrains.annotations.TestOnly;

/**
 * Parameters to enable retrying requests that fail due to timeouts.
 */
public class HttpRequestRetryStepParameters {
    private static final String CONNECTION_FAILURE_RETRY_PARAMETER = "timeout-retry";
    private static final String CONNECTION_FAILURE_RETRY_DELAY_PARAMETER = "timeout-retry-delay";

    /**
     * The -1 defaults mark the parameter as not set; createRetryPolicy treats any negative value
     * the same way.
     */
    @StepParameter(value = CONNECTION_FAILURE_RETRY_PARAMETER, optional = true)
    private int numberOfTimeoutRetries = -1;

    @StepParameter(value = CONNECTION_FAILURE_RETRY_DELAY_PARAMETER, optional = true)
    private long initialRetryDelayInMillis = -1;

    /**
     * Retry policy used when the step parameters do not configure one.
     */
    private final HttpRequestRetryPolicy fallbackRetryPolicy;

    public HttpRequestRetryStepParameters() {
        this.fallbackRetryPolicy = HttpRequestRetryPolicy.SYSTEM_DEFAULT;
    }

    /**
     * Create the HTTP retry parameters with a fallback retry policy to use when none are given explicitly.
     */
    public HttpRequestRetryStepParameters(HttpRequestRetryPolicy fallbackRetryPolicy) {
        this.fallbackRetryPolicy = fallbackRetryPolicy;
    }

    /**
     * Adds the request retry step parameters to the given parameter map (which may have more data for building other
     * step parameters). This overwrites any previously set retry policy.
     */
    @TestOnly
    public static void addStepParametersForTesting(Map<String, Object> parameters,
                                                   HttpRequestRetryPolicy retryPolicy) {
        // Writes the same keys the annotated fields read, so a step built from this map yields an
        // equivalent policy.
        parameters.put(CONNECTION_FAILURE_RETRY_PARAMETER, retryPolicy.getNumberOfRetries());
        parameters.put(CONNECTION_FAILURE_RETRY_DELAY_PARAMETER, retryPolicy.getInitialDelay().toMillis());
    }

    /**
     * Returns the retry policy based on the step parameters passed. If no retry policy is configured in the step
     * parameters, falls back to {@link #fallbackRetryPolicy}.
     */
    public HttpRequestRetryPolicy createRetryPolicy() {
        // Both values must be given; if only one is set, the fallback is used and the other is
        // ignored. A retry count of 0 is valid and means no retries.
        boolean anyParameterMissing = numberOfTimeoutRetries < 0 || initialRetryDelayInMillis < 0;
        if (anyParameterMissing) {
            return fallbackRetryPolicy;
        }
        return new HttpRequestRetryPolicy(numberOfTimeoutRetries, Duration.ofMillis(initialRetryDelayInMillis));
    }
}
