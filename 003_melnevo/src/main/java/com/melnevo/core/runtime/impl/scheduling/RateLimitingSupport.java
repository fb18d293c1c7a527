package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Helper class to keep track of rate-limitable resources and if this resource is currently rate-limited.
 */
@NullMarked
public class RateLimitingSupport {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps each resource to the instant from which access is allowed again; entries whose instant
	 * has passed are dropped lazily on lookup.
	 */
	private final ConcurrentMap<RateLimitableResource, Instant> rateLimitedResources = new ConcurrentHashMap<>();

	/**
	 * Checks if the given resource is currently rate-limited.
	 */
	public boolean isRateLimited(RateLimitableResource remoteResource) {
		// Has the side effect of removing an expired entry, so a resource whose limit has just run
		// out reports false.
		return getEarliestAllowedAccess(remoteResource) != null;
	}

	/**
	 * Signal that the given resource is currently rate-limited until the given {@code earliestAllowedAccess} time.
	 * No-op if the given resource is already rate limited until the same or a later time.
	 */
	public void signalRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedAccess) {
		CCSMAssert.isNotNull(remoteResource, "Remote resource must not be null");
		CCSMAssert.isNotNull(earliestAllowedAccess, "Earliest allowed access must not be null");
		// compute runs atomically per key, so concurrent signals for one resource keep the latest
		// instant, never an earlier one.
		rateLimitedResources.compute(remoteResource, (resource, existingValue) -> {
			// An equal or earlier instant leaves the entry untouched and logs nothing, which keeps
			// the limit monotonic.
			if (existingValue != null && !earliestAllowedAccess.isAfter(existingValue)) {
				return existingValue;
			}
			LOGGER.trace("Signalling that remote resource {} is rate-limited until {}", remoteResource, earliestAllowedAccess);
			return earliestAllowedAccess;
		});
	}

	/**
	 * Returns the earliest access to the given resource, or null if it is not rate-limited. Also clears any outdated
	 * time slots.
	 */
	public @Nullable Instant getEarliestAllowedAccess(RateLimitableResource remoteResource) {
		CCSMAssert.isNotNull(remoteResource, "Remote resource must not be null");
		// Returning null from the remapping function removes the entry, so an instant equal to now
		// already counts as expired.
		return rateLimitedResources.computeIfPresent(remoteResource, (resource, value) -> {
			if (!value.isAfter(DateTimeUtils.now())) {
				return null;
			}
			return value;
		});
	}

	/**
	 * Removes all rate limits. Only for tests.
	 */
	@TestOnly
	void clearRateLimits() {
		rateLimitedResources.clear();
	}

}
