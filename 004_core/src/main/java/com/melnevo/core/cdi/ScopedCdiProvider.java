package com.melnevo.core.cdi;

import com.melnevo.core.concurrency.ThreadLocalCarrier;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.CDIProvider;

import java.util.Optional;

import org.jboss.weld.environment.se.WeldContainer;
import org.jspecify.annotations.Nullable;

/**
 * A {@link CDIProvider} that provides separate {@link CDI} contexts to different threads.
 */
class ScopedCdiProvider implements CDIProvider {

	/**
	 * Inheritable storage to store the ID of the current CDI container, if any.
	 */
	private static final InheritableThreadLocal<String> CONTAINER_ID = new InheritableThreadLocal<>();

	/** {@inheritDoc} */
	@Override
	public CDI<Object> getCDI() {
		// Throws when the current thread (or the thread that spawned it) was never bound via
		// where(), rather than falling back to some default container.
		String containerId = getContainerId().orElseThrow(() -> new IllegalStateException("Not bound to a container"));
		// Resolves by ID at every call, so a container that was shut down after binding is
		// reported below instead of being returned stale.
		WeldContainer instance = WeldContainer.instance(containerId);
		if (instance == null) {
			throw new IllegalStateException("No CDI container running for: " + containerId);
		}
		return instance;
	}

	/** @see ScopedValue#where(ScopedValue, Object) */
	public static ThreadLocalCarrier where(@Nullable String containerId) {
		// The value is inheritable, so threads started inside the binding inherit the container
		// ID; a null ID binds the thread to no container.
		return ThreadLocalCarrier.where(CONTAINER_ID, containerId);
	}

	/**
	 * Returns the ID of the current {@link CDI} container, if any.
	 */
	public static Optional<String> getContainerId() {
		// Empty when no binding is active on this thread or any ancestor it inherited from.
		return Optional.ofNullable(CONTAINER_ID.get());
	}
}
