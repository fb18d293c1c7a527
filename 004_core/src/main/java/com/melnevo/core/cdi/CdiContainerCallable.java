package com.melnevo.core.cdi;

import java.util.Objects;
import java.util.concurrent.Callable;

import org.solmerio.lib.commons.concurrent.WrappedCallable;
import org.jspecify.annotations.Nullable;

/**
 * {@link CdiContainerRunnable} but with a result and a captured CDI container.
 */
record CdiContainerCallable<T>(@Nullable String containerId, Callable<T> delegate) implements WrappedCallable<T> {

	/** Ctor. */
	CdiContainerCallable {
		// A null delegate fails here at construction rather than later on another thread; a null
		// containerId is allowed.
		Objects.requireNonNull(delegate, "delegate");
	}

	@Override
	public T call() throws Exception {
		// Runs the delegate with the captured container bound for the duration of the call only.
		return ScopedCdiProvider.where(containerId).call(delegate);
	}

	public Callable<T> getWrapped() {
		return delegate;
	}
}
