package com.melnevo.core.analysis.trigger;

import com.google.common.collect.Lists;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.MelnevoSystemProperties;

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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * Holds the step context and tracks threads working for the step so cancel can interrupt them.
 */
public abstract class MultiThreadedTriggerBase implements IAnalysisStep {

	AnalysisStepContext context;
	private volatile boolean canceled;
	/**
	 * Identity-based and synchronized, because worker threads add and remove themselves
	 * concurrently while cancel iterates it.
	 */
	private final Set<Thread> runningThreads = Collections.synchronizedSet(new IdentityHashSet<>());

	/**
	 * Triggers are initialized before running and receive the initialization context just before running.
	 */
	public final void init(AnalysisStepContext context) {
		this.context = context;
		// The initializing thread is registered and never removed here, so an interrupting cancel
		// also interrupts it.
		runningThreads.add(Thread.currentThread());
	}

	/**
	 * Prevents any further action in the step and, if requested, interrupts all threads currently running for the
	 * step.
	 */
	@Override
	public final void cancel(boolean interrupt) {
		canceled = true;
		if (interrupt) {
			// Iteration over a synchronized set must hold its lock to avoid a
			// ConcurrentModificationException from concurrent add or remove.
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

	/**
	 * Each call builds a wrapper that checks cancellation before the batch and again before each
	 * task; canceled tasks contribute nothing to the collected result.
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

				if (isCanceled()) {
					return CollectionUtils.emptyResult(collector);
				}

				// Tasks skipped due to cancellation return null and are filtered out before collecting
				List<Callable<CancelableTask.Result<T>>> updatedTasks = CollectionUtils.map(tasks, CancelableTask::new);
				return delegate.executeInParallelAndCombine(updatedTasks,
						Collectors.filtering(Objects::nonNull, Collectors.mapping(CancelableTask.Result::value, collector)));
			}

		};
	}

	/**
	 * Disabled when the system property's pattern fully matches "triggerName:projectId", for
	 * example "MyTrigger:proj1"; without the property, parallelization stays enabled.
	 */
	private boolean isParallelizationDisabled() {
		return MelnevoSystemProperties.DISABLED_TRIGGER_PARALLELIZATION.getValue().map(
													   pattern -> pattern.matcher(context.getTriggerName() + ":" + context.getProjectId()))
				.filter(Matcher::matches).isPresent();
	}

	/**
	 * Runs the provided tasks in parallel, or in the same thread if parallelization is disabled for this trigger.
	 */
	protected final void executeInParallel(Collection<RunnableWithException<?>> tasks) throws ExecutionException {
		try {
			getParallelTaskExecutor().executeInParallel(CollectionUtils.map(tasks, RunnableWithException::asCallable));
		} catch (InterruptedException e) {
			throw new ExecutionException(e);
		}
	}

	/**
	 * Splits the inputs into batches and processes these batches in parallel.
	 * <p>
	 * This variant uses a batch size of 10. The second variant of this method offers control over the size of a batch.
	 */
	protected final <T> void executeInParallelBatches(List<T> inputs, ConsumerWithException<List<T>, ?> batchProcessor) throws ExecutionException {
		executeInParallelBatches(inputs, batchProcessor, 10);
	}

	protected final <T> void executeInParallelBatches(List<T> inputs, ConsumerWithException<List<T>, ?> batchProcessor, int batchSize) throws ExecutionException {
		if (inputs.isEmpty()) {
			return;
		}

		// Consecutive batches of batchSize, the last possibly shorter: 25 inputs with size 10 give
		// batches of 10, 10 and 5. batchSize must be positive.
		List<List<T>> batches = Lists.partition(inputs, batchSize);
		executeInParallel(CollectionUtils.map(batches, batch -> () -> batchProcessor.accept(batch)));
	}

	private class CancelableTask<T> implements Callable<CancelableTask.Result<T>> {

		private final Callable<T> delegate;

		private CancelableTask(Callable<T> task) {
			delegate = task;
		}

		@Override
		public @Nullable Result<T> call() throws Exception {
			if (isCanceled()) {
				return null;
			}

			// If the thread is already registered, for example when tasks run on the initializing
			// thread, it is not removed afterwards, so it stays interruptible.
			boolean added = runningThreads.add(Thread.currentThread());

			try {
				return new Result<>(delegate.call());
			} finally {
				if (added) {
					runningThreads.remove(Thread.currentThread());
				}
			}
		}


		/**
		 * The wrapper separates a task that returned null from a skipped task; only skipped tasks
		 * yield a null Result, which is filtered out.
		 */
		private record Result<T>(T value) {
		}
	}
}
