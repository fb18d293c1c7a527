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

/**
 * Registry for all available configurations that are to be shared between all
 * projects.
 */
public class ConfigRegistry {

	/**
	 * Singleton definition
	 */
	private static ConfigRegistry instance;

	/**
	 * Sorted by orderingHint, with the lowest value first. Contributors run in this order when
	 * templates are populated.
	 */
	private final UnmodifiableList<IAnalysisContributor> analysisContributors;

	/**
	 * Map of all available connector descriptors. Note that the connectors from
	 * the feature plugins are discovered here with each plugin providing
	 * descriptors that use the {@link ConnectorDescriptor} annotation.
	 */
	private final UnmodifiableMap<String, Class<? extends ConnectorDescriptorBase>> connectors;

	/**
	 * Returns all connector descriptors defined using the {@link ConnectorDescriptor} annotation.
	 *
	 * @return Map containing each descriptor class, using the connector name as the key
	 */
	private static Map<String, Class<? extends ConnectorDescriptorBase>> discoverConnectors() {
		Map<String, Class<? extends ConnectorDescriptorBase>> connectors = new HashMap<>();

		// Every annotated class must extend ConnectorDescriptorBase. Any other class fails
		// discovery with an AssertionError rather than being skipped.
		Iterable<Class<?>> connectorDescriptorClasses = ClassIndexUtils.getAnnotated(ConnectorDescriptor.class);
		for (Class<?> clazz : connectorDescriptorClasses) {
			if (ConnectorDescriptorBase.class.isAssignableFrom(clazz)) {
				Class<? extends ConnectorDescriptorBase> connectorDescriptorClass = clazz
						.asSubclass(ConnectorDescriptorBase.class);
				ConnectorDescriptor connectorDescriptorAnnotation = connectorDescriptorClass
						.getAnnotation(ConnectorDescriptor.class);

				// A connector is dropped if its enabling toggle is set but off, or its disabling
				// toggle is set and on. NONE means the toggle does not apply.
				if ((connectorDescriptorAnnotation.enabledByFeatureToggle() != EFeatureToggle.NONE
						&& !connectorDescriptorAnnotation.enabledByFeatureToggle().isEnabled()) || (
						connectorDescriptorAnnotation.disabledByFeatureToggle() != EFeatureToggle.NONE
								&& connectorDescriptorAnnotation.disabledByFeatureToggle().isEnabled())) {
					continue;
				}

				// A throwaway instance is created only to read the name. The map stores the class,
				// and new instances are created on each request.
				ConnectorDescriptorBase connector = ConfigRegistry.createConnectorDescriptor(
						connectorDescriptorClass.asSubclass(ConnectorDescriptorBase.class));
				CCSMAssert.isNotNull(connector);

				String name = connector.getName();
				// Names must be unique across all plugins, because the name is the lookup key.
				CCSMAssert.isFalse(connectors.containsKey(name),
						"Duplicate connector with name " + name);
				connectors.put(name, connectorDescriptorClass);
			} else {
				throw new AssertionError("Expecting " + clazz + " to implement " + ConnectorDescriptorBase.class);
			}

		}
		return connectors;
	}

	/**
	 * Returns all plugins providing the {@link IAnalysisContributor} extension point.
	 *
	 * @return List containing one contributor instance for each plugin, sorted in an order that should be used to
	 * execute the contributors
	 */
	private static List<IAnalysisContributor> discoverAnalysisContributors() {
		return MelnevoServiceLoader
				.loadAll(IAnalysisContributor.class)
				.sorted(Comparator.comparingInt(IAnalysisContributor::orderingHint))
				.toList();
	}

	/**
	 * Singleton definition. Returns an instance of ConfigRegistry.
	 */
	public static synchronized ConfigRegistry getInstance() {
		// Lazy init under the class lock, so discovery runs only once, even with concurrent first
		// callers.
		if (instance == null) {
			instance = new ConfigRegistry();
		}
		return instance;
	}

	/**
	 * Private constructor for singleton use. Prevents instantiation by others.
	 */
	private ConfigRegistry() {
		analysisContributors = CollectionUtils.asUnmodifiable(discoverAnalysisContributors());
		connectors = CollectionUtils.asUnmodifiable(discoverConnectors());
	}

	private static ConnectorDescriptorBase createConnectorDescriptor(
			Class<? extends ConnectorDescriptorBase> descriptorClass) {
		try {
			@SuppressWarnings("unchecked")
			Constructor<? extends ConnectorDescriptorBase> constructor = (Constructor<? extends ConnectorDescriptorBase>) descriptorClass
					.getDeclaredConstructor();
			// The no-arg constructor may be non-public, so access is forced.
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				 | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// Any construction failure goes to CCSMAssert.fail. The null return is reached only if
			// that call does not throw.
			CCSMAssert.fail("Construction of connector descriptor failed: " + e.getMessage(),
					e);
			return null;
		}
	}

	/**
	 * Creates a new {@link ConnectorDescriptorBase} with the given name if registered, otherwise returns
	 * {@code null}.
	 */
	public ConnectorDescriptorBase createConnectorDescriptor(String name) {
		Class<? extends ConnectorDescriptorBase> connectorClass = connectors.get(name);
		if (connectorClass == null) {
			return null;
		}
		return createConnectorDescriptor(connectorClass);
	}

	/**
	 * Creates a new {@link ConfigurationTemplate} with all elements from all feature registrations.
	 */
	public synchronized ConfigurationTemplate createConfigurationTemplate(Set<ELanguage> languages,
																		  Set<EAnalysisTool> tools, GlobalStorageSystem storageSystem) throws ProjectConfigurationException {
		ConfigurationTemplateManager templateManager = initializeConfigurationTemplateManager(
				CodeScopeAware.defaultCodeScopeWithValue(languages), CodeScopeAware.defaultCodeScopeWithValue(tools),
				List.of(CodeScopeAware.DEFAULT_CODE_SCOPE), storageSystem);
		return templateManager.getConfigurationTemplate(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Creates, populates, and returns a {@link ConfigurationTemplateManager}, which contains one complete
	 * {@link ConfigurationTemplate} for each given code scope name.
	 */
	public synchronized ConfigurationTemplateManager initializeConfigurationTemplateManager(
			CodeScopeAware<Set<ELanguage>> languages,
			CodeScopeAware<Set<EAnalysisTool>> tools,
			List<CodeScopeName> codeScopeNames,
			GlobalStorageSystem storageSystem) throws ProjectConfigurationException {
		ConfigurationTemplateManager templateManager = new ConfigurationTemplateManager();

		// All templates must be registered before any contributor runs, so that contributors can
		// reach every scope through the manager.
		for (CodeScopeName codeScopeName : codeScopeNames) {
			ConfigurationTemplate configurationTemplate = new ConfigurationTemplate(codeScopeName
					, templateManager, languages.getValue(codeScopeName));
			templateManager.setConfigurationTemplate(codeScopeName, configurationTemplate);
		}

		for (IAnalysisContributor contributor : analysisContributors) {
			contributor.contributeToTemplates(templateManager, languages, tools, storageSystem);
		}

		// Empty groups are removed only after all contributors have run. A group that is empty
		// early may still get items from a later contributor.
		for (ConfigurationTemplate configurationTemplate : templateManager.getConfigurationTemplates()) {
			configurationTemplate.removeEmptyGroups();
		}
		return templateManager;
	}

	/**
	 * Returns all known descriptors.
	 */
	public List<ConnectorDescriptorBase> createAllDescriptors() {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		for (Class<? extends ConnectorDescriptorBase> descriptorClass : connectors.values()) {
			result.add(createConnectorDescriptor(descriptorClass));
		}
		// Sorting uses the descriptors' natural order, which gives a stable result regardless of
		// the hash-map order of connectors.
		Collections.sort(result);
		return result;
	}
}
