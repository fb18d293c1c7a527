/*
 * Gives analysis steps a shared cancel flag, plus a set of threads to interrupt, and wraps a
 * parallel executor so that submitted work respects both. init stores the context and registers
 * the calling thread. cancel sets the flag and can interrupt every registered thread. The wrapped
 * executor skips tasks once canceled and registers each worker thread while its task runs. The
 * executeInParallel helpers turn runnables, batches or single items into callables routed through
 * that wrapper, so init must come first because the executor reads the context.
 */
package com.melnevo.core.analysis.trigger;

import com.google.common.collect.Lists;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.MelnevoSystemProperties;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jspecify.annotations.Nullable;

/**
 * Base class for cancelable triggers.
 * <p>
 * Analysis steps extending this class are eligible for run-time parallelization.
 * See {@link IParallelTaskExecutor} for more details.
 */
public abstract class MultiThreadedTriggerBase implements ICancelable {

	AnalysisStepContext context;
	/**
	 * Volatile so that worker threads see a cancel made on another thread.
	 */
	private volatile boolean canceled;

	/**
	 * Identity-based, so each thread object counts once; the synchronized wrapper lets tasks add
	 * and remove threads concurrently.
	 */
	private final Set<Thread> runningThreads = Collections.synchronizedSet(new IdentityHashSet<>());

	/**
	 * Initializes the trigger with the given context and registers the calling
	 * thread as running.
	 */
	public final void init(AnalysisStepContext context) {
		this.context = context;
		runningThreads.add(Thread.currentThread());
	}

	@Override
	public final void cancel(boolean interrupt) {
		canceled = true;
		if (interrupt) {
			// A synchronized set still needs its lock held while iterating, otherwise a task
			// adding or removing its thread could break the loop.
			synchronized (runningThreads) {
				runningThreads.forEach(Thread::interrupt);
			}
		}
	}

	@Override
	public final boolean isCanceled() {
		return canceled;
	}

	protected final AnalysisStepContext getContext() {
		return context;
	}

	protected TemporaryDirectory getTempDirectory(String prefix) throws IOException {
		return FileSystemUtils
				.getTemporaryDirectoryIn(context.getTempFileFactory().getOrCreateBaseDirectory().toPath(), prefix);
	}

	/**
	 * Returns an {@link IParallelTaskExecutor} that is compatible with
	 * {@link #isCanceled()}, i.e. tasks are skipped once the trigger has been
	 * canceled and threads running tasks can be interrupted on cancellation.
	 */
	protected final IParallelTaskExecutor getParallelTaskExecutor() {
		IParallelTaskExecutor delegate;
		if (isParallelizationDisabled()) {
			delegate = IParallelTaskExecutor.sameThread();
		} else {
			delegate = context.getParallelTaskExecutor();
		}
		return new IParallelTaskExecutor() {
			@Override
			public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
					throws ExecutionException, InterruptedException {
				// Already canceled: nothing is submitted and the collector's empty result is
				// returned.
				if (isCanceled()) {
					return CollectionUtils.emptyResult(collector);
				}
				// Each task is wrapped in a Result so that a task skipped after cancel (null) can
				// be told apart from a task whose own value is null.
				List<Callable<CancelableTask.Result<T>>> updatedTasks = CollectionUtils.map(tasks, CancelableTask::new);
				// Skipped tasks (null) are filtered out before unwrapping, so only real results
				// reach the caller's collector.
				return delegate.executeInParallelAndCombine(updatedTasks, Collectors.filtering(Objects::nonNull,
						Collectors.mapping(CancelableTask.Result::value, collector)));
			}
		};
	}

	/** A parallel job which can be canceled, returning {@code null} as result. */
	private class CancelableTask<T> implements Callable<CancelableTask.Result<T>> {

		private record Result<T>(T value) {
		}

		private final Callable<T> delegate;

		private CancelableTask(Callable<T> task) {
			delegate = task;
		}

		@Override
		public @Nullable Result<T> call() throws Exception {
			if (isCanceled()) {
				return null;
			}

			// add is false if this thread is already registered, for example the init thread
			// running a same-thread executor; then finally leaves it registered so it stays
			// interruptible.
			boolean added = runningThreads.add(Thread.currentThread());
			try {
				return new Result<>(delegate.call());
			} finally {
				if (added) {
					runningThreads.remove(Thread.currentThread());
				}
			}
		}
	}

	/** See {@link MelnevoSystemProperties#DISABLED_TRIGGER_PARALLELIZATION} */
	private boolean isParallelizationDisabled() {
		// The key is "triggerName:projectId" and must match the whole pattern; with no property
		// value, parallelization stays on.
		return MelnevoSystemProperties.DISABLED_TRIGGER_PARALLELIZATION.getValue()
				.map(pattern -> pattern.matcher(context.getTriggerId().getName() + ":" + context.getProjectId()))
				.filter(Matcher::matches)
				.isPresent();
	}

	/** @see #getParallelTaskExecutor() */
	protected final void executeInParallel(RunnableWithException<?>... tasks) throws ExecutionException {
		executeInParallel(List.of(tasks));
	}

	/** @see #getParallelTaskExecutor() */
	protected final void executeInParallel(Collection<RunnableWithException<?>> tasks) throws ExecutionException {
		try {
			getParallelTaskExecutor().executeInParallel(CollectionUtils.map(tasks, RunnableWithException::asCallable));
		} catch (InterruptedException e) {
			// Interruption is rethrown as ExecutionException so callers handle a single checked
			// type.
			throw new ExecutionException(e);
		}
	}

	/** @see #getParallelTaskExecutor() */
	protected final <T> void executeInParallelBatches(List<T> inputs, ConsumerWithException<List<T>, ?> batchProcessor)
			throws ExecutionException {
		// Default batch size is 10.
		executeInParallelBatches(inputs, batchProcessor, 10);
	}

	/** @see #getParallelTaskExecutor() */
	protected final <T> void executeInParallelBatches(
			List<T> inputs, ConsumerWithException<List<T>, ?> batchProcessor, int batchSize)
			throws ExecutionException {
		if (inputs.isEmpty()) {
			return;
		}

		// Partition views the list in order, so 25 inputs with size 10 give batches of 10, 10 and
		// 5.
		List<List<T>> batches = Lists.partition(inputs, batchSize);
		executeInParallel(CollectionUtils.map(batches, batch -> () -> batchProcessor.accept(batch)));
	}

	/** @see #getParallelTaskExecutor() */
	protected final <T> void executeEachItemInParallel(Collection<T> inputs, ConsumerWithException<T, ?> inputProcessor)
			throws ExecutionException {
		if (inputs.isEmpty()) {
			return;
		}
		// One task per item, in contrast to the batched variant.
		executeInParallel(CollectionUtils.map(inputs, input -> () -> inputProcessor.accept(input)));
	}
}
