package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResult;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;

/**
 * Wrapper for the execution result of a trigger, including potential reschedule requests.
 */
public class TriggerExecutionResultWrapper {

	/** The execution result of the trigger. */
	public final ETriggerExecutionResult state;

	/** If the trigger requested rescheduling, the earliest timestamp when to reschedule this trigger. */
	public final long earliestRescheduleTimestamp;

	/**
	 * Constructor setting the {@link #earliestRescheduleTimestamp} to 0ms, i.e. the trigger does not request
	 * rescheduling.
	 */
	public TriggerExecutionResultWrapper(ETriggerExecutionResult state) {
		// Zero is the value that marks "no reschedule requested".
		this(state, 0);
	}

	public TriggerExecutionResultWrapper(ETriggerExecutionResult state, long earliestRescheduleTimestamp) {
		this.state = state;
		this.earliestRescheduleTimestamp = earliestRescheduleTimestamp;
	}

	/**
	 * Static factory method, to ensure that the {@link #earliestRescheduleTimestamp} is set to the appropriate value
	 */
	public static TriggerExecutionResultWrapper forException(ETriggerExecutionResult state, Throwable e) {
		// Only a reschedule request carries a timestamp; any other exception gets 0.
		if (e instanceof RescheduleRequestedException) {
			RescheduleRequestedException rescheduleRequestedException = (RescheduleRequestedException) e;
			return new TriggerExecutionResultWrapper(state,
					rescheduleRequestedException.earliestNextScheduleTimestamp);
		}
		return new TriggerExecutionResultWrapper(state);
	}

}
