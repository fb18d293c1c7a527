package com.melnevo.core.cdi;

import java.util.Objects;

import org.solmerio.lib.commons.concurrent.WrappedRunnable;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A wrapped {@link Runnable} that executes by setting the captured {@link ScopedCdiProvider} instance during the
 * runtime of the {@link #delegate} runnable.
 * <p>
 * This wrapper does not add additional context to the current running task.
 */
record CdiContainerRunnable(@Nullable String containerId, Runnable delegate) implements WrappedRunnable {

	/** Ctor. */
	CdiContainerRunnable {
		// A null delegate fails at construction, on the submitting thread rather than the
		// executing one.
		Objects.requireNonNull(delegate, "delegate");
	}

	@Override
	public void run() {
		// Binds the captured container only while the delegate runs, so the worker thread is not
		// left bound afterwards.
		ScopedCdiProvider.where(containerId).run(delegate);
	}

	public @NonNull Runnable getWrapped() {
		return delegate;
	}
}
