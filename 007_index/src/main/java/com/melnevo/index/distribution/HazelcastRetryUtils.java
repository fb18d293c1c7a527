package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.spi.exception.RetryableException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * Utilities to handle retries if a HazelCastInstance is unstable due to
 * it being in a faulty cluster.
 */
class HazelcastRetryUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * How long to wait before making the first retry of a failed hazelcast
	 * operation.
	 */
	private static final long INITIAL_DELAY_MILLIS = 100;

	/** The maximal time between two retries for hazelcast operations. */
	private static final long MAX_DELAY_MILLIS = DurationUtils.ONE_MINUTE.toMillis();

	/**
	 * Executes the given operation, retrying it while the hazelcast instance is
	 * unstable due to it being in a faulty cluster.
	 *
	 * @param operation
	 *            the operation to perform. The operation should be idempotent,
	 *            because it may be run multiple times to achieve a stable result when
	 *            it fails inexplicably.
	 */
	public static <X extends Exception> void runHazelCastOperationWithRetry(RunnableWithException<X> operation)
			throws X {
		// Wraps the runnable as a factory returning null so both variants share one retry loop.
		runHazelCastOperationWithRetryAndResult(() -> {
			operation.run();
			return null;
		});
	}

	/**
	 * Executes the given operation, retrying it while the hazelcast instance is
	 * unstable due to it being in a faulty cluster.
	 *
	 * @param operation
	 *            the operation to perform. The operation should be idempotent,
	 *            because it may be run multiple times to achieve a stable result when
	 *            it fails inexplicably.
	 */
	public static <T, X extends Exception> T runHazelCastOperationWithRetryAndResult(IFactory<T, X> operation)
			throws X {
		long delay = INITIAL_DELAY_MILLIS;
		// Retries indefinitely; only non-retryable Hazelcast exceptions or non-Hazelcast
		// exceptions end the loop.
		while (true) {
			try {
				return operation.create();
			} catch (HazelcastException e) {
				Throwable cause = e.getCause();
				// Also checks the direct cause, because Hazelcast may wrap a retryable exception;
				// deeper causes are not inspected.
				if (e instanceof RetryableException || cause instanceof RetryableException) {
					delay = sleepLogAndAdjustDelay(delay, e);
				} else {
					throw e;
				}
			}
		}
	}

	private static long sleepLogAndAdjustDelay(long delay, Exception e) {
		// Logs at info only on the first retry and at error once the delay has reached its cap, so
		// repeated failures do not flood the log.
		if (delay == INITIAL_DELAY_MILLIS) {
			LOGGER.info(
					"Had a retryable operation fail. Waiting for retry to work. "
							+ "Possible cause is cluster reconfiguration",
					e);
		} else if (delay == MAX_DELAY_MILLIS) {
			LOGGER.error(
					"Hanging in retryable operation. Still waiting for retry to work. "
							+ "Possible cause is cluster defunction.",
					e);
		}
		ThreadUtils.sleep(delay);
		// Doubles the wait per retry up to one minute: 100, 200, 400 ms and so on, capped at 60000
		// ms.
		delay = Math.min(2 * delay, MAX_DELAY_MILLIS);
		return delay;
	}
}
