package org.solmerio.lib.commons.concurrent;

import java.time.Duration;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for working with threads. */
public class ThreadUtils {

	private ThreadUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Sleeps for the given number of milliseconds. An interrupt ends the sleep early; the exception is not thrown, but
	 * the interrupt flag of the current thread is set again, so callers can check {@link Thread#isInterrupted()}.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sleeps for the given duration.
	 *
	 * @throws InterruptedException
	 *             if the current thread is interrupted while sleeping.
	 */
	public static void sleep(Duration duration) throws InterruptedException {
		Thread.sleep(duration);
	}
}
