package org.solmerio.lib.commons.concurrent;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} that wraps another one, e.g. to call it within some context captured when the task was
 * submitted.
 *
 * @see TaskWrappingExecutorService
 */
public interface WrappedCallable<T> extends Callable<T> {

	/** Returns the wrapped callable. */
	Callable<T> getWrapped();
}
