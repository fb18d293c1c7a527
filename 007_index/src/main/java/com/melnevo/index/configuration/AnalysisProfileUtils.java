package com.melnevo.index.configuration;

import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.QualityIndicatorTemplate;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;

/**
 * Utility methods for {@link AnalysisProfile}.
 */
public class AnalysisProfileUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String AUDIT_ANALYSIS_PROFILE_DIRECTORY_NAME = "analysis-profiles/audit";

	private static final String DEFAULT_ANALYSIS_PROFILE_DIRECTORY_NAME = "analysis-profiles/default";

	/** Name for the default group of users who may view all analysis profiles. */
	private static final String DEFAULT_PROFILE_VIEW_GROUP_NAME = "Default Profile Viewers";

	/** Suffix to be added at the end of the name for default analysis profiles. */
	private static final String DEFAULT_ANALYSIS_PROFILE_SUFFIX = " (default)";

	/**
	 * Creates the global options of the given profile from the given template.
	 */
	public static void createGlobalOptions(AnalysisProfile profile, ConfigurationTemplate template) {
		// Global options are written with the template's code scope. getItemValue falls back to
		// the default scope when that scope is null.
		List<ConfigOptionDescriptorBase> globalOptions = template.getGlobalOptions();
		for (ConfigOptionDescriptorBase globalOption : globalOptions) {
			profile.setOptionValue(globalOption.getName(), getItemValue(globalOption, template.getCodeScope()));
		}
	}

	/**
	 * Creates the quality indicators of the given profile from the given template.
	 */
	public static void createQualityIndicators(AnalysisProfile profile, ConfigurationTemplate template) {
		for (QualityIndicatorTemplate qualityIndicatorTemplate : template.getQualityIndicators()) {
			// Reuses a quality indicator the profile already holds under the same name, so running
			// this twice for one template merges option values into it instead of adding a
			// duplicate indicator.
			Optional<QualityIndicator> existingQualityIndicator = profile.getQualityIndicators().stream()
					.filter(indicator -> indicator.getName().equals(qualityIndicatorTemplate.getName()))
					.findFirst();
			// orElse builds the new QualityIndicator even when an existing one is found; that is
			// harmless only because the fresh object is discarded in that case.
			QualityIndicator qualityIndicator = existingQualityIndicator
					.orElse(new QualityIndicator(qualityIndicatorTemplate.getName()));
			for (String groupName : qualityIndicatorTemplate.getGroupNames()) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(groupName);
				// Groups are matched by name inside this indicator only. A group of the same name
				// under a different indicator is not found here and gets a new instance.
				Optional<AnalysisGroup> existingGroup = qualityIndicator.getGroups().stream()
						.filter(grp -> grp.getName().equals(groupDescriptor.getName()))
						.findFirst();
				AnalysisGroup group = existingGroup
						.orElse(new AnalysisGroup(groupDescriptor.getName()));
				for (ConfigurationItemBase item : groupDescriptor.getConfigurationItems()) {
					group.setOptionValue(item.getName(), getItemValue(item, template.getCodeScope()));
				}
				// A new group is attached only if it received at least one option. A template
				// group without configuration items therefore never appears in the profile, and an
				// existing group stays attached either way.
				if (!group.getOptionNames().isEmpty() && existingGroup.isEmpty()) {
					qualityIndicator.addGroup(group);
				}
			}
			for (ConfigOptionDescriptorBase option : qualityIndicatorTemplate.getVisibleOptions()) {
				qualityIndicator.setOptionValue(option.getName(), getItemValue(option, template.getCodeScope()));
			}
			// A new indicator is added only when it ended up with at least one group. An indicator
			// with visible options but no non-empty groups is dropped along with those option
			// values.
			if (!qualityIndicator.getGroups().isEmpty() && existingQualityIndicator.isEmpty()) {
				profile.addQualityIndicator(qualityIndicator);
			}
		}
	}

	/**
	 * Returns the string representation of the configuration item's value in the given context (if applicable for the
	 * configuration item type).
	 */
	public static String getItemValue(ConfigurationItemBase item, @Nullable CodeScopeName codeScopeName) {
		// A null scope is replaced by the default code scope so that option descriptors always get
		// a concrete scope to read their value from.
		if (codeScopeName == null) {
			codeScopeName = CodeScopeAware.DEFAULT_CODE_SCOPE;
		}

		if (item instanceof FindingDescriptor) {
			// Findings are stored by the enum constant name of their enablement, and metrics as
			// "true"/"false". isMetricEnabledInProfile relies on this "true" spelling.
			return ((FindingDescriptor) item).getEnablement().name();
		} else if (item instanceof MetricDescriptor) {
			return String.valueOf(((MetricDescriptor) item).isMetricEnabled());
		} else if (item instanceof ConfigOptionDescriptorBase) {
			return ((ConfigOptionDescriptorBase) item).retrieveValueAsString(codeScopeName);
		}
		// Items that are neither findings, metrics nor option descriptors have no string value;
		// callers store null for them as the option value.
		return null;
	}

	/**
	 * Tries to create default analysis profiles for all languages for which profiles do not exist yet.
	 */
	public static void insertDefaultAnalysisProfiles(GlobalStorageSystem schemaAwareGlobalPartition, Logger logger)
			throws StorageException {
		AnalysisProfileVersionedIndex analysisProfileVersions = schemaAwareGlobalPartition
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex analysisProfileIndex = schemaAwareGlobalPartition.openGlobalIndex(AnalysisProfileIndex.class);
		PermissionIndex permissionIndex = schemaAwareGlobalPartition.openGlobalIndex(PermissionIndex.class);
		UserGroup viewGroup = UserGroupUtils.getOrCreateUserGroup(schemaAwareGlobalPartition, DEFAULT_PROFILE_VIEW_GROUP_NAME);
		for (ELanguage language : getSupportedLanguages()) {
			// Default profile names are the readable language name plus " (default)". The name is
			// both the lookup key in the index and the permission target.
			String profileName = language.getReadableName() + DEFAULT_ANALYSIS_PROFILE_SUFFIX;
			AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(profileName);
			// The two checks below cover all three cases: an existing profile with history is left
			// unchanged, an existing profile without history only gets a first version, and a
			// missing profile is built fresh. The history lookup runs twice when the profile
			// exists.
			if (analysisProfile != null && analysisProfileVersions.getAnalysisProfileVersionHistory(profileName) != null) {
				// existing and already versioned profiles should not be overwritten
				continue;
			}
			if (analysisProfile != null && analysisProfileVersions.getAnalysisProfileVersionHistory(profileName) == null) {
				// existing profiles without version history get their first version
				addNewAnalysisProfileVersion(analysisProfileVersions, analysisProfileIndex, analysisProfile, "",
						"Default Profile");
				continue;
			}

			Set<ELanguage> activeLanguage = CollectionUtils.asHashSet(language);
			Set<EAnalysisTool> tools = collectInternalTools(language);
			AnalysisProfile profile = new AnalysisProfile(profileName, activeLanguage, tools);
			// If the template cannot be created, the error is only logged. The profile is still
			// stored and versioned below, without quality indicators or global options.
			createQualityIndicatorsAndGlobalOptions(schemaAwareGlobalPartition, logger, language, activeLanguage, tools, profile);

			addNewAnalysisProfileVersion(analysisProfileVersions, analysisProfileIndex, profile, "", "Default Profile");
			// The default viewer group gets the viewer role on every newly created default
			// profile. The group is fetched or created once, before the loop.
			permissionIndex.changeBasicRoleAssignments(EBasicPermissionScope.ANALYSIS_PROFILES, profileName,
					new RoleChange(viewGroup, EBasicRole.VIEWER.getReadableName()));
		}
	}

	/**
	 * Creates the quality indicators and global options of the given {@link AnalysisProfile}.
	 */
	public static void createQualityIndicatorsAndGlobalOptions(GlobalStorageSystem schemaAwareGlobalPartition, Logger logger,
															   ELanguage language, Set<ELanguage> activeLanguage,
															   Set<EAnalysisTool> tools, AnalysisProfile profile) {
		try {
			ConfigurationTemplate template = ConfigRegistry.getInstance()
					.createConfigurationTemplate(activeLanguage, tools, schemaAwareGlobalPartition);
			createQualityIndicators(profile, template);
			createGlobalOptions(profile, template);
		} catch (ProjectConfigurationException e) {
			logger.fatal("Error creating analysis profile for " + language.getReadableName(), e);
		}
	}

	/**
	 * Tries to import the given profiles to store.
	 */
	private static void importAdditionalAnalysisProfiles(GlobalStorageSystem schemaAwareGlobalPartition,
			List<Resource> profiles, String user, String analysisProfileHistoryComment) throws StorageException, MigrationException {
		// An empty resource list is logged as an error and nothing is imported. The check runs
		// before markdown files are removed, so a list holding only ".md" files passes and imports
		// nothing.
		if (profiles.isEmpty()) {
			LOGGER.error("No analysis profile for import were found.");
			return;
		}
		// Markdown files that sit beside the profile resources are not profiles and would fail
		// deserialization. This mutates the caller's list.
		profiles.removeIf(resource -> resource.hasExtension("md"));
		AnalysisProfileVersionedIndex profileVersionIndex = schemaAwareGlobalPartition.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex profileIndex = schemaAwareGlobalPartition.openGlobalIndex(AnalysisProfileIndex.class);
		for (Resource analysisProfile : profiles) {
			try {
				AnalysisProfile profile = deserializeAnalysisProfile(analysisProfile.getContent());
				// Profiles whose name already exists in the index are never overwritten, so
				// repeated startups keep user edits to imported profiles.
				if (profileIndex.getProfile(profile.getName()) != null) {
					continue;
				}
				addNewAnalysisProfileVersion(profileVersionIndex, profileIndex, profile, user, analysisProfileHistoryComment);
			} catch (InternalServerErrorException e) {
				LOGGER.error("Failed to load analysis profile from " + analysisProfile.getName(), e);
			}
		}
	}

	/**
	 * Returns all internal tools available for the given language that are enabled by default in the Analysis Profile
	 * Manager.
	 */
	static Set<EAnalysisTool> collectInternalTools(ELanguage language) {
		Set<EAnalysisTool> tools = new HashSet<>();
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(language)) {
			if (tool.isEnabledByDefault()) {
				tools.add(tool);
			}
		}
		return tools;
	}

	/**
	 * Checks if the given metric is enabled in the given profile.
	 */
	public static boolean isMetricEnabledInProfile(AnalysisProfile profile, String analysisGroup, String metricName) {
		String option = getOptionValue(profile, analysisGroup, metricName);
		if (option == null) {
			return false;
		}
		// Surrounding whitespace is ignored, but the comparison is case sensitive. Only exactly
		// "true" counts as enabled, and a missing group or option counts as disabled.
		return option.trim().equals(Boolean.TRUE.toString());
	}

	/**
	 * Returns the value of the given option in the given Analysis Group.
	 */
	public static String getOptionValue(AnalysisProfile profile, String analysisGroupName, String optionName) {
		@Nullable AnalysisGroup group = getAnalysisGroup(profile, analysisGroupName);
		if (group != null) {
			return group.getOptionValue(optionName);
		}
		return null;
	}

	/**
	 * Checks if the given analysis group is enabled in the given profile.
	 */
	public static boolean isAnalysisGroupEnabled(AnalysisProfile profile, String groupName) {
		return getAnalysisGroup(profile, groupName) != null;
	}

	/**
	 * Searches for the {@link AnalysisGroup} with the given name in the given profile.
	 */
	public static @Nullable AnalysisGroup getAnalysisGroup(AnalysisProfile profile, String groupName) {
		// findAny returns an arbitrary match if several indicators hold a group of the same name.
		// Group names are assumed to be unique across the profile.
		return profile.getQualityIndicators().stream().flatMap(indicator -> indicator.getGroups().stream())
				.filter(group -> group.getName().equals(groupName)).findAny().orElse(null);
	}

	/**
	 * Validates the given {@link AnalysisProfile}. If successful, adds it to the given storage.
	 */
	private static void validateAndInsertAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			GlobalStorageSystem globalStorageSystem, AnalysisProfile analysisProfile) throws StorageException {
		// Validation runs before anything is stored. If it throws, neither the current profile nor
		// its history changes.
		ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem, true);
		AnalysisProfileVersionedIndex profileVersionedIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		// The profile is first set silently as the current version, then recorded again as a new
		// history entry attributed to "[System]". Both calls write the profile to the index.
		updateCurrentProfileSilently(profileVersionedIndex, analysisProfileIndex, analysisProfile);
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex, analysisProfile, "[System]", "Profile updated by System");
	}

	/**
	 * Deserializes the given JSON content into an Analysis Profile.
	 */
	public static AnalysisProfile deserializeAnalysisProfile(byte[] data) throws MigrationException {
		return MelnevoVersionContainer.fromJson(data, AnalysisProfile.class, EAnalysisProfileVersion.CURRENT_VERSION,
				"analysis profile");
	}
	
	/**
	 * Deserializes the given JSON content into an Analysis Profile.
	 */
	public static AnalysisProfile deserializeAnalysisProfile(String profileContent) throws MigrationException {
		return MelnevoVersionContainer.fromJson(profileContent, AnalysisProfile.class, EAnalysisProfileVersion.CURRENT_VERSION,
				"analysis profile");
	}

	/**
	 * Converts a JSON string to an {@link AnalysisProfile}, validates it and inserts it into the global index.
	 */
	public static AnalysisProfile createAnalysisProfile(byte[] data, AnalysisProfileIndex analysisProfileIndex,
			GlobalStorageSystem globalStorageSystem) throws MigrationException, StorageException {
		AnalysisProfile analysisProfile = deserializeAnalysisProfile(data);

		// defensive check to avoid potential NPEs
		if (analysisProfile != null) {
			validateAndInsertAnalysisProfile(analysisProfileIndex, globalStorageSystem, analysisProfile);
		}
		return analysisProfile;
	}

	/**
	 * @return the list of languages supported for analysis profile creation and editing, sorted.
	 */
	public static List<ELanguage> getSupportedLanguages() {
		// The copy is needed because Collections.sort mutates its argument. Sorting uses enum
		// declaration order.
		List<ELanguage> languages = new ArrayList<>(IndexBasedAnalysisConstants.getLanguagesToShow());
		Collections.sort(languages);
		return languages;
	}

	/**
	 * Fetches the current analysis profile for the given name, embeds it into all code scopes of the project that use
	 * it and returns it. In the event that no analysis profile can be retrieved, an Exception is thrown.
	 */
	public static AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex analysisProfileIndex, ProjectStorageSystem projectStorageSystem,
			String analysisProfileName) throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		return updateAnalysisProfile(analysisProfileIndex, projectMetaIndex, projectConfiguration,
				analysisProfileName);
	}

	/**
	 * Fetches the current analysis profile for the given name and project and returns it. In order to achieve this we
	 * need the analysis profile index, the project configuration and a metaIndex obtained from the project storage
	 * system. This variant is useful when up-to-date analysis profiles have to be fetched for many code scopes.
	 */
	public static @NonNull AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			MetaIndex projectMetaIndex, ProjectConfiguration projectConfiguration, String analysisProfileName) throws StorageException {
		AnalysisProfile latestProfile = analysisProfileIndex.getProfile(analysisProfileName);
		// A missing profile becomes a server error rather than a StorageException, and callers see
		// it as an HTTP 500.
		if (latestProfile == null) {
			throw new InternalServerErrorException(
					"No analysis profile with the name '" + analysisProfileName + "' exists. Can't update.");
		}
		List<CodeScopeName> codeScopesForAnalysisProfile = projectConfiguration.getCodeScopeNamesForAnalysisProfile(analysisProfileName);
		// Calling this for a profile that no code scope uses is treated as a programming error.
		CCSMAssert.isNotEmpty(codeScopesForAnalysisProfile, "expected an update of the analysis profile for at least one code scope, but got none");

		for (CodeScopeName codeScopeName : codeScopesForAnalysisProfile) {
			projectConfiguration.setEmbeddedProfile(latestProfile, codeScopeName);
		}
		// All embedded copies are updated in memory first, then persisted with a single write of
		// the project configuration.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
		return latestProfile;
	}

	/**
	 * Synchronizes analysis groups from the given template into the given profile. To handle groups that have been
	 * removed, this requires the previous version of the analysis template.
	 * 
	 * @return The names of analysis groups that are not used by the profile anymore and hence can be removed.
	 */
	public static Set<String> synchronizeAnalysisGroups(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// The previous template is rebuilt from the profile's own languages and tools. A group is
		// reported unused only when the profile lacks it but that old template knew it; groups new
		// in the template are kept.
		ConfigurationTemplate previousTemplate = getTemplateForProfile(analysisProfile, globalStorageSystem);
		Map<String, AnalysisGroup> analysisGroups = getAnalysisGroups(analysisProfile);
		Set<String> unusedAnalysisGroups = new HashSet<>();
		for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
			AnalysisGroup analysisGroup = analysisGroups.get(analysisGroupDescriptor.getName());

			if (analysisGroup != null) {
				synchronizeAnalysisGroup(template, analysisProfile, analysisGroupDescriptor, analysisGroup);
			} else {
				AnalysisGroupDescriptor previousAnalysisGroup = previousTemplate
						.getAnalysisGroup(analysisGroupDescriptor.getName());
				if (previousAnalysisGroup != null) {
					unusedAnalysisGroups.add(analysisGroupDescriptor.getName());
				}
			}
		}
		return unusedAnalysisGroups;
	}

	/**
	 * Returns a configuration template that contains the configurations of the given analysis profile.
	 */
	public static ConfigurationTemplate getTemplateForProfile(AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		return ConfigRegistry.getInstance().createConfigurationTemplate(analysisProfile.getLanguages(),
				analysisProfile.getTools(), globalStorageSystem);
	}

	/**
	 * Returns a configuration template Manager that contains the configurations for each code scope in the given project
	 * configuration.
	 */
	public static ConfigurationTemplateManager getTemplateManager(AnalysisProfileIndex analysisProfileIndex,
																  GlobalStorageSystem globalStorageSystem, ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getProfiles(
				projectConfiguration.getAnalysisProfileNames().stream().toList(), false);
		// The result is discarded, so this call has no effect on the template manager.
		getConfiguredLanguages(analysisProfiles);
		CodeScopeAware<Set<ELanguage>> configuredLanguagesPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Set<EAnalysisTool>> configuredToolsPerCodeScope = CodeScopeAware.empty();

		for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {
			AnalysisProfile analysisProfileForCodeScope = analysisProfiles.stream()
					.filter(profile -> profile.getName().equals(projectConfiguration.getAnalysisProfileName(codeScope.getName())))
					.findFirst().orElseThrow();
			configuredLanguagesPerCodeScope.setValue(codeScope.getName(), analysisProfileForCodeScope.getLanguages());
			configuredToolsPerCodeScope.setValue(codeScope.getName(), analysisProfileForCodeScope.getTools());
		}

		return ConfigRegistry.getInstance()
				.initializeConfigurationTemplateManager(configuredLanguagesPerCodeScope, configuredToolsPerCodeScope,
						projectConfiguration.getCodeScopes().stream().map(CodeScope::getName).toList(),
						globalStorageSystem);
	}

	/**
	 * Returns a map of analysis group names to analysis groups.
	 */
	public static Map<String, AnalysisGroup> getAnalysisGroups(AnalysisProfile analysisProfile) {
		Map<String, AnalysisGroup> result = new HashMap<>();
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				// If a group name occurs in several indicators, the last one visited wins.
				result.put(group.getName(), group);
			}
		}
		return result;
	}

	/**
	 * Adopts the values of the given analysis group into the template and moves the group's descriptor to the quality
	 * indicator the group belongs to in the profile.
	 */
	private static void synchronizeAnalysisGroup(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			AnalysisGroupDescriptor analysisGroupDescriptor, AnalysisGroup analysisGroup) throws ProjectConfigurationException {
		initDefaults(analysisGroupDescriptor, analysisGroup, analysisProfile);

		// getQualityIndicator asserts that the group belongs to some indicator of this profile.
		// requireNonNull guards the return path when the assertion does not throw.
		QualityIndicator qualityIndicator = Objects.requireNonNull(getQualityIndicator(analysisProfile, analysisGroup));
		QualityIndicatorTemplate qualityIndicatorTemplate = getQualityIndicatorTemplate(template, analysisGroupDescriptor);
		// If the template places the group under another indicator, or under none, the descriptor
		// is moved so the template mirrors the profile's layout. Removing the group first keeps it
		// from appearing under two indicators.
		if (qualityIndicatorTemplate == null || !qualityIndicator.getName().equals(qualityIndicatorTemplate.getName())) {
			// The group was moved to another quality indicator. In this case, we move the group in the template as well
			if (qualityIndicatorTemplate != null) {
				qualityIndicatorTemplate.removeGroups(Collections.singleton(analysisGroup.getName()));
			}
			template.getOrCreateQualityIndicatorTemplate(qualityIndicator.getName()).addGroup(analysisGroupDescriptor);
		}
	}

	/** Returns the quality indicator template in which the given analysis group is placed. */
	private static QualityIndicatorTemplate getQualityIndicatorTemplate(ConfigurationTemplate template,
			AnalysisGroupDescriptor analysisGroupDescriptor) {
		for (QualityIndicatorTemplate qualityIndicator : template
				.getQualityIndicators()) {
			if (qualityIndicator.getGroupNames().contains(analysisGroupDescriptor.getName())) {
				return qualityIndicator;
			}
		}
		return null;
	}

	/** Returns the quality indicator in which the given analysis group is placed. */
	private static QualityIndicator getQualityIndicator(AnalysisProfile profile, AnalysisGroup analysisGroup) {
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			// Group membership uses the group's equals, so this finds the indicator whose group
			// list holds the given instance or an equal one.
			if (qualityIndicator.getGroups().contains(analysisGroup)) {
				return qualityIndicator;
			}
		}
		CCSMAssert.fail("Did not find quality indicator for " + analysisGroup);
		return null;
	}

	/**
	 * Sets default values for the given analysis group, if its configuration items do not have values yet.
	 * 
	 * @param analysisGroupDescriptor
	 *            Contains the configuration items and default values of the items.
	 * @param analysisGroup
	 *            The actual values configured for these items.
	 */
	private static void initDefaults(AnalysisGroupDescriptor analysisGroupDescriptor, AnalysisGroup analysisGroup,
			AnalysisProfile analysisProfile) throws ProjectConfigurationException {
		List<ConfigurationItemBase> configItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configItem : configItems) {
			adoptValue(analysisGroup, configItem, analysisGroupDescriptor, analysisProfile);
		}
	}

	/**
	 * Adopts the value of the given configurable object to the given configuration item.
	 */
	private static void adoptValue(ConfigurableObjectBase configurableObject, ConfigurationItemBase configurationItem,
								   AnalysisGroupDescriptor analysisGroupDescriptor,
								   AnalysisProfile analysisProfile) throws ProjectConfigurationException {
		// A stored value overrides the descriptor's value for the default scope. Option
		// descriptors also take it as their default, so later resets keep the profile value.
		String optionValue = configurableObject.getOptionValue(configurationItem.getName());
		if (optionValue != null) {
			configurationItem.setValue(optionValue, CodeScopeAware.DEFAULT_CODE_SCOPE);
			if (configurationItem instanceof ConfigOptionDescriptorBase) {
				((ConfigOptionDescriptorBase) configurationItem).setValueAndDefaultValue(optionValue,
						CodeScopeAware.DEFAULT_CODE_SCOPE);
			}
		} else if (configurationItem instanceof FindingDescriptor findingDescriptor) {
			// A finding with no stored value is marked UNDECIDED only if the profile covers both
			// its tool and at least one of its languages. Otherwise the descriptor keeps its own
			// value.
			if (analysisProfile.getTools().contains(findingDescriptor.getTool()) && !CollectionUtils
					.intersectionSet(analysisProfile.getLanguages(), findingDescriptor.getLanguages()).isEmpty()) {
				findingDescriptor.setValue(EFindingEnablement.UNDECIDED.toString(), CodeScopeAware.DEFAULT_CODE_SCOPE);
				// Only checks inside a group are listed as unconfigured, because global and
				// indicator options pass null here.
				if (analysisGroupDescriptor != null) { // null for global and quality indicator options
					analysisGroupDescriptor.addUnconfiguredCheck(findingDescriptor.getName(),
							findingDescriptor.getReadableName());
				}
			}
		}
	}

	/**
	 * Initializes the given configuration template with settings from the given analysis profile.
	 */
	public static void initDefaultsFromProfile(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// Order matters here. Group sync returns the unused group names that indicator sync then
		// strips, and indicator sync may add indicators that the group sync could not yet know.
		Set<String> unusedAnalysisGroups = synchronizeAnalysisGroups(template, analysisProfile, globalStorageSystem);
		synchronizeQualityIndicators(template, analysisProfile, unusedAnalysisGroups);
		initGlobalOptions(template, analysisProfile);
	}

	/**
	 * Synchronizes the quality indicators in the profile and the template.
	 */
	private static void synchronizeQualityIndicators(ConfigurationTemplate template, AnalysisProfile analysisProfile,
													 Set<String> unusedAnalysisGroups) throws ProjectConfigurationException {
		// Indicators that exist only in the profile are registered first, so the loop below also
		// adopts their values.
		addAdditionalQualityIndicators(template, analysisProfile);

		Map<String, QualityIndicator> qualityIndicatorsByName = new HashMap<>();
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			qualityIndicatorsByName.put(qualityIndicator.getName(), qualityIndicator);
		}

		Collection<String> emptyQualityIndicatorTemplates = new HashSet<>();
		for (QualityIndicatorTemplate qualityIndicatorTemplate : template
				.getQualityIndicators()) {
			QualityIndicator qualityIndicator = qualityIndicatorsByName.get(qualityIndicatorTemplate.getName());
			if (qualityIndicator != null) {
				adoptAdditionalAnalysisGroups(template, qualityIndicatorTemplate, qualityIndicator, analysisProfile);

				for (ConfigOptionDescriptorBase option : qualityIndicatorTemplate.getVisibleOptions()) {
					adoptValue(qualityIndicator, option, null, analysisProfile);
				}
			}

			// Unused groups are removed from every indicator template, and indicators left without
			// groups are collected and removed after the loop to avoid changing the list while it
			// is being iterated.
			qualityIndicatorTemplate.removeGroups(unusedAnalysisGroups);
			if (qualityIndicatorTemplate.getGroupNames().isEmpty()) {
				emptyQualityIndicatorTemplates.add(qualityIndicatorTemplate.getName());
			}
		}

		template.removeQualityIndicatorTemplates(emptyQualityIndicatorTemplates);
	}

	/**
	 * Adopts groups from the given Quality Indicator of the profile, that are missing in the template.
	 */
	private static void adoptAdditionalAnalysisGroups(ConfigurationTemplate targetTemplate,
													  QualityIndicatorTemplate qualityIndicatorTemplate, QualityIndicator qualityIndicator,
													  AnalysisProfile analysisProfile) throws ProjectConfigurationException {
		for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
			if (qualityIndicatorTemplate.getGroupNames().contains(analysisGroup.getName())) {
				continue;
			}
			AnalysisGroupDescriptor analysisGroupFromTargetTemplate = targetTemplate
					.getAnalysisGroup(analysisGroup.getName());
			// Profile groups that the current template does not know, for example from tools no
			// longer available, are skipped silently.
			if (analysisGroupFromTargetTemplate == null) {
				continue;
			}
			qualityIndicatorTemplate.addGroup(analysisGroupFromTargetTemplate);
			// Defaults are applied only after the group is attached, and only for groups newly
			// adopted into this indicator.
			initDefaults(analysisGroupFromTargetTemplate, analysisGroup, analysisProfile);
		}
	}

	/**
	 * Adopts the quality indicators of the profile, that are missing in the template.
	 */
	private static void addAdditionalQualityIndicators(ConfigurationTemplate template,
			AnalysisProfile analysisProfile) {
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			if (template.getQualityIndicator(qualityIndicator.getName()) != null) {
				continue;
			}

			List<AnalysisGroup> analysisGroups = qualityIndicator.getGroups();
			// New indicator templates take the languages of the whole profile, and only groups the
			// template knows are added. An indicator whose groups are all unknown is registered
			// empty.
			QualityIndicatorTemplate qualityIndicatorTemplate = new QualityIndicatorTemplate(qualityIndicator.getName(),
					analysisProfile.getLanguages());
			for (AnalysisGroup analysisGroup : analysisGroups) {
				AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(analysisGroup.getName());
				if (analysisGroupDescriptor != null) {
					qualityIndicatorTemplate.addGroup(analysisGroupDescriptor);
				}
			}
			template.registerQualityIndicatorTemplate(qualityIndicatorTemplate);
		}
	}

	/**
	 * Initializes the global options of the given template with instances from the given profile.
	 */
	private static void initGlobalOptions(ConfigurationTemplate template, AnalysisProfile analysisProfile)
			throws ProjectConfigurationException {
		List<ConfigOptionDescriptorBase> globalOptions = template.getGlobalOptions();
		for (ConfigOptionDescriptorBase globalOption : globalOptions) {
			adoptValue(analysisProfile, globalOption, null, analysisProfile);
		}
	}

	/**
	 * Returns a list of {@link FindingDescriptor}s contained in the given {@link AnalysisGroup}
	 */
	public static List<FindingDescriptor> getFindingsDescriptors(AnalysisGroup group, ConfigurationTemplate template) {
		AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
		CCSMAssert.isNotNull(groupDescriptor,
				"expected group descriptor for analysis group %s to exist".formatted(group.getName()));
		return CollectionUtils.filterAndMap(groupDescriptor.getConfigurationItems(), FindingDescriptor.class::isInstance,
				FindingDescriptor.class::cast);
	}

	/**
	 * Returns a list of {@link FindingDescriptor}s contained in all analysis groups of the given template.
	 */
	public static List<FindingDescriptor> getFindingsDescriptors(ConfigurationTemplate template) {
		UnmodifiableList<AnalysisGroupDescriptor> groupDescriptor = template.getAnalysisGroups();
		List<ConfigurationItemBase> items = groupDescriptor.stream()
				.map(AnalysisGroupDescriptor::getConfigurationItems)
				.flatMap(Collection::stream).toList();
		return CollectionUtils.filterAndMap(items, FindingDescriptor.class::isInstance,
				FindingDescriptor.class::cast);
	}

	/**
	 * Returns the {@link EAnalysisTool} for the given {@link AnalysisGroup}. If a group does not have any
	 * {@link FindingDescriptor}s, we return {@link EAnalysisTool#MELNEVO}. Otherwise the tool of the first
	 * {@link FindingDescriptor} is returned.
	 */
	public static EAnalysisTool getAnalysisTool(AnalysisGroup group, ConfigurationTemplate template) {
		List<FindingDescriptor> findingsDescriptors = getFindingsDescriptors(group, template);
		if (CollectionUtils.isNullOrEmpty(findingsDescriptors)) {
			return EAnalysisTool.MELNEVO;
		}
		// Only the first finding descriptor is consulted. If a group mixes findings from several
		// tools, the order of the configuration items decides which tool is returned.
		return findingsDescriptors.get(0).getTool();
	}

	/** Returns the set of configured languages for the given {@link MetaIndex}. */
	public static Set<ELanguage> getConfiguredLanguages(MetaIndex projectMetaIndex)
			throws StorageException {
		ProjectConfiguration configuration = projectMetaIndex.getValue(ProjectConfiguration.class);
		return configuration.getConfiguredLanguages();
	}

	/** Returns the set of configured languages for the given {@link AnalysisProfile}s. */
	public static Set<ELanguage> getConfiguredLanguages(Collection<AnalysisProfile> analysisProfiles) {
		return analysisProfiles.stream()
				.flatMap(profile -> profile.getLanguages().stream())
				.collect(Collectors.toSet());
	}

	/** Returns the set of configured tools for the given {@link MetaIndex}. */
	public static Set<EAnalysisTool> getConfiguredTools(MetaIndex projectMetaIndex)
			throws StorageException {
		ProjectConfiguration configuration = projectMetaIndex.getValue(ProjectConfiguration.class);
		return configuration.getConfiguredTools();
	}

	/** Returns the set of configured tools for the given {@link AnalysisProfile}s. */
	public static Set<EAnalysisTool> getConfiguredTools(Collection<AnalysisProfile> analysisProfiles) {
		return analysisProfiles.stream()
				.flatMap(profile -> profile.getTools().stream())
				.collect(Collectors.toSet());
	}

	/** Retrieves the default embedded profile of the given project. */
	@Deprecated
	public static @NonNull AnalysisProfile getDefaultEmbeddedAnalysisProfile(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		@SuppressWarnings("deprecation") AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedDefaultProfile();
		// Fails with NullPointerException if the project has no embedded default profile.
		return Objects.requireNonNull(analysisProfile);
	}

	/** Retrieves the embedded profile of the given project for the code scope. */
	public static @NonNull AnalysisProfile getEmbeddedAnalysisProfile(IndexLayer indexLayer, PublicProjectId projectId,
																	  CodeScopeName codeScopeName) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile(codeScopeName);
		CCSMAssert.isNotNull(analysisProfile,
				"expected embedded analysis profile for code scope '%s' in project '%s', but was null"
				.formatted(codeScopeName, projectId));
		return analysisProfile;
	}


	/** Retrieves the embedded profiles of all code scopes of the given project. */
	public static List<@NonNull AnalysisProfile> getEmbeddedAnalysisProfiles(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		return projectConfiguration.getCodeScopes().stream().map(codeScope -> {
			CCSMAssert.isNotNull(codeScope.getEmbeddedProfile(), "expected embedded profile for code scope %s".formatted(codeScope));
			return codeScope.getEmbeddedProfile();
		}).toList();
	}

	/**
	 * Imports built-in {@link AnalysisProfile analysis profiles}. They contain a collection of predefined analysis
	 * groups / findings.
	 */
	public static void createDefaultAnalysisProfiles(GlobalStorageSystem globalStorageSystem) throws StorageException,
			MigrationException {
		// The toggle disables both the generated per-language profiles and the bundled resource
		// imports.
		if (EFeatureToggle.DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION.isEnabled()) {
			return;
		}

		insertDefaultAnalysisProfiles(globalStorageSystem, LOGGER);

		if (EFeatureToggle.AUDIT_FEATURES.isEnabled()) {
			// Audit profiles are imported before the default resource profiles. Since names that
			// already exist are skipped, an audit profile keeps precedence over a default profile
			// with the same name.
			importAdditionalAnalysisProfiles(globalStorageSystem, ResourceUtils
							.listResourcesRecursively(AnalysisProfileUtils.class, AUDIT_ANALYSIS_PROFILE_DIRECTORY_NAME),
					"", "Default Profile");
		}

		importAdditionalAnalysisProfiles(globalStorageSystem, ResourceUtils
						.listResourcesRecursively(AnalysisProfileUtils.class, DEFAULT_ANALYSIS_PROFILE_DIRECTORY_NAME),
				"", "Default Profile");
	}

	/** Search for the {@link AnalysisGroup} with the given quality indicator and analysis group name. */
	public static AnalysisGroup getAnalysisGroupByName(AnalysisProfile analysisProfile, String qualityIndicatorName,
			String analysisGroupName) {
		Optional<QualityIndicator> qualityIndicator = analysisProfile.getQualityIndicators().stream()
				.filter(indicator -> indicator.getName().equals(qualityIndicatorName)).findFirst();
		return qualityIndicator.flatMap(indicator -> indicator.getGroups().stream()
						.filter(group -> group.getName().equals(analysisGroupName)).findFirst())
				.orElse(null);
	}

	/** Adds a new analysis profile version to the profile's history info. */
	public static void addNewAnalysisProfileVersion(AnalysisProfileVersionedIndex profileVersionIndex,
			AnalysisProfileIndex analysisProfileIndex, AnalysisProfile analysisProfile, String editedBy,
			String comment) throws StorageException {
		// The current profile is written before the history entry. If adding the version fails,
		// the index already holds the new profile.
		analysisProfileIndex.setProfile(analysisProfile);
		profileVersionIndex.addNewAnalysisProfileVersion(analysisProfile, editedBy, comment);
	}

	/** Set the current analysis profile version without adding it to the profile's history info. */
	public static void updateCurrentProfileSilently(AnalysisProfileVersionedIndex versionedProfileIndex,
			AnalysisProfileIndex profileIndex, AnalysisProfile analysisProfile) throws StorageException {
		profileIndex.setProfile(analysisProfile);
		// The current history entry is replaced under the profile's name, so no new version
		// appears.
		versionedProfileIndex.updateCurrentProfileSilently(analysisProfile.getName(), analysisProfile);
	}

	public static List<QualityIndicator> getQualityIndicators(List<AnalysisProfile> analysisProfiles) {
		return analysisProfiles.stream().flatMap(profile -> profile.getQualityIndicators().stream()).toList();
	}

	public static CodeScopeAware<List<QualityIndicator>> getConfiguredQualityIndicatorsPerCodeScope(IndexLayer indexLayer,
																									ProjectConfiguration projectConfiguration) throws StorageException {
		CodeScopeAware<List<QualityIndicator>> qualityIndicatorsPerCodeScope = CodeScopeAware.empty();
		for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {
			// The global profile index is opened again on every iteration. The profile name is
			// resolved through the project id rather than read from projectConfiguration directly.
			AnalysisProfileIndex profileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
			String analysisProfileName = ProjectConfigurationUtils.getAnalysisProfileNameForProject(
					projectConfiguration.getInternalId(), indexLayer, codeScope.getName());
			AnalysisProfile profile = profileIndex.getProfile(analysisProfileName);
			if (profile == null) {
				// Missing profiles are reported as a StorageException that names both the profile
				// and the code scope.
				throw new StorageException(
						String.format("Analysis Profile [%s] in code scope [%s] does not exist.", analysisProfileName,
								codeScope.getName()));
			}

			qualityIndicatorsPerCodeScope.setValue(codeScope.getName(), profile.getQualityIndicators());
		}
		return qualityIndicatorsPerCodeScope;
	}

	public static List<QualityIndicator> getConfiguredQualityIndicators(IndexLayer indexLayer,
																		ProjectConfiguration projectConfiguration) throws StorageException {
		// Indicators are concatenated without removing duplicates, so scopes sharing a profile
		// contribute its indicators once per scope.
		return getConfiguredQualityIndicatorsPerCodeScope(indexLayer, projectConfiguration).getValues().stream()
				.flatMap(List::stream)
				.toList();
	}
}
