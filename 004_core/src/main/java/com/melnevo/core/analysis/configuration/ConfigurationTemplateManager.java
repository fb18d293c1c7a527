package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Manages the configuration templates per code scope and the registry of all
 * known analysis configurations, which can be queried for their execution order.
 */
public class ConfigurationTemplateManager {

	/**
	 * Sorting by simple name gives a repeatable order among configurations that have no order
	 * between them; two classes with the same simple name keep their relative order from the sort
	 * input.
	 */
	private static final Comparator<Class<?>> STABLE_CONFIGURATION_CLASS_COMPARATOR = Comparator
			.comparing(Class::getSimpleName);

	/**
	 * Registry of all configurations. Maps from the configuration class to the
	 * configuration object.
	 */
	private final Map<Class<? extends AnalysisConfigurationBase>, AnalysisConfigurationBase> allConfigurations = new HashMap<>();

	/**
	 * Configuration template per code scope (see {@link ConfigurationTemplate#getCodeScope}).
	 */
	private final CodeScopeAware<ConfigurationTemplate> configurationTemplatePerCodeScope = CodeScopeAware.empty();

	/**
	 * Returns all configurations that are required by the given configurations and have to be calculated due to it.
	 */
	public List<AnalysisConfigurationBase> getExecutedConfigurations(Set<AnalysisConfigurationBase> selectedConfigurations) {
		SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses = new SetMap<>();
		for (AnalysisConfigurationBase configuration : selectedConfigurations) {
			// Core configurations are skipped here because they are always prepended in full by
			// obtainOrderedCoreConfigurations.
			if (configuration.isCoreConfiguration()) {
				continue;
			}
			insertConfigurationToRequired(configuration, requiredClasses);
		}

		completeRequiredClasses(requiredClasses);

		// Core configurations always run first, followed by the non-core ones in dependency order.
		List<AnalysisConfigurationBase> executionList = obtainOrderedCoreConfigurations();
		executionList.addAll(topologicalSortConfigs(requiredClasses));
		return executionList;
	}

	private void completeRequiredClasses(SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
		int lastSize = 0;

		// Repeats until a pass adds no new key, so transitive requirements of any depth are pulled
		// in; the key set is copied because it grows during the pass.
		while (requiredClasses.getKeys().size() > lastSize) {
			lastSize = requiredClasses.getKeys().size();

			for (Class<? extends AnalysisConfigurationBase> key : new ArrayList<>(requiredClasses.getKeys())) {
				addRequiredClassesForKey(key, requiredClasses);
			}
		}
	}

	private void addRequiredClassesForKey(Class<? extends AnalysisConfigurationBase> key, SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
			AnalysisConfigurationBase configuration = allConfigurations.get(key);
			CCSMAssert.isNotNull(configuration, "No configuration '" + key + "' registered");
			for (Class<? extends AnalysisConfigurationBase> required : configuration.getRequiredConfigurations()) {
				AnalysisConfigurationBase requiredConfig = allConfigurations.get(required);
				CCSMAssert.isNotNull(requiredConfig, "No configuration '" + required + "' registered");
				// Requirements on core configurations are dropped, since these always run earlier;
				// keeping them would leave the key with a requirement that never becomes free and
				// break the sort.
				if (requiredConfig.isCoreConfiguration()) {
					requiredClasses.remove(key, required);
				} else if (!requiredClasses.containsCollection(required)) {
					insertConfigurationToRequired(requiredConfig, requiredClasses);
				}
			}

	}

	private List<AnalysisConfigurationBase> obtainOrderedCoreConfigurations() {
		SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses = new SetMap<>();
		for (AnalysisConfigurationBase configuration : allConfigurations.values()) {
			if (configuration.isCoreConfiguration()) {
				insertConfigurationToRequired(configuration, requiredClasses);
			}
		}
		return topologicalSortConfigs(requiredClasses);
	}

	/**
	 * Sorts configurations so that the list has the defining property that
	 * configuration A appears before configuration B if A must be calculated before
	 * B.
	 *
	 * This is implemented via a topological sort.
	 */
	private List<AnalysisConfigurationBase> topologicalSortConfigs(
			SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
		List<AnalysisConfigurationBase> result = new ArrayList<>();

		// Each round takes every class with no open requirement, appends it and removes it from
		// the others' requirements; a round with none left over means a cycle.
		while (!requiredClasses.getKeys().isEmpty()) {
			List<Class<? extends AnalysisConfigurationBase>> found = new ArrayList<>();
			for (Class<? extends AnalysisConfigurationBase> configClass : requiredClasses.getKeys()) {
				if (Objects.requireNonNull(requiredClasses.getCollection(configClass)).isEmpty()) {
					found.add(configClass);
				}
			}

			if (found.isEmpty()) {
				throw new AssertionError("Configurations are not top-sortable! Requirement map is: " + requiredClasses);
			}

			// in order to have a deterministic order, configurations on one level are
			// ordered by class name
			found.sort(STABLE_CONFIGURATION_CLASS_COMPARATOR);

			for (Class<? extends AnalysisConfigurationBase> configClass : found) {
				result.add(allConfigurations.get(configClass));
				requiredClasses.removeCollection(configClass);
			}

			for (Class<? extends AnalysisConfigurationBase> key : requiredClasses.getKeys()) {
				CollectionUtils.removeAll(Objects.requireNonNull(requiredClasses.getCollection(key)), found);
			}
		}

		return result;
	}

	/**
	 * The key is added even with no requirements, so a configuration without dependencies still
	 * shows up in the sort.
	 */
	private static void insertConfigurationToRequired(AnalysisConfigurationBase configuration, SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
		requiredClasses.addAll(configuration.getClass(), CollectionUtils.emptyList());
		for (Class<? extends AnalysisConfigurationBase> required : configuration.getRequiredConfigurations()) {
			requiredClasses.add(configuration.getClass(), required);
		}
	}

	/**
	 * Stores the given template for the given code scope.
	 *
	 * @see ConfigurationTemplate#getCodeScope
	 */
	public void setConfigurationTemplate(CodeScopeName codeScopeName, ConfigurationTemplate template) {
		configurationTemplatePerCodeScope.setValue(codeScopeName, template);
	}

	/**
	 * Returns the proper configuration template for the given code scope. The name is the one defined in
	 * {@link ConfigurationTemplate#getCodeScope()}.
	 */
	public ConfigurationTemplate getConfigurationTemplate(CodeScopeName codeScopeName) {
		return configurationTemplatePerCodeScope.getValue(codeScopeName);
	}

	/** Returns the registry of all configurations, mapped from configuration class to configuration. */
	public Map<Class<? extends AnalysisConfigurationBase>, AnalysisConfigurationBase> getAllConfigurations() {
		// The live map is returned; templates built with this manager share it as their own
		// registry, so all templates enter configurations into one map.
		return allConfigurations;
	}

	/** Looks up the analysis group with the given name in the given code scope-specific template. */
	public @Nullable AnalysisGroupDescriptor getAnalysisGroup(String name, CodeScopeName codeScopeName) {
		return getConfigurationTemplate(codeScopeName).getAnalysisGroup(name);
	}

	/** Looks up the quality indicator configuration option with the given name in the given code scope-specific
	 * template. */
	public @Nullable ConfigOptionDescriptorBase getQualityIndicatorOption(String name, CodeScopeName codeScopeName) {
		return getConfigurationTemplate(codeScopeName).getQualityIndicatorOption(name);
	}

	/** Looks up the global configuration option with the given name in the given code scope-specific template. */
	public @Nullable ConfigOptionDescriptorBase getGlobalOption(String name, CodeScopeName codeScopeName) {
		return getConfigurationTemplate(codeScopeName).getGlobalOption(name);
	}

	/** Returns the configuration templates per code scope. */
	public CodeScopeAware<ConfigurationTemplate> getConfigurationTemplatePerCodeScope() {
		return configurationTemplatePerCodeScope;
	}

	/** Returns all the {@link ConfigurationTemplate} objects */
	public Collection<ConfigurationTemplate> getConfigurationTemplates() {
		return configurationTemplatePerCodeScope.getValues();
	}

}
