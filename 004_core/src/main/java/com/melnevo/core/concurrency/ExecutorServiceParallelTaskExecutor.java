package com.melnevo.core.concurrency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collector;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of {@link IParallelTaskExecutor} that uses an
 * {@link ExecutorService} to execute the tasks in parallel.
 */
class ExecutorServiceParallelTaskExecutor implements IParallelTaskExecutor {

	/** Indicates an unknown (probably unlimited) parallelism. */
	private static final int UNKNOWN_PARALLELISM = 0;

	/**
	 * The executor service used for parallel task execution.
	 */
	private final ExecutorService executorService;

	/**
	 * The maximum parallelism this task executor supports. This is determined by
	 * calculating it from the configuration of the provided executor service.
	 */
	private final int maximumParallelism;

	public ExecutorServiceParallelTaskExecutor(ExecutorService executorService) {
		CCSMAssert.isNotNull(executorService, () -> String.format("Expected \"%s\" to be not null", "executorService"));

		// A ThreadPoolExecutor gives its maximum pool size and a ForkJoinPool gives its
		// parallelism; any other service is recorded as 0, which means unknown.
		if (executorService instanceof ThreadPoolExecutor threadPoolExecutor) {
			maximumParallelism = threadPoolExecutor.getMaximumPoolSize();
		} else if (executorService instanceof ForkJoinPool forkJoinPool) {
			maximumParallelism = forkJoinPool.getParallelism();
		} else {
			// unknown parallelism
			maximumParallelism = UNKNOWN_PARALLELISM;
		}
		this.executorService = executorService;
	}

	@Override
	public OptionalInt maximumParallelism() {
		// Unknown parallelism is reported as empty so that callers fall back to the default batch
		// size.
		if (maximumParallelism == UNKNOWN_PARALLELISM) {
			return OptionalInt.empty();
		}
		// +1 because the calling thread also participates
		return OptionalInt.of(maximumParallelism + 1);
	}

	@Override
	public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
			throws ExecutionException, InterruptedException {
		List<Future<T>> futures = executeTasks(tasks);
		return awaitAndCollectResults(futures, collector);
	}

	private <T> List<Future<T>> executeTasks(Collection<Callable<T>> tasks) {
		// Convert the tasks to futures and add them to a queue
		List<FutureTask<T>> futureTasks = CollectionUtils.map(tasks, FutureTask::new);
		// The task queue is a concurrent queue because pool threads and the calling thread poll it
		// at the same time, and each task must be taken by only one of them.
		Queue<Runnable> taskQueue = new LinkedBlockingQueue<>(futureTasks);

		// Schedule the tasks in the executor service
		Runnable taskExecutor = () -> executeNextTaskIfPresent(taskQueue);
		// One runner is submitted per task, and the count is read before any polling starts. Each
		// runner runs at most one task, and a runner that finds the queue empty does nothing.
		for (int i = 0; i < taskQueue.size(); i++) {
			executorService.submit(taskExecutor);
		}

		// Execute tasks directly on the calling thread to prevent waiting for threads to become
		// available again in the executor service
		participateInTaskExecution(taskQueue);

		// Return the futures for processing in the calling thread
		return new ArrayList<>(futureTasks);
	}

	/**
	 * Executes tasks from the given queue as long as there are tasks to execute.
	 */
	private static void participateInTaskExecution(Queue<Runnable> queue) {
		// The calling thread keeps taking tasks until the queue is empty, so all work still
		// finishes even when the pool has no free threads. With an empty task list the loop ends
		// after one poll.
		boolean hadTaskToExecute;
		do {
			hadTaskToExecute = executeNextTaskIfPresent(queue);
		} while (hadTaskToExecute);
	}

	/**
	 * Executes the next task from the given queue, if one is present.
	 *
	 * @return whether a task was executed.
	 */
	private static boolean executeNextTaskIfPresent(Queue<Runnable> queue) {
		// Poll does not block; a null result means another thread has already taken every
		// remaining task.
		Runnable runnable = queue.poll();
		if (runnable != null) {
			runnable.run();
			return true;
		}
		return false;
	}

	/**
	 * Awaits the given futures and collects the results using the given collector.
	 */
	private static <T, A, R> R awaitAndCollectResults(Collection<Future<T>> futures, Collector<T, A, R> resultCollector)
			throws InterruptedException, ExecutionException {
		// Results are added in the order of the futures, which is the order of the input tasks,
		// not the order in which they finish.
		A intermediateResult = resultCollector.supplier().get();
		ExecutionException executionException = null;
		for (Future<T> future : futures) {
			try {
				// The get call blocks until each task is done. Tasks run by the calling thread are
				// already finished, but tasks still running on pool threads are waited for here.
				T result = future.get();
				resultCollector.accumulator().accept(intermediateResult, result);
			} catch (ExecutionException e) {
				// Every future is still awaited after a failure, so all tasks finish before the
				// exception is thrown, and later failures are added to it as suppressed
				// exceptions.
				if (executionException == null) {
					// store the first exception we encounter
					executionException = e;
				} else {
					// suppress other exceptions that may occur
					executionException.addSuppressed(e);
				}
			}
		}

		if (executionException != null) {
			throw executionException;
		}

		// The collector's combiner is never used, because all results are accumulated into one
		// container on the calling thread.
		return resultCollector.finisher().apply(intermediateResult);
	}

}
