package org.solmerio.lib.commons.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Factory methods for {@link ExecutorService}s beyond those of {@link java.util.concurrent.Executors}. */
public class MoreExecutors {

	/** Keep-alive time in seconds of idle threads above the core size, as for cached thread pools of the JDK. */
	private static final long DEFAULT_KEEP_ALIVE_SECONDS = 60;

	private MoreExecutors() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates a cached thread pool with idle threads kept alive for 60 seconds.
	 *
	 * @see #newCachedThreadPool(int, int, long, TimeUnit, ThreadFactory)
	 */
	public static ExecutorService newCachedThreadPool(int coreThreads, int maxThreads, ThreadFactory threadFactory) {
		return newCachedThreadPool(coreThreads, maxThreads, DEFAULT_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
				threadFactory);
	}

	/**
	 * Creates a thread pool that keeps at least {@code coreThreads} threads. A submitted task is handed to an idle
	 * thread if there is one; otherwise a new thread is started, up to {@code maxThreads} threads. When all
	 * {@code maxThreads} threads are busy, tasks are queued (unbounded) until a thread becomes free. Threads above the
	 * core size end after being idle for the given keep-alive time.
	 */
	public static ExecutorService newCachedThreadPool(int coreThreads, int maxThreads, long keepAliveTime,
			TimeUnit unit, ThreadFactory threadFactory) {
		return new ThreadPoolExecutor(coreThreads, maxThreads, keepAliveTime, unit, new HandOverQueue(), threadFactory,
				(task, executor) -> {
					if (executor.isShutdown()) {
						throw new RejectedExecutionException("Executor has been shut down");
					}
					// All threads are busy: queue the task for the next free thread
					((HandOverQueue) executor.getQueue()).enqueue(task);
				});
	}

	/**
	 * Work queue that only accepts a task offered by the {@link ThreadPoolExecutor} if an idle thread takes it right
	 * away. Otherwise the executor starts a new thread, or, at the maximum pool size, rejects the task, and the
	 * rejection handler {@linkplain #enqueue(Runnable) enqueues} it.
	 */
	private static class HandOverQueue extends LinkedTransferQueue<Runnable> {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean offer(Runnable task) {
			return tryTransfer(task);
		}

		/** Adds the task to the end of the queue. */
		private void enqueue(Runnable task) {
			super.offer(task);
		}
	}
}
