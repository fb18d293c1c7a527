package org.solmerio.lib.commons.waiting;

import com.google.common.util.concurrent.Uninterruptibles;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.function.Supplier;

import org.solmerio.lib.commons.date.DurationFormat;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Blocking waits: until a point in time or until a polled condition is fulfilled.
 */
public class WaitUtil {

	private WaitUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Blocks until the given local date time (in the system's default zone) is reached; returns immediately if it has
	 * passed. An interrupt does not end the wait early, but the thread's interrupt flag is set again afterwards.
	 */
	public static void until(LocalDateTime time) {
		Duration remaining = Duration.between(LocalDateTime.now(), time);
		if (remaining.isPositive()) {
			Uninterruptibles.sleepUninterruptibly(remaining);
		}
	}

	/**
	 * Starts building a wait for the given condition, which is polled until it is fulfilled or terminated, or the
	 * timeout is reached. Call {@link ConditionWait#execute()} to wait.
	 */
	public static ConditionWait condition(Supplier<IConditionResult> condition) {
		return new ConditionWait(condition);
	}

	/** Builder and executor of a wait for a condition. */
	public static class ConditionWait {

		/** The condition to poll. */
		private final Supplier<IConditionResult> condition;

		/** Description of what is waited for, used in messages. */
		private String waitingFor = "condition";

		/** The maximal time to wait. */
		private Duration timeout = Duration.ofMinutes(1);

		/** The time between two checks of the condition. */
		private Duration pollInterval = Duration.ofSeconds(1);

		/** Whether a timeout or interrupt ends the wait with an unsuccessful result instead of an exception. */
		private boolean continueSilently = false;

		private ConditionWait(Supplier<IConditionResult> condition) {
			this.condition = condition;
		}

		/** Sets the description of what is waited for, e.g. "remote backup to complete". */
		public ConditionWait asWaitingFor(String waitingFor) {
			this.waitingFor = waitingFor;
			return this;
		}

		/** Sets the maximal time to wait (default: one minute). */
		public ConditionWait timeout(Duration timeout) {
			this.timeout = timeout;
			return this;
		}

		/** Sets the time between two checks of the condition (default: one second). */
		public ConditionWait pollInterval(Duration pollInterval) {
			this.pollInterval = pollInterval;
			return this;
		}

		/**
		 * Makes a timeout or an interrupt end the wait with an unsuccessful {@link WaitResult} instead of an
		 * {@link IllegalStateException}.
		 */
		public ConditionWait continueSilentlyOnTimeoutOrInterrupt() {
			this.continueSilently = true;
			return this;
		}

		/**
		 * Polls the condition until it is fulfilled (successful result), terminated (unsuccessful result) or the
		 * timeout is reached. An interrupt ends the wait and keeps the thread's interrupt flag set.
		 *
		 * @throws IllegalStateException
		 * 		on timeout or interrupt, unless {@link #continueSilentlyOnTimeoutOrInterrupt()} was called
		 */
		public WaitResult<IConditionResult> execute() {
			long deadline = System.nanoTime() + timeout.toNanos();
			while (true) {
				IConditionResult result = condition.get();
				if (result.isFulfilled()) {
					return new WaitResult<>(true, result, "Waiting for " + waitingFor + " succeeded");
				}
				if (result.isTerminated()) {
					return new WaitResult<>(false, result, "Waiting for " + waitingFor + " was terminated");
				}
				if (System.nanoTime() - deadline >= 0) {
					return fail(result, "Timed out after " + DurationFormat.format(timeout) + " waiting for "
							+ waitingFor);
				}
				try {
					Thread.sleep(pollInterval);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return fail(result, "Interrupted while waiting for " + waitingFor);
				}
			}
		}

		/** Returns an unsuccessful result or throws, depending on {@link #continueSilently}. */
		private WaitResult<IConditionResult> fail(IConditionResult lastResult, String message) {
			if (!continueSilently) {
				throw new IllegalStateException(message + " (last state: " + lastResult + ")");
			}
			return new WaitResult<>(false, lastResult, message);
		}
	}
}
