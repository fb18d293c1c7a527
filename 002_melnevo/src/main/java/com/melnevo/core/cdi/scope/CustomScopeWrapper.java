/*
 * Carries the states of all active custom scope contexts from the thread that wraps a task to the
 * thread that runs it. At wrap time getActiveContexts records, for each active context, the
 * ScopeState object itself, so the worker shares the caller's bean instances rather than copies.
 * Around each run, propagateState attaches those states and remembers what the worker held before,
 * and resetState restores that in a finally block. No lifecycle events fire and no instances are
 * destroyed.
 */
package com.melnevo.core.cdi.scope;

import com.melnevo.core.cdi.ScopedSeContainer;

import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.spi.CDI;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.TaskWrappingExecutorService;
import org.solmerio.lib.commons.concurrent.WrappedCallable;
import org.solmerio.lib.commons.concurrent.WrappedRunnable;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

class CustomScopeWrapper implements TaskWrappingExecutorService.Wrapper {

    @Override
    public <T> @NonNull WrappedCallable<T> wrap(@NonNull Callable<T> callable) {
        return new WrappedCallable<T>() {
            // Initialised when wrap builds the object, so the snapshot belongs to the thread
            // submitting the task.
            private final Map<CustomScopeContext, ScopeState> activeContexts = getActiveContexts();

            public Callable<T> getWrapped() {
                return callable;
            }

            @Override
            public T call() throws Exception {
                // The worker's previous states are recorded before the task runs, so a nested or
                // pooled use can be restored exactly.
                Map<CustomScopeContext, @Nullable ScopeState> oldStates = propagateState(activeContexts);
                try {
                    return callable.call();
                } finally {
                    resetState(oldStates);
                }
            }
        };
    }

    @Override
    public @NonNull WrappedRunnable wrap(@NonNull Runnable runnable) {
        return new WrappedRunnable() {
            private final Map<CustomScopeContext, ScopeState> activeContexts = getActiveContexts();

            public @NonNull Runnable getWrapped() {
                return runnable;
            }

            @Override
            public void run() {
                Map<CustomScopeContext, @Nullable ScopeState> oldStates = propagateState(activeContexts);
                try {
                    runnable.run();
                } finally {
                    resetState(oldStates);
                }
            }
        };
    }

    /**
     * The Any qualifier returns every context bean regardless of its Scoped value; the isActive
     * filter guarantees getCurrentState is non-null on this thread, so requireNonNull does not
     * trip.
     */
    private static Map<CustomScopeContext, ScopeState> getActiveContexts() {
        Map<CustomScopeContext, ScopeState> activeContexts;
        if (ScopedSeContainer.isBoundToContainer()) {
            activeContexts =  CDI.current()
                    .select(CustomScopeContext.class, Any.Literal.INSTANCE).stream()
                    .filter(CustomScopeContext::isActive)
                    .collect(Collectors.toMap(
                            Function.identity(),
                            context -> Objects.requireNonNull(context.getCurrentState())));
        } else {
            activeContexts = CollectionUtils.emptyMap();
        }
        return activeContexts;
    }

    private static Map<CustomScopeContext, @Nullable ScopeState> propagateState(Map<CustomScopeContext, ScopeState> activeContexts) {
        // Sized for the number of entries up front, so filling it causes no rehashing.
        Map<CustomScopeContext, @Nullable ScopeState> oldStates = HashMap.newHashMap(activeContexts.size());
        for (var entry : activeContexts.entrySet()) {
            CustomScopeContext context = entry.getKey();
            ScopeState state = entry.getValue();
            // Stays null when the context is inactive on the worker, so resetState later removes
            // the attached state instead of leaving it bound.
            ScopeState oldState = null;
            if (context.isActive()) {
                oldState = context.getCurrentState();
            }
            context.attachState(state);
            oldStates.put(context, oldState);
        }
        return oldStates;
    }

    /**
     * Example: if the worker had no state for scope A and state S2 for scope B, A is detached and
     * B gets S2 back.
     */
    private static void resetState(Map<CustomScopeContext, @Nullable ScopeState> oldStates) {
        for (var entry : oldStates.entrySet()) {
            entry.getKey().attachState(entry.getValue());
        }
    }
}
