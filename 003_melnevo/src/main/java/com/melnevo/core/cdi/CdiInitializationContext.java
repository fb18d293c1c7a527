package com.melnevo.core.cdi;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.spi.MelnevoServiceLoader;

import jakarta.annotation.Priority;
import jakarta.decorator.Decorator;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.ConversationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.NormalScope;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.context.SessionScoped;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.Stereotype;
import jakarta.enterprise.inject.se.SeContainerInitializer;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.Extension;
import jakarta.enterprise.inject.spi.ProcessAnnotatedType;
import jakarta.inject.Scope;
import jakarta.interceptor.Interceptor;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jboss.weld.environment.se.Weld;
import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.TestOnly;

/**
 * A configuration-based initialization context for a {@link ScopedSeContainer scoped CDI container}. Besides the
 * {@link SeContainerInitializer} wrapped by the {@link ScopedSeContainer}, the CDI implementation is not involved at
 * all, because it is mostly meant for discovery/collection of annotated classes.
 */
@SuppressWarnings("unused")
public final class CdiInitializationContext {

	static {
		// Registering the provider in the static initializer guarantees that any later
		// CDI.current() call resolves through ScopedCdiProvider once this class is loaded, before
		// any container is built.
		CDI.setCDIProvider(new ScopedCdiProvider());
	}

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Set<Class<? extends Annotation>> SCOPE_ANNOTATIONS = Set.of(Scope.class, NormalScope.class);

	private static final Set<Class<? extends Annotation>> BUILT_IN_SCOPES = Set.of(RequestScoped.class,
			ConversationScoped.class, SessionScoped.class, ApplicationScoped.class, Dependent.class);

	private final Set<Class<? extends Annotation>> beanDefiningAnnotations = new HashSet<>();
	private final Set<Class<?>> additionalBeanClasses = new HashSet<>();
	private final Set<Class<?>> ignoredBeanClasses = new HashSet<>();
	private final Set<Class<?>> alternativeBeanClasses = new HashSet<>();
	private final Set<Class<?>> additionalInterceptors = new HashSet<>();
	private final Set<Class<?>> disabledInterceptors = new HashSet<>();
	private final Set<Class<?>> additionalDecorators = new HashSet<>();
	private final Set<Class<?>> disabledDecorators = new HashSet<>();
	private final Set<Class<? extends Annotation>> alternativeStereotypes = new HashSet<>();
	private final Set<Class<? extends Extension>> extensionClasses = new HashSet<>();
	private final Set<Extension> extensions = new HashSet<>();
	private final Set<String> packagePrefixes = new HashSet<>();

	/** Creates an empty, non-functional initialization context. */
	public static CdiInitializationContext empty() {
		return new CdiInitializationContext();
	}

	/**
	 * Creates a default configured initialization context, with built-in / custom scopes, interceptors & decorators, as
	 * well as previously registered {@link CdiConfiguration CDI configurations} fully enabled.
	 *
	 * @see #empty()
	 * @see #enableCustomScopes()
	 * @see #enableInterceptors()
	 * @see #enableDecorators()
	 * @see #applyConfigurations()
	 */
	public static CdiInitializationContext buildDefault() {
		// The order matters little because every step only adds to the sets, but configurations
		// run last so they can override or disable the defaults.
		return empty().enableBuiltInScopes()
				.enableCustomScopes()
				.enableInterceptors()
				.enableDecorators()
				.applyConfigurations();
	}

	/**
	 * Enables all Jakarta built-in scopes: request, conversation, session, application, dependent.
	 */
	public CdiInitializationContext enableBuiltInScopes() {
		beanDefiningAnnotations.addAll(BUILT_IN_SCOPES);
		return this;
	}

	/**
	 * Allows beans annotated with {@link Interceptor} to be used - otherwise these will be ignored by the underlying
	 * {@link #initialize}.
	 */
	public CdiInitializationContext enableInterceptors() {
		beanDefiningAnnotations.add(Interceptor.class);
		return this;
	}

	/**
	 * Allows the given interceptor to be used / navigated to by the underlying {@link #initialize}.
	 */
	public CdiInitializationContext enableInterceptor(Class<?> interceptor) {
		requireAnnotation(interceptor, Interceptor.class);
		// Enabling and disabling the same interceptor is contradictory, so the later call fails
		// whatever the order of the two calls.
		if (disabledInterceptors.contains(interceptor)) {
			throw new IllegalStateException("Interceptor %s is already explicitly disabled".formatted(interceptor));
		}

		// The interceptor is also registered as a bean class, so this throws if the class was
		// already ignored directly through ignoreBeanClass.
		addBeanClass(interceptor);
		additionalInterceptors.add(interceptor);
		return this;
	}

	/**
	 * Disables the given interceptor, which may or may not exist/match any previously enabled interceptors.
	 */
	public CdiInitializationContext disableInterceptor(Class<?> interceptor) {
		requireAnnotation(interceptor, Interceptor.class);
		if (additionalInterceptors.contains(interceptor)) {
			throw new IllegalStateException("Interceptor %s is already explicitly enabled".formatted(interceptor));
		}

		// Disabling also ignores the bean class, so a later addBeanClass for it fails.
		ignoreBeanClass(interceptor);
		disabledInterceptors.add(interceptor);
		return this;
	}

	/**
	 * Allows beans annotated with {@link Decorator} to be used - otherwise these will be ignored by the underlying
	 * {@link #initialize}.
	 */
	public CdiInitializationContext enableDecorators() {
		beanDefiningAnnotations.add(Decorator.class);
		return this;
	}

	/**
	 * Allows the given decorator to be used / navigated to by the underlying {@link #initialize}.
	 */
	public CdiInitializationContext enableDecorator(Class<?> decorator) {
		requireAnnotation(decorator, Decorator.class);
		if (disabledDecorators.contains(decorator)) {
			throw new IllegalStateException("Decorator %s is already explicitly disabled".formatted(decorator));
		}

		// Also registers the decorator as a bean class, so this throws if the class is already
		// ignored.
		addBeanClass(decorator);
		additionalDecorators.add(decorator);
		return this;
	}

	/**
	 * Disables the given decorator, which may or may not exist/match any previously enabled decorators.
	 */
	public CdiInitializationContext disableDecorator(Class<?> decorator) {
		requireAnnotation(decorator, Decorator.class);
		if (additionalDecorators.contains(decorator)) {
			throw new IllegalStateException("Decorator %s is already explicitly enabled".formatted(decorator));
		}

		// Disabling also ignores the bean class, so a later addBeanClass for it fails.
		ignoreBeanClass(decorator);
		disabledDecorators.add(decorator);
		return this;
	}

	/**
	 * Loads and applies all service loader {@link CdiConfiguration}s registered under this class loader.
	 */
	public CdiInitializationContext applyConfigurations() {
		// Each configuration receives this context and may call any of the public mutators,
		// including ones that throw on contradictory settings.
		MelnevoServiceLoader.loadAll(CdiConfiguration.class).forEach(this::applyConfiguration);
		return this;
	}

	/**
	 * Applies the given configuration.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public CdiInitializationContext applyConfiguration(CdiConfiguration configuration) {
		configuration.configure(this);
		return this;
	}

	/**
	 * Enables all custom {@link Scope} and {@link NormalScope} annotations - all other scopes are defined by
	 * {@link #enableBuiltInScopes}.
	 */
	public CdiInitializationContext enableCustomScopes() {
		for (var scopeClass : SCOPE_ANNOTATIONS) {
			for (var scope : ClassIndexUtils.getAnnotated(scopeClass)) {
				// The index may also contain non-annotation types for a scope annotation
				if (!Annotation.class.isAssignableFrom(scope)) {
					LOGGER.error("Scope {} is not an annotation", scope);
					continue;
				}
				beanDefiningAnnotations.add(scope.asSubclass(Annotation.class));
			}
		}
		return this;
	}

	private static void requireAnnotation(Class<?> clazz, Class<? extends Annotation> annotation) {
		requireAnnotation(clazz, List.of(annotation));
	}

	private static void requireAnnotation(Class<?> clazz, Collection<? extends Class<? extends Annotation>> annotations) {
		for (var annotation : annotations) {
			// getAnnotation also sees annotations inherited through @Inherited; one matching
			// annotation is enough.
			if (clazz.getAnnotation(annotation) != null) {
				return;
			}
		}
		throw new IllegalArgumentException("Expected %s to be annotated with %s".formatted(clazz,
				annotations.stream().map(Class::getName).collect(StringUtils.joiningDifferentLastDelimiter(", ", " or "))));
	}

	/**
	 * Enables the given scope.
	 */
	public CdiInitializationContext enableCustomScope(Class<? extends Annotation> scope) {
		requireAnnotation(scope, SCOPE_ANNOTATIONS);
		beanDefiningAnnotations.add(scope);
		return this;
	}

	/**
	 * Disables the given scope.
	 */
	public CdiInitializationContext disableScope(Class<? extends Annotation> scope) {
		requireAnnotation(scope, SCOPE_ANNOTATIONS);
		// Removing a scope that was never enabled has no effect, but the scope class must still
		// carry Scope or NormalScope.
		beanDefiningAnnotations.remove(scope);
		return this;
	}

	/**
	 * Adds the given {@link Stereotype} as additional {@link #beanDefiningAnnotations}, effectively enabling all
	 * associated annotated as such.
	 */
	public CdiInitializationContext addStereotype(Class<? extends Annotation> stereotype) {
		requireAnnotation(stereotype, Stereotype.class);
		beanDefiningAnnotations.add(stereotype);
		return this;
	}

	/**
	 * For the given CDI container, alternatively activates the provided `{@link Alternative @Alternative}` class.
	 *
	 * @param alternative an alternative bean class, that should be preferred over other equally typed classes
	 *                    (typically defined by an interface).
	 */
	public CdiInitializationContext addAlternativeBeanClass(Class<?> alternative) {
		// Alternatives are registered as bean classes too, so an alternative that was previously
		// ignored causes an exception.
		addBeanClass(alternative);
		alternativeBeanClasses.add(alternative);
		return this;
	}

	/**
	 * For the given CDI container, alternatively activates the provided `@Stereotype` which in turn should inherit
	 * `{@link Alternative @Alternative}`.
	 *
	 * @param stereotype a stereotype that should be preferred over other equally typed classes (typically defined by an
	 *                   interface).
	 */
	public CdiInitializationContext addAlternativeStereotype(Class<? extends Annotation> stereotype) {
		requireAnnotation(stereotype, Stereotype.class);
		alternativeStereotypes.add(stereotype);
		return this;
	}

	/**
	 * Explicitly adds a bean class, regardless of its annotations.
	 */
	public CdiInitializationContext addBeanClass(Class<?> beanClass) {
		if (ignoredBeanClasses.contains(beanClass)) {
			throw new IllegalStateException("Bean %s is already explicitly ignored".formatted(beanClass));
		}

		additionalBeanClasses.add(beanClass);
		return this;
	}

	/**
	 * Explicitly ignores a bean class, even if it is picked up from its annotations.
	 */
	public CdiInitializationContext ignoreBeanClass(Class<?> beanClass) {
		if (additionalBeanClasses.contains(beanClass)) {
			throw new IllegalStateException("Bean %s is already explicitly added".formatted(beanClass));
		}

		ignoredBeanClasses.add(beanClass);
		return this;
	}

	/**
	 * Reduces the scannable bean classes matching any {@link #beanDefiningAnnotations} to those that are defined in one
	 * of the packages with any of the given prefixes.
	 */
	@TestOnly
	public CdiInitializationContext restrictToPackages(String... prefixes) {
		// Prefixes only filter index-discovered classes; classes added explicitly through
		// addBeanClass are never filtered out.
		packagePrefixes.addAll(List.of(prefixes));
		return this;
	}

	/**
	 * Adds the given class as an extension for the underlying {@link #initialize}.
	 */
	@SuppressWarnings("unused")
	public CdiInitializationContext addExtensionClass(Class<? extends Extension> extension) {
		extensionClasses.add(extension);
		return this;
	}

	/**
	 * Adds the given extension for the underlying {@link #initialize}. Use {@link #addExtensionClass} to instantiate
	 * beans directly.
	 */
	public CdiInitializationContext addExtension(Extension extension) {
		extensions.add(extension);
		return this;
	}

	/**
	 * Builds a {@link SeContainerInitializer} following the static configurations.
	 */
	private SeContainerInitializer buildCdiInitializer(String containerId) {
		SeContainerInitializer seContainerInitializer = new Weld(containerId);
		// Discovery is off, so only the classes, interceptors, decorators and extensions collected
		// by this context end up in the container.
		seContainerInitializer.disableDiscovery();
		seContainerInitializer.addBeanClasses(getBeanClasses().toArray(Class[]::new));
		seContainerInitializer.selectAlternatives(alternativeBeanClasses.toArray(Class[]::new));
		seContainerInitializer.selectAlternativeStereotypes(alternativeStereotypes.toArray(Class[]::new));
		seContainerInitializer.enableInterceptors(getInterceptors().toArray(Class[]::new));
		seContainerInitializer.enableDecorators(getDecorators().toArray(Class[]::new));
		seContainerInitializer.addExtensions(extensionClasses.toArray(Class[]::new));
		seContainerInitializer.addExtensions(extensions.toArray(Extension[]::new));
		// Selected alternatives without a Priority would be enabled only for the synthetic
		// archive; the extension adds APPLICATION priority to every such class so it is enabled
		// globally.
		seContainerInitializer.addExtensions(new GlobalAlternativePriorityExtension(alternativeBeanClasses));
		// Weld's JVM shutdown hook is turned off; ScopedSeContainer is then responsible for
		// closing the container.
		seContainerInitializer.addProperty("org.jboss.weld.se.shutdownHook", false);
		return seContainerInitializer;
	}

	private Set<Class<?>> getBeanClasses() {
		Set<Class<?>> result = new HashSet<>();

		for (var beanDefiningAnnotation : beanDefiningAnnotations) {
			// The index can list subclasses or types that only inherit the annotation; the
			// declared-annotation filter keeps just the classes that carry it themselves.
			ClassIndexUtils.getAnnotated(beanDefiningAnnotation).stream()
					.filter(clazz -> clazz.getDeclaredAnnotation(beanDefiningAnnotation) != null)
					.filter(this::matchesPackageFilter)
					.forEach(result::add);
		}

		result.addAll(additionalBeanClasses);
		// Ignored classes are removed after the explicit additions, so an ignored class never
		// reaches the container. addBeanClass and ignoreBeanClass reject each other, which keeps
		// both sets disjoint.
		result.removeAll(ignoredBeanClasses);

		if (result.isEmpty()) {
			LOGGER.info("{} resolved to zero bean classes.", this);
			// Weld is always given at least one bean class; an empty result is padded with this
			// placeholder so the container still starts, and the info log makes the unexpected
			// emptiness visible.
			result.add(DummyBean.class);
		}

		return result;
	}

	private static final class DummyBean {
	}

	private boolean matchesPackageFilter(Class<?> clazz) {
		// With no prefixes configured, every class passes the filter.
		if (packagePrefixes.isEmpty()) {
			return true;
		}

		String packageName = clazz.getPackageName();
		for (String prefix : packagePrefixes) {
			// Matches whole package segments only: the prefix "a.b" accepts "a.b" and "a.b.c" but
			// not "a.bc".
			if (packageName.equals(prefix) || packageName.startsWith(prefix + ".")) {
				return true;
			}
		}
		return false;
	}

	private Set<Class<?>> getInterceptors() {
		Set<Class<?>> interceptors = new HashSet<>();

		// Indexed interceptors are included only when enableInterceptors was called, while
		// explicitly enabled ones are always added. Disabled ones are removed last and win over
		// the index.
		if (beanDefiningAnnotations.contains(Interceptor.class)) {
			interceptors.addAll(ClassIndexUtils.getAnnotated(Interceptor.class));
		}

		interceptors.addAll(additionalInterceptors);
		interceptors.removeAll(disabledInterceptors);
		return interceptors;
	}

	private Set<Class<?>> getDecorators() {
		Set<Class<?>> decorators = new HashSet<>();

		// Same rule as for interceptors: the index counts only when enableDecorators was called,
		// explicit additions always count, and disabled decorators are removed last.
		if (beanDefiningAnnotations.contains(Decorator.class)) {
			decorators.addAll(ClassIndexUtils.getAnnotated(Decorator.class));
		}

		decorators.addAll(additionalDecorators);
		decorators.removeAll(disabledDecorators);
		return decorators;
	}

	/**
	 * Initialize a new {@link ScopedSeContainer} with the static configurations.
	 */
	@CheckReturnValue
	public ScopedSeContainer initialize() {
		// A random UUID gives each container a distinct Weld id when the caller provides none.
		return initialize(UUID.randomUUID().toString());
	}

	/**
	 * Initialize a new {@link ScopedSeContainer} with the static configurations, using the given {@code containerId}.
	 */
	@CheckReturnValue
	public ScopedSeContainer initialize(String containerId) {
		// Each call builds a fresh initializer from the current state, so later changes to this
		// context do not affect containers already created.
		return new ScopedSeContainer(containerId, buildCdiInitializer(containerId).initialize());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Adds a {@link Priority} to the selected alternative bean classes that have none, so they are enabled globally.
	 */
	private static final class GlobalAlternativePriorityExtension implements Extension {
		private final Set<Class<?>> alternativeBeanClasses;

		private GlobalAlternativePriorityExtension(Set<Class<?>> alternativeBeanClasses) {
			// defensive copy
			this.alternativeBeanClasses = Set.copyOf(alternativeBeanClasses);
		}

		void enableMockGlobally(@Observes ProcessAnnotatedType<?> event) {
			if (alternativeBeanClasses.contains(event.getAnnotatedType().getJavaClass())
					&& !event.getAnnotatedType().isAnnotationPresent(Priority.class)) {
				// The priority is added only when none is present, so an explicit Priority on the
				// class is kept.
				event.configureAnnotatedType().add(PriorityLiteral.of(Interceptor.Priority.APPLICATION));
			}
		}
	}
}
