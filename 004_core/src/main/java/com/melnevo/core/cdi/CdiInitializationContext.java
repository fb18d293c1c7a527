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
 * Context for the creation of our NON-static {@link SeContainer}, which is necessary to provide local scopes.
 */
public final class CdiInitializationContext {

	static {
		// Installed once per class load, before any container is built, so CDI.current() resolves
		// through the scoped provider instead of a single global container.
		CDI.setCDIProvider(new ScopedCdiProvider());
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/** Meta-annotations which mark an annotation as a scope. */
	private static final Set<Class<? extends Annotation>> SCOPE_ANNOTATIONS = Set.of(Scope.class, NormalScope.class);

	/**
	 * All scopes covered by Weld
	 */
	private static final Set<Class<? extends Annotation>> BUILT_IN_SCOPES = Set.of(RequestScoped.class,
			ConversationScoped.class, SessionScoped.class, ApplicationScoped.class, Dependent.class);

	/** All annotations which make a class a CDI bean. */
	private final Set<Class<? extends Annotation>> beanDefiningAnnotations = new HashSet<>();

	/**
	 * All bean classes <b>including</b> their interceptors, decorators, alternatives that we will add explicitly. This
	 * allows more control over which of these components are actually active. It does not disable them yet, but simply
	 * gives them a name that allows later exclusion.
	 */
	private final Set<Class<?>> additionalBeanClasses = new HashSet<>();

	/**
	 * All bean classes <b>including</b> their interceptors, decorators, alternatives that we are explicitly disabling.
	 */
	private final Set<Class<?>> ignoredBeanClasses = new HashSet<>();

	/** All alternatives a user already claimed to require via {@link #addAlternativeBeanClass(Class)}. */
	private final Set<Class<?>> alternativeBeanClasses = new HashSet<>();

	/** All interceptors a user already claimed to require via {@link #enableInterceptor(Class)}. */
	private final Set<Class<?>> additionalInterceptors = new HashSet<>();

	/** All interceptors a user claimed to disable via {@link #disableInterceptor(Class)}. */
	private final Set<Class<?>> disabledInterceptors = new HashSet<>();

	/** All decorators a user already claimed to require via {@link #enableDecorator(Class)}. */
	private final Set<Class<?>> additionalDecorators = new HashSet<>();

	/** All decorators a user claimed to disable via {@link #disableDecorator(Class)}. */
	private final Set<Class<?>> disabledDecorators = new HashSet<>();

	/**
	 * All stereotypes which should act like an {@link Alternative}.
	 */
	private final Set<Class<? extends Annotation>> alternativeStereotypes = new HashSet<>();

	/** All extension classes which are instantiated by CDI. */
	private final Set<Class<? extends Extension>> extensionClasses = new HashSet<>();

	/** All active extensions */
	private final Set<Extension> extensions = new HashSet<>();

	/**
	 * Limits CDI to the given package and its direct and indirect child classes.
	 */
	private final Set<String> packagePrefixes = new HashSet<>();

	/**
	 * Creates an empty context without any default configuration. Use this only if you really know what you are doing.
	 * For typical scenarios, {@link #buildDefault()} should be preferred.
	 */
	public static CdiInitializationContext empty() {
		return new CdiInitializationContext();
	}

	/**
	 * Creates an empty context with a default configuration.
	 */
	public static CdiInitializationContext buildDefault() {
		// The configurations run last so that their enables, disables and ignores apply on top of
		// the defaults.
		return empty().enableBuiltInScopes().enableCustomScopes().enableInterceptors().enableDecorators()
				.applyConfigurations();
	}

	/**
	 * Enables the default CDI scopes (e.g. {@link Dependent}).
	 */
	public CdiInitializationContext enableBuiltInScopes() {
		beanDefiningAnnotations.addAll(BUILT_IN_SCOPES);
		return this;
	}

	/**
	 * Enables all discovered interceptors via CDI.
	 */
	public CdiInitializationContext enableInterceptors() {
		beanDefiningAnnotations.add(Interceptor.class);
		return this;
	}

	/**
	 * Enables the interceptor explicitly. See {@link #enableInterceptors()}.
	 */
	public CdiInitializationContext enableInterceptor(Class<?> interceptor) {
		requireAnnotation(interceptor, Interceptor.class);
		// Enabling and disabling the same interceptor is a contradiction, so whichever call comes
		// second throws instead of silently winning.
		if (disabledInterceptors.contains(interceptor)) {
			throw new IllegalStateException("Interceptor %s is already explicitly disabled".formatted(interceptor));
		}
		// Also added as a bean class, so a later ignoreBeanClass on it throws.
		addBeanClass(interceptor);
		additionalInterceptors.add(interceptor);
		return this;
	}

	/**
	 * Disables the interceptor explicitly even if {@link #enableInterceptors()} was called previously.
	 */
	public CdiInitializationContext disableInterceptor(Class<?> interceptor) {
		requireAnnotation(interceptor, Interceptor.class);
		if (additionalInterceptors.contains(interceptor)) {
			throw new IllegalStateException("Interceptor %s is already explicitly enabled".formatted(interceptor));
		}
		// Also ignored as a bean class, so it is dropped from the bean list and not only from the
		// interceptor list.
		ignoreBeanClass(interceptor);
		disabledInterceptors.add(interceptor);
		return this;
	}

	/**
	 * Enables all discovered decorators via CDI.
	 */
	public CdiInitializationContext enableDecorators() {
		beanDefiningAnnotations.add(Decorator.class);
		return this;
	}

	/**
	 * Enables the decorator explicitly. See {@link #enableDecorators()}.
	 */
	public CdiInitializationContext enableDecorator(Class<?> decorator) {
		requireAnnotation(decorator, Decorator.class);
		// Enabling and disabling the same decorator is a contradiction, so whichever call comes
		// second throws.
		if (disabledDecorators.contains(decorator)) {
			throw new IllegalStateException("Decorator %s is already explicitly disabled".formatted(decorator));
		}
		addBeanClass(decorator);
		additionalDecorators.add(decorator);
		return this;
	}

	/**
	 * Disables the decorator explicitly even if {@link #enableDecorators()} was called previously.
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
	 * Applies the default configuration via all loaded {@link CdiConfiguration}s.
	 */
	public CdiInitializationContext applyConfigurations() {
		// Each loaded configuration mutates this context, so their rules can conflict and throw
		// depending on the order of loading.
		MelnevoServiceLoader.loadAll(CdiConfiguration.class).forEach(this::applyConfiguration);
		return this;
	}

	/**
	 * Applies the given configuration.
	 */
	public CdiInitializationContext applyConfiguration(CdiConfiguration configuration) {
		configuration.configure(this);
		return this;
	}

	/**
	 * Enables all discovered custom scopes (i.e. all scoped classes declared by us).
	 */
	public CdiInitializationContext enableCustomScopes() {
		for (Class<? extends Annotation> scopeClass : SCOPE_ANNOTATIONS) {
			for (Class<?> scope : ClassIndexUtils.getAnnotated(scopeClass)) {
				// A class carrying a scope meta-annotation that is not itself an annotation is
				// logged and skipped instead of failing startup.
				if (!Annotation.class.isAssignableFrom(scope)) {
					LOGGER.error("Scope {} is not an annotation", scope);
					continue;
				}
				beanDefiningAnnotations.add(scope.asSubclass(Annotation.class));
			}
		}
		return this;
	}

	/**
	 * Requires the given class to declare one of the given annotations.
	 */
	private static void requireAnnotation(Class<?> clazz, Class<? extends Annotation> annotation) {
		requireAnnotation(clazz, List.of(annotation));
	}

	/**
	 * Requires the given class to declare one of the given annotations.
	 */
	private static void requireAnnotation(Class<?> clazz, Collection<? extends Class<? extends Annotation>> annotations) {
		for (Class<? extends Annotation> annotation : annotations) {
			// Uses getAnnotation, so annotations inherited from a superclass also satisfy the
			// check.
			if (clazz.getAnnotation(annotation) != null) {
				return;
			}
		}
		throw new IllegalArgumentException("Expected %s to be annotated with %s".formatted(clazz, annotations.stream()
				.map(Class::getName).collect(StringUtils.joiningDifferentLastDelimiter(", ", " or "))));
	}

	/**
	 * Enables the given custom scope explicitly. See {@link #enableCustomScopes()}.
	 */
	public CdiInitializationContext enableCustomScope(Class<? extends Annotation> scope) {
		requireAnnotation(scope, SCOPE_ANNOTATIONS);
		beanDefiningAnnotations.add(scope);
		return this;
	}

	/**
	 * Removes the given scope from the enabled scopes, i.e. those of {@link #enableBuiltInScopes()} and
	 * {@link #enableCustomScopes()}. Beans added via {@link #addBeanClass(Class)} are not removed and will remain
	 * active.
	 */
	public CdiInitializationContext disableScope(Class<? extends Annotation> scope) {
		requireAnnotation(scope, SCOPE_ANNOTATIONS);
		// Removing a scope that was never enabled is a no-op.
		beanDefiningAnnotations.remove(scope);
		return this;
	}

	/**
	 * Registers the given stereotype annotation as bean defining annotation.
	 */
	public CdiInitializationContext addStereotype(Class<? extends Annotation> stereotype) {
		requireAnnotation(stereotype, Stereotype.class);
		beanDefiningAnnotations.add(stereotype);
		return this;
	}

	/**
	 * Adds an alternative bean class. See {@link #addBeanClass(Class)}.
	 */
	public CdiInitializationContext addAlternativeBeanClass(Class<?> alternative) {
		// Goes through addBeanClass, so an ignored class throws before it is recorded as an
		// alternative.
		addBeanClass(alternative);
		alternativeBeanClasses.add(alternative);
		return this;
	}

	/**
	 * Adds an alternative stereotype. See {@link #addStereotype(Class)}.
	 */
	public CdiInitializationContext addAlternativeStereotype(Class<? extends Annotation> stereotype) {
		requireAnnotation(stereotype, Stereotype.class);
		alternativeStereotypes.add(stereotype);
		return this;
	}

	/**
	 * Adds an additional bean class. This lets you add classes explicitly which would normally be ignored, e.g.
	 * because their scope is disabled, because their scope that does not have a corresponding annotation, or because
	 * your own cdi initializer is restricted to specific packages.
	 */
	public CdiInitializationContext addBeanClass(Class<?> beanClass) {
		// Add and ignore are mutually exclusive per class; the first call wins and the conflicting
		// second one throws.
		if (ignoredBeanClasses.contains(beanClass)) {
			throw new IllegalStateException("Bean %s is already explicitly ignored".formatted(beanClass));
		}
		additionalBeanClasses.add(beanClass);
		return this;
	}

	/**
	 * Ignores a bean class. This lets you disable classes which are enabled by default. Classes which were explicitly
	 * added through {@link #addBeanClass(Class)} cannot be ignored.
	 */
	public CdiInitializationContext ignoreBeanClass(Class<?> beanClass) {
		if (additionalBeanClasses.contains(beanClass)) {
			throw new IllegalStateException("Bean %s is already explicitly added".formatted(beanClass));
		}
		ignoredBeanClasses.add(beanClass);
		return this;
	}

	/**
	 * @see #packagePrefixes
	 */
	@TestOnly
	public CdiInitializationContext restrictToPackages(String... prefixes) {
		// Prefixes accumulate across calls; any match admits a class.
		this.packagePrefixes.addAll(List.of(prefixes));
		return this;
	}

	/**
	 * Adds an extension which loads the extension via CDI, i.e. it uses the public parameterless constructor.
	 */
	public CdiInitializationContext addExtensionClass(Class<? extends Extension> extension) {
		this.extensionClasses.add(extension);
		return this;
	}

	/**
	 * Adds an extension where the user provides the instance.
	 */
	public CdiInitializationContext addExtension(Extension extension) {
		this.extensions.add(extension);
		return this;
	}

	/**
	 * Constructs a {@link SeContainerInitializer} by configuring the initializer rerouted to WELD. This is the only
	 * place where Weld-specific methods are accessed.
	 */
	private SeContainerInitializer buildCdiInitializer(String containerId) {
		SeContainerInitializer seContainerInitializer = new Weld(containerId);
		// Discovery is off, so only the classes collected here become beans, which keeps the
		// ignore and disable rules in force.
		seContainerInitializer.disableDiscovery();
		// Interceptors and decorators are passed as bean classes and enabled separately, so both
		// steps are needed for them to be active.
		seContainerInitializer.addBeanClasses(getBeanClasses().toArray(Class[]::new));
		seContainerInitializer.selectAlternatives(alternativeBeanClasses.toArray(Class[]::new));
		seContainerInitializer.selectAlternativeStereotypes(alternativeStereotypes.toArray(Class[]::new));
		seContainerInitializer.enableInterceptors(getInterceptors().toArray(Class[]::new));
		seContainerInitializer.enableDecorators(getDecorators().toArray(Class[]::new));
		seContainerInitializer.addExtensions(extensionClasses.toArray(Class[]::new));
		seContainerInitializer.addExtensions(extensions.toArray(Extension[]::new));
		return seContainerInitializer;
	}

	/**
	 * Queries all classes which are enabled to become beans at runtime. This subsumes interceptors and decorators so
	 * that they can be explicitly disabled via {@link #ignoreBeanClass(Class)}.
	 */
	private Set<Class<?>> getBeanClasses() {
		Set<Class<?>> result = new HashSet<>();

		for (Class<? extends Annotation> beanDefiningAnnotation : this.beanDefiningAnnotations) {
			ClassIndexUtils.getAnnotated(beanDefiningAnnotation).stream()
					.filter(clazz -> clazz.getDeclaredAnnotation(beanDefiningAnnotation) != null)
					.filter(this::matchesPackageFilter).forEach(result::add);
		}

		result.addAll(this.additionalBeanClasses);
		// Removal comes after the union, so ignored classes win even over ones added explicitly.
		result.removeAll(this.ignoredBeanClasses);

		// CDI requires at least one bean to exist.
		if (result.isEmpty()) {
			LOGGER.info("{} resolved to zero bean classes.", this);
			// DummyBean only keeps container startup from failing on an empty bean set.
			result.add(DummyBean.class);
		}

		return result;
	}

	/**
	 * Whether the class lies in one of the {@link #packagePrefixes} or no restriction is set.
	 */
	private boolean matchesPackageFilter(Class<?> clazz) {
		if (packagePrefixes.isEmpty()) {
			return true;
		}
		String packageName = clazz.getPackageName();
		for (String prefix : packagePrefixes) {
			// Matching on the dot boundary keeps prefix "a.b" from admitting package "a.bc", while
			// "a.b" and "a.b.c" both match.
			if (packageName.equals(prefix) || packageName.startsWith(prefix + ".")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Queries all classes which are enabled as interceptors. This subsumes {@link #additionalInterceptors} so that they
	 * can be explicitly disabled via {@link #disableInterceptor(Class)}.
	 */
	private Set<Class<?>> getInterceptors() {
		Set<Class<?>> interceptors = new HashSet<>();
		if (beanDefiningAnnotations.contains(Interceptor.class)) {
			// Unlike getBeanClasses, this does not apply the package filter.
			interceptors.addAll(ClassIndexUtils.getAnnotated(Interceptor.class));
		}
		interceptors.addAll(additionalInterceptors);
		// Disabled ones are removed last, so they win even over the enable-all switch.
		interceptors.removeAll(disabledInterceptors);
		return interceptors;
	}

	/**
	 * Queries all classes which are enabled as decorators. This subsumes {@link #additionalDecorators} so that they can
	 * be explicitly disabled via {@link #disableDecorator(Class)}.
	 */
	private Set<Class<?>> getDecorators() {
		Set<Class<?>> decorators = new HashSet<>();
		if (beanDefiningAnnotations.contains(Decorator.class)) {
			decorators.addAll(ClassIndexUtils.getAnnotated(Decorator.class));
		}
		decorators.addAll(additionalDecorators);
		// Disabled ones are removed last, so they win even over the enable-all switch.
		decorators.removeAll(disabledDecorators);
		return decorators;
	}

	/**
	 * Constructs the actual, active, CDI container with a random id.
	 *
	 * @return The scoped container, which must be closed by the caller.
	 */
	@CheckReturnValue
	public ScopedSeContainer initialize() {
		// A random UUID gives each container its own id, so several containers can coexist in one
		// JVM.
		return initialize(UUID.randomUUID().toString());
	}

	/**
	 * Constructs the actual, active, CDI container with the given id.
	 *
	 * @return The scoped container, which must be closed by the caller.
	 */
	@CheckReturnValue
	public ScopedSeContainer initialize(String containerId) {
		return new ScopedSeContainer(containerId, buildCdiInitializer(containerId).initialize());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Dummy class if we do not need beans but want to trigger CDI anyway.
	 */
	private static final class DummyBean {
	}
}
