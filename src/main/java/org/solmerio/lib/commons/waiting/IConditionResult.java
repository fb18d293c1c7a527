package org.solmerio.lib.commons.waiting;

/**
 * The result of checking a condition that is waited for with {@link WaitUtil#condition}: it is either fulfilled
 * (waiting ends successfully), pending (waiting goes on) or terminated (waiting ends unsuccessfully, as the condition
 * can no longer become fulfilled).
 */
public interface IConditionResult {

	/** Returns whether the condition is fulfilled. */
	boolean isFulfilled();

	/** Returns whether the condition can no longer become fulfilled, so that waiting must end. */
	boolean isTerminated();

	/** Returns a description of the result, e.g. the current state or the reason for termination. */
	String getMessage();

	/** Creates a result for a fulfilled condition with a message describing the reached state. */
	static IConditionResult fulfilled(String message) {
		return new ConditionResult(true, false, message);
	}

	/**
	 * Creates a result for a condition that is not fulfilled yet.
	 *
	 * @param currentState
	 * 		a description of the current state, e.g. "Backup still in progress"
	 * @param expectation
	 * 		what is waited for, e.g. "backup to complete"
	 */
	static IConditionResult pending(String currentState, String expectation) {
		return new ConditionResult(false, false, currentState + " (waiting for " + expectation + ")");
	}

	/** Creates a result for a condition that can no longer become fulfilled, giving the reason. */
	static IConditionResult terminated(String reason) {
		return new ConditionResult(false, true, reason);
	}

	/** Simple implementation of {@link IConditionResult}. */
	record ConditionResult(boolean fulfilled, boolean terminated, String message) implements IConditionResult {

		@Override
		public boolean isFulfilled() {
			return fulfilled;
		}

		@Override
		public boolean isTerminated() {
			return terminated;
		}

		@Override
		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return message;
		}
	}
}
