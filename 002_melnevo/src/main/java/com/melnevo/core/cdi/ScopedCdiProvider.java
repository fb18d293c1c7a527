package com.melnevo.core.cdi;

import com.melnevo.core.concurrency.ThreadLocalCarrier;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.CDIProvider;

import java.util.Optional;

import org.jboss.weld.environment.se.WeldContainer;
import org.jspecify.annotations.Nullable;

class ScopedCdiProvider implements CDIProvider {
	/**
	 * Inheritable so threads created while bound keep the ID; pooled threads started earlier need
	 * the task wrapping from ScopedSeContainer instead.
	 */
	private static final InheritableThreadLocal<String> CONTAINER_ID = new InheritableThreadLocal<>();

	@Override
	public CDI<Object> getCDI() {
		// Code running outside any where block has no container and fails here rather than falling
		// back to a default.
		String containerId = getContainerId().orElseThrow(() -> new IllegalStateException("Not bound to a container"));
		WeldContainer instance = WeldContainer.instance(containerId);
		// The ID can outlive its container, e.g. once it is closed, so a missing instance is
		// reported along with the running IDs.
		if (instance == null) {
			throw new IllegalStateException("No CDI container running for %s. Currently running: %s".formatted(
					containerId, WeldContainer.getRunningContainerIds()));
		}
		return instance;
	}

	/**
	 * Set the container ID for all code that runs within the {@code body} of the {@code block}, <b>including
	 * asynchronous code</b> executed on thread pools.
	 *
	 * <p>{@link CDI#current()} will return the container for the given {@code containerId} from within the block. This
	 * also applies for code executed on thread pools that
	 * {@link java.util.concurrent.ExecutorService#shutdown() do not terminate}; as long as it is started from within
	 * the {@code block}, it will keep the container alive even after the {@code block} exits. The ID will be set on all
	 * code that is executed as long as it was started from the block.</p>
	 *
	 * <p><b>Warning:</b> code MUST stop running asynchronous code when exiting from {@code block} to restore the
	 * correct container ID.</p>
	 *
	 * @see ScopedCdiProvider
	 */
	public static ThreadLocalCarrier where(@Nullable String containerId) {
		// A null ID binds the block to no container.
		return ThreadLocalCarrier.where(CONTAINER_ID, containerId);
	}

	/**
	 * See {@link #where(String)}.
	 */
	public static Optional<String> getContainerId() {
		return Optional.ofNullable(CONTAINER_ID.get());
	}
}
