package org.solmerio.engine.core.cancel;

/**
 * Thrown when an operation stops because it was canceled (see {@link ICancelable}) or its thread was interrupted.
 */
public class ExecutionCanceledException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor for a cancellation detected by the operation itself. */
	public ExecutionCanceledException() {
		super("Execution was canceled");
	}

	/** Constructor for a cancellation caused by the given throwable, e.g. an {@link InterruptedException}. */
	public ExecutionCanceledException(Throwable cause) {
		super("Execution was canceled", cause);
	}
}
