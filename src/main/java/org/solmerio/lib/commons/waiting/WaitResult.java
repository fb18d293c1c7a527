package org.solmerio.lib.commons.waiting;

import org.jspecify.annotations.Nullable;

/**
 * The outcome of waiting with {@link WaitUtil}: whether waiting succeeded and the last value observed while
 * waiting.
 *
 * @param <T>
 * 		the type of the values observed while waiting
 */
public class WaitResult<T> {

	/** Whether the awaited state was reached. */
	private final boolean success;

	/** The last value observed while waiting; {@code null} if waiting was interrupted before the first check. */
	private final @Nullable T lastValue;

	/** Describes the outcome, e.g. why waiting failed. */
	private final String description;

	/** Constructor. */
	/* package */ WaitResult(boolean success, @Nullable T lastValue, String description) {
		this.success = success;
		this.lastValue = lastValue;
		this.description = description;
	}

	/** Returns whether the awaited state was reached. */
	public boolean isSuccess() {
		return success;
	}

	/** Returns a description of the outcome together with the last observed value. */
	@Override
	public String toString() {
		return description + " (last state: " + lastValue + ")";
	}
}
