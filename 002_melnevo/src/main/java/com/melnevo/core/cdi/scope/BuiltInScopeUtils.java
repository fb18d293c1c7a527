/*
 * Carries the CDI built-in contexts that are active on a submitting thread over to the thread that
 * runs a task. When a task is wrapped, getActiveScopes snapshots the contextual instances of every
 * active alterable context, keyed by scope annotation. When the task runs, prepare activates bound
 * request, session and conversation contexts for the captured scopes and seeds them with those
 * instances. Closing the returned handle strips the captured instances out again before
 * invalidating and deactivating each context, so only instances created during the task remain in
 * it. On a thread not bound to the container, both capture and preparation do nothing.
 */
package com.melnevo.core.cdi.scope;

import com.melnevo.core.cdi.ScopedSeContainer;

import jakarta.enterprise.context.ConversationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.context.SessionScoped;
import jakarta.enterprise.inject.spi.CDI;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.TaskWrappingExecutorService;
import org.solmerio.lib.commons.concurrent.WrappedCallable;
import org.solmerio.lib.commons.concurrent.WrappedRunnable;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jboss.weld.context.ManagedContext;
import org.jboss.weld.context.api.ContextualInstance;
import org.jboss.weld.context.bound.BoundConversationContext;
import org.jboss.weld.context.bound.BoundLiteral;
import org.jboss.weld.context.bound.BoundRequestContext;
import org.jboss.weld.context.bound.BoundSessionContext;
import org.jboss.weld.context.bound.MutableBoundRequest;
import org.jboss.weld.manager.api.WeldManager;
import org.jspecify.annotations.NonNull;

/**
 * Utility class to propagate built-in scopes (like {@link RequestScoped} and {@link SessionScoped}) into other threads.
 */
public final class BuiltInScopeUtils {

	/**
	 * Throwing here blocks instantiation even through reflection, because the class only offers
	 * static helpers.
	 */
	private BuiltInScopeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Wraps the given {@link ExecutorService} into another that will wrap all {@link Runnable}s and {@link Callable}s
	 * executed by it to propagate the current CDI built-in scopes into the thread.
	 */
	public static ExecutorService wrap(ExecutorService executorService) {
		return new TaskWrappingExecutorService(executorService, new BuiltInScopePropagationWrapper());
	}

	/**
	 * Has no fields of its own; each wrapped task carries its own snapshot, so one wrapper can
	 * serve any number of tasks and threads.
	 */
	private static class BuiltInScopePropagationWrapper implements TaskWrappingExecutorService.Wrapper {

		@Override
		public <T> @NonNull WrappedCallable<T> wrap(@NonNull Callable<T> callable) {
			return new WrappedCallable<T>() {
				// A field initializer runs when the anonymous object is built, so the scopes are
				// captured on the thread calling wrap, not on the thread that later calls call.
				private final Map<Class<? extends Annotation>, Set<ContextualInstance<?>>> scopeToContextualInstances = getActiveScopes();

				public Callable<T> getWrapped() {
					return callable;
				}

				@Override
				public T call() throws Exception {
					// try-with-resources deactivates the propagated contexts even when the
					// callable throws, so a pooled worker thread is not left with active contexts.
					try (var ignore = prepare(scopeToContextualInstances)) {
						return callable.call();
					}
				}
			};
		}

		@Override
		public @NonNull WrappedRunnable wrap(@NonNull Runnable runnable) {
			return new WrappedRunnable() {
				private final Map<Class<? extends Annotation>, Set<ContextualInstance<?>>> scopeToContextualInstances = getActiveScopes();

				public @NonNull Runnable getWrapped() {
					return runnable;
				}

				@Override
				public void run() {
					try (var ignore = prepare(scopeToContextualInstances)) {
						runnable.run();
					}
				}
			};
		}

		/**
		 * Returns an empty map off the container, which makes prepare activate nothing; each set
		 * is copied into a new HashSet so later changes in the submitter's contexts do not alter
		 * the snapshot.
		 */
		private static @NonNull Map<Class<? extends Annotation>, Set<ContextualInstance<?>>> getActiveScopes() {
			if (!ScopedSeContainer.isBoundToContainer()) {
				return CollectionUtils.emptyMap();
			}
			Map<Class<? extends Annotation>, Set<ContextualInstance<?>>> scopeToContextualInstances = new HashMap<>();
			for (var context : CDI.current().select(WeldManager.class).get().getActiveWeldAlterableContexts()) {
				scopeToContextualInstances.put(context.getScope(), new HashSet<>(context.getAllContextualInstances()));
			}
			return scopeToContextualInstances;
		}

		private static SilentAutoClosable prepare(
				Map<Class<? extends Annotation>, Set<ContextualInstance<?>>> scopeToContextualInstances) {
			// Checked again on the executing thread, because the thread that wrapped the task may
			// have been bound while the worker is not; in that case the snapshot is ignored.
			if (!ScopedSeContainer.isBoundToContainer()) {
				return SilentAutoClosable.empty();
			}
			List<? extends ManagedContext> contexts = activateContexts(scopeToContextualInstances);

			// The closer keeps both the snapshot and the activated contexts, because deactivation
			// must tell the captured instances apart from those created during the task.
			return () -> deactivateContexts(scopeToContextualInstances, contexts);
		}

		private static void deactivateContexts(
				Map<Class<? extends Annotation>, Set<ContextualInstance<?>>> scopeToContextualInstances,
				List<? extends ManagedContext> contexts) {
			for (ManagedContext context : contexts) {
				// getOrDefault with an empty set treats every instance as new when a context's
				// scope is absent from the snapshot.
				Set<ContextualInstance<?>> originalInstances =
						scopeToContextualInstances.getOrDefault(context.getScope(), CollectionUtils.emptySet());
				// Example: if the snapshot held {A, B} and the context now holds {A, B, C},
				// newInstances is [C], so clearAndSet leaves only C to be invalidated and
				// deactivated and A and B stay with the submitter.
				List<ContextualInstance<?>> newInstances =
						context.getAllContextualInstances().stream()
								.filter(Predicate.not(originalInstances::contains)).toList();
				context.clearAndSet(newInstances);
				context.invalidate();
				context.deactivate();
			}
		}

		/**
		 * Only scopes that activateWebContexts recognises get a context; other scope keys in the
		 * snapshot are ignored here.
		 */
		private static @NonNull List<? extends ManagedContext> activateContexts(
				Map<Class<? extends Annotation>, Set<ContextualInstance<?>>> scopeToContextualInstances) {
			List<? extends ManagedContext> contexts = activateWebContexts(scopeToContextualInstances.keySet());

			for (ManagedContext context : contexts) {
				context.clearAndSet(scopeToContextualInstances.getOrDefault(context.getScope(), CollectionUtils.emptySet()));
			}
			return contexts;
		}

		/**
		 * Each call creates fresh, empty backing maps, so tasks never share bound storage; the
		 * request and session contexts each use their own map, and the conversation context uses a
		 * MutableBoundRequest wrapping both.
		 */
		private static @NonNull List<? extends ManagedContext> activateWebContexts(Set<Class<? extends Annotation>> activeScopes) {
			WeldManager weldManager = CDI.current().select(WeldManager.class).get();

			Map<String, Object> requestMap = new HashMap<>();
			Map<String, Object> sessionMap = new HashMap<>();
			MutableBoundRequest request = new MutableBoundRequest(requestMap, sessionMap);

			List<ManagedContext> contexts = new ArrayList<>();

			if (activeScopes.contains(RequestScoped.class)) {
				// BoundLiteral selects the bound variant of the context, which keeps its storage
				// in the map passed to associate; associate must come before activate.
				BoundRequestContext requestContext = weldManager.instance().select(BoundRequestContext.class, BoundLiteral.INSTANCE).get();
				requestContext.associate(requestMap);
				requestContext.activate();
				contexts.add(requestContext);
			}

			if (activeScopes.contains(SessionScoped.class)) {
				BoundSessionContext sessionContext =
						weldManager.instance().select(BoundSessionContext.class, BoundLiteral.INSTANCE).get();
				sessionContext.associate(sessionMap);
				sessionContext.activate();
				contexts.add(sessionContext);
			}

			if (activeScopes.contains(ConversationScoped.class)) {
				BoundConversationContext conversationContext =
						weldManager.instance().select(BoundConversationContext.class, BoundLiteral.INSTANCE).get();
				conversationContext.associate(request);
				conversationContext.activate();
				contexts.add(conversationContext);
			}
			return contexts;
		}
	}
}
