package com.melnevo.core.cdi;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.spi.MelnevoServiceLoader;

import jakarta.decorator.Decorator;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.ConversationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.NormalScope;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.context.SessionScoped;
import jakarta.enterprise.inject.Stereotype;
import jakarta.enterprise.inject.se.SeContainerInitializer;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.Extension;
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
 * Provides a way to configure how the CDI container is initialized.
 */
public final class CdiInitializationContext {

	static {
		// Installed once when this class loads, before any container is built, so that
		// CDI.current() resolves through the thread-bound container ID instead of a single global
		// container.
		CDI.setCDIProvider(new ScopedCdiProvider());
	}

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Meta-annotations that mark an annotation as a CDI scope; used both to discover custom scopes
	 * and to validate scopes passed in explicitly.
	 */
	private static final Set<Class<? extends Annotation>> SCOPE_ANNOTATIONS =
			Set.of(Scope.class, NormalScope.class);
	private static final Set<Class<? extends Annotation>> BUILT_IN_SCOPES = Set.of(RequestScoped.class,
			ConversationScoped.class, SessionScoped.class, ApplicationScoped.class, Dependent.class);

	/**
	 * Annotations whose directly annotated classes become beans. Interceptor and Decorator in this
	 * set also switch on class-path discovery of those types.
	 */
	private final Set<Class<? extends Annotation>> beanDefiningAnnotations = new HashSet<>();
	private final Set<Class<?>> additionalBeanClasses = new HashSet<>();
	/**
	 * Ignored and added bean classes are mutually exclusive; addBeanClass and ignoreBeanClass
	 * throw if a class is already in the other set.
	 */
	private final Set<Class<?>> ignoredBeanClasses = new HashSet<>();
	private final Set<Class<?>> alternativeBeanClasses = new HashSet<>();
	private final Set<Class<?>> additionalInterceptors = new HashSet<>();
	private final Set<Class<?>> disabledInterceptors = new HashSet<>();
	private final Set<Class<?>> additionalDecorators = new HashSet<>();
	private final Set<Class<?>> disabledDecorators = new HashSet<>();
	private final Set<Class<? extends Annotation>> alternativeStereotypes = new HashSet<>();
	private final Set<Class<? extends Extension>> extensionClasses = new HashSet<>();
	private final Set<Extension> extensions = new HashSet<>();
	/**
	 * Empty means no package restriction; explicitly added bean classes are never filtered by it.
	 */
	private final Set<String> packagePrefixes = new HashSet<>();

	/**
	 * Creates a new, empty CDI initialization context.
	 */
	public static CdiInitializationContext empty() {
		return new CdiInitializationContext();
	}

	/**
	 * Creates a new CDI initialization context with all built-in scopes and custom scopes enabled, as well as
	 * configurations applied.
	 */
	public static CdiInitializationContext buildDefault() {
		// Configurations run last, so they can disable or override anything enabled by the
		// preceding steps.
		return empty().enableBuiltInScopes().enableCustomScopes().enableInterceptors().enableDecorators().applyConfigurations();
	}

	/**
	 * Enables all CDI scopes supported by CDI by default. For additional scopes, use {@link #enableCustomScopes()}.
	 */
	public CdiInitializationContext enableBuiltInScopes() {
		beanDefiningAnnotations.addAll(BUILT_IN_SCOPES);
		return this;
	}

	/**
	 * Enables all CDI interceptors found on the class path.
	 */
	public CdiInitializationContext enableInterceptors() {
		beanDefiningAnnotations.add(Interceptor.class);
		return this;
	}

	/**
	 * Enables a specific interceptor. Requires the interceptor to be a valid CDI interceptor.
	 */
	public CdiInitializationContext enableInterceptor(Class<?> interceptor) {
		requireAnnotation(interceptor, Interceptor.class);
		if (disabledInterceptors.contains(interceptor)) {
			throw new IllegalStateException("Interceptor %s is already explicitly disabled".formatted(interceptor));
		}
		// Also registers the class as a bean, so it fails if the interceptor was already ignored
		// as a bean class.
		addBeanClass(interceptor);
		additionalInterceptors.add(interceptor);
		return this;
	}

	/**
	 * Disables a specific interceptor. Requires the interceptor to be a valid CDI interceptor.
	 */
	public CdiInitializationContext disableInterceptor(Class<?> interceptor) {
		requireAnnotation(interceptor, Interceptor.class);
		if (additionalInterceptors.contains(interceptor)) {
			throw new IllegalStateException("Interceptor %s is already explicitly enabled".formatted(interceptor));
		}
		// Fails if the class was explicitly added as a bean, including via enableInterceptor or
		// enableDecorator.
		ignoreBeanClass(interceptor);
		disabledInterceptors.add(interceptor);
		return this;
	}

	/**
	 * Enables all CDI decorators found on the class path.
	 */
	public CdiInitializationContext enableDecorators() {
		beanDefiningAnnotations.add(Decorator.class);
		return this;
	}

	/**
	 * Enables a specific decorator. Requires the decorator to be a valid CDI decorator.
	 */
	public CdiInitializationContext enableDecorator(Class<?> decorator) {
		requireAnnotation(decorator, Decorator.class);
		if (disabledDecorators.contains(decorator)) {
			throw new IllegalStateException("Decorator %s is already explicitly disabled".formatted(decorator));
		}
		addBeanClass(decorator);
		additionalDecorators.add(decorator);
		return this;
	}

	/**
	 * Disables a specific decorator. Requires the decorator to be a valid CDI decorator.
	 */
	public CdiInitializationContext disableDecorator(Class<?> decorator) {
		requireAnnotation(decorator, Decorator.class);
		if (additionalDecorators.contains(decorator)) {
			throw new IllegalStateException("Decorator %s is already explicitly enabled".formatted(decorator));
		}
		ignoreBeanClass(decorator);
		disabledDecorators.add(decorator);
		return this;
	}

	/**
	 * Applies all configurations implementing {@link CdiConfiguration} that can be loaded using {@link
	 * MelnevoServiceLoader}.
	 */
	public CdiInitializationContext applyConfigurations() {
		MelnevoServiceLoader.loadAll(CdiConfiguration.class).forEach(this::applyConfiguration);
		return this;
	}

	/**
	 * Applies a specific configuration.
	 */
	public CdiInitializationContext applyConfiguration(CdiConfiguration configuration) {
		configuration.configure(this);
		return this;
	}

	/**
	 * Enables all CDI scopes found via the class path. For this to work, all scope annotations must be annotated with
	 * {@link Scope} or {@link NormalScope}.
	 */
	public CdiInitializationContext enableCustomScopes() {
		for (Class<? extends Annotation> scopeClass : SCOPE_ANNOTATIONS) {
			for (Class<?> scope : ClassIndexUtils.getAnnotated(scopeClass)) {
				// The index may return non-annotation types carrying a scope meta-annotation;
				// these are logged and skipped rather than failing startup.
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

	/**
	 * Passes if the class carries at least one of the annotations; the error lists all of them,
	 * e.g. "Scope or NormalScope" for two.
	 */
	private static void requireAnnotation(Class<?> clazz, Collection<? extends Class<? extends Annotation>> annotations) {
		for (Class<? extends Annotation> annotation : annotations) {
			if (clazz.getAnnotation(annotation) != null) {
				return;
			}
		}
		throw new IllegalArgumentException("Expected %s to be annotated with %s".formatted(clazz,
				annotations.stream()
						.map(Class::getName)
						.collect(StringUtils.joiningDifferentLastDelimiter(", ", " or "))));
	}


	/**
	 * Enables a specific custom scope. Requires the scope to be a valid CDI scope.
	 */
	public CdiInitializationContext enableCustomScope(Class<? extends Annotation> scope) {
		requireAnnotation(scope, SCOPE_ANNOTATIONS);
		beanDefiningAnnotations.add(scope);
		return this;
	}

	/**
	 * Disables a specific scope.
	 */
	public CdiInitializationContext disableScope(Class<? extends Annotation> scope) {
		requireAnnotation(scope, SCOPE_ANNOTATIONS);
		// Removing a scope not present is a no-op.
		beanDefiningAnnotations.remove(scope);
		return this;
	}

	/**
	 * Enables a specific stereotype. Requires the stereotype to be a valid CDI stereotype.
	 */
	public CdiInitializationContext addStereotype(Class<? extends Annotation> stereotype) {
		requireAnnotation(stereotype, Stereotype.class);
		beanDefiningAnnotations.add(stereotype);
		return this;
	}

	/**
	 * Adds a specific bean class to the CDI container and selects it as an alternative.
	 */
	public CdiInitializationContext addAlternativeBeanClass(Class<?> alternative) {
		addBeanClass(alternative);
		alternativeBeanClasses.add(alternative);
		return this;
	}

	/**
	 * Adds an alternative stereotype. Requires the stereotype to be a valid CDI stereotype.
	 */
	public CdiInitializationContext addAlternativeStereotype(Class<? extends Annotation> stereotype) {
		requireAnnotation(stereotype, Stereotype.class);
		alternativeStereotypes.add(stereotype);
		return this;
	}

	/**
	 * Enables a specific bean class. This can be useful to add classes that are otherwise not automatically added, e.g.
	 * since they do not have a bean defining annotation or scope annotation, or are classified as unavailable for CDI
	 * injection.
	 */
	public CdiInitializationContext addBeanClass(Class<?> beanClass) {
		if (ignoredBeanClasses.contains(beanClass)) {
			throw new IllegalStateException("Bean %s is already explicitly ignored".formatted(beanClass));
		}
		additionalBeanClasses.add(beanClass);
		return this;
	}

	/**
	 * Disables a specific bean class.
	 */
	public CdiInitializationContext ignoreBeanClass(Class<?> beanClass) {
		if (additionalBeanClasses.contains(beanClass)) {
			throw new IllegalStateException("Bean %s is already explicitly added".formatted(beanClass));
		}
		ignoredBeanClasses.add(beanClass);
		return this;
	}

	/**
	 * Restricts the bean classes to those in the given packages and those added via {@link #addBeanClass(Class)}.
	 */
	@TestOnly
	public CdiInitializationContext restrictToPackages(String... prefixes) {
		// Prefixes accumulate across calls; a class matches any of them.
		packagePrefixes.addAll(List.of(prefixes));
		return this;
	}

	/**
	 * Enables a specific extension class. This can be useful to add extension classes that are otherwise not
	 * automatically added, e.g. since they are not in a service file. If you need to add a specific extension instance,
	 * use {@link #addExtension(Extension)}.
	 */
	public CdiInitializationContext addExtensionClass(Class<? extends Extension> extension) {
		extensionClasses.add(extension);
		return this;
	}

	/**
	 * Adds an extension instance to the CDI container initialisation.
	 */
	public CdiInitializationContext addExtension(Extension extension) {
		extensions.add(extension);
		return this;
	}

	private SeContainerInitializer buildCdiInitializer(String containerId) {
		SeContainerInitializer seContainerInitializer = new Weld(containerId);
		// Discovery is off, so only the classes, interceptors, decorators and extensions collected
		// here exist in the container.
		seContainerInitializer.disableDiscovery();
		seContainerInitializer.addBeanClasses(getBeanClasses().toArray(Class[]::new));
		seContainerInitializer.selectAlternatives(alternativeBeanClasses.toArray(Class[]::new));
		seContainerInitializer.selectAlternativeStereotypes(alternativeStereotypes.toArray(Class[]::new));
		seContainerInitializer.enableInterceptors(getInterceptors().toArray(Class[]::new));
		seContainerInitializer.enableDecorators(getDecorators().toArray(Class[]::new));
		seContainerInitializer.addExtensions(extensionClasses.toArray(Class[]::new));
		seContainerInitializer.addExtensions(extensions.toArray(Extension[]::new));
		// Without a JVM shutdown hook, closing the container is the caller's job; see initialize.
		seContainerInitializer.addProperty("org.jboss.weld.se.shutdownHook", false);
		return seContainerInitializer;
	}

	private Set<Class<?>> getBeanClasses() {
		Set<Class<?>> result = new HashSet<>();
		for (Class<? extends Annotation> beanDefiningAnnotation : beanDefiningAnnotations) {
			ClassIndexUtils.getAnnotated(beanDefiningAnnotation)
					.stream()
					.filter(clazz -> clazz.getDeclaredAnnotation(beanDefiningAnnotation) != null)
					.filter(this::matchesPackageFilter)
					.forEach(result::add);
		}
		result.addAll(additionalBeanClasses);
		// Ignored classes win over both discovered and explicitly added ones.
		result.removeAll(ignoredBeanClasses);

		if (result.isEmpty()) {
			LOGGER.info("{} resolved to zero bean classes.", this);
			// A placeholder bean is added when nothing resolved, so the container still gets at
			// least one bean class.
			result.add(DummyBean.class);
		}

		return result;
	}

	private boolean matchesPackageFilter(Class<?> clazz) {
		if (packagePrefixes.isEmpty()) {
			return true;
		}
		String packageName = clazz.getPackageName();
		for (String prefix : packagePrefixes) {
			// Matches whole package segments only: prefix "a.b" accepts "a.b" and "a.b.c" but not
			// "a.bc".
			if (packageName.equals(prefix) || packageName.startsWith(prefix + ".")) {
				return true;
			}
		}
		return false;
	}

	private Set<Class<?>> getInterceptors() {
		Set<Class<?>> interceptors = new HashSet<>();
		if (beanDefiningAnnotations.contains(Interceptor.class)) {
			// Discovered interceptors are not passed through the package filter, unlike bean
			// classes.
			interceptors.addAll(ClassIndexUtils.getAnnotated(Interceptor.class));
		}
		interceptors.addAll(additionalInterceptors);
		interceptors.removeAll(disabledInterceptors);
		return interceptors;
	}

	private Set<Class<?>> getDecorators() {
		Set<Class<?>> decorators = new HashSet<>();
		if (beanDefiningAnnotations.contains(Decorator.class)) {
			decorators.addAll(ClassIndexUtils.getAnnotated(Decorator.class));
		}
		decorators.addAll(additionalDecorators);
		decorators.removeAll(disabledDecorators);
		return decorators;
	}

	/**
	 * Initializes the CDI container. Use when you need to keep a CDI container
	 * {@link ScopedSeContainer#close() open} for repeated runs.
	 *
	 * <p><b>Memory warning:</b> This method does not automatically close the container.
	 * You must {@link ScopedSeContainer#close() close} it before you exit the program.</p>
	 */
	@CheckReturnValue
	public ScopedSeContainer initialize() {
		// A random ID keeps parallel containers from colliding.
		return initialize(UUID.randomUUID().toString());
	}

	/**
	 * Initializes the CDI container. Use when you need to keep a CDI container
	 * {@link ScopedSeContainer#close() open} for repeated runs.
	 *
	 * <p><b>Memory warning:</b> This method does not automatically close the container.
	 * You must {@link ScopedSeContainer#close() close} it before you exit the program.</p>
	 */
	@CheckReturnValue
	public ScopedSeContainer initialize(String containerId) {
		return new ScopedSeContainer(containerId, buildCdiInitializer(containerId).initialize());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	private static final class DummyBean {
	}
}
