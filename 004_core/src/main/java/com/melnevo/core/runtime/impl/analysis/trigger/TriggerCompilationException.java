package com.melnevo.core.runtime.impl.analysis.trigger;

/** Exception thrown to indicate problems during trigger compilation. */
public class TriggerCompilationException extends Exception {

	/** Generated serial UID. */
	private static final long serialVersionUID = 1L;

	/** Create a new exception with the given description */
	public TriggerCompilationException(String message) {
		// Carries only a message, with no cause.
		super(message);
	}

	/** Create a new exception with the given description and cause */
	public TriggerCompilationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Create a new exception caused by the given throwable */
	public TriggerCompilationException(Throwable cause) {
		// The message is taken from the cause, which suits wrapping reflective failures.
		super(cause);
	}

}
