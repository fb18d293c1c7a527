package com.melnevo.core.cdi;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * {@link CdiContainerCallable} for a {@link ScopedValue.CallableOp} with a captured CDI container.
 */
record CdiContainerCallableOp<T, X extends Throwable>(@Nullable String containerId, ScopedValue.CallableOp<T, X> delegate)
		implements ScopedValue.CallableOp<T, X> {

	/** Ctor. */
	CdiContainerCallableOp {
		// A null delegate fails at construction; the checked exception type X passes through
		// unchanged.
		Objects.requireNonNull(delegate, "delegate");
	}

	@Override
	public T call() throws X {
		// Binds the captured container only while the delegate op runs.
		return ScopedCdiProvider.where(containerId).callOp(delegate);
	}
}
