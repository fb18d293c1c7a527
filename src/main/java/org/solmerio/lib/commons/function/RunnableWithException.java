package org.solmerio.lib.commons.function;

import java.util.concurrent.Callable;

/**
 * A {@link Runnable} whose operation may throw the checked exception {@code E}.
 */
@FunctionalInterface
public interface RunnableWithException<E extends Exception> {

	/** Runs the operation. */
	void run() throws E;

	/** Returns a {@link Callable} that runs this operation and returns {@code null}. */
	default Callable<Void> asCallable() {
		return () -> {
			run();
			return null;
		};
	}
}
