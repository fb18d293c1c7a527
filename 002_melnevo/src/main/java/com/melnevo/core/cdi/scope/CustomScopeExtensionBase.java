package com.melnevo.core.cdi.scope;

import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.spi.AfterBeanDiscovery;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.Extension;
import jakarta.inject.Singleton;

import java.lang.annotation.Annotation;
import java.util.concurrent.ExecutorService;

import org.solmerio.lib.commons.concurrent.TaskWrappingExecutorService;

/**
 * {@link Extension} that registers a custom scoped context and bean.
 *
 * @param <SCOPE> the custom scope type
 */
public abstract class CustomScopeExtensionBase<SCOPE extends Annotation> implements Extension {

    private final Class<SCOPE> scope;

    protected CustomScopeExtensionBase(Class<SCOPE> scope) {
        this.scope = scope;
    }

    protected void afterBeanDiscovery(@Observes AfterBeanDiscovery event, BeanManager beanManager) {
        // The same instance is registered as the context and served by the singleton bean, so a
        // lookup by Scoped qualifier returns the object that CDI uses.
        var context = new CustomScopeContext(scope, beanManager);
        event.addContext(context);
        event.addBean()
                .addTransitiveTypeClosure(CustomScopeContext.class)
                .scope(Singleton.class)
                .qualifiers(Any.Literal.INSTANCE, Scoped.Literal.of(scope))
                .createWith(creationalContext -> context);
    }

    /**
     * Wraps the given {@link ExecutorService} into another that will wrap all {@link Runnable}s and {@link Callable}s
     * executed by it to propagate the current CDI custom scope into the thread.
     */
    public static ExecutorService wrap(ExecutorService executorService) {
        // Every active custom scope is propagated, not only the scope of a particular extension.
        return new TaskWrappingExecutorService(executorService, new CustomScopeWrapper());
    }
}
