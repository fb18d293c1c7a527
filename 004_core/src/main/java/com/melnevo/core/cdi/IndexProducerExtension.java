/*
 * Registers synthetic CDI beans for index types so that plain injection can resolve them. While
 * the container processes injection points, processInjectionPoint records each @Named dynamic-name
 * project index. Once discovery ends, afterBeanDiscovery adds the crawled global and project index
 * types plus MetaIndex. It then registers one application-scoped bean per global type and one
 * request-scoped bean per project key. Both sets are instance state filled across these two
 * container events, and the CDI lifecycle delivers injection-point events before
 * AfterBeanDiscovery.
 */
package com.melnevo.core.cdi;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.CreationException;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.literal.NamedLiteral;
import jakarta.enterprise.inject.spi.AfterBeanDiscovery;
import jakarta.enterprise.inject.spi.Extension;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.enterprise.inject.spi.ProcessInjectionPoint;
import jakarta.inject.Named;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A CDI extension that registers synthetic CDI beans at {@link AfterBeanDiscovery} for index types found by classpath
 * scanning. This allows {@code @Inject} to resolve every index class without requiring a supplier class.
 */
public class IndexProducerExtension implements Extension {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Global index types -> opened global index once per application. */
	private final Set<Class<? extends IGlobalIndex>> globalIndexTypes = new HashSet<>();

	/** Project index classes used to create scoped project indices. */
	private final Set<ProjectIndexKey> projectIndexKeys = new HashSet<>();

	private record ProjectIndexKey(Class<? extends IProjectIndexBase> type, String name) {
		static ProjectIndexKey of(Class<? extends IProjectIndexBase> type) {
			return new ProjectIndexKey(type, "");
		}
	}

	void processInjectionPoint(@Observes ProcessInjectionPoint<?, ? extends IProjectIndexWithDynamicName> event) {
		InjectionPoint injectionPoint = event.getInjectionPoint();
		Named namedQualifier = findQualifier(injectionPoint, Named.class);
		if (namedQualifier == null || StringUtils.isEmpty(namedQualifier.value())) {
			return;
		}
		Class<? extends IProjectIndexBase> indexClass = ((Class<?>) injectionPoint.getType()).asSubclass(
				IProjectIndexWithDynamicName.class);
		projectIndexKeys.add(new ProjectIndexKey(indexClass, namedQualifier.value()));
		LOGGER.debug("Discovered @Named injection point for type: {} (name={})", indexClass.getName(),
				namedQualifier.value());
	}

	/**
	 * Returns the first qualifier of the requested annotation type, or null when the injection
	 * point carries none.
	 */
	private static <A extends Annotation> @Nullable A findQualifier(InjectionPoint injectionPoint,
			Class<A> qualifierType) {
		for (Annotation annotation : injectionPoint.getQualifiers()) {
			if (qualifierType.isInstance(annotation)) {
				return qualifierType.cast(annotation);
			}
		}
		return null;
	}

	/**
	 * Discovery must run first because both register methods iterate the sets it fills.
	 */
	void afterBeanDiscovery(@Observes AfterBeanDiscovery abd) {
		discoverIndexClasses();
		registerGlobalIndexBeans(abd);
		registerProjectIndexBeans(abd);
	}

	private void discoverIndexClasses() {
		globalIndexTypes.addAll(IndexCrawler.collectGlobalIndices());

		for (Class<? extends IProjectIndex> type : IndexCrawler.collectProjectIndices()) {
			projectIndexKeys.add(ProjectIndexKey.of(type));
		}

		// MetaIndex goes into both sets, so it becomes a global bean and an unnamed project bean.
		// Since it is both an IGlobalIndex and an IProjectIndexBase, neither bean gets @Default,
		// so an unqualified MetaIndex injection does not match both.
		globalIndexTypes.add(MetaIndex.class);
		projectIndexKeys.add(ProjectIndexKey.of(MetaIndex.class));
	}

	private void registerGlobalIndexBeans(AfterBeanDiscovery abd) {
		for (Class<? extends IGlobalIndex> indexType : globalIndexTypes) {
			LOGGER.info("Registering synthetic CDI bean for global index: {}", indexType.getName());

			// @Default is left off types that are also project indices, so such types need
			// @GlobalIndex to receive this application-scoped instance.
			boolean addDefault = !IProjectIndexBase.class.isAssignableFrom(indexType);
			Set<Annotation> qualifiers = buildBaseQualifiers(GlobalIndex.Literal.INSTANCE, addDefault);

			// Bean types are the index class, IGlobalIndex and Object; an id such as
			// GlobalIndex:com.x.FooIndex stays unique because the set holds each class once.
			abd.addBean().types(indexType, IGlobalIndex.class, Object.class)
					.addQualifiers(qualifiers)
					.scope(ApplicationScoped.class)
					.beanClass(indexType)
					.id("GlobalIndex:" + indexType.getName())
					.produceWith(instance -> createGlobalIndex(instance, indexType));
		}
	}

	private void registerProjectIndexBeans(AfterBeanDiscovery abd) {
		for (ProjectIndexKey key : projectIndexKeys) {
			Class<? extends IProjectIndexBase> indexType = key.type();
			String name = key.name();
			LOGGER.info("Registering synthetic CDI bean for project index: {} (name={})", indexType.getName(), name);

			Set<Annotation> qualifiers = buildProjectIndexQualifiers(indexType, name);
			Set<Type> types = collectProjectIndexBeanTypes(indexType);

			// The id includes the name, so the unnamed and a @Named binding of one type, e.g.
			// ProjectIndex:com.x.Foo: and ProjectIndex:com.x.Foo:a, stay distinct; each request
			// scope opens its own instance through createProjectIndex.
			abd.addBean().addTypes(types)
					.addQualifiers(qualifiers)
					.scope(RequestScoped.class)
					.beanClass(indexType)
					.id("ProjectIndex:" + indexType.getName() + ":" + name)
					.produceWith(instance -> createProjectIndex(instance, indexType, name));
		}
	}

	/**
	 * Builds the base qualifier set common to both global and project index beans: the given specific qualifier,
	 * {@code @Any}, and (optionally) {@code @Default}.
	 */
	private static Set<Annotation> buildBaseQualifiers(Annotation specificQualifier, boolean addDefault) {
		Set<Annotation> qualifiers = new HashSet<>();
		qualifiers.add(specificQualifier);
		qualifiers.add(Any.Literal.INSTANCE);
		if (addDefault) {
			qualifiers.add(Default.Literal.INSTANCE);
		}
		return qualifiers;
	}

	/**
	 * Builds project-index qualifiers: {@link ProjectIndex#Literal}, {@code @Any}, {@code @Default} unless the index is
	 * also a global index, and {@code @Named(name)} for named bindings.
	 */
	private static Set<Annotation> buildProjectIndexQualifiers(Class<? extends IProjectIndexBase> indexType,
			String name) {
		boolean addDefault = !IGlobalIndex.class.isAssignableFrom(indexType);
		Set<Annotation> qualifiers = buildBaseQualifiers(ProjectIndex.Literal.INSTANCE, addDefault);
		// Empty names, as used for crawled types and MetaIndex, add no @Named qualifier.
		if (!name.isEmpty()) {
			qualifiers.add(NamedLiteral.of(name));
		}
		return qualifiers;
	}

	/**
	 * Collects bean types for a project index: the concrete class, {@link IProjectIndex} expansions (base interface or
	 * with-dynamic-name), and {@code Object} - avoiding raw {@link IProjectIndexBase}.
	 */
	private static Set<Type> collectProjectIndexBeanTypes(Class<? extends IProjectIndexBase> indexType) {
		// For example, a class implementing IProjectIndex but not IProjectIndexWithDynamicName
		// yields {class, Object, IProjectIndex}.
		Set<Type> types = new HashSet<>();
		types.add(indexType);
		types.add(Object.class);
		if (IProjectIndex.class.isAssignableFrom(indexType)) {
			types.add(IProjectIndex.class);
		}
		if (IProjectIndexWithDynamicName.class.isAssignableFrom(indexType)) {
			types.add(IProjectIndexWithDynamicName.class);
		}
		return types;
	}

	private static IGlobalIndex createGlobalIndex(Instance<Object> instance, Class<? extends IGlobalIndex> indexType) {
		// IndexLayer is looked up with the default qualifier when the bean is created, which for
		// this application-scoped bean happens on its first use.
		IndexLayer indexLayer = instance.select(IndexLayer.class, new Annotation[0]).get();
		try {
			return indexLayer.openGlobalIndex(indexType);
		} catch (StorageException e) {
			throw new CreationException("Failed to open global index: " + indexType.getName(), e);
		}
	}

	private static IProjectIndexBase createProjectIndex(Instance<Object> instance,
			Class<? extends IProjectIndexBase> indexType, String name) {
		CommitResolvingStorageSystem storageSystem = instance.select(CommitResolvingStorageSystem.class,
				new Annotation[0]).get();
		try {
			// Dynamic-name types are opened under the key's name; every other type goes through
			// the IProjectIndex overload, which the asSubclass call checks at runtime.
			if (IProjectIndexWithDynamicName.class.isAssignableFrom(indexType)) {
				return storageSystem.openProjectIndex(indexType.asSubclass(IProjectIndexWithDynamicName.class),
						name, null);
			}
			return storageSystem.openProjectIndex(indexType.asSubclass(IProjectIndex.class), null);
		} catch (StorageException e) {
			throw new CreationException("Failed to open project index: " + indexType.getName() + " (name=" + name + ")",
					e);
		}
	}
}
