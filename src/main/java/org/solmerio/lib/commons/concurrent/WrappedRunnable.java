package org.solmerio.lib.commons.concurrent;

/**
 * A {@link Runnable} that wraps another one, e.g. to run it within some context captured when the task was
 * submitted.
 *
 * @see TaskWrappingExecutorService
 */
public interface WrappedRunnable extends Runnable {

	/** Returns the wrapped runnable. */
	Runnable getWrapped();
}
