package com.melnevo.core.cdi.scope;

import com.melnevo.core.concurrency.IParallelTaskExecutor;

import java.util.Collection;
import java.util.OptionalInt;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collector;

/**
 * A {@link IParallelTaskExecutor} that propagates the current scope state into its tasks.
 */
public final class CustomScopedParallelTaskExecutor implements IParallelTaskExecutor {

    private final IParallelTaskExecutor delegate;
    /**
     * A single wrapper is reused for all calls, since it holds no per-task data.
     */
    private final CustomScopeWrapper wrapper;

    private CustomScopedParallelTaskExecutor(IParallelTaskExecutor delegate, CustomScopeWrapper wrapper) {
        this.delegate = delegate;
        this.wrapper = wrapper;
    }

    /**
     * Wraps the given {@link IParallelTaskExecutor} into a new {@link IParallelTaskExecutor} that will propagate the
     * current scope state into its submitted tasks.
     */
    public static IParallelTaskExecutor wrap(IParallelTaskExecutor delegate) {
        return new CustomScopedParallelTaskExecutor(delegate, new CustomScopeWrapper());
    }

    @Override
    public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector) throws ExecutionException, InterruptedException {
        // Tasks are wrapped here, on the calling thread, so each task captures the caller's scope
        // state, and task order is kept.
        Collection<Callable<T>> wrappedTasks = tasks.stream().<Callable<T>>map(wrapper::wrap).toList();
        return delegate.executeInParallelAndCombine(wrappedTasks, collector);
    }

    @Override
    public OptionalInt maximumParallelism() {
        return delegate.maximumParallelism();
    }
}
