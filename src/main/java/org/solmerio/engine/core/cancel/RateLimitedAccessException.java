package org.solmerio.engine.core.cancel;

import java.time.Instant;

/**
 * A {@link RescheduleRequestedException} thrown because a remote resource rejected the access for rate limiting; the
 * instant is the earliest time the resource may be accessed again.
 */
public class RateLimitedAccessException extends RescheduleRequestedException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RateLimitedAccessException(Throwable cause, Instant earliestAllowedAccess) {
		super(cause, earliestAllowedAccess);
	}
}
