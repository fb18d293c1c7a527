package com.melnevo.core.concurrency;

import java.util.Objects;
import java.util.concurrent.Callable;

import org.jspecify.annotations.Nullable;

/**
 * Works like the {@link ScopedValue.Carrier}, but binds a value to a {@link ThreadLocal} for the execution of some
 * operation.
 * <p>
 * Can be used to, for example, propagate {@link java.lang.ThreadLocal}s across threads.
 */
public class ThreadLocalCarrier {

	private final ThreadLocal<Object> threadLocal;
	private final @Nullable Object value;

	private ThreadLocalCarrier(ThreadLocal<Object> threadLocal, @Nullable Object value) {
		// Only the thread local must be non-null; a null value is allowed and is set as is.
		this.threadLocal = Objects.requireNonNull(threadLocal, "threadLocal");
		this.value = value;
	}

	/**
	 * Returns a new {@code ThreadLocalCarrier} instance with a mapping from the given {@link ThreadLocal}
	 * to the given value.
	 */
	@SuppressWarnings("unchecked")
	public static <T> ThreadLocalCarrier where(ThreadLocal<T> threadLocal, @Nullable T value) {
		// The cast is sound because only a value of type T is ever set on this thread local.
		return new ThreadLocalCarrier((ThreadLocal<Object>) threadLocal, value);
	}

	/** Runs the given runnable with this instance's value set in the thread local. */
	public void run(Runnable runnable) {
		callOp(() -> {
			runnable.run();
			return null;
		});
	}

	/** Calls the given callable with this instance's value set in the thread local. */
	public <V> V call(Callable<V> callable) throws Exception {
		return callOp(callable::call);
	}

	/**
	 * Executes a {@code CallableOp} using the mapping of this instance and restores the previous value afterwards.
	 * Calls to {@link ThreadLocal#get()} will return its associated value.
	 *
	 * @param op the operation
	 * @param <V> the result type
	 * @param <X> the type of the exception the operation can throw
	 * @return the result of calling the operation
	 * @throws X if the operation completes with an exception
	 */
	public <V, X extends Throwable> V callOp(ScopedValue.CallableOp<V, X> op) throws X {
		// The old value is saved first so nested or repeated calls on one thread get back the
		// outer value, not null.
		Object oldValue = this.threadLocal.get();
		try {
			// Setting the value inside the try ensures the finally block runs on every exit from
			// the operation.
			this.threadLocal.set(this.value);
			return op.call();
		} finally {
			// The earlier value is restored even after an exception, so a pooled thread keeps
			// nothing from this operation.
			this.threadLocal.set(oldValue);
		}
	}
}
