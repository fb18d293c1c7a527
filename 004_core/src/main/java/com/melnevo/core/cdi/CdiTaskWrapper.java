/*
 * Wraps tasks submitted to a task-wrapping executor so that they run inside the CDI container
 * whose id the supplier gives.
 */
package com.melnevo.core.cdi;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.solmerio.lib.commons.concurrent.TaskWrappingExecutorService;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Allows propagating the current CDI container to helper threads.
 */
record CdiTaskWrapper(Supplier<@Nullable String> containerId) implements TaskWrappingExecutorService.Wrapper {

	/** Ctor. */
	CdiTaskWrapper {
		Objects.requireNonNull(containerId, "containerId");
	}

	@Override
	public <T> @NonNull CdiContainerCallable<T> wrap(@NonNull Callable<T> callable) {
		// The supplier is read here, when the task is wrapped, so the id it yields at that moment
		// (which may be null) travels with the task to whichever thread later runs it.
		return new CdiContainerCallable<>(containerId.get(), callable);
	}

	@Override
	public @NonNull CdiContainerRunnable wrap(@NonNull Runnable runnable) {
		return new CdiContainerRunnable(containerId.get(), runnable);
	}
}
