package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResult;

import java.util.LinkedHashSet;
import java.util.SequencedSet;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Wrapper for the execution result of a trigger, including potential reschedule requests.
 */
public class TriggerExecutionResultWrapper {

	/** The execution result of the trigger. */
	public final ETriggerExecutionResult state;

	/** If the trigger requested rescheduling, the earliest timestamp when to reschedule this trigger. */
	public final long earliestRescheduleTimestamp;

	/** The post trigger actions the trigger requested, to be executed when the job completes. */
	public final SequencedSet<IPostTriggerAction> postTriggerActions;

	/**
	 * Constructor setting the {@link #earliestRescheduleTimestamp} to 0ms, i.e. the trigger does not request
	 * rescheduling.
	 */
	public TriggerExecutionResultWrapper(ETriggerExecutionResult state) {
		// Zero is the value that marks "no reschedule requested".
		this(state, 0);
	}

	public TriggerExecutionResultWrapper(ETriggerExecutionResult state, long earliestRescheduleTimestamp) {
		this(state, earliestRescheduleTimestamp, CollectionUtils.sequencedSet());
	}

	public TriggerExecutionResultWrapper(ETriggerExecutionResult state, long earliestRescheduleTimestamp,
			SequencedSet<IPostTriggerAction> postTriggerActions) {
		this.state = state;
		this.earliestRescheduleTimestamp = earliestRescheduleTimestamp;
		this.postTriggerActions = new LinkedHashSet<>(postTriggerActions);
	}

	/**
	 * Wraps the given result state: a successful run keeps its post trigger actions, a reschedule request its
	 * earliest time and rate limiting actions.
	 */
	public static TriggerExecutionResultWrapper of(ITriggerExecutionResultState resultState) {
		return switch (resultState) {
			case ITriggerExecutionResultState.RunSuccessfully success -> new TriggerExecutionResultWrapper(
					ETriggerExecutionResult.RUN_SUCCESSFULLY, 0, success.postTriggerActions());
			case ITriggerExecutionResultState.RescheduleRequested reschedule -> new TriggerExecutionResultWrapper(
					ETriggerExecutionResult.RESCHEDULE_REQUESTED, reschedule.earliestReschedule().toEpochMilli(),
					new LinkedHashSet<>(reschedule.rateLimitingActions()));
			case ITriggerExecutionResultState.FailedBadly ignored -> new TriggerExecutionResultWrapper(
					ETriggerExecutionResult.FAILED_BADLY);
		};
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
