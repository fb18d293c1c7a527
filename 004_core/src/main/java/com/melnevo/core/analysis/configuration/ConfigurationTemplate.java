package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.QualityIndicatorTemplate;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.findings.FindingsDescriptionOverrideCache;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A template configuration holding quality indicators, analysis groups and configuration options.
 */
public class ConfigurationTemplate {

	private static final Comparator<QualityIndicatorTemplate> QUALITY_INDICATOR_COMPARATOR = Comparator
			.comparing(QualityIndicatorTemplate::getName);

	/** A map from the name of the quality indicator to the model object. */
	@JsonIgnore
	private final Map<String, QualityIndicatorTemplate> qualityIndicatorsByName = new HashMap<>();

	/** The quality indicators. */
	@JsonProperty("qualityIndicators")
	private final List<QualityIndicatorTemplate> qualityIndicators = new ArrayList<>();

	/** A map from the analysis group name to the model object. */
	@JsonIgnore
	private final Map<String, AnalysisGroupDescriptor> analysisGroupsByName = new HashMap<>();

	/** The analysis groups. */
	@JsonProperty("analysisGroups")
	private final List<AnalysisGroupDescriptor> analysisGroups = new ArrayList<>();

	/** A map from the configuration option name to the model object. */
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> globalOptionsByName = new HashMap<>();

	/** Global configuration options that are not associated with any group. */
	@JsonProperty("globalOptions")
	private final List<ConfigOptionDescriptorBase> globalOptions = new ArrayList<>();

	/** A map from the configuration option name to the model object. */
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> qualityIndicatorOptionsByName = new HashMap<>();

	/** The quality indicator configuration options. */
	@JsonProperty("qualityIndicatorOptions")
	private final List<ConfigOptionDescriptorBase> qualityIndicatorOptions = new ArrayList<>();

	/**
	 * Registry of all configurations (whether from the global onfiguration or
	 * analysis group item). Maps from the configuration class to the configuration
	 * object.
	 */
	@JsonIgnore
	private final Map<Class<? extends AnalysisConfigurationBase>, AnalysisConfigurationBase> allConfigurations;

	/** The code scope ConfigurationTemplate name is associated to. */
	@JsonIgnore
	private final @Nullable CodeScopeName codeScopeName;

	/** The languages the indicator supports. */
	@JsonIgnore
	private final Set<ELanguage> languages;

	/**
	 * Creates a new template that shares the configuration registry of the given manager, or uses its own registry
	 * if no manager is given.
	 */
	public ConfigurationTemplate(@Nullable CodeScopeName codeScopeName, @Nullable ConfigurationTemplateManager templateManager,
								 Set<ELanguage> languages) {
		this.codeScopeName = codeScopeName;
		if (templateManager != null) {
			allConfigurations = templateManager.getAllConfigurations();
		} else {
			allConfigurations = new HashMap<>();
		}
		this.languages = languages;
	}

	/**
	 * Registers the given configuration items to be active for the given quality
	 * indicator.
	 *
	 * @param analysisGroupName         the (non-empty) name of analysis group
	 *                                  ({@link AnalysisGroupDescriptor}). If there is an existing one, the
	 *                                  configuration items are added, otherwise a new one is created.
	 * @param configurationItems        the (non-empty) configuration items to
	 *                                  configure
	 * @param qualityIndicatorOrNullForInactive the quality indicator simple name for which to register or {@code null}
	 *                                  to register for the inactive quality indicator
	 */
	public void registerConfigurationItems(String analysisGroupName, String qualityIndicatorOrNullForInactive,
			Collection<ConfigurationItemBase> configurationItems) {
		registerConfigurationItems(analysisGroupName, qualityIndicatorOrNullForInactive, configurationItems,
				false);
	}

	/**
	 * Registers the given configuration items to be active for the given quality
	 * indicator.
	 *
	 * @param analysisGroupName         the (non-empty) name of analysis group
	 *                                  ({@link AnalysisGroupDescriptor}). If there is an existing one, the
	 *                                  configuration items are added, otherwise a new one is created.
	 * @param configurationItems        the (non-empty) configuration items to
	 *                                  configure
	 * @param qualityIndicatorOrNullForInactive the quality indicator simple name for which to register or {@code null}
	 *                                  to register for the inactive quality indicator
	 * @param insertAtStart             if {@code true}, the configuration items
	 *                                  are inserted at the start of the configuration list, otherwise at the end
	 */
	public void registerConfigurationItems(String analysisGroupName, @Nullable String qualityIndicatorOrNullForInactive,
			Collection<ConfigurationItemBase> configurationItems, boolean insertAtStart) {
		CCSMAssert.isNotEmpty(configurationItems, "At least one configuration item expected for analysis group "
				+ analysisGroupName + " in quality indicator " + qualityIndicatorOrNullForInactive);

		// A group is created with all items at once, so it is registered and its configurations
		// collected only after it is complete; an existing group instead gets its configurations
		// collected again after the new items are added.
		AnalysisGroupDescriptor analysisGroupDescriptor = analysisGroupsByName.get(analysisGroupName);
		if (analysisGroupDescriptor == null) {
			analysisGroupDescriptor = new AnalysisGroupDescriptor(analysisGroupName,
					configurationItems.toArray(new ConfigurationItemBase[0]));
			registerAnalysisGroup(analysisGroupDescriptor);
			// A new group is linked to an indicator only when it is active; a null indicator name
			// leaves it unlinked, in no indicator.
			if (analysisGroupDescriptor.isActive() && qualityIndicatorOrNullForInactive != null) {
				getOrCreateQualityIndicatorTemplate(qualityIndicatorOrNullForInactive)
						.addGroup(analysisGroupDescriptor);
			}
		} else {
			// A group may belong to only one indicator: extending a group that another indicator
			// already holds fails the assertion, including when the caller passes null for the
			// inactive indicator.
			for (QualityIndicatorTemplate qualityIndicator : qualityIndicators) {
				CCSMAssert.isFalse(
						qualityIndicator.getGroupNames().contains(analysisGroupName)
								&& !qualityIndicator.getName().equals(qualityIndicatorOrNullForInactive),
						"Analysis group " + analysisGroupName + " to be registered for quality indicator "
						 + qualityIndicatorOrNullForInactive + " was registered before for "
						 + qualityIndicator.getName());
			}

			// Captured before adding items so that a group that becomes active through this call
			// is linked to the indicator exactly once, while one that was already active is not
			// added twice.
			boolean wasActive = analysisGroupDescriptor.isActive();
			if (insertAtStart) {
				// Inserting each item at index 0 in reverse order keeps the given items in their
				// original order at the head of the list, e.g. items A, B before X give A, B, X.
				for (ConfigurationItemBase item : CollectionUtils.reverse(configurationItems)) {
					analysisGroupDescriptor.insert(item, 0);
				}
			} else {
				for (ConfigurationItemBase item : configurationItems) {
					analysisGroupDescriptor.add(item);
				}
			}

			if (!wasActive && analysisGroupDescriptor.isActive() && qualityIndicatorOrNullForInactive != null) {
				getOrCreateQualityIndicatorTemplate(qualityIndicatorOrNullForInactive).addGroup(analysisGroupDescriptor);
			}

			// Collected again because the added items may reference configurations that were not
			// yet registered; registering one that is already present is a no-op.
			collectConfigurations(analysisGroupDescriptor);
		}
	}

	/**
	 * Registers the configuration items as code scope-aware configuration items.
	 * See {@link CodeScopeAware} for details.
	 */
	public void registerConfigurationItemsCodeScopeAware(String analysisGroupName,
			String qualityIndicatorOrNullForInactive, Collection<ConfigurationItemBase> configurationItems) {
		// The items are marked before registration, so the marking is already in place when the
		// group is created or extended.
		configurationItems.forEach(ConfigurationItemBase::declareCodeScopeAware);
		registerConfigurationItems(analysisGroupName, qualityIndicatorOrNullForInactive, configurationItems);
	}

	/**
	 * Registers the given analysis group descriptor.
	 */
	public void registerAnalysisGroup(AnalysisGroupDescriptor analysisGroupDescriptor) {
		String name = analysisGroupDescriptor.getName();
		// Both the name map and the list are kept in step; a duplicate name would leave them
		// inconsistent, so it fails instead of replacing the existing group.
		CCSMAssert.isFalse(analysisGroupsByName.containsKey(name), "Duplicate analysis group name: " + name);
		analysisGroupsByName.put(name, analysisGroupDescriptor);
		analysisGroups.add(analysisGroupDescriptor);
		collectConfigurations(analysisGroupDescriptor);
		// Marked as registered only after its configurations have been collected.
		analysisGroupDescriptor.setRegistered();
	}

	/**
	 * Registers the given quality indicator template.
	 */
	public void registerQualityIndicatorTemplate(QualityIndicatorTemplate qualityIndicatorTemplate) {
		String name = qualityIndicatorTemplate.getName();
		CCSMAssert.isFalse(qualityIndicatorsByName.containsKey(name), "Duplicate quality indicator name: " + name);
		qualityIndicatorsByName.put(name, qualityIndicatorTemplate);
		qualityIndicators.add(qualityIndicatorTemplate);
		// The list is re-sorted on every insert so that it, and its serialized form, is always
		// ordered by name regardless of registration order.
		qualityIndicators.sort(QUALITY_INDICATOR_COMPARATOR);
	}

	/**
	 * Removes the quality indicators with the given names.
	 */
	public void removeQualityIndicatorTemplates(Collection<String> qualityIndicatorTemplateNames) {
		// Identity sets are used so that only the exact template objects are removed, independent
		// of how the templates define equality.
		Collection<QualityIndicatorTemplate> qualityIndicatorsToRemove = new IdentityHashSet<>();

		for (String qualityIndicatorTemplateName : qualityIndicatorTemplateNames) {
			QualityIndicatorTemplate qualityIndicatorTemplate = qualityIndicatorsByName
					.get(qualityIndicatorTemplateName);
			// An unknown name fails the assertion instead of being ignored.
			CCSMAssert.isNotNull(qualityIndicatorTemplate,
					"Quality indicator " + qualityIndicatorTemplateName + " not found!");
			qualityIndicatorsToRemove.add(qualityIndicatorTemplate);
			// This removes the entry from the option map under the indicator name;
			// qualityIndicatorsByName itself keeps the removed templates.
			qualityIndicatorOptionsByName.remove(qualityIndicatorTemplateName);
		}

		// Rebuilding through a set loses list order, so the list is sorted again afterwards.
		Collection<QualityIndicatorTemplate> newQualityIndicators = new IdentityHashSet<>(qualityIndicators);
		newQualityIndicators.removeAll(qualityIndicatorsToRemove);
		qualityIndicators.clear();
		qualityIndicators.addAll(newQualityIndicators);
		qualityIndicators.sort(QUALITY_INDICATOR_COMPARATOR);
	}

	/** Returns the quality indicator with the given name, or a new empty one */
	public QualityIndicatorTemplate getOrCreateQualityIndicatorTemplate(String qualityIndicatorName) {
		QualityIndicatorTemplate qualityIndicator = qualityIndicatorsByName.get(qualityIndicatorName);
		if (qualityIndicator == null) {
			// A new indicator takes the languages of this template and is registered, and
			// therefore sorted, at once.
			qualityIndicator = new QualityIndicatorTemplate(qualityIndicatorName, languages);
			registerQualityIndicatorTemplate(qualityIndicator);
		}
		return qualityIndicator;
	}

	/**
	 * Returns the quality indicator with the given name
	 */
	public QualityIndicatorTemplate getQualityIndicator(String name) {
		return qualityIndicatorsByName.get(name);
	}

	/** Returns the quality indicators */
	public UnmodifiableList<QualityIndicatorTemplate> getQualityIndicators() {
		// Callers get a read-only view; changes must go through the register and remove methods so
		// that the name map stays in step.
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/** Returns the analysis group with the given name */
	public @Nullable AnalysisGroupDescriptor getAnalysisGroup(String name) {
		return analysisGroupsByName.get(name);
	}

	/** Returns the analysis groups */
	public UnmodifiableList<AnalysisGroupDescriptor> getAnalysisGroups() {
		return CollectionUtils.asUnmodifiable(analysisGroups);
	}

	/**
	 * Analyzes the given analysis group and registers all configuration items
	 * contained in it. This requires the group to be completely configured, i.e.
	 * one must only pass groups that are complete and will not receive new items
	 * later.
	 */
	private void collectConfigurations(AnalysisGroupDescriptor group) {
		try {
			for (AnalysisConfigurationBase configuration : group
					.getReferencedConfigurations(EnumSet.allOf(EAnalysisTool.class))) {
				registerConfiguration(configuration);
			}
		} catch (ProjectConfigurationException e) {
			// configuration is complete in this case, so should be fine
			CCSMAssert.fail(e.getMessage());
		}
	}

	/** Registers the given configurations. */
	public void registerConfiguration(AnalysisConfigurationBase configuration) {
		// All configurations are keyed by their runtime class, so there is at most one instance
		// per class; registering the same instance again is allowed, a different instance of the
		// same class fails the assertion.
		AnalysisConfigurationBase oldEntry = allConfigurations.put(configuration.getClass(), configuration);
		CCSMAssert.isTrue(oldEntry == null || oldEntry == configuration,
				"Had different configurations for class " + configuration.getClass());
	}

	/** Registers the given configuration option. */
	public void registerGlobalOption(ConfigOptionDescriptorBase option) {
		registerOption(option, "global option", globalOptionsByName, globalOptions);
	}

	/**
	 * Registers the given global configuration option as code scope-aware option. See {@link CodeScopeAware} for
	 * details.
	 */
	public void registerGlobalOptionCodeScopeAware(ConfigOptionDescriptorBase option) {
		option.declareCodeScopeAware();
		registerGlobalOption(option);
	}

	/** Returns the registered global options. */
	public List<ConfigOptionDescriptorBase> getGlobalOptions() {
		// The live list is returned, so additions through it bypass the name map and configuration
		// registration.
		return globalOptions;
	}

	/** Registers the given quality indicator option. */
	public void registerQualityIndicatorOption(ConfigOptionDescriptorBase option) {
		registerOption(option, "quality indicator option", qualityIndicatorOptionsByName, qualityIndicatorOptions);
	}

	/** Returns the registered quality indicator options. */
	public List<ConfigOptionDescriptorBase> getQualityIndicatorOptions() {
		return qualityIndicatorOptions;
	}

	private void registerOption(ConfigOptionDescriptorBase option, String optionTypeName, Map<String,
			ConfigOptionDescriptorBase> optionsByName, List<ConfigOptionDescriptorBase> options) {
		String name = option.getName();
		CCSMAssert.isFalse(optionsByName.containsKey(name), "Duplicate " + optionTypeName + " name: " + name);
		optionsByName.put(option.getName(), option);
		options.add(option);
		// Each option must carry a configuration of this base type so that it can be entered in
		// the shared registry.
		CCSMAssert.isInstanceOf(option.getConfiguration(), AnalysisConfigurationBase.class);
		registerConfiguration((AnalysisConfigurationBase) option.getConfiguration());
	}

	/** Looks up the global configuration option with the given name */
	public @Nullable ConfigOptionDescriptorBase getGlobalOption(String name) {
		return globalOptionsByName.get(name);
	}

	/** Looks up the quality indicator configuration option with the given name */
	public @Nullable ConfigOptionDescriptorBase getQualityIndicatorOption(String name) {
		return qualityIndicatorOptionsByName.get(name);
	}

	/** Remove all groups that have no items registered. */
	public void removeEmptyGroups() {
		Set<String> namesOfGroupsToRemove = new HashSet<>();
		for (AnalysisGroupDescriptor group : analysisGroups) {
			if (group.getConfigurationItems().isEmpty()) {
				namesOfGroupsToRemove.add(group.getName());
			}
		}

		// Returns early when nothing is empty, leaving the indicators untouched.
		if (namesOfGroupsToRemove.isEmpty()) {
			return;
		}

		// Groups are removed from the list, the name map and every indicator, so no indicator
		// keeps a reference to a dropped group.
		analysisGroups.removeIf(group -> namesOfGroupsToRemove.contains(group.getName()));
		analysisGroupsByName.keySet().removeAll(namesOfGroupsToRemove);

		for (QualityIndicatorTemplate indicator : qualityIndicators) {
			indicator.removeGroups(namesOfGroupsToRemove);
		}
	}

	/**
	 * Replaces all {@link FindingDescriptor}s with the override from the cache.
	 *
	 * @param cacheAccess Access to override cache.
	 * @throws StorageException If communication with the cache fails.
	 */
	public void adjustFindingDescriptionsWithOverrideCache(SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess)
			throws StorageException {
		// The set of keys is read once up front so that only items with an override cause a second
		// cache access.
		Set<Pair<EAnalysisTool, String>> availableDescriptions = cacheAccess
				.getOrUpdate(FindingsDescriptionOverrideCache::getAllCacheKeys);

		for (AnalysisGroupDescriptor group : analysisGroups) {
			List<ConfigurationItemBase> findingsWithCustomDescription = CollectionUtils.filter(
					group.getConfigurationItems(), item -> item instanceof FindingDescriptor && availableDescriptions
							.contains(Pair.createPair(((FindingDescriptor) item).getTool(),
									FileSystemUtils.toValidFileName(((FindingDescriptor) item).getReadableName()))));

			// The matches are collected first and replaced afterwards, which avoids changing the
			// group's item list while filtering it.
			for (ConfigurationItemBase match : findingsWithCustomDescription) {
				FindingDescriptor description = cacheAccess
						.getOrUpdate(cache -> cache.adjustDescription((FindingDescriptor) match));
				group.replaceItem(match, description);
			}
		}
	}

	/**
	 * See {@link #codeScopeName}.
	 */
	public @Nullable CodeScopeName getCodeScope() {
		return codeScopeName;
	}
}
