package com.melnevo.core.concurrency;

import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.lib.commons.concurrent.IPriorityRunnable;

/**
 * Creates {@link ExecutorService}s that are wrapped by {@link MelnevoLogAppender}.
 */
public class WrappedExecutorServiceProducer {

	/**
	 * Creates a new {@link ExecutorService} with a fixed number of threads.
	 */
	public static @NonNull ExecutorService newFixedThreadPool(int nThreads) {
		// The wrapped pool is returned, not the raw ThreadPoolExecutor. Whether
		// ExecutorServiceParallelTaskExecutor can still see its parallelism depends on the type
		// the wrapper returns.
		return wrap(Executors.newFixedThreadPool(nThreads));
	}

	/**
	 * Creates a new {@link ExecutorService} with a single thread.
	 */
	public static @NonNull ExecutorService newSingleThreadPool() {
		return wrap(Executors.newSingleThreadExecutor());
	}

	/**
	 * Creates a new {@link ExecutorService} with a fixed number of threads that runs pending tasks with a higher
	 * {@link IPriorityRunnable#getPriority() priority} first (tasks that are no {@link IPriorityRunnable} have priority
	 * 0). It is not wrapped by {@link MelnevoLogAppender}, whose wrapping would hide the priorities of the tasks.
	 */
	public static @NonNull ExecutorService newPrioritizingFixedThreadPool(int nThreads) {
		return new PrioritizingThreadPoolExecutor(nThreads);
	}

	private static @NonNull ExecutorService wrap(ExecutorService executorService) {
		return MelnevoLogAppender.wrap(executorService);
	}

	/** Fixed thread pool whose queue hands out the pending task with the highest priority first. */
	private static final class PrioritizingThreadPoolExecutor extends ThreadPoolExecutor {

		private PrioritizingThreadPoolExecutor(int nThreads) {
			super(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(11,
					Comparator.comparingInt(PrioritizingThreadPoolExecutor::getPriority).reversed()));
		}

		/** Keeps the priority of a submitted task on the future that is queued for it. */
		@Override
		protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
			return new PriorityFutureTask<>(runnable, value, getPriority(runnable));
		}

		private static int getPriority(Runnable runnable) {
			if (runnable instanceof IPriorityRunnable priorityRunnable) {
				return priorityRunnable.getPriority();
			}
			return 0;
		}
	}

	/** A {@link FutureTask} that carries the priority of the task it runs. */
	private static final class PriorityFutureTask<T> extends FutureTask<T> implements IPriorityRunnable {

		private final int priority;

		private PriorityFutureTask(Runnable runnable, T value, int priority) {
			super(runnable, value);
			this.priority = priority;
		}

		@Override
		public int getPriority() {
			return priority;
		}
	}
}
