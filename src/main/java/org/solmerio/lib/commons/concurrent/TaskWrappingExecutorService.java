package org.solmerio.lib.commons.concurrent;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.NonNull;

/**
 * An {@link ExecutorService} that wraps every submitted task with a {@link Wrapper} (on the submitting thread) before
 * passing it on to a delegate executor service. This allows to carry context of the submitting thread over into the
 * thread running the task.
 */
public class TaskWrappingExecutorService implements ExecutorService {

	/** The executor service that runs the wrapped tasks. */
	private final ExecutorService delegate;

	/** Wraps the submitted tasks. */
	private final Wrapper wrapper;

	/** Constructor. */
	public TaskWrappingExecutorService(ExecutorService delegate, Wrapper wrapper) {
		this.delegate = delegate;
		this.wrapper = wrapper;
	}

	@Override
	public void execute(@NonNull Runnable command) {
		delegate.execute(wrapper.wrap(command));
	}

	@Override
	public <T> @NonNull Future<T> submit(@NonNull Callable<T> task) {
		return delegate.submit(wrapper.wrap(task));
	}

	@Override
	public @NonNull Future<?> submit(@NonNull Runnable task) {
		return delegate.submit(wrapper.wrap(task));
	}

	@Override
	public <T> @NonNull Future<T> submit(@NonNull Runnable task, T result) {
		return delegate.submit(wrapper.wrap(task), result);
	}

	@Override
	public <T> @NonNull List<Future<T>> invokeAll(@NonNull Collection<? extends Callable<T>> tasks)
			throws InterruptedException {
		return delegate.invokeAll(wrapAll(tasks));
	}

	@Override
	public <T> @NonNull List<Future<T>> invokeAll(@NonNull Collection<? extends Callable<T>> tasks, long timeout,
			@NonNull TimeUnit unit) throws InterruptedException {
		return delegate.invokeAll(wrapAll(tasks), timeout, unit);
	}

	@Override
	public <T> @NonNull T invokeAny(@NonNull Collection<? extends Callable<T>> tasks)
			throws InterruptedException, ExecutionException {
		return delegate.invokeAny(wrapAll(tasks));
	}

	@Override
	public <T> T invokeAny(@NonNull Collection<? extends Callable<T>> tasks, long timeout, @NonNull TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return delegate.invokeAny(wrapAll(tasks), timeout, unit);
	}

	/** Wraps all given tasks. */
	private <T> List<Callable<T>> wrapAll(Collection<? extends Callable<T>> tasks) {
		return tasks.stream().<Callable<T>> map(wrapper::wrap).toList();
	}

	@Override
	public void shutdown() {
		delegate.shutdown();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Tasks passed to {@link #execute(Runnable)} are returned unwrapped.
	 */
	@Override
	public @NonNull List<Runnable> shutdownNow() {
		return delegate.shutdownNow().stream()
				.map(runnable -> runnable instanceof WrappedRunnable wrapped ? wrapped.getWrapped() : runnable)
				.toList();
	}

	@Override
	public boolean isShutdown() {
		return delegate.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return delegate.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
		return delegate.awaitTermination(timeout, unit);
	}

	/** Wraps the tasks submitted to a {@link TaskWrappingExecutorService}. Called on the submitting thread. */
	public interface Wrapper {

		/** Wraps the given callable. */
		<T> @NonNull WrappedCallable<T> wrap(@NonNull Callable<T> callable);

		/** Wraps the given runnable. */
		@NonNull
		WrappedRunnable wrap(@NonNull Runnable runnable);
	}
}
