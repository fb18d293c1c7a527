/*
 * Wraps a CDI SeContainer together with a string ID so that work can be run against that
 * container. Each bindTo overload wraps a task in a Cdi* wrapper that carries the ID, and run,
 * call and callOp are shortcuts that bind a task and then execute it at once on the calling
 * thread. The ID is read back through ScopedCdiProvider's inheritable thread-local, whose getCDI
 * looks up the Weld container registered under it. Every SeContainer method is passed straight to
 * the delegate.
 */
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
import org.jboss.weld.context.ApplicationContext;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;

/**
 * A CDI {@link SeContainer} wrapper that can bind tasks and executors to this container, so that CDI lookups made by
 * those tasks resolve against it.
 */
public final class ScopedSeContainer implements SeContainer {

	/**
	 * This ID must name a running Weld container, because ScopedCdiProvider.getCDI passes it to
	 * WeldContainer.instance and throws IllegalStateException when no container is found.
	 */
	private final String id;
	private final SeContainer delegate;

	public ScopedSeContainer(String id, SeContainer delegate) {
		this.id = Objects.requireNonNull(id, "id");
		this.delegate = Objects.requireNonNull(delegate, "delegate");
	}

	/**
	 * Returns the ID by which to identify this container.
	 */
	public String getId() {
		return id;
	}

	/** @see ScopedValue.Carrier#run(Runnable) */
	public void run(Runnable runnable) {
		// Binding is done per call, so the runnable sees this container only while the wrapper
		// runs it.
		bindTo(runnable).run();
	}

	/** @see ScopedValue.Carrier#call(ScopedValue.CallableOp) */
	public <T> T call(Callable<T> callable) throws Exception {
		return bindTo(callable).call();
	}

	/** @see ScopedValue.Carrier#call(ScopedValue.CallableOp) */
	public <T, X extends Throwable> T callOp(ScopedValue.CallableOp<T, X> callable) throws X {
		// Unlike call, this keeps the exact checked exception type X instead of widening it to
		// Exception.
		return bindTo(callable).call();
	}

	/** @see CdiContainerRunnable */
	public Runnable bindTo(Runnable runnable) {
		return new CdiContainerRunnable(id, runnable);
	}

	/** @see CdiContainerCallable */
	public <T> Callable<T> bindTo(Callable<T> callable) {
		return new CdiContainerCallable<>(id, callable);
	}

	/** @see CdiContainerCallableOp */
	public <T, X extends Throwable> ScopedValue.CallableOp<T, X> bindTo(ScopedValue.CallableOp<T, X> callable) {
		return new CdiContainerCallableOp<>(id, callable);
	}

	/**
	 * Wraps the given {@link ExecutorService} so that its tasks run bound to this container.
	 */
	public ExecutorService bindTo(ExecutorService executorService) {
		// The supplier always returns this container's ID, so tasks are bound to this container
		// whichever thread submits them.
		return new TaskWrappingExecutorService(executorService, new CdiTaskWrapper(() -> id));
	}

	/**
	 * Wraps the given {@link ExecutorService} so that its tasks run bound to whichever container is currently bound, if
	 * any.
	 */
	public static ExecutorService wrap(ExecutorService executorService) {
		// Here the supplier reads the binding of the thread that evaluates it, and it can yield
		// null when that thread is not bound to any container.
		return new TaskWrappingExecutorService(executorService,
				new CdiTaskWrapper(() -> ScopedCdiProvider.getContainerId().orElse(null)));
	}

	/**
	 * Whether the current thread is already bound to a container.
	 */
	public static boolean isBoundToContainer() {
		// The binding is stored in an InheritableThreadLocal, so a thread created while its parent
		// was bound also reports true here.
		return ScopedCdiProvider.getContainerId().isPresent();
	}

	@TestOnly
	public void invalidateApplicationScopedBeans() {
		// The cast relies on the context being Weld's ApplicationContext. Invalidating it drops
		// the application-scoped instances, so a fresh MelnevoInfrastructureProducer created
		// afterwards has no IndexLayer, and getIndexLayer throws until initialize is called again.
		Context context = getBeanManager().getContext(ApplicationScoped.class);
		((ApplicationContext) context).invalidate();
	}

	@Override
	public String toString() {
		return "ScopedSeContainer{id='" + id + "'}";
	}

	// <editor-fold desc="Delegates">

	@Override
	public void close() {
		// Closing only shuts down the delegate. It does not clear any thread's bound ID, so later
		// getCDI calls on those threads fail to find the container.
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

	@Override
	public @NonNull Iterator<Object> iterator() {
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

	// </editor-fold>
}
