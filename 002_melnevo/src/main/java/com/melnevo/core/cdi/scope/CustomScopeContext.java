/*
 * Implements a CDI alterable context for one scope annotation whose bean instances live in a
 * ScopeState held per thread. activate creates a fresh state on the current thread and fires the
 * scope's Initialized event. destroy fires BeforeDestroyed, detaches the state, destroys its
 * instances and then fires Destroyed. Bean lookups throw ContextNotActiveException on a thread
 * without a state. attachState and getCurrentState let package code move an existing state between
 * threads without firing events, so several threads can share the same bean instances.
 */
package com.melnevo.core.cdi.scope;

import com.melnevo.core.cdi.ScopedSeContainer;

import jakarta.enterprise.context.BeforeDestroyed;
import jakarta.enterprise.context.ContextNotActiveException;
import jakarta.enterprise.context.Destroyed;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.context.spi.AlterableContext;
import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.inject.spi.BeanManager;

import java.lang.annotation.Annotation;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.jspecify.annotations.Nullable;

/**
 * A context that holds {@link ScopeState} instances per thread.
 */
public final class CustomScopeContext implements AlterableContext {

    /**
     * Because the state is thread-local, isActive is true only on threads that called activate or
     * had a state attached.
     */
    private final ThreadLocal<ScopeState> currentState = new ThreadLocal<>();

    private final Class<? extends Annotation> scope;

    /**
     * The qualified events are selected once in the constructor, so each lifecycle step only has
     * to call fire.
     */
    private final Event<Object> initializedEvent;
    private final Event<Object> beforeDestroyedEvent;
    private final Event<Object> destroyedEvent;

    /**
     * Creates a context for the given scope.
     */
    public CustomScopeContext(Class<? extends Annotation> scope, BeanManager beanManager) {
        this.scope = Objects.requireNonNull(scope, "scope");
        Event<Object> rootEvent = beanManager.getEvent();
        this.initializedEvent = rootEvent.select(Initialized.Literal.of(scope));
        this.beforeDestroyedEvent = rootEvent.select(BeforeDestroyed.Literal.of(scope));
        this.destroyedEvent = rootEvent.select(Destroyed.Literal.of(scope));
    }

    /**
     * Resolves the context bean by the Scoped qualifier carrying the scope class, which tells
     * apart the contexts registered for different scopes.
     */
    public static <SCOPE extends Annotation> CustomScopeContext select(ScopedSeContainer container, Class<SCOPE> scope) {
        return container.select(CustomScopeContext.class, Scoped.Literal.of(scope)).get();
    }

    public static <SCOPE extends Annotation> SilentAutoClosable activate(ScopedSeContainer container, Class<SCOPE> scope) {
        var scopedContext = select(container, scope);
        scopedContext.activate();
        // The closer calls destroy on the closing thread, so it must be closed on the same thread
        // that activated, or it finds no state and does nothing.
        return scopedContext::destroy;
    }

    @Override
    public Class<? extends Annotation> getScope() {
        return scope;
    }

    @Override
    public boolean isActive() {
        return currentState.get() != null;
    }

    @Override
    public <T> T get(Contextual<T> contextual, CreationalContext<T> creationalContext) {
        ScopeState state = requireActiveState();
        return state.getOrCreate(contextual, creationalContext);
    }

    @Override
    public <T> T get(Contextual<T> contextual) {
        ScopeState state = requireActiveState();
        // Returns null when no instance has been created yet in this state, because ScopeState.get
        // does.
        return state.get(contextual);
    }

    @Override
    public void destroy(Contextual<?> contextual) {
        requireActiveState().destroy(contextual);
    }

    private ScopeState requireActiveState() {
        ScopeState state = currentState.get();
        if (state == null) {
            throw new ContextNotActiveException("%s context is not active on the current thread".formatted(scope.getSimpleName()));
        }
        return state;
    }

    /**
     * Activates the context for the current thread.
     */
    public void activate() {
        // A second activation on the same thread fails the assertion instead of replacing, and so
        // losing, the existing state and its instances.
        CCSMAssert.isFalse(currentState.get() != null, "Cannot activate %s context: scope is already active".formatted(scope.getSimpleName()));
        final var newState = new ScopeState();
        this.currentState.set(newState);
        // Fired after the state is set, so observers of the Initialized event can already resolve
        // beans of this scope.
        initializedEvent.fire(new Object());
    }

    /**
     * Destroys the context for the current thread.
     */
    public void destroy() {
        final var state = currentState.get();
        // Returning early on an inactive thread means a second destroy call has no effect.
        if (state == null) {
            return;
        }

        beforeDestroyedEvent.fire(new Object());
        // The state is detached after BeforeDestroyed, so its observers still see an active
        // context, but before the instances are destroyed, so the thread reports the scope as
        // inactive during destruction.
        this.currentState.remove();

        state.destroy();

        destroyedEvent.fire(new Object());
    }

    /**
     * Passing null only detaches the state; it destroys no instances, so a state that is still in
     * use elsewhere remains valid.
     */
    void attachState(@Nullable ScopeState state) {
        if (state == null) {
            this.currentState.remove();
        } else {
            this.currentState.set(state);
        }
    }

    @Nullable ScopeState getCurrentState() {
        return this.currentState.get();
    }
}
