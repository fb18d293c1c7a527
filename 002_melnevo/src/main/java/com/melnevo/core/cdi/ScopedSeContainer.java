package com.melnevo.core.cdi;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.spi.Context;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.se.SeContainer;
import jakarta.enterprise.inject.spi.BeanContainer;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.util.TypeLiteral;

import java.lang.annotation.Annotation;
import java.util.Iterator;
import java.util.Objects;
import java.util.Spliterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.solmerio.lib.commons.concurrent.TaskWrappingExecutorService;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jboss.weld.context.ApplicationContext;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;

/**
 * Wraps a {@link SeContainer} and allows to bind code execution to the given container. Enables running multiple CDI
 * {@link SeContainer containers} in parallel.
 *
 * <p><b>Memory warning:</b> A CDI container {@link CdiInitializationContext#initialize(String) initialized} this way
 * <b>must</b> be {@link #close() closed} once it is no longer needed. Failure to do so may result in leaking threads
 * and memory.</p>
 */
public final class ScopedSeContainer implements SeContainer {
	private final String id;
	private final SeContainer delegate;

	/**
	 * Creates a new scoped CDI container wrapping the given container.
	 */
	public ScopedSeContainer(String id, SeContainer delegate) {
		// The ID must match the one the delegate was initialized with, because CDI.current() looks
		// containers up by this ID.
		this.id = Objects.requireNonNull(id, "id");
		this.delegate = Objects.requireNonNull(delegate, "delegate");
	}

	/**
	 * Returns this container's identifier.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Runs the given runnable within the context of this container.
	 */
	public void run(Runnable runnable) {
		bindTo(runnable).run();
	}

	/**
	 * Calls the given callable within the context of this container.
	 */
	public <T> T call(Callable<T> callable) throws Exception {
		return bindTo(callable).call();
	}

	/**
	 * Calls the given operation within the context of this container.
	 *
	 * @throws X Whatever the operation throws.
	 */
	public <T, X extends Throwable> T callOp(ScopedValue.CallableOp<T, X> callable) throws X {
		return bindTo(callable).call();
	}

	/**
	 * Calls the given operation within the context of this container.
	 *
	 * @throws E Whatever the operation throws.
	 */
	public <E extends Exception> void runOp(RunnableWithException<E> operation) throws E {
		// Adapts the void operation to CallableOp so a single binding path handles both cases; the
		// null result is discarded.
		callOp(() -> {
			operation.run();
			return null;
		});
	}

	/**
	 * Binds the given runnable to this container. If the wrapped runnable starts asynchronous tasks, those will also be
	 * bound to this container.
	 *
	 * @see ScopedCdiProvider#where(String)
	 * @see ScopedSeContainer#wrap(ExecutorService)
	 */
	public Runnable bindTo(Runnable runnable) {
		return new CdiContainerRunnable(id, runnable);
	}

	/**
	 * Binds the given callable to this container. If the wrapped callable starts asynchronous tasks, those will also be
	 * bound to this container.
	 *
	 * @see ScopedCdiProvider#where(String)
	 * @see ScopedSeContainer#wrap(ExecutorService)
	 */
	public <T> Callable<T> bindTo(Callable<T> callable) {
		return new CdiContainerCallable<>(id, callable);
	}

	/**
	 * Binds the given operation to this container. If the wrapped operation starts asynchronous tasks, those will also
	 * be bound to this container.
	 *
	 * @see ScopedCdiProvider#where(String)
	 * @see ScopedSeContainer#wrap(ExecutorService)
	 */
	public <T, X extends Throwable> ScopedValue.CallableOp<T, X> bindTo(ScopedValue.CallableOp<T, X> callable) {
		return new CdiContainerCallableOp<>(id, callable);
	}

	/**
	 * Returns a wrapped executor service, so that all tasks submitted to the executor service will run in this
	 * container.
	 *
	 * @see #wrap(ExecutorService)
	 */
	public ExecutorService bindTo(ExecutorService executorService) {
		// The ID is fixed to this container, unlike wrap, which takes the submitting thread's ID
		// at submission time.
		return new TaskWrappingExecutorService(executorService, new CdiTaskWrapper(() -> id));
	}

	/**
	 * Whether the current thread is already bound to a container.
	 */
	public static boolean isBoundToContainer() {
		return ScopedCdiProvider.getContainerId().isPresent();
	}

	/**
	 * Wraps a given executor service so that all tasks submitted to the executor service will run in the container
	 * they were submitted from.
	 *
	 * @see #isBoundToContainer()
	 */
	public static ExecutorService wrap(ExecutorService executorService) {
		return new TaskWrappingExecutorService(executorService,
				new CdiTaskWrapper(() -> ScopedCdiProvider.getContainerId().orElse(null)));
	}

	/**
	 * Invalidates all application-scoped beans in this container. This can be useful to run all pending
	 * {@link jakarta.annotation.PreDestroy} methods and clean up resources, <b>without</b> closing the container and
	 * re-initializing it.
	 *
	 * <p>This method is only intended to be used in testing to reset the state between tests. In production code,
	 * it is recommended to {@link #close()} the container entirely and re-{@link CdiInitializationContext#initialize(String) initialize} it.</p>
	 */
	@TestOnly
	public void invalidateApplicationScopedBeans() {
		Context context = getBeanManager().getContext(ApplicationScoped.class);
		((ApplicationContext) context).invalidate();
	}

	@Override
	public String toString() {
		return "ScopedSeContainer{" + "id='" + id + '\'' + '}';
	}

	@Override
	public void close() {
		// Closing does not clear thread-bound IDs; tasks still bound to this ID will fail in
		// ScopedCdiProvider.getCDI.
		delegate.close();
	}

	@Override
	public boolean isRunning() {
		return delegate.isRunning();
	}

	@Override
	public BeanManager getBeanManager() {
		return delegate.getBeanManager();
	}

	@Override
	public BeanContainer getBeanContainer() {
		return delegate.getBeanContainer();
	}

	@Override
	public Instance<Object> select(Annotation... qualifiers) {
		return delegate.select(qualifiers);
	}

	@Override
	public <U> Instance<U> select(Class<U> subtype, Annotation... qualifiers) {
		return delegate.select(subtype, qualifiers);
	}

	@Override
	public <U> Instance<U> select(TypeLiteral<U> subtype, Annotation... qualifiers) {
		return delegate.select(subtype, qualifiers);
	}

	@Override
	public Stream<Object> stream() {
		return delegate.stream();
	}

	@Override
	public boolean isUnsatisfied() {
		return delegate.isUnsatisfied();
	}

	@Override
	public boolean isAmbiguous() {
		return delegate.isAmbiguous();
	}

	@Override
	public boolean isResolvable() {
		return delegate.isResolvable();
	}

	@Override
	public void destroy(Object instance) {
		delegate.destroy(instance);
	}

	@Override
	public Instance.Handle<Object> getHandle() {
		return delegate.getHandle();
	}

	@Override
	public Iterable<? extends Instance.Handle<Object>> handles() {
		return delegate.handles();
	}

	@Override
	public Stream<? extends Instance.Handle<Object>> handlesStream() {
		return delegate.handlesStream();
	}

	@NonNull
	@Override
	public Iterator<Object> iterator() {
		return delegate.iterator();
	}

	@Override
	public void forEach(Consumer<? super Object> action) {
		delegate.forEach(action);
	}

	@Override
	public Spliterator<Object> spliterator() {
		return delegate.spliterator();
	}

	@Override
	public Object get() {
		return delegate.get();
	}
}
