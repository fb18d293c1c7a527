package com.melnevo.core.ai.options;

import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import okhttp3.Interceptor;

import org.jspecify.annotations.NullMarked;

/**
 * Provides the single {@link AiHttpRequestRateLimiter} per AI
 * {@link RateLimitableResource}.
 */
@NullMarked
@ApplicationScoped
public class AiRateLimiterRegistry {

	/**
	 * Keyed by resource, so every model sharing a resource, such as the same base URL and API key,
	 * shares one limiter and its rate-limit state.
	 */
	private final ConcurrentMap<RateLimitableResource, AiHttpRequestRateLimiter> limitersByResource = new ConcurrentHashMap<>();

	/**
	 * Returns the rate limiter for the given resource, creating it if necessary.
	 * All callers asking for the same resource share this single instance.
	 */
	public Interceptor getRateLimiter(RateLimitableResource resource) {
		// computeIfAbsent creates at most one limiter per resource even when callers race.
		return limitersByResource.computeIfAbsent(resource, AiHttpRequestRateLimiter::new);
	}
}
