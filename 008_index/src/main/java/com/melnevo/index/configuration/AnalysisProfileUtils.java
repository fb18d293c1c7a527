package com.melnevo.index.configuration;

import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileCanonicalizer;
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
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;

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
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Convenience class for common operations relating to {@link AnalysisProfile}.
 */
public final class AnalysisProfileUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String AUDIT_ANALYSIS_PROFILE_DIRECTORY_NAME = "analysis-profiles/audit";

	private static final String DEFAULT_ANALYSIS_PROFILE_DIRECTORY_NAME = "analysis-profiles/default";

	private static final String DEFAULT_PROFILE_VIEW_GROUP_NAME = "Default Profile Viewers";

	private static final String DEFAULT_ANALYSIS_PROFILE_SUFFIX = " (default)";

	/**
	 * Creates the global options out of a {@link ConfigurationTemplate}
	 */
	public static void createGlobalOptions(AnalysisProfile profile, ConfigurationTemplate template) {
		List<ConfigOptionDescriptorBase> globalOptions = template.getGlobalOptions();
		for (ConfigOptionDescriptorBase globalOption : globalOptions) {
			profile.setOptionValue(globalOption.getName(), getItemValue(globalOption, template.getCodeScope()));
		}
	}

	/**
	 * Creates the quality indicators out of a {@link ConfigurationTemplate}
	 *
	 * @param template the configuration template to create the quality indicator from
	 */
	public static void createQualityIndicators(AnalysisProfile profile, ConfigurationTemplate template) {
		for (QualityIndicatorTemplate qualityIndicatorTemplate : template.getQualityIndicators()) {
			Optional<QualityIndicator> existingQualityIndicator = profile.getQualityIndicators().stream()
					.filter(qualityIndicator -> qualityIndicator.getName().equals(qualityIndicatorTemplate.getName()))
					.findFirst();

			// An indicator already present in the profile is reused and updated in place, so
			// calling this twice does not add duplicates.
			QualityIndicator qualityIndicator = existingQualityIndicator
					.orElse(new QualityIndicator(qualityIndicatorTemplate.getName()));
			for (String groupName : qualityIndicatorTemplate.getGroupNames()) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(groupName);
				Optional<AnalysisGroup> existingGroup = qualityIndicator.getGroups().stream()
						.filter(grp -> grp.getName().equals(groupDescriptor.getName())).findFirst();
				AnalysisGroup group = existingGroup.orElse(new AnalysisGroup(groupDescriptor.getName()));
				for (ConfigurationItemBase item : groupDescriptor.getConfigurationItems()) {
					group.setOptionValue(item.getName(), getItemValue(item, template.getCodeScope()));
				}
				// A group is added only if it is new and received at least one option; an existing
				// group keeps its place even if now empty.
				if (!group.getOptionNames().isEmpty() && existingGroup.isEmpty()) {
					qualityIndicator.addGroup(group);
				}
			}
			for (ConfigOptionDescriptorBase option : qualityIndicatorTemplate.getVisibleOptions()) {
				qualityIndicator.setOptionValue(option.getName(), getItemValue(option, template.getCodeScope()));
			}
			// An indicator is added only if it is new and has groups, so templates whose
			// indicators match no groups leave no empty indicators behind.
			if (!qualityIndicator.getGroups().isEmpty() && existingQualityIndicator.isEmpty()) {
				profile.addQualityIndicator(qualityIndicator);
			}
		}
	}

	/**
	 * Returns the default configuration value for a {@link ConfigurationItemBase}
	 */
	public static String getItemValue(ConfigurationItemBase item, @Nullable CodeScopeName codeScopeName) {
		// A null code scope falls back to the default scope, so option values are read from the
		// same scope the analysis profile uses.
		if (codeScopeName == null) {
			codeScopeName = CodeScopeAware.DEFAULT_CODE_SCOPE;
		}

		// Findings store their enablement name and metrics their boolean as text, so the order of
		// these checks matters only if a type implements more than one of them.
		if (item instanceof FindingDescriptor) {
			return ((FindingDescriptor) item).getEnablement().name();
		}
		if (item instanceof MetricDescriptor) {
			return String.valueOf(((MetricDescriptor) item).isMetricEnabled());
		}
		if (item instanceof ConfigOptionDescriptorBase) {
			return ((ConfigOptionDescriptorBase) item).retrieveValueAsString(codeScopeName);
		}
		// Items of any other type yield null, which is passed on unchanged to setOptionValue.
		return null;
	}

	/**
	 * Canonicalizes the {@link AnalysisProfile}, stores it in the
	 * {@link AnalysisProfileIndex} and updates its current version in the
	 * {@link AnalysisProfileVersionedIndex}
	 */
	public static void updateCurrentProfileSilently(AnalysisProfileVersionedIndex versionedProfileIndex,
			AnalysisProfileIndex profileIndex, AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		canonicalizeProfile(analysisProfile, globalStorageSystem);
		profileIndex.setProfile(analysisProfile);
		versionedProfileIndex.updateCurrentProfileSilently(analysisProfile.getName(), analysisProfile);
	}

	/**
	 * Inserts new {@link AnalysisProfile} and sets edit history.
	 * 
	 */
	public static void addNewAnalysisProfileVersion(AnalysisProfileVersionedIndex profileVersionIndex,
			AnalysisProfileIndex analysisProfileIndex, AnalysisProfile analysisProfile, String editedBy, String comment,
			GlobalStorageSystem globalStorageSystem) throws StorageException {

		canonicalizeProfile(analysisProfile, globalStorageSystem);
		analysisProfileIndex.setProfile(analysisProfile);
		profileVersionIndex.addNewAnalysisProfileVersion(analysisProfile, editedBy, comment, globalStorageSystem);
	}

	private static void canonicalizeProfile(AnalysisProfile analysisProfile, GlobalStorageSystem globalStorageSystem) {
		try {
			// The template is rebuilt from the profile's own languages and tools, so
			// canonicalization always matches what the profile enables.
			ConfigurationTemplate template = getTemplateForProfile(analysisProfile, globalStorageSystem);
			AnalysisProfileCanonicalizer.canonicalize(analysisProfile, template);
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Could not resolve configuration template to canonicalize analysis profile '"
					+ analysisProfile.getName() + "' Cause: " + e.getMessage());
		}
	}

	/**
	 * Inserts the default analysis profiles of all {@link ELanguage} in the given
	 * storage if the profile does not already exist.
	 */
	public static void insertDefaultAnalysisProfiles(GlobalStorageSystem schemaAwareGlobalPartition, Logger logger)
			throws StorageException {

		AnalysisProfileVersionedIndex profileVersionIndex = schemaAwareGlobalPartition
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex analysisProfileIndex = schemaAwareGlobalPartition
				.openGlobalIndex(AnalysisProfileIndex.class);
		PermissionIndex permissionIndex = schemaAwareGlobalPartition.openGlobalIndex(PermissionIndex.class);

		UserGroup viewGroup = UserGroupUtils.getOrCreateUserGroup(schemaAwareGlobalPartition,
				DEFAULT_PROFILE_VIEW_GROUP_NAME);

		// Languages come sorted from getSupportedLanguages, so default profiles are created in a
		// stable order.
		for (ELanguage language : getSupportedLanguages()) {
			String profileName = getDefaultAnalysisProfileName(language);
			AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(profileName);

			// An existing profile that already has a version history is left untouched, so user
			// edits to a default profile survive later startups.
			if (analysisProfile != null && profileVersionIndex.getAnalysisProfileVersionHistory(profileName) != null) {
				// updating or migrating profiles not supported here
				continue;
			}

			// A profile stored without a version history gets its first history entry here, with
			// an empty editor and the same comment used for newly created defaults.
			if (analysisProfile != null && profileVersionIndex.getAnalysisProfileVersionHistory(profileName) == null) {
				// The default profile was added without migrating to a version history
				// -> add a version history entry
				addNewAnalysisProfileVersion(profileVersionIndex, analysisProfileIndex, analysisProfile, "",
						"Default Profile", schemaAwareGlobalPartition);
				continue;
			}

			// Each default profile covers exactly one language, so the template built below only
			// holds analyses for that language.
			Set<ELanguage> activeLanguage = CollectionUtils.asHashSet(language);
			Set<EAnalysisTool> tools = collectInternalTools(language);

			AnalysisProfile profile = new AnalysisProfile(profileName, activeLanguage, tools);
			createQualityIndicatorsAndGlobalOptions(schemaAwareGlobalPartition, logger, language, activeLanguage, tools,
					profile);
			// Permissions are assigned only when the profile is newly created, so role changes
			// made later to an existing default profile are not overwritten.
			addNewAnalysisProfileVersion(profileVersionIndex, analysisProfileIndex, profile, "", "Default Profile",
					schemaAwareGlobalPartition);
			permissionIndex.changeBasicRoleAssignments(EBasicPermissionScope.ANALYSIS_PROFILES, profileName,
					new RoleChange(viewGroup, EBasicRole.VIEWER.getReadableName()));
		}
	}

	/**
	 * Returns the internal name of the default analysis profile for a
	 * {@link ELanguage}
	 */
	public static @NonNull String getDefaultAnalysisProfileName(@NonNull ELanguage language) {
		// For example, a language whose readable name is "Java" gets the profile "Java (default)";
		// changing the suffix makes existing defaults unrecognized and new ones get created.
		return language.getReadableName() + DEFAULT_ANALYSIS_PROFILE_SUFFIX;
	}

	/**
	 * Creates the Quality Indicators and Global Options for the provided analysis
	 * profile via the {@link ConfigurationTemplate}
	 *
	 * @param activeLanguage active languages of the analysis profile
	 * @param tools          different analysis tools
	 * @param profile        analysis profile
	 */
	public static void createQualityIndicatorsAndGlobalOptions(GlobalStorageSystem schemaAwareGlobalPartition,
			Logger logger, ELanguage language, Set<ELanguage> activeLanguage, Set<EAnalysisTool> tools,
			AnalysisProfile profile) {
		try {
			ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(activeLanguage,
					tools, schemaAwareGlobalPartition);

			createQualityIndicators(profile, template);
			createGlobalOptions(profile, template);
		} catch (ProjectConfigurationException e) {
			logger.fatal("Error creating analysis profile for " + language.getReadableName(), e);
		}
	}

	/**
	 * Will import the given list of 'additional' analysis profiles into the system.
	 *
	 * @param profiles                      An additional list of profiles that are
	 *                                      not part of the default profiles. (e.g.
	 *                                      custom analysis profiles)
	 * @param user                          The user that wants to insert all those
	 *                                      profiles.
	 * @param analysisProfileHistoryComment The comment for the first version
	 *                                      history entry of the analysis profiles.
	 */
	private static void importAdditionalAnalysisProfiles(GlobalStorageSystem schemaAwareGlobalPartition,
			List<Resource> profiles, String user, String analysisProfileHistoryComment)
			throws StorageException, MigrationException {

		// An empty resource list is logged as an error but is not fatal.
		if (profiles.isEmpty()) {
			LOGGER.error("No analysis profile for import were found.");
			return;
		}

		// Markdown files in the profile resource directories are not profiles and are dropped
		// before deserialization; this mutates the passed list.
		profiles.removeIf(resource -> resource.hasExtension("md"));

		AnalysisProfileVersionedIndex profileVersionIndex = schemaAwareGlobalPartition
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex profileIndex = schemaAwareGlobalPartition.openGlobalIndex(AnalysisProfileIndex.class);

		for (Resource analysisProfile : profiles) {
			try {
				AnalysisProfile profile = deserializeAnalysisProfile(analysisProfile.getContent(),
						schemaAwareGlobalPartition);
				// A profile whose name already exists in the index is skipped, so imports never
				// overwrite stored profiles, including ones created by
				// insertDefaultAnalysisProfiles just before.
				if (profileIndex.getProfile(profile.getName()) != null) {
					// updating or migrating profiles not supported here
					continue;
				}
				addNewAnalysisProfileVersion(profileVersionIndex, profileIndex, profile, user,
						analysisProfileHistoryComment, schemaAwareGlobalPartition);
			} catch (InternalServerErrorException e) {
				LOGGER.error("Failed to load analysis profile from " + analysisProfile.getName(), e);
			}
		}
	}

	/**
	 * Collects all {@link EAnalysisTool#isEnabledByDefault() internal tools} for a
	 * given language
	 */
	private static Set<EAnalysisTool> collectInternalTools(ELanguage language) {
		Set<EAnalysisTool> tools = new HashSet<>();
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(language)) {
			if (tool.isEnabledByDefault()) {
				tools.add(tool);
			}
		}
		return tools;
	}

	public static String getOptionValue(AnalysisProfile profile, String analysisGroupName, String optionName) {
		AnalysisGroup group = getAnalysisGroup(profile, analysisGroupName);
		if (group != null) {
			return group.getOptionValue(optionName);
		}
		return null;
	}

	/**
	 * Returns the analysis group with the given name from any quality indicator of
	 * the profile, or null if there is none.
	 */
	public static @Nullable AnalysisGroup getAnalysisGroup(AnalysisProfile profile, String groupName) {

		return profile.getQualityIndicators().stream().flatMap(qualityIndicator -> qualityIndicator.getGroups().stream())
				.filter(group -> group.getName().equals(groupName)).findAny().orElse(null);
	}

	private static void validateAndInsertAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			GlobalStorageSystem globalStorageSystem, AnalysisProfile analysisProfile) throws StorageException {

		// validate name and configuration of the analysis profile
		ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem, true);
		AnalysisProfileVersionedIndex profileVersionedIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		// The current version is written first, then a new history entry is added; both calls
		// canonicalize and store the profile again.
		updateCurrentProfileSilently(profileVersionedIndex, analysisProfileIndex, analysisProfile,
				globalStorageSystem);

		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex, analysisProfile, "[System]",
				"Profile updated by System", globalStorageSystem);
	}

	/**
	 * Deserializes the passed byte array into an {@link AnalysisProfile}
	 */
	public static AnalysisProfile deserializeAnalysisProfile(byte[] data, GlobalStorageSystem globalStorageSystem)
			throws MigrationException {
		return deserializeAnalysisProfile(StringUtils.bytesToString(data), globalStorageSystem);
	}

	/**
	 * Deserializes the passed content string into an {@link AnalysisProfile}
	 */
	public static AnalysisProfile deserializeAnalysisProfile(String profileContent,
			GlobalStorageSystem globalStorageSystem) throws MigrationException {
		return MelnevoVersionContainer.fromJson(profileContent,
				EAnalysisProfileVersion.context(globalStorageSystem), AnalysisProfile.class,
				EAnalysisProfileVersion.CURRENT_VERSION, "analysis profile");
	}

	/**
	 * Creates and validates a new analysis profile from the given serialized data.
	 */
	public static AnalysisProfile createAnalysisProfile(byte[] data, AnalysisProfileIndex analysisProfileIndex,
			GlobalStorageSystem globalStorageSystem) throws MigrationException, StorageException {
		AnalysisProfile analysisProfile = deserializeAnalysisProfile(data, globalStorageSystem);
		// deserializeAnalysisProfile may return null, in which case nothing is stored and null is
		// returned.
		if (analysisProfile != null) {
			validateAndInsertAnalysisProfile(analysisProfileIndex, globalStorageSystem, analysisProfile);
		}
		return analysisProfile;
	}

	/**
	 * Get supported languages of profiles
	 */
	public static List<ELanguage> getSupportedLanguages() {
		List<ELanguage> languages = new ArrayList<>(IndexBasedAnalysisConstants.getLanguagesToShow());
		// Sorting uses the enum declaration order of ELanguage.
		Collections.sort(languages);
		return languages;
	}

	/**
	 * Updates the embedded analysis profile to the latest version.
	 */
	public static AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			ProjectStorageSystem projectStorageSystem, String analysisProfileName) throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		return updateAnalysisProfile(analysisProfileIndex, projectMetaIndex, projectConfiguration, analysisProfileName);
	}

	/**
	 * Updates the embedded analysis profile to the latest version.
	 */
	public static @NonNull AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			MetaIndex projectMetaIndex, ProjectConfiguration projectConfiguration, String analysisProfileName)
			throws StorageException {
		AnalysisProfile latestProfile = analysisProfileIndex.getProfile(analysisProfileName);
		// Updating with an unknown profile name is reported as a server error rather than a
		// storage error.
		if (latestProfile == null) {
			throw new InternalServerErrorException(
					"No analysis profile with the name '" + analysisProfileName + "' exists. Can't update.");
		}

		List<CodeScopeName> codeScopesForAnalysisProfile = projectConfiguration
				.getCodeScopeNamesForAnalysisProfile(analysisProfileName);
		// A profile that no code scope of the project references is treated as a programming
		// error.
		CCSMAssert.isNotEmpty(codeScopesForAnalysisProfile,
				"expected an update of the analysis profile for at least one code scope, but got none");

		// Every code scope using this profile gets the same latest profile embedded; the
		// configuration is written back once afterward.
		for (CodeScopeName codeScopeName : codeScopesForAnalysisProfile) {
			projectConfiguration.setEmbeddedProfile(latestProfile, codeScopeName);
		}

		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
		return latestProfile;
	}

	/**
	 * Synchronizes analysis groups from an analysis profile with a configuration
	 * template. Returns a set of analysis group names of groups that are empty or
	 * must be removed.
	 */
	public static Set<String> synchronizeAnalysisGroups(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// The previous template is built from the profile's stored languages and tools, while the
		// given template may reflect new ones; the difference decides which groups are stale.
		ConfigurationTemplate previousTemplate = getTemplateForProfile(analysisProfile, globalStorageSystem);

		Map<String, AnalysisGroup> analysisGroups = getAnalysisGroups(analysisProfile);
		// these analysis groups are not configured in the profile but were part of the
		// previous template and must be removed
		Set<String> unusedAnalysisGroups = new HashSet<>();
		for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
			AnalysisGroup analysisGroup = analysisGroups.get(analysisGroupDescriptor.getName());
			// Groups the profile does not configure are reported only if the previous template
			// knew them; groups new in this template stay in it with their defaults.
			if (analysisGroup != null) {
				synchronizeAnalysisGroup(template, analysisProfile, analysisGroupDescriptor, analysisGroup);
			} else if (previousTemplate.getAnalysisGroup(analysisGroupDescriptor.getName()) != null) {
				unusedAnalysisGroups.add(analysisGroupDescriptor.getName());
			}
		}

		return unusedAnalysisGroups;
	}

	/**
	 * Create a configuration template for the given analysis profile. This includes
	 * recreation of all configuration defaults.
	 */
	public static ConfigurationTemplate getTemplateForProfile(AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		return ConfigRegistry.getInstance().createConfigurationTemplate(analysisProfile.getLanguages(),
				analysisProfile.getTools(), globalStorageSystem);
	}

	/**
	 * Gets a {@link ConfigurationTemplateManager} for the code scopes of the given
	 * project configuration
	 */
	public static ConfigurationTemplateManager getTemplateManager(AnalysisProfileIndex analysisProfileIndex,
			GlobalStorageSystem globalStorageSystem, ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		List<AnalysisProfile> analysisProfiles = analysisProfileIndex
				.getProfiles(projectConfiguration.getAnalysisProfileNames().stream().toList(), false);

		// configured tools and languages for each code scope of the project
		CodeScopeAware<Set<ELanguage>> configuredLanguagesPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Set<EAnalysisTool>> configuredToolsPerCodeScope = CodeScopeAware.empty();

		// The result is not used; languages per code scope are gathered in the loop below.
		getConfiguredLanguages(analysisProfiles);

		for (CodeScopeName codeScope : projectConfiguration.getCodeScopeNames()) {
			// Every code scope must reference a profile returned by the index, otherwise
			// orElseThrow raises NoSuchElementException.
			AnalysisProfile analysisProfileForCodeScope = analysisProfiles.stream().filter(
					profile -> profile.getName().equals(projectConfiguration.getAnalysisProfileName(codeScope)))
					.findFirst().orElseThrow();
			configuredLanguagesPerCodeScope.setValue(codeScope, analysisProfileForCodeScope.getLanguages());
			configuredToolsPerCodeScope.setValue(codeScope, analysisProfileForCodeScope.getTools());
		}
		return ConfigRegistry.getInstance().initializeConfigurationTemplateManager(configuredLanguagesPerCodeScope,
				configuredToolsPerCodeScope, projectConfiguration.getCodeScopeNames(), globalStorageSystem);
	}

	/**
	 * Returns the analysis groups of the analysis profile, mapped by their names
	 */
	public static Map<String, AnalysisGroup> getAnalysisGroups(AnalysisProfile analysisProfile) {
		Map<String, AnalysisGroup> result = new HashMap<>();
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				// Group names are assumed unique across indicators; with duplicates, the group of
				// the later indicator wins.
				result.put(group.getName(), group);
			}
		}
		return result;
	}

	private static void synchronizeAnalysisGroup(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			AnalysisGroupDescriptor analysisGroupDescriptor, AnalysisGroup analysisGroup)
			throws ProjectConfigurationException {

		// Values are adopted before indicator placement is checked, so the descriptor carries the
		// profile's values wherever it ends up.
		initDefaults(analysisGroupDescriptor, analysisGroup, analysisProfile);

		QualityIndicator qualityIndicator = Objects.requireNonNull(getQualityIndicator(analysisProfile, analysisGroup));
		QualityIndicatorTemplate qualityIndicatorTemplate = getQualityIndicatorTemplate(template,
				analysisGroupDescriptor);
		// If the profile puts this group under a different indicator than the template, the group
		// is moved in the template to match the profile, creating that indicator template if
		// needed.
		if (qualityIndicatorTemplate == null || !qualityIndicator.getName().equals(qualityIndicatorTemplate.getName())) {
			if (qualityIndicatorTemplate != null) {
				qualityIndicatorTemplate.removeGroups(Collections.singleton(analysisGroup.getName()));
			}
			template.getOrCreateQualityIndicatorTemplate(qualityIndicator.getName()).addGroup(analysisGroupDescriptor);
		}
	}

	private static QualityIndicatorTemplate getQualityIndicatorTemplate(ConfigurationTemplate template,
			AnalysisGroupDescriptor analysisGroupDescriptor) {
		for (QualityIndicatorTemplate qualityIndicator : template.getQualityIndicators()) {
			if (qualityIndicator.getGroupNames().contains(analysisGroupDescriptor.getName())) {
				return qualityIndicator;
			}
		}
		return null;
	}

	private static QualityIndicator getQualityIndicator(AnalysisProfile profile, AnalysisGroup analysisGroup) {
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			// Lookup relies on AnalysisGroup equality; the group passed in was taken from this
			// profile, so a match is expected and failure is an assertion.
			if (qualityIndicator.getGroups().contains(analysisGroup)) {
				return qualityIndicator;
			}
		}

		CCSMAssert.fail("Did not find quality indicator for " + analysisGroup);
		return null;
	}

	/**
	 * Adopts the values of the analysis group from the profile into the
	 * configuration items of the analysis group descriptor
	 */
	private static void initDefaults(AnalysisGroupDescriptor analysisGroupDescriptor, AnalysisGroup analysisGroup,
			AnalysisProfile analysisProfile) throws ProjectConfigurationException {
		List<ConfigurationItemBase> configItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configItem : configItems) {
			adoptValue(analysisGroup, configItem, analysisGroupDescriptor, analysisProfile);
		}
	}

	/**
	 * Adopts the value from an old value and sets it to the newly initialized
	 * {@link ConfigurationTemplate}
	 */
	private static void adoptValue(ConfigurableObjectBase configurableObject, ConfigurationItemBase configurationItem,
			AnalysisGroupDescriptor analysisGroupDescriptor, AnalysisProfile analysisProfile)
			throws ProjectConfigurationException {
		String optionValue = configurableObject.getOptionValue(configurationItem.getName());
		// Configured values become both the value and the default, so the template sees no
		// difference from the default for options taken from the profile.
		if (optionValue != null) {
			configurationItem.setValue(optionValue, CodeScopeAware.DEFAULT_CODE_SCOPE);
			if (configurationItem instanceof ConfigOptionDescriptorBase) {
				// Since we do not have default values in the analysis profile, the default
				// value is set to the same value that is present as the value of the
				// ConfigOptionDescriptor.
				((ConfigOptionDescriptorBase) configurationItem).setValueAndDefaultValue(optionValue,
						CodeScopeAware.DEFAULT_CODE_SCOPE);
			}
		} else if (configurationItem instanceof FindingDescriptor) {
			FindingDescriptor findingDescriptor = (FindingDescriptor) configurationItem;
			// An unconfigured finding is set to undecided only if its tool is enabled and it
			// shares at least one language with the profile; otherwise it keeps the template
			// default.
			if (analysisProfile.getTools().contains(findingDescriptor.getTool())
					&& !CollectionUtils.intersectionSet(analysisProfile.getLanguages(), findingDescriptor.getLanguages())
							.isEmpty()) {
				// the applicable finding is not configured in the profile, so we apply undecided
				findingDescriptor.setValue(EFindingEnablement.UNDECIDED.toString(),
						CodeScopeAware.DEFAULT_CODE_SCOPE);
				// The descriptor is null when adopting indicator or global options, so
				// unconfigured checks are recorded only for groups.
				if (analysisGroupDescriptor != null) {
					analysisGroupDescriptor.addUnconfiguredCheck(findingDescriptor.getName(),
							findingDescriptor.getReadableName());
				}
			}
		}
	}

	/**
	 * After synchronization, all analysis groups in the template must be initialized
	 * with possibly still included configuration values of the analysis groups in
	 * the profile.
	 * <p>
	 * Furthermore, the method removes quality indicators without groups from the
	 * template.
	 */
	public static void initDefaultsFromProfile(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {

		// Groups must be synchronized first, because it yields the unused group names that
		// indicator synchronization removes.
		Set<String> unusedAnalysisGroups = synchronizeAnalysisGroups(template, analysisProfile, globalStorageSystem);
		synchronizeQualityIndicators(template, analysisProfile, unusedAnalysisGroups);
		initGlobalOptions(template, analysisProfile);
	}

	/**
	 * Synchronises the quality indicator of the analysis profile with the
	 * configuration template.
	 * 
	 * @param unusedAnalysisGroups Name of unused analysis groups that need to be
	 *                             removed.
	 * @throws ProjectConfigurationException If an error occurs during the
	 *                                       synchronisation.
	 */
	private static void synchronizeQualityIndicators(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			Set<String> unusedAnalysisGroups) throws ProjectConfigurationException {
		// Indicators only present in the profile are registered first so the loop below also
		// adopts their options and cleans them up.
		addAdditionalQualityIndicators(template, analysisProfile);

		Map<String, QualityIndicator> qualityIndicatorsByName = new HashMap<>();
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			qualityIndicatorsByName.put(qualityIndicator.getName(), qualityIndicator);
		}

		Collection<String> emptyQualityIndicatorTemplates = new HashSet<>();
		for (QualityIndicatorTemplate qualityIndicatorTemplate : template.getQualityIndicators()) {
			QualityIndicator qualityIndicator = qualityIndicatorsByName.get(qualityIndicatorTemplate.getName());
			if (qualityIndicator != null) {
				adoptAdditionalAnalysisGroups(template, qualityIndicatorTemplate, qualityIndicator, analysisProfile);

				for (ConfigOptionDescriptorBase option : qualityIndicatorTemplate.getVisibleOptions()) {
					adoptValue(qualityIndicator, option, null, analysisProfile);
				}
			}

			// Unused groups are removed from every indicator template, and indicators left without
			// groups are removed after the loop to avoid changing the collection while iterating.
			qualityIndicatorTemplate.removeGroups(unusedAnalysisGroups);
			if (qualityIndicatorTemplate.getGroupNames().isEmpty()) {
				emptyQualityIndicatorTemplates.add(qualityIndicatorTemplate.getName());
			}
		}
		template.removeQualityIndicatorTemplates(emptyQualityIndicatorTemplates);
	}

	/**
	 * Multiple groups may share the same quality indicator in the profile.
	 * Therefore, we add all additional analysis groups that were configured in the
	 * quality indicator in the profile and exist in the target template to the
	 * quality indicator in the template.
	 * 
	 * @param qualityIndicatorTemplate Quality indicator template.
	 * @param qualityIndicator         Quality indicator from the analysis profile.
	 * @param analysisProfile          Analysis profile that is to be synchronised.
	 * @throws ProjectConfigurationException If an error occurs during the
	 *                                       synchronisation.
	 */
	private static void adoptAdditionalAnalysisGroups(ConfigurationTemplate targetTemplate,
			QualityIndicatorTemplate qualityIndicatorTemplate, QualityIndicator qualityIndicator,
			AnalysisProfile analysisProfile) throws ProjectConfigurationException {
		for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
			// Groups already in the template indicator were handled in synchronizeAnalysisGroups;
			// groups the target template does not know are dropped.
			if (qualityIndicatorTemplate.getGroupNames().contains(analysisGroup.getName())) {
				continue;
			}
			AnalysisGroupDescriptor analysisGroupFromTargetTemplate = targetTemplate
					.getAnalysisGroup(analysisGroup.getName());
			if (analysisGroupFromTargetTemplate == null) {
				continue;
			}
			qualityIndicatorTemplate.addGroup(analysisGroupFromTargetTemplate);
			initDefaults(analysisGroupFromTargetTemplate, analysisGroup, analysisProfile);
		}
	}

	/**
	 * Quality indicators can exist in the saved analysis profile that are not part
	 * of the configuration template. In this case, we copy them.
	 */
	private static void addAdditionalQualityIndicators(ConfigurationTemplate template,
			AnalysisProfile analysisProfile) {
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			if (template.getQualityIndicator(qualityIndicator.getName()) != null) {
				continue;
			}

			List<AnalysisGroup> analysisGroups = qualityIndicator.getGroups();
			// The new indicator template gets the profile's languages and starts with no groups;
			// only groups known to the template are added.
			QualityIndicatorTemplate qualityIndicatorTemplate = new QualityIndicatorTemplate(
					qualityIndicator.getName(), analysisProfile.getLanguages(), new AnalysisGroupDescriptor[0]);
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
	 * Set old global options to the template.
	 *
	 * @param template        The new template.
	 * @param analysisProfile The profile that is to be synchronised.
	 * @throws ProjectConfigurationException If an error occurs during the
	 *                                       synchronisation.
	 */
	private static void initGlobalOptions(ConfigurationTemplate template, AnalysisProfile analysisProfile)
			throws ProjectConfigurationException {
		List<ConfigOptionDescriptorBase> globalOptions = template.getGlobalOptions();
		for (ConfigOptionDescriptorBase globalOption : globalOptions) {
			adoptValue(analysisProfile, globalOption, null, analysisProfile);
		}
	}

	/**
	 * Get a list of Finding Descriptors for an analysis group
	 */
	public static List<FindingDescriptor> getFindingsDescriptors(AnalysisGroup group,
			ConfigurationTemplate template) {
		AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
		// Asking for a group that the template does not contain is an assertion failure.
		CCSMAssert.isNotNull(groupDescriptor,
				"expected group descriptor for analysis group %s to exist".formatted(group.getName()));
		return CollectionUtils.filterAndMap(groupDescriptor.getConfigurationItems(), FindingDescriptor.class::isInstance,
				FindingDescriptor.class::cast);
	}

	/**
	 * Get a list of Finding Descriptors for a Configuration Template
	 */
	public static List<FindingDescriptor> getFindingsDescriptors(ConfigurationTemplate template) {
		UnmodifiableList<AnalysisGroupDescriptor> groupDescriptor = template.getAnalysisGroups();
		List<ConfigurationItemBase> items = groupDescriptor.stream()
				.map(AnalysisGroupDescriptor::getConfigurationItems).flatMap(Collection::stream).toList();
		return CollectionUtils.filterAndMap(items, FindingDescriptor.class::isInstance, FindingDescriptor.class::cast);
	}

	/**
	 * Gets the analysis tool used in an {@link AnalysisGroup}, i.e. the tool of its
	 * first finding descriptor, or {@link EAnalysisTool#MELNEVO} if it has none.
	 */
	public static EAnalysisTool getAnalysisTool(AnalysisGroup group, ConfigurationTemplate template) {
		List<FindingDescriptor> findingsDescriptors = getFindingsDescriptors(group, template);
		// A group with no findings, for example a metrics-only group, is attributed to Melnevo's
		// own analysis.
		if (CollectionUtils.isNullOrEmpty(findingsDescriptors)) {
			return EAnalysisTool.MELNEVO;
		}
		// Only the first finding is inspected, so a group mixing tools reports just that finding's
		// tool.
		return findingsDescriptors.get(0).getTool();
	}

	/**
	 * Gets configured languages from project
	 * 
	 */
	public static Set<ELanguage> getConfiguredLanguages(MetaIndex projectMetaIndex) throws StorageException {
		ProjectConfiguration configuration = projectMetaIndex.getValue(ProjectConfiguration.class);
		return configuration.getConfiguredLanguages();
	}

	/**
	 * Gets configured languages from analysis profiles
	 * 
	 */
	public static Set<ELanguage> getConfiguredLanguages(Collection<AnalysisProfile> analysisProfiles) {
		return analysisProfiles.stream().flatMap(profile -> profile.getLanguages().stream()).collect(Collectors.toSet());
	}

	/**
	 * Gets configured tools from project
	 * 
	 */
	public static Set<EAnalysisTool> getConfiguredTools(MetaIndex projectMetaIndex) throws StorageException {
		ProjectConfiguration configuration = projectMetaIndex.getValue(ProjectConfiguration.class);
		return configuration.getConfiguredTools();
	}

	/**
	 * Gets configured tools from analysis profiles
	 * 
	 */
	public static Set<EAnalysisTool> getConfiguredTools(Collection<AnalysisProfile> analysisProfiles) {
		return analysisProfiles.stream().flatMap(profile -> profile.getTools().stream()).collect(Collectors.toSet());
	}

	private AnalysisProfileUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
	
	/**
	 * Get embedded default analysis profile from the project storage system.
	 * 
	 * @param projectStorageSystem The partition to read from
	 * @return the embedded default profile
	 */
	@Deprecated
	public static @NonNull AnalysisProfile getDefaultEmbeddedAnalysisProfile(ProjectStorageSystem projectStorageSystem)
			throws StorageException {

		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedDefaultProfile();
		// A project without an embedded default profile throws NullPointerException here.
		return Objects.requireNonNull(analysisProfile);
	}

	/**
	 * Get the active embedded analysis profile
	 * 
	 */
	public static @NonNull AnalysisProfile getEmbeddedAnalysisProfile(IndexLayer indexLayer,
			PublicProjectId projectId, CodeScopeName codeScopeName) throws StorageException {

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		return getEmbeddedAnalysisProfile(projectMetaIndex, codeScopeName);
	}

	/**
	 * Get the active embedded analysis profile
	 * 
	 */
	public static @NonNull AnalysisProfile getEmbeddedAnalysisProfile(MetaIndex projectMetaIndex, CodeScopeName codeScopeName)
			throws StorageException {
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile(codeScopeName);
		CCSMAssert.isNotNull(analysisProfile,
				"expected embedded analysis profile for code scope '%s' in project '%s', but was null"
				.formatted(codeScopeName, projectConfiguration.getPrimaryPublicId()));
		return analysisProfile;
	}
	
	/**
	 * Get embedded analysis profiles from the project storage system for each code scope.
	 * 
	 * @param projectStorageSystem The partition to read from
	 * @return A list of embedded profiles
	 */
	public static List<@NonNull AnalysisProfile> getEmbeddedAnalysisProfiles(ProjectStorageSystem projectStorageSystem)
			throws StorageException {

		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		return projectConfiguration.getCodeScopes().stream()
				.map(codeScope -> {
					// Every code scope must carry an embedded profile, otherwise an assertion
					// fails; the list keeps code scope order.
					CCSMAssert.isNotNull(codeScope.getEmbeddedProfile(), "expected embedded profile for code scope %s"
							.formatted(codeScope));
					return codeScope.getEmbeddedProfile();
				}).toList();
	}

	/**
	 * Creates default Analysis Profiles
	 * 
	 */
	public static void createDefaultAnalysisProfiles(GlobalStorageSystem globalStorageSystem)
			throws StorageException, MigrationException {
		// The toggle disables all default creation, including the imported resource profiles
		// below.
		if (EFeatureToggle.DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION.isEnabled()) {
			return;
		}
		insertDefaultAnalysisProfiles(globalStorageSystem, LOGGER);
		// Audit profiles are imported before the regular default ones, so on a name clash the
		// audit profile is kept.
		if (EFeatureToggle.AUDIT_FEATURES.isEnabled()) {
			importAdditionalAnalysisProfiles(globalStorageSystem,
					ResourceUtils.listResourcesRecursively(AnalysisProfileUtils.class,
							AUDIT_ANALYSIS_PROFILE_DIRECTORY_NAME),
					"", "Default Profile");
		}
		importAdditionalAnalysisProfiles(globalStorageSystem, ResourceUtils
				.listResourcesRecursively(AnalysisProfileUtils.class, DEFAULT_ANALYSIS_PROFILE_DIRECTORY_NAME), "",
				"Default Profile");
	}

	/**
	 * Obtains the analysis group of the given quality indicator by name.
	 */
	public static AnalysisGroup getAnalysisGroupByName(AnalysisProfile analysisProfile, String qualityIndicatorName,
			String analysisGroupName) {
		Optional<QualityIndicator> qualityIndicator = analysisProfile.getQualityIndicators().stream()
				.filter(indicator -> indicator.getName().equals(qualityIndicatorName)).findFirst();

		// Returns null when either the indicator or the group is missing.
		return qualityIndicator
				.flatMap(indicator -> indicator.getGroups().stream()
						.filter(group -> group.getName().equals(analysisGroupName)).findFirst())
				.orElse(null);
	}

	/**
	 * Retrieves all Quality Indicators in all Analysis Profiles
	 * 
	 */
	public static List<QualityIndicator> getQualityIndicators(List<AnalysisProfile> analysisProfiles) {
		return analysisProfiles.stream().flatMap(profile -> profile.getQualityIndicators().stream()).toList();
	}

	/**
	 * Retrieves all configured Quality Indicators per code scope
	 * 
	 */
	public static CodeScopeAware<List<QualityIndicator>> getConfiguredQualityIndicatorsPerCodeScope(
			IndexLayer indexLayer,
			ProjectConfiguration projectConfiguration) throws StorageException {
		CodeScopeAware<List<QualityIndicator>> qualityIndicatorsPerCodeScope = CodeScopeAware.empty();

		for (CodeScopeName codeScope : projectConfiguration.getCodeScopeNames()) {
			// A missing profile for any code scope aborts the whole lookup with a
			// StorageException.
			AnalysisProfileIndex profileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
			String analysisProfileName = ProjectConfigurationUtils
					.getAnalysisProfileNameForProject(projectConfiguration.getInternalId(), indexLayer, codeScope);
			AnalysisProfile profile = profileIndex.getProfile(analysisProfileName);
			
			if (profile == null) {
				throw new StorageException(
						String.format("Analysis Profile [%s] in code scope [%s] does not exist.", analysisProfileName,
								codeScope));
			}
			qualityIndicatorsPerCodeScope.setValue(codeScope, profile.getQualityIndicators());
		}
		return qualityIndicatorsPerCodeScope;
	}
	
	/**
	 * Retrieves all configured Quality Indicators
	 * 
	 */
	public static List<QualityIndicator> getConfiguredQualityIndicators(IndexLayer indexLayer, ProjectConfiguration projectConfiguration) throws StorageException {
		return getConfiguredQualityIndicatorsPerCodeScope(indexLayer, projectConfiguration).getValues().stream().flatMap(Collection::stream).toList();
	}

	/**
	 * Get a list of all enabled options in the given Analysis Profile's Analysis Groups
	 */
	public static List<String> getAllEnabledOptions(AnalysisProfile profile) {
		return profile.getQualityIndicators().stream()
				.flatMap(qualityIndicator -> qualityIndicator.getGroups().stream())
				.filter(analysisGroup -> null != analysisGroup.getOptions())
				.flatMap(group -> group.getOptions().entrySet().stream())
				.filter(entry -> !Objects.equals(entry.getValue(), "OFF")).map(Map.Entry::getKey).toList();
	}

	/**
	 * Computes the projects that use particular analysis profile, i.e. analyses it
	 *
	 * @param projectInfo          Project to check
	 * @param projectsUsingProfile Map from analysis profile name to usage info, to
	 *                             which the code scopes of the project will be added
	 */
	public static void getProfileUsageInfoForProject(PublicProjectId projectId, ProjectInfo projectInfo,
			ServicePermissions permissions, boolean includeReanalyzing, IndexLayer indexLayer,
			Map<String, AnalysisProfileUsageInfoWithProjects> projectsUsingProfile) throws StorageException {

		// Projects being deleted are never counted; reanalyzing projects are counted only on
		// request.
		if (projectInfo.isDeleting()) {
			return;
		}

		if (projectInfo.isReanalyzing() && !includeReanalyzing) {
			return;
		}

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		// Projects without a stored configuration contribute nothing.
		if (projectConfiguration == null) {
			return;
		}

		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = indexLayer.openGlobalStorageSystem()
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);

		for (CodeScopeName codeScope : projectConfiguration.getCodeScopeNames()) {
			String analysisProfileName = projectConfiguration.getAnalysisProfileName(codeScope);
			// Usage info is created once per profile name and shared across projects and code
			// scopes, so the map accumulates over repeated calls.
			AnalysisProfileUsageInfoWithProjects analysisProfileUsageInfoWithProjects = projectsUsingProfile
					.computeIfAbsent(analysisProfileName,
							name -> getAnalysisProfileUsageInfoWithProjects(analysisProfileVersionedIndex,
									analysisProfileIndex, name));

			// A null permission object means no filtering; a project the user cannot view only
			// sets a flag and is not listed.
			if (permissions != null
					&& !permissions.userHasProjectPermission(projectInfo.getInternalId(), EProjectPermission.VIEW)) {
				analysisProfileUsageInfoWithProjects.setProjectsMissingBecauseOfPermissions(true);
			} else {
				PublicProjectId publicProjectId = projectInfo.getPrimaryPublicId();
				analysisProfileUsageInfoWithProjects.getCodeScopesByReferencedProjectIds().add(publicProjectId,
						codeScope);
				recordReferencedProjectVersion(analysisProfileUsageInfoWithProjects, analysisProfileVersionedIndex,
						analysisProfileName, projectInfo);
			}
		}
	}

	/**
	 * Uses the version-history from analysisProfileVersionedIndex to determine the analysis profile version used by project
	 * and records it in the given {@link AnalysisProfileUsageInfoWithProjects}.
	 *
	 * @param usageInfo          an {@link AnalysisProfileUsageInfoWithProjects} that stores information about what versions of the given project refer to
	 *
	 * @param analysisProfileName the analysis profile name, nothing is recorded if it is null
	 * @param projectInfo       the latest project info used to resolve analysis profile versions
	 */
	private static void recordReferencedProjectVersion(AnalysisProfileUsageInfoWithProjects usageInfo,
			AnalysisProfileVersionedIndex analysisProfileVersionedIndex, @Nullable String analysisProfileName,
			ProjectInfo projectInfo) throws StorageException {

		if (analysisProfileName == null) {
			return;
		}

		AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory history = analysisProfileVersionedIndex
				.getAnalysisProfileVersionHistory(analysisProfileName);
		// Without a history no version is recorded for the project.
		if (history != null) {
			// getDisplayedVersionNumber for a project gives the corresponding analysis
			// profile version when the project was last analysed
			usageInfo.setReferencedProjectAnalysisProfileVersion(projectInfo.getPrimaryPublicId(),
					history.getDisplayedVersionNumber(projectInfo.getAnalysisTimestamp()));
		}
	}

	private static @NonNull AnalysisProfileUsageInfoWithProjects getAnalysisProfileUsageInfoWithProjects(
			AnalysisProfileVersionedIndex analysisProfileVersionedIndex, AnalysisProfileIndex analysisProfileIndex,
			String analysisProfileName) {
		try {
			AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory history = analysisProfileVersionedIndex
					.getAnalysisProfileVersionHistory(analysisProfileName);
			if (history != null) {
				// The profile is assumed present in the index whenever a history exists; otherwise
				// this throws NullPointerException.
				AnalysisProfile profile = analysisProfileIndex.getProfile(analysisProfileName);
				UnmodifiableSet<ELanguage> languages = profile.getLanguages();
				return new AnalysisProfileUsageInfoWithProjects(analysisProfileName, new ListMap<>(), false,
						history.getLatestVersion().lastEdited(), history.getLatestVersion().versionNumber(), languages);
			}
		} catch (StorageException e) {
			/* Ignore, just treat it as a profile without version history */
		}
		// Profiles without history are reported with version 0, the current time as last edit, and
		// no languages given.
		return new AnalysisProfileUsageInfoWithProjects(analysisProfileName, new ListMap<>(), false,
				DateTimeUtils.millisNow(), 0);
	}
}
