package com.melnevo.core.ai.options;

import com.melnevo.core.ai.AiModelResolutionException;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * Creates and logs failures of resolving the HTTP headers an AI provider sends.
 *
 * <p>Every failure is logged in full and shown to users only as a generic message referring them
 * to the log.</p>
 */
@NullMarked
public final class AiHttpHeaderResolutionFailure {

	/**
	 * The message shown to users instead of the full failure detail.
	 */
	public static final String MESSAGE = "Failed to resolve the HTTP headers that the AI provider"
			+ " sends. Ask a Melnevo administrator to look up the reason in the server log.";

	private AiHttpHeaderResolutionFailure() {
	}

	/**
	 * Logs {@code detail} and creates a failure whose message is shown to users instead.
	 */
	public static AiModelResolutionException create(Logger logger, String detail) {
		// The detail goes only to the log; the returned exception carries just the generic
		// message.
		logger.warn(detail);
		return new AiModelResolutionException(MESSAGE);
	}

	/**
	 * Logs {@code detail} with {@code cause} and creates a failure whose message is shown to users
	 * instead and which is caused by {@code cause}.
	 */
	public static AiModelResolutionException create(Logger logger, String detail, Throwable cause) {
		// The cause is kept on the exception, but its text is not added to the user-visible
		// message.
		logger.warn(detail, cause);
		return new AiModelResolutionException(MESSAGE, cause);
	}
}
