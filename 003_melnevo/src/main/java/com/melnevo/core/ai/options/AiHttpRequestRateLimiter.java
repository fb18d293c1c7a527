package com.melnevo.core.ai.options;

import com.melnevo.core.rest.client.HttpRequestRateLimiter;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * An {@link okhttp3.Interceptor} that rate limits requests against one AI
 * {@link RateLimitableResource}: In addition to the responses treated as rate
 * limited by {@link HttpRequestRateLimiter}, it also treats responses with status
 * <code>529</code> as rate limited, which signals that the provider is
 * temporarily overloaded.
 */
@NullMarked
class AiHttpRequestRateLimiter extends HttpRequestRateLimiter {

	private static final Logger LOGGER = LogManager.getLogger();

	/** HTTP status code signalling that the provider is temporarily overloaded. */
	private static final int STATUS_CODE_OVERLOADED = 529;

	private final RateLimitableResource resource;

	AiHttpRequestRateLimiter(RateLimitableResource resource) {
		this.resource = resource;
	}

	@Override
	protected boolean isRequestRateLimited(Response httpResponse) {
		// Status 529 is counted as rate limited alongside whatever the base class already detects,
		// so overloaded responses are delayed and retried too.
		boolean rateLimited = super.isRequestRateLimited(httpResponse) || httpResponse.code() == STATUS_CODE_OVERLOADED;
		if (rateLimited) {
			// The Retry-After header may be absent, in which case the log shows null.
			LOGGER.warn(
					"The AI provider at {} rejected a request with status {} (Retry-After header: {}). "
							+ "Requests against the rate-limited resource '{}' are delayed and retried until the limit expires.",
					httpResponse.request().url().host(), httpResponse.code(), httpResponse.header("Retry-After"),
					resource.identifier());
		}
		return rateLimited;
	}
}
