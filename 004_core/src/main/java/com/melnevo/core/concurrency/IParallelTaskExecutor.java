package com.melnevo.core.concurrency;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.stream.Collector;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * A facade to better handle parallel task execution.
 */
public interface IParallelTaskExecutor {

    /**
     * This default batch size is used only when the executor cannot report its parallelism.
     */
    int BATCH_SIZE = 10;

    /**
     * Returns the maximum parallelism of this task executor.
     *
     * @return the maximum parallelism of this task executor
     */
    default OptionalInt maximumParallelism() {
        return OptionalInt.empty();
    }

    /**
     * Determines the batch size to use for processing tasks in parallel
     * based on the provided task executor and the collection size.
     *
     * @param parallelTaskExecutor The task executor used for parallel processing.
     * @param tasks                the task collection to be processed in parallel.
     * @return the determined batch size for parallel processing.
     */
    private static int determineBatchSize(IParallelTaskExecutor parallelTaskExecutor, List<?> tasks) {
        // A parallelism of 1 or less means there is nothing to split, so the whole list becomes
        // one batch.
        OptionalInt maximumParallelism = parallelTaskExecutor.maximumParallelism();
        if (maximumParallelism.isEmpty()) {
            return BATCH_SIZE;
        }

        int parallelism = maximumParallelism.getAsInt();
        if (parallelism <= 1) {
            // An empty list gives a batch size of 0 here, which then fails the positive-batch-size
            // check in processInParallelBatches.
            return tasks.size();
        }

        /*
         * E.g. with parallelism=4 and src.size()=100, this will be 100/4/4 = 6,25
         * However, since we are processing in integers (as Lists.partition does not support anything different),
         * rounding will occur. If there are exactly 100 commits, this will result in 17 partitions (16 partitions with
         * 6 elements each and 1 partition with 4 remaining elements).
         */
        // at least 1 to prevent infinite loops
        return Math.max(tasks.size() / parallelism / 4, 1);
    }

    /**
     * Processes the given input in parallel batches using the given batch processor.
     *
     * <p>
     * The batch size is determined based on the maximum parallelism of this task executor.
     * If the maximum parallelism is unknown, the default batch size of 10 is used.
     * </p>
     *
     * @param input          The (non-empty) input list.
     * @param batchProcessor The batch processor.
     * @param <T>            The type of the input elements.
     */
    default <T> void processInParallelBatches(List<T> input,
                                              ConsumerWithException<List<T>, ?> batchProcessor) throws InterruptedException, ExecutionException {
        // The batch size is worked out from the input size, for example 100 elements with
        // parallelism 4 give a batch size of 6.
        processInParallelBatches(input, batchProcessor, determineBatchSize(this, input));
    }

    /**
     * Processes the given input in parallel batches using the given batch processor with the given batch size.
     *
     * @param input          The (non-empty) input list.
     * @param batchProcessor The batch processor.
     * @param batchSize      The size of the batches to process in. Should be a positive integer.
     * @param <T>            The type of the input elements.
     */
    default <T> void processInParallelBatches(List<T> input, ConsumerWithException<List<T>, ?> batchProcessor,
                                              int batchSize) throws InterruptedException, ExecutionException {
        CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
        CCSMAssert.isNotNull(batchProcessor, () -> String.format("Expected \"%s\" to be not null", "batchProcessor"));
        CCSMAssert.isTrue(batchSize > 0, () -> String.format("Expected \"%s\" to be positive", "batchSize"));

        // Lists.partition returns views of the input list, so the input must not change while the
        // batches are being processed.
        processInParallel(Lists.partition(input, batchSize), batchProcessor);
    }

    /**
     * Processes the given input in parallel using the given element processor.
     *
     * @param input            The (non-empty) input list.
     * @param elementProcessor The element processor.
     * @param <T>              The type of the input elements.
     */
    default <T> void processInParallel(Collection<T> input,
                                       ConsumerWithException<T, ?> elementProcessor) throws ExecutionException, InterruptedException {
        CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
        CCSMAssert.isNotNull(elementProcessor,
                () -> String.format("Expected \"%s\" to be not null", "elementProcessor"));

        // Each element becomes a task that returns null, so the same combining path can be used
        // without a result. Checked exceptions from the processor reach the caller wrapped in an
        // ExecutionException.
        List<Callable<Void>> callables = CollectionUtils.map(input, element -> () -> {
            elementProcessor.accept(element);
            return null;
        });

        executeInParallel(callables);
    }

    /**
     * Processes the given input in parallel batches using the given batch computer and collects the results.
     *
     * <p>
     * The batch size is determined based on the maximum parallelism of this task executor.
     * If the maximum parallelism is unknown, the default batch size of 10 is used.
     * </p>
     *
     * @param input         The (non-empty) input list.
     * @param batchComputer The batch computer.
     * @param collector     The collector for combining the results of the batches.
     * @param <T>           The type of the input elements.
     * @param <R>           The type of the result.
     * @return The combined results from processing the input in batches.
     */
    default <T, A, R> R computeInParallelBatches(List<T> input,
                                                 FunctionWithException<List<T>, A, ?> batchComputer, Collector<A, ?, R> collector) throws ExecutionException, InterruptedException {
        return computeInParallelBatches(input, batchComputer, collector, determineBatchSize(this, input));
    }

    /**
     * Processes the given input in parallel batches using the given batch computer and collects the results.
     *
     * @param input         The (non-empty) input list.
     * @param batchComputer The batch computer.
     * @param collector     The collector for combining the results of the batches.
     * @param batchSize     The size of the batches to process in. Should be a positive integer.
     * @param <T>           The type of the input elements.
     * @param <R>           The type of the result.
     * @return The combined results from processing the input in batches.
     */
    default <T, A, R> R computeInParallelBatches(List<T> input,
                                                 FunctionWithException<List<T>, A, ?> batchComputer, Collector<A, ?, R> collector,
                                                 int batchSize) throws ExecutionException, InterruptedException {
        CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
        CCSMAssert.isNotNull(batchComputer, () -> String.format("Expected \"%s\" to be not null", "batchComputer"));
        CCSMAssert.isNotNull(collector, () -> String.format("Expected \"%s\" to be not null", "collector"));
        CCSMAssert.isTrue(batchSize > 0, () -> String.format("Expected \"%s\" to be positive", "batchSize"));

        return computeInParallel(Lists.partition(input, batchSize), batchComputer, collector);
    }

    /**
     * Processes the given input in parallel using the given element computer and collects the results.
     *
     * @param input           The (non-empty) input list.
     * @param elementComputer The element computer.
     * @param collector       The collector for combining the results of the computations.
     * @param <T>             The type of the input elements.
     * @param <R>             The type of the result.
     * @return The combined results from processing the input.
     */
    default <T, A, R> R computeInParallel(Collection<T> input,
                                          FunctionWithException<T, A, ?> elementComputer, Collector<A, ?, R> collector) throws ExecutionException, InterruptedException {
        CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
        CCSMAssert.isNotNull(elementComputer, () -> String.format("Expected \"%s\" to be not null", "elementComputer"));
        CCSMAssert.isNotNull(collector, () -> String.format("Expected \"%s\" to be not null", "collector"));

        // One task is created per element, or per batch when called from computeInParallelBatches,
        // and results are combined in input order.
        List<Callable<A>> callables = CollectionUtils.map(input, element -> () -> elementComputer.apply(element));
        return executeInParallelAndCombine(callables, collector);
    }

    /**
     * Executes the given tasks in parallel without collecting their results.
     *
     * @param tasks The list of tasks to be executed.
     */
    default <T> void executeInParallel(Collection<Callable<T>> tasks) throws InterruptedException, ExecutionException {
        // The no-op collector throws all task results away, but failures are still reported as an
        // ExecutionException.
        executeInParallelAndCombine(tasks, noopCollector());
    }

    /**
     * Creates a collector that does nothing. This is used to implement
     * {@link #executeInParallel(Collection)} as a special case of
     * {@link #executeInParallelAndCombine(Collection, Collector)}.
     *
     * @return a collector that does nothing.
     */
    private static <T> Collector<T, Void, Void> noopCollector() {
        // The accumulator ignores the null container, so null works as a container here and the
        // final result is always null.
        return Collector.of(() -> null, // supplier (creates a new container)
                (a, t) -> { // accumulator
                    // Do nothing
                },
                (t, u) -> null, // combiner
                new Collector.Characteristics[0]);
    }

    /**
     * Executes the given tasks in parallel and collects their results.
     *
     * @param tasks     The list of tasks to be executed.
     * @param collector The collector for combining the results of the tasks.
     * @return The combined results from executing the tasks.
     */
    <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
            throws ExecutionException, InterruptedException;

    /**
     * Creates a new {@link IParallelTaskExecutor} from the given {@link ExecutorService}.
     *
     * @param executorService the {@link ExecutorService} to use for parallel task execution.
     * @return a new {@link IParallelTaskExecutor} that uses the given {@link ExecutorService}.
     */
    static IParallelTaskExecutor forExecutorService(ExecutorService executorService) {
        return new ExecutorServiceParallelTaskExecutor(executorService);
    }

    /**
     * Creates a new {@link IParallelTaskExecutor} that executes all tasks sequentially in the same thread.
     *
     * @return a new {@link IParallelTaskExecutor} that executes all tasks in the calling thread.
     */
    static IParallelTaskExecutor sameThread() {
        // This executor reports a parallelism of 1, so the automatic batch size is the whole input
        // and everything runs as one batch.
        return new IParallelTaskExecutor() {
            @Override
            public OptionalInt maximumParallelism() {
                return OptionalInt.of(1);
            }

            @Override
            public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks,
                                                        Collector<T, ?, R> collector) throws ExecutionException, InterruptedException {
                return IParallelTaskExecutor.executeSequentially(tasks, collector);
            }
        };
    }

    /**
     * Executes the given tasks sequentially and collects their results using the supplied
     * {@link Collector}.
     *
     * @param tasks     the tasks to be executed sequentially.
     * @param collector the {@link Collector} used to collect the results of the tasks.
     * @return the final result of the collector after processing all tasks.
     * @throws ExecutionException   if an exception occurs during task execution.
     * @throws InterruptedException if the current thread is interrupted while waiting for task completion.
     */
    private static <T, A, R> R executeSequentially(Collection<Callable<T>> tasks,
                                                   Collector<T, A, R> collector) throws ExecutionException, InterruptedException {
        A resultContainer = collector.supplier().get();
        BiConsumer<A, T> accumulator = collector.accumulator();

        try {
            for (Callable<T> task : tasks) {
                // Tasks run one after another on the calling thread, and the first failure stops
                // the loop, so later tasks never run.
                accumulator.accept(resultContainer, task.call());
            }
        } catch (InterruptedException | ExecutionException e) {
            // InterruptedException and ExecutionException are thrown again unchanged, so they are
            // not wrapped twice by the general handler below.
            throw e;
        } catch (Exception e) {
            // Any other checked or runtime exception is wrapped, which matches how a failed task
            // is reported through a Future.
            throw new ExecutionException(e);
        }

        return collector.finisher().apply(resultContainer);
    }
}
