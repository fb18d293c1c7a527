/*
 * Holds the bean instances of one activation of a custom scope, each paired with the
 * CreationalContext that created it, so it can be destroyed with that same context later. A
 * ConcurrentHashMap backs it, because threads that share one state through attachState may look up
 * and create instances at the same time.
 */
package com.melnevo.core.cdi.scope;

import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.context.spi.CreationalContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class ScopeState {

    private final ConcurrentMap<Contextual<?>, ContextualInstance<?>> instances = new ConcurrentHashMap<>();

    public <T> T get(Contextual<T> contextual) {
        ContextualInstance<T> instance = (ContextualInstance<T>) instances.get(contextual);
        if (instance == null) {
            return null;
        }
        return instance.instance();
    }

    public <T> T getOrCreate(Contextual<T> contextual, CreationalContext<T> creationalContext) {
        // computeIfAbsent calls create at most once per contextual in this map, so concurrent
        // callers receive the same instance.
        ContextualInstance<T> existing = (ContextualInstance<T>) instances.computeIfAbsent(contextual,
                key -> new ContextualInstance<>(contextual.create(creationalContext), creationalContext));
        return existing.instance();
    }

    public <T> void destroy(Contextual<T> contextual) {
        ContextualInstance<T> instance = (ContextualInstance<T>) instances.remove(contextual);
        if (instance != null) {
            destroyEntry(contextual, instance);
        }
    }

    /**
     * Every entry is destroyed before the map is cleared, so each instance's creational context is
     * used exactly once here.
     */
    public void destroy() {
        instances.forEach((contextual, instance) -> destroyEntry((Contextual<Object>) contextual,
                (ContextualInstance<Object>) instance));
        instances.clear();
    }

    private static <T> void destroyEntry(Contextual<T> contextual, ContextualInstance<T> instance) {
        contextual.destroy(instance.instance(), instance.creationalContext());
    }

    private record ContextualInstance<T>(T instance, CreationalContext<T> creationalContext) {
    }
}
