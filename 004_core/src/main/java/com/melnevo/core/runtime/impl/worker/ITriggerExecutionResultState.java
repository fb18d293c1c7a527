/*
 * Models the three outcomes of running a trigger as a sealed interface, and each record reports
 * its matching enum constant through getResult. The constructors of the two set-carrying records
 * copy the incoming set into a LinkedHashSet behind an unmodifiable view, which keeps insertion
 * order and stops later changes to the caller's set from reaching the record.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResultState;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.SequencedSet;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The result state of a trigger execution.
 */
public sealed interface ITriggerExecutionResultState {
	record RunSuccessfully(SequencedSet<IPostTriggerAction> postTriggerActions) implements
			ITriggerExecutionResultState {
		public RunSuccessfully {
			// A null set throws NullPointerException naming "postTriggerActions"; duplicate
			// actions collapse to their first occurrence.
			postTriggerActions = Collections.unmodifiableSequencedSet(
					new LinkedHashSet<>(Objects.requireNonNull(postTriggerActions, "postTriggerActions")));
		}

		@Override
		public ETriggerExecutionResultState getResult() {
			return ETriggerExecutionResultState.RUN_SUCCESSFULLY;
		}
	}

	record FailedBadly(Throwable cause) implements ITriggerExecutionResultState {
		public FailedBadly {
			// A null cause is rejected at construction, so getResult-based handling can rely on a
			// cause.
			Objects.requireNonNull(cause, "cause");
		}

		@Override
		public ETriggerExecutionResultState getResult() {
			return ETriggerExecutionResultState.FAILED_BADLY;
		}
	}

	record RescheduleRequested(
			Instant earliestReschedule, SequencedSet<IPostTriggerAction.ApplyRateLimiting> rateLimitingActions)
			implements
			ITriggerExecutionResultState {
		public RescheduleRequested(Instant earliestReschedule) {
			this(earliestReschedule, CollectionUtils.sequencedSet());
		}

		/**
		 * The instant is checked before the set, so a null instant fails first even when the
		 * actions are valid.
		 */
		public RescheduleRequested {
			Objects.requireNonNull(earliestReschedule, "earliestReschedule");
			rateLimitingActions = Collections.unmodifiableSequencedSet(
					new LinkedHashSet<>(Objects.requireNonNull(rateLimitingActions, "rateLimitingActions")));
		}

		@Override
		public ETriggerExecutionResultState getResult() {
			return ETriggerExecutionResultState.RESCHEDULE_REQUESTED;
		}
	}

	ETriggerExecutionResultState getResult();
}
