/*
 * Lazily built singleton that collects analysis contributors from the service loader, sorted by
 * ordering hint. It also collects connector descriptor classes found through the class index of
 * ConnectorDescriptor-annotated classes, keyed by descriptor name. Both collections are fixed on
 * the first getInstance call, so feature toggles are read once at that point. Connector
 * descriptors are created fresh by reflection on each request. Template creation makes one
 * ConfigurationTemplate per code scope, lets every contributor fill them in order, and then prunes
 * empty groups.
 */
package com.melnevo.core.analysis.configuration;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.spi.MelnevoServiceLoader;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** Discovery of connectors and analysis contributors. */
public class ConfigRegistry {

	/**
	 * Created on the first synchronized getInstance call and kept for the process lifetime.
	 */
	private static ConfigRegistry instance;

	private final UnmodifiableList<IAnalysisContributor> analysisContributors;
	private final UnmodifiableMap<String, Class<? extends ConnectorDescriptorBase>> connectors;

	private ConfigRegistry() {
		// Both results are wrapped as unmodifiable, so the registry cannot change after
		// construction.
		this.analysisContributors = CollectionUtils.asUnmodifiable(discoverAnalysisContributors());
		this.connectors = CollectionUtils.asUnmodifiable(discoverConnectors());
	}

	/** Discovers all available connectors. */
	private static Map<String, Class<? extends ConnectorDescriptorBase>> discoverConnectors() {
		Map<String, Class<? extends ConnectorDescriptorBase>> connectors = new HashMap<>();
		Iterable<Class<?>> connectorDescriptorClasses = ClassIndexUtils
				.getAnnotated(ConnectorDescriptor.class);

		// Every annotated class must extend ConnectorDescriptorBase, otherwise discovery aborts
		// with an AssertionError.
		for (Class<?> clazz : connectorDescriptorClasses) {
			if (ConnectorDescriptorBase.class.isAssignableFrom(clazz)) {
				Class<? extends ConnectorDescriptorBase> connectorDescriptorClass = clazz
						.asSubclass(ConnectorDescriptorBase.class);
				ConnectorDescriptor connectorDescriptorAnnotation = connectorDescriptorClass
						.getAnnotation(ConnectorDescriptor.class);
				// A connector is kept only when its enabling toggle is NONE or on, and its
				// disabling toggle is NONE or off. For example, enabled NONE with a disabling
				// toggle that is on means the connector is skipped.
				if (((connectorDescriptorAnnotation.enabledByFeatureToggle() == EFeatureToggle.NONE)
						|| connectorDescriptorAnnotation.enabledByFeatureToggle().isEnabled())
						&& ((connectorDescriptorAnnotation.disabledByFeatureToggle() == EFeatureToggle.NONE)
						|| !connectorDescriptorAnnotation.disabledByFeatureToggle().isEnabled())) {
					// An instance is built here only to read its name, and only the class is
					// stored.
					ConnectorDescriptorBase connector = createConnectorDescriptor(
							connectorDescriptorClass.asSubclass(ConnectorDescriptorBase.class));
					CCSMAssert.isNotNull(connector);
					String name = connector.getName();
					// Two descriptors reporting the same name fail the assertion instead of one
					// silently replacing the other.
					CCSMAssert.isFalse(connectors.containsKey(name), "Duplicate connector with name " + name);
					connectors.put(name, connectorDescriptorClass);
				}
			} else {
				throw new AssertionError("Expecting " + clazz + " to implement " + ConnectorDescriptorBase.class);
			}
		}
		return connectors;
	}

	/** Discovers all available analysis contributors. */
	private static List<IAnalysisContributor> discoverAnalysisContributors() {
		// Sorted ascending by orderingHint, which fixes the order in which contributors later fill
		// templates.
		return MelnevoServiceLoader.loadAll(IAnalysisContributor.class)
				.sorted(Comparator.comparingInt(IAnalysisContributor::orderingHint)).toList();
	}

	/**
	 * Synchronized so concurrent first calls construct only one registry.
	 */
	public synchronized static ConfigRegistry getInstance() {
		if (instance == null) {
			instance = new ConfigRegistry();
		}
		return instance;
	}

	private static ConnectorDescriptorBase createConnectorDescriptor(
			Class<? extends ConnectorDescriptorBase> descriptorClass) {
		try {
			// The declared no-arg constructor is made accessible, so non-public constructors work,
			// while classes lacking one end in the assertion below.
			Constructor<? extends ConnectorDescriptorBase> constructor = descriptorClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				 | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			CCSMAssert.fail("Construction of connector descriptor failed: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Creates a new connector descriptor with the given name, or returns null
	 * if no connector with that name exists.
	 */
	public ConnectorDescriptorBase createConnectorDescriptor(String name) {
		// Unknown names, including connectors skipped by feature toggles at discovery, yield null.
		Class<? extends ConnectorDescriptorBase> connectorClass = connectors.get(name);
		if (connectorClass == null) {
			return null;
		}
		return createConnectorDescriptor(connectorClass);
	}

	/**
	 * Creates the configuration template for the given list of languages and
	 * tools
	 */
	public synchronized ConfigurationTemplate createConfigurationTemplate(Set<ELanguage> languages,
			Set<EAnalysisTool> tools, GlobalStorageSystem storageSystem) throws ProjectConfigurationException {
		// Wraps the languages and tools as values of the default code scope and builds only that
		// one scope.
		ConfigurationTemplateManager templateManager = initializeConfigurationTemplateManager(
				CodeScopeAware.defaultCodeScopeWithValue(languages), CodeScopeAware.defaultCodeScopeWithValue(tools),
				List.of(CodeScopeAware.DEFAULT_CODE_SCOPE), storageSystem);
		return templateManager.getConfigurationTemplate(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Creates a configuration template manager for the given list of languages
	 * and tools.
	 */
	public synchronized ConfigurationTemplateManager initializeConfigurationTemplateManager(
			CodeScopeAware<Set<ELanguage>> languages, CodeScopeAware<Set<EAnalysisTool>> tools,
			Collection<CodeScopeName> codeScopeNames, GlobalStorageSystem storageSystem)
			throws ProjectConfigurationException {
		// Templates are registered for every scope before any contributor runs, so contributors
		// can look them up by scope.
		ConfigurationTemplateManager templateManager = new ConfigurationTemplateManager();

		for (CodeScopeName codeScopeName : codeScopeNames) {
			ConfigurationTemplate configurationTemplate = new ConfigurationTemplate(codeScopeName, templateManager,
					languages.getValue(codeScopeName));
			templateManager.setConfigurationTemplate(codeScopeName, configurationTemplate);
		}

		for (IAnalysisContributor contributor : analysisContributors) {
			contributor.contributeToTemplates(templateManager, languages, tools, storageSystem);
		}

		// Pruning runs after all contributors, so a group filled by a later contributor is not
		// dropped early.
		for (ConfigurationTemplate configurationTemplate : templateManager.getConfigurationTemplates()) {
			configurationTemplate.removeEmptyGroups();
		}

		return templateManager;
	}

	/** Creates and returns a descriptor for all available connectors. */
	public List<ConnectorDescriptorBase> createAllDescriptors() {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		// Each call builds new descriptor instances, then orders them by ConnectorDescriptorBase's
		// natural ordering.
		for (Class<? extends ConnectorDescriptorBase> descriptorClass : connectors.values()) {
			result.add(createConnectorDescriptor(descriptorClass));
		}
		Collections.sort(result);
		return result;
	}

}
