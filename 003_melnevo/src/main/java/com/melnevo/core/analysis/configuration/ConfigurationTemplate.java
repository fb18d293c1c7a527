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
import com.melnevo.core.findings.SciFindingsDescriptionOverrideCache;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.Nullable;

/**
 * In-memory representation of a technology service template for a given code
 * scope.
 */
public class ConfigurationTemplate {

	/** A comparator for quality indicators to sort them by name */
	private static final Comparator<QualityIndicatorTemplate> QUALITY_INDICATOR_COMPARATOR = Comparator
			.comparing(QualityIndicatorTemplate::getName);

	/** Maps quality indicator names to their respective templates */
	@JsonIgnore
	private final Map<String, QualityIndicatorTemplate> qualityIndicatorsByName = new HashMap<>();

	/** All quality indicators sorted by name. */
	@JsonProperty
	private final List<QualityIndicatorTemplate> qualityIndicators = new ArrayList<>();

	/** Maps group names to their respective analysis group descriptors */
	@JsonIgnore
	private final Map<String, AnalysisGroupDescriptor> analysisGroupsByName = new HashMap<>();

	/**
	 * All registered analysis groups in order of registration. Note: Groups may
	 * contain references to other groups. Make sure they are placed in this list
	 * in proper order (i.e. topologically sorted).
	 */
	@JsonProperty
	private final List<AnalysisGroupDescriptor> analysisGroups = new ArrayList<>();

	/** All registered global options mapped by name */
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> globalOptionsByName = new HashMap<>();

	/**
	 * All registered global options in order of registration. Note: Options may
	 * contain references to other options. Make sure, these references are
	 * already registered at the time of reference.
	 */
	@JsonProperty
	private final List<ConfigOptionDescriptorBase> globalOptions = new ArrayList<>();

	/** All registered quality indicator options mapped by name */
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> qualityIndicatorOptionsByName = new HashMap<>();

	/**
	 * All registered quality indicator options in order of registration. Note:
	 * Options may contain references to other options. Make sure, these
	 * references are already registered at the time of reference.
	 */
	@JsonProperty
	private final List<ConfigOptionDescriptorBase> qualityIndicatorOptions = new ArrayList<>();

	/** All registered configurations mapped by their class */
	@JsonIgnore
	private final Map<Class<? extends AnalysisConfigurationBase>, AnalysisConfigurationBase> allConfigurations;

	/** The code scope name of this technology. */
	@JsonIgnore
	private final @Nullable CodeScopeName codeScopeName;

	/** The languages used to initialize quality indicator templates. */
	@JsonIgnore
	private final Set<ELanguage> languages;

	/**
	 * Creates a new, empty configuration template.
	 *
	 * @param codeScopeName    The name of the code scope.
	 * @param templateManager  The template manager to obtain configurations from.
	 * @param languages        The languages available for quality indicators.
	 */
	public ConfigurationTemplate(@Nullable CodeScopeName codeScopeName,
			@Nullable ConfigurationTemplateManager templateManager, Set<ELanguage> languages) {
		this.codeScopeName = codeScopeName;
		if (templateManager != null) {
			// When a manager is given, registrations in this template put entries into the map it
			// returns. Without a manager, the template starts from an empty map of its own.
			this.allConfigurations = templateManager.getAllConfigurations();
		} else {
			this.allConfigurations = new HashMap<>();
		}
		this.languages = languages;
	}

	/**
	 * Registers the given configuration items with the given quality indicator and
	 * underlying group in the technology service template. If the <code>qicName</code>
	 * is <code>null</code>, no quality indicator will be associated with the group.
	 *
	 * The same group with the same name may be registered multiple times (e.g. from
	 * different technology services), but must always get the same
	 * {@link ConfigurationItemBase}.
	 */
	public void registerConfigurationItems(String groupName, String qicName,
			Collection<ConfigurationItemBase> configurationItems) {
		registerConfigurationItems(groupName, qicName, configurationItems, false);
	}

	/**
	 * Registers the given configuration items with the given quality indicator and
	 * underlying group in the technology service template. If the <code>qicName</code>
	 * is <code>null</code>, no quality indicator will be associated with the group.
	 *
	 * The same group with the same name may be registered multiple times (e.g. from
	 * different technology services), but must always get the same
	 * {@link ConfigurationItemBase}. If <code>addToFront</code> is set, the
	 * registered <code>configurationItems</code> are added at the front of the
	 * item list of an already registered group.
	 */
	public void registerConfigurationItems(String groupName, @Nullable String qicName,
			Collection<ConfigurationItemBase> configurationItems, boolean addToFront) {
		// An empty item collection fails here, before any group is created or looked up.
		CCSMAssert.isNotEmpty(configurationItems, "At least one configuration item expected for analysis group "
				+ groupName + " in quality indicator " + qicName);

		// The group name is the identity. A second call with an existing name extends that group
		// instead of creating a new one.
		AnalysisGroupDescriptor group = analysisGroupsByName.get(groupName);

		// if this is the first time, we register an analysis group...
		if (group == null) {
			// create a group...
			group = new AnalysisGroupDescriptor(groupName, configurationItems.toArray(new ConfigurationItemBase[0]));

			// and register it
			registerAnalysisGroup(group);

			// if the analysis group is active, register it with the given QIC
			if (group.isActive() && qicName != null) {
				// An inactive new group is not attached to any indicator here. It is attached in
				// the branch below once a later registration makes it active.
				getOrCreateQualityIndicatorTemplate(qicName).addGroup(group);
			}
		}
		// otherwise, check if the analysis group remains valid
		else {
			// an analysis group can be associated with one QIC at most
			for (QualityIndicatorTemplate qic : qualityIndicators) {
				// A group may belong to at most one quality indicator. Registering again under the
				// same qicName passes this check. A null qicName fails it once any indicator
				// already holds the group, because getName().equals(null) is false.
				CCSMAssert.isFalse(qic.getGroupNames().contains(groupName) && !qic.getName().equals(qicName),
						"Analysis group " + groupName + " to be registered for quality indicator " + qicName
								+ " was registered before for " + qic.getName());
			}

			// remember whether the analysis group was active before
			boolean groupIsActive = group.isActive();

			// add additional items to the group
			if (addToFront) {
				// Reversing first and then inserting each item at index 0 keeps the given order at
				// the front. For example, items a, b, c are inserted as c, then b, then a, so the
				// group starts with a, b, c.
				for (ConfigurationItemBase item : CollectionUtils.reverse(configurationItems)) {
					group.insert(item, 0);
				}
			} else {
				for (ConfigurationItemBase item : configurationItems) {
					group.add(item);
				}
			}

			// if the group has become active and a QIC was given, register the
			// group with the QIC
			if (!groupIsActive && group.isActive() && qicName != null) {
				getOrCreateQualityIndicatorTemplate(qicName).addGroup(group);
			}

			// collect configurations from new items
			collectConfigurations(group);
		}
	}

	/**
	 * Marks all given {@link ConfigurationItemBase} that require code scope
	 * information and registers all with provided {@link AnalysisGroupDescriptor}.
	 */
	public void registerConfigurationItemsCodeScopeAware(String groupName, String qicName,
			Collection<ConfigurationItemBase> configurationItems) {

		// Items are marked as code scope aware before registration, so the group is created or
		// extended with items that are already marked.
		configurationItems.forEach(ConfigurationItemBase::declareCodeScopeAware);
		registerConfigurationItems(groupName, qicName, configurationItems);
	}

	/**
	 * Registers a custom analysis group. This might be interesting in cases where
	 * one wants to create an analysis group for use within another analysis group
	 * but does not want its contained items to be attached to a specific quality
	 * indicator.
	 */
	public void registerAnalysisGroup(AnalysisGroupDescriptor group) {
		String groupName = group.getName();
		// Duplicate names are rejected. registerConfigurationItems reaches this only on the first
		// registration of a name.
		CCSMAssert.isFalse(analysisGroupsByName.containsKey(groupName), "Duplicate analysis group name: " + groupName);

		analysisGroupsByName.put(groupName, group);
		analysisGroups.add(group);
		// The group's configurations are collected before it is marked as registered.
		collectConfigurations(group);
		group.setRegistered();
	}

	/** Registers the given {@link QualityIndicatorTemplate}. */
	public void registerQualityIndicatorTemplate(QualityIndicatorTemplate qualityIndicator) {
		String name = qualityIndicator.getName();
		CCSMAssert.isFalse(qualityIndicatorsByName.containsKey(name), "Duplicate quality indicator name: " + name);

		qualityIndicatorsByName.put(name, qualityIndicator);
		qualityIndicators.add(qualityIndicator);
		// The list is re-sorted after every addition so that it always stays ordered by name for
		// callers of getQualityIndicators.
		qualityIndicators.sort(QUALITY_INDICATOR_COMPARATOR);
	}

	/** Removes the given {@link QualityIndicatorTemplate}. */
	public void removeQualityIndicatorTemplates(Collection<String> qualityIndicatorNames) {

		// Indicators are matched by identity, not by equals. Every name must be registered,
		// otherwise the assertion fails.
		Collection<QualityIndicatorTemplate> qualityIndicatorsToRemove = new IdentityHashSet<>();
		for (String qualityIndicatorName : qualityIndicatorNames) {
			QualityIndicatorTemplate removedQualityIndicator = qualityIndicatorsByName.get(qualityIndicatorName);
			CCSMAssert.isNotNull(removedQualityIndicator, "Quality indicator " + qualityIndicatorName + " not found!");
			qualityIndicatorsToRemove.add(removedQualityIndicator);
			// This removes the entry keyed by the indicator's name from the quality indicator
			// option map.
			qualityIndicatorOptionsByName.remove(qualityIndicatorName);
		}

		// The identity set does not keep the list order, so the list is rebuilt and sorted again
		// below.
		Collection<QualityIndicatorTemplate> newQualityIndicators = new IdentityHashSet<>(qualityIndicators);
		newQualityIndicators.removeAll(qualityIndicatorsToRemove);

		qualityIndicators.clear();
		qualityIndicators.addAll(newQualityIndicators);
		qualityIndicators.sort(QUALITY_INDICATOR_COMPARATOR);
	}

	/**
	 * Returns the {@link QualityIndicatorTemplate} with the given name. If the
	 * quality indicator is not registered, it is created first.
	 */
	public QualityIndicatorTemplate getOrCreateQualityIndicatorTemplate(String qualityIndicatorName) {
		QualityIndicatorTemplate qic = qualityIndicatorsByName.get(qualityIndicatorName);
		if (qic == null) {
			// New indicators are created with the languages given to this template's constructor,
			// and they are registered, and therefore sorted, right away.
			qic = new QualityIndicatorTemplate(qualityIndicatorName, languages);
			registerQualityIndicatorTemplate(qic);
		}
		return qic;
	}

	/**
	 * Returns a registered quality indicator with the given name, or
	 * <code>null</code> if no such quality indicator is registered.
	 */
	public QualityIndicatorTemplate getQualityIndicator(String name) {
		return qualityIndicatorsByName.get(name);
	}

	/** Returns a sorted list of all registered quality indicators. */
	public UnmodifiableList<QualityIndicatorTemplate> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/**
	 * Returns an {@link AnalysisGroupDescriptor} with the given name, or
	 * <code>null</code> if no such analysis group is registered.
	 */
	public @Nullable AnalysisGroupDescriptor getAnalysisGroup(String name) {
		return analysisGroupsByName.get(name);
	}

	/** Returns a list of all registered analysis groups. */
	public UnmodifiableList<AnalysisGroupDescriptor> getAnalysisGroups() {
		return CollectionUtils.asUnmodifiable(analysisGroups);
	}

	/** Checks the given group for configurations and collects them. */
	private void collectConfigurations(AnalysisGroupDescriptor group) {
		try {
			// Configurations referenced for every analysis tool are collected, not only for one
			// tool.
			for (AnalysisConfigurationBase config : group.getReferencedConfigurations(EnumSet.allOf(EAnalysisTool.class))) {
				registerConfiguration(config);
			}
		} catch (ProjectConfigurationException e) {
			// A configuration error while collecting is turned into an assertion failure, so
			// callers of the register methods see no checked exception.
			CCSMAssert.fail(e.getMessage());
		}
	}

	/** Registers the given configuration. */
	public void registerConfiguration(AnalysisConfigurationBase configuration) {
		// Configurations are keyed by their runtime class, and there is exactly one instance per
		// class. Putting the identical instance again is accepted; a different instance of the
		// same class fails the assertion below. The map entry is overwritten before the check, so
		// the new instance is already stored when the assertion fails.
		AnalysisConfigurationBase oldEntry = allConfigurations.put(configuration.getClass(), configuration);

		// There should only ever be one configuration instance per configuration
		// class.
		CCSMAssert.isTrue(oldEntry == null || oldEntry == configuration,
				"Had different configurations for class " + configuration.getClass());
	}

	/**
	 * Adds a new global option to this configuration template. The dependencies of
	 * the option must have been added before.
	 */
	public void registerGlobalOption(ConfigOptionDescriptorBase option) {
		registerOption(option, "global option", globalOptionsByName, globalOptions);
	}

	/** Marks a global option to be code scope aware and adds it to this template. */
	public void registerGlobalOptionCodeScopeAware(ConfigOptionDescriptorBase option) {
		// The option is marked before registration, so it is already code scope aware when it is
		// added to the template.
		option.declareCodeScopeAware();
		registerGlobalOption(option);
	}

	/** Returns the list of all global options added to this template. */
	public List<ConfigOptionDescriptorBase> getGlobalOptions() {
		// This returns the live list in registration order, not a copy.
		return globalOptions;
	}

	/**
	 * Adds a new quality indicator option to this configuration template. The
	 * dependencies of the option must have been added before.
	 */
	public void registerQualityIndicatorOption(ConfigOptionDescriptorBase option) {
		registerOption(option, "quality indicator option", qualityIndicatorOptionsByName, qualityIndicatorOptions);
	}

	/** Returns the list of all QIC options added to this template. */
	public List<ConfigOptionDescriptorBase> getQualityIndicatorOptions() {
		// This returns the live list in registration order, not a copy.
		return qualityIndicatorOptions;
	}

	/**
	 * Registers the given option with the given name mapping and list.
	 *
	 * @param option
	 *            The option to register.
	 * @param optionTypeName
	 *            The name of the type of the option to register to provide
	 *            better error diagnostics.
	 * @param optionsByName
	 *            The target mapping of names to options.
	 * @param options
	 *            The target list of options.
	 */
	private void registerOption(ConfigOptionDescriptorBase option, String optionTypeName,
			Map<String, ConfigOptionDescriptorBase> optionsByName, List<ConfigOptionDescriptorBase> options) {

		String name = option.getName();
		// Names must be unique within one option kind. A global option and a quality indicator
		// option may share a name, because they use separate maps.
		CCSMAssert.isFalse(optionsByName.containsKey(name), "Duplicate " + optionTypeName + " name: " + name);

		optionsByName.put(option.getName(), option);
		options.add(option);
		// Every option's configuration must be an AnalysisConfigurationBase so that it can join
		// the one-instance-per-class registry.
		CCSMAssert.isInstanceOf(option.getConfiguration(), AnalysisConfigurationBase.class);
		registerConfiguration((AnalysisConfigurationBase) option.getConfiguration());
	}

	/**
	 * Returns a registered global option with the given name, or <code>null</code>
	 * if no such option is registered.
	 */
	public @Nullable ConfigOptionDescriptorBase getGlobalOption(String name) {
		return globalOptionsByName.get(name);
	}

	/**
	 * Returns a registered quality indicator option with the given name, or
	 * <code>null</code> if no such option is registered.
	 */
	public @Nullable ConfigOptionDescriptorBase getQualityIndicatorOption(String name) {
		return qualityIndicatorOptionsByName.get(name);
	}

	/**
	 * Removes all groups without items from this template.
	 *
	 * Note: Empty groups might be transformed into non-empty groups later on. So
	 * this operation should only be used afterwards.
	 */
	public void removeEmptyGroups() {
		Set<String> namesOfGroupsToRemove = new HashSet<>();

		// collect empty groups
		for (AnalysisGroupDescriptor group : analysisGroups) {
			// A group counts as empty only when it has no configuration items at all, regardless
			// of whether it is active.
			if (group.getConfigurationItems().isEmpty()) {
				namesOfGroupsToRemove.add(group.getName());
			}
		}

		// If nothing is empty, the method returns before touching the list, the map or the
		// indicators.
		if (namesOfGroupsToRemove.isEmpty()) {
			return;
		}

		// Empty groups are removed from the ordered list, the name map and every quality
		// indicator, so that all three stay consistent.
		analysisGroups.removeIf(group -> namesOfGroupsToRemove.contains(group.getName()));
		analysisGroupsByName.keySet().removeAll(namesOfGroupsToRemove);

		// remove all empty groups from quality indicators
		for (QualityIndicatorTemplate indicator : qualityIndicators) {
			indicator.removeGroups(namesOfGroupsToRemove);
		}
	}

	/**
	 * Adjusts custom findings descriptions with a given cache
	 */
	public void adjustFindingDescriptionsWithOverrideCache(
			SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess) throws StorageException {

		// The set of cache keys is read once and then used to pick out only those descriptors that
		// have an override.
		Set<Pair<EAnalysisTool, String>> availableDescriptions = cacheAccess
				.getOrUpdate(FindingsDescriptionOverrideCache::getAllCacheKeys);

		for (AnalysisGroupDescriptor analysisGroup : analysisGroups) {
			List<ConfigurationItemBase> ruleDescriptors = CollectionUtils.filter(
					analysisGroup.getConfigurationItems(),
					it -> it instanceof FindingDescriptor && availableDescriptions.contains(
							Pair.createPair(((FindingDescriptor) it).getTool(),
									FileSystemUtils.toValidFileName(((FindingDescriptor) it).getReadableName()))));

			// The loop runs over the filtered list rather than over the group's own item list,
			// while replaceItem changes the group.
			for (ConfigurationItemBase ruleDescriptor : ruleDescriptors) {
				// Each adjusted descriptor is fetched through the synchronized cache access and
				// replaces the original item in its group.
				FindingDescriptor description = cacheAccess.getOrUpdate(
						cache -> cache.adjustDescription((FindingDescriptor) ruleDescriptor));
				analysisGroup.replaceItem(ruleDescriptor, description);
			}
		}
	}

	/**
	 * Adjusts custom findings descriptions with a given cache for the sci check ids
	 * in the given projectRulesDescriptionsFolder
	 */
	public void adjustSciFindingDescriptionsWithOverrideCache(
			SynchronizedCacheAccess<SciFindingsDescriptionOverrideCache> cacheAccess,
			CanonicalFile projectRulesDescriptionsFolder, String sapSystem) throws StorageException {

		// Only check ids cached for this SAP system and folder are considered.
		Set<String> availableDescriptions = cacheAccess.getOrUpdate(
				cache -> cache.getCachedSciCheckIdsOfSapSystemConfig(sapSystem, projectRulesDescriptionsFolder));

		for (AnalysisGroupDescriptor analysisGroup : analysisGroups) {
			List<ConfigurationItemBase> ruleDescriptors = CollectionUtils.filter(
					analysisGroup.getConfigurationItems(),
					it -> it instanceof FindingDescriptor && ((FindingDescriptor) it)
							.getTool() == EAnalysisTool.CODE_INSPECTOR
							&& availableDescriptions.contains(it.getName()));

			for (ConfigurationItemBase ruleDescriptor : ruleDescriptors) {
				Optional<FindingDescriptor> description = cacheAccess.getOrUpdate(
						cache -> cache.adjustDescriptor((FindingDescriptor) ruleDescriptor, ruleDescriptor.getName(),
								sapSystem, projectRulesDescriptionsFolder));
				// If the cache returns no adjusted descriptor, the original item stays in the
				// group.
				description
						.ifPresent(findingDescriptor -> analysisGroup.replaceItem(ruleDescriptor, findingDescriptor));
			}
		}
	}

	/** Returns the code scope name of this template, which may be <code>null</code>. */
	public @Nullable CodeScopeName getCodeScope() {
		return codeScopeName;
	}

}
