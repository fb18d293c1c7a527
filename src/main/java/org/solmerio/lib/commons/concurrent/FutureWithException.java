package org.solmerio.lib.commons.concurrent;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.apache.commons.lang3.reflect.ConstructorUtils;

/**
 * Wraps a {@link Future} whose computation may fail with the checked exception {@code E}, so that the result can be
 * obtained with {@link #getWithException()} throwing {@code E} directly instead of an {@link ExecutionException}.
 */
public class FutureWithException<T, E extends Exception> {

	/** The wrapped future. */
	private final Future<T> future;

	/** The class of the exception thrown by {@link #getWithException()}. */
	private final Class<E> exceptionClass;

	/** Constructor. */
	public FutureWithException(Future<T> future, Class<E> exceptionClass) {
		this.future = future;
		this.exceptionClass = exceptionClass;
	}

	/**
	 * Waits for the computation to complete and returns its result. If the computation failed with an exception of
	 * type {@code E}, that exception is thrown; unchecked exceptions and errors are rethrown as they are. Any other
	 * checked exception is reported as {@code E} with the failure as cause (which requires a constructor of
	 * {@code E} taking a message and a cause).
	 *
	 * @throws InterruptedException
	 *             if the current thread was interrupted while waiting.
	 */
	public T getWithException() throws E, InterruptedException {
		try {
			return future.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (exceptionClass.isInstance(cause)) {
				throw exceptionClass.cast(cause);
			}
			Throwables.throwIfUnchecked(cause);
			throw wrapInExpectedException(cause);
		}
	}

	/** Creates an exception of type {@code E} with the given failure as cause. */
	private E wrapInExpectedException(Throwable cause) {
		try {
			return ConstructorUtils.invokeConstructor(exceptionClass, "Execution failed: " + cause.getMessage(),
					cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Execution failed and the failure cannot be reported as "
					+ exceptionClass.getName(), cause);
		}
	}

	/**
	 * Returns a {@link FutureWithException} whose result is the result of this one transformed by the given function.
	 * The function is applied when the result is obtained.
	 */
	public <R> FutureWithException<R, E> then(Function<? super T, ? extends R> function) {
		return new FutureWithException<>(Futures.lazyTransform(future, function::apply), exceptionClass);
	}
}
