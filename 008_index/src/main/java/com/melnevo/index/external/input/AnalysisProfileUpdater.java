/*
 * Merges externally reported tool rules into stored analysis profiles and then refreshes the
 * findings schemas of the projects that use those profiles. A public call reduces the profiles to
 * distinct sorted names and takes one lock per name on the external findings group description
 * index. Under those locks it stores the rules' finding descriptions and reloads the profiles,
 * keeping those that list the tool and lack a rule. It merges the rules into external analysis
 * groups keyed by quality indicator and adds the groups and options to each kept profile and its
 * template. It then records a new profile version and rebuilds each referencing project's findings
 * schema from a generated dummy project.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.upload.IExternalToolRule;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.ListMapCollector;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Updates a profile to contain all given rules.
 */
public class AnalysisProfileUpdater {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Lock keys are this prefix followed by a profile name, so a profile named "Default" is
	 * guarded by the key "AnalysisProfileUpdater:Default".
	 */
	private static final String UPDATE_LOCK_KEY_PREFIX = "AnalysisProfileUpdater:";

	private final IndexLayer indexLayer;
	private final ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	public AnalysisProfileUpdater(IndexLayer indexLayer) throws StorageException {
		// The same index serves as the lock provider and as the store for group mappings and
		// finding descriptions, so it is opened once and shared by all methods.
		this.externalFindingsGroupDescriptionIndex = indexLayer.openGlobalStorageSystem()
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		this.indexLayer = indexLayer;
	}

	/**
	 * Updates all given profiles to contain all the given rules.
	 */
	public void updateAnalysisProfiles(EAnalysisTool tool, Collection<IExternalToolRule> rules,
			List<AnalysisProfile> profiles) throws ProjectConfigurationException {
		// Names are made distinct and sorted so that concurrent calls with overlapping profiles
		// take their locks in the same order, and so that no key is requested twice in one nested
		// chain.
		List<String> sortedProfileNames = profiles.stream().map(NamedConfigurableObjectBase::getName).distinct()
				.sorted().toList();

		// Only the names travel past this point; the passed profile objects are not used again,
		// because the profiles are reloaded once all locks are held.
		runWithProfileLocks(sortedProfileNames, 0, () -> updateAnalysisProfilesLocked(tool, rules, sortedProfileNames));
	}

	/**
	 * Recursively keeps acquiring profile locks in the given (implicitly sorted) order, then executes the given
	 * action. Once all locks are acquired, the action runs locked. The locks are released after the action
	 * terminates.
	 */
	private void runWithProfileLocks(List<String> sortedProfileNames, int index,
									 RunnableWithException<ProjectConfigurationException> action) throws ProjectConfigurationException {
		// Base case once every name is locked; with an empty name list the action runs without
		// taking any lock.
		if (index >= sortedProfileNames.size()) {
			action.run();
			return;
		}
		// Each further lock is taken inside the previous one's scope. For names [A, B] this locks
		// A, then B, then runs the action, and the locks are released in reverse order as the
		// lambdas return.
		externalFindingsGroupDescriptionIndex.runLocked(
				UPDATE_LOCK_KEY_PREFIX + sortedProfileNames.get(index),
				() -> runWithProfileLocks(sortedProfileNames, index + 1, action));
	}

	private void updateAnalysisProfilesLocked(EAnalysisTool tool, Collection<IExternalToolRule> rules,
											  List<String> profileNames) throws ProjectConfigurationException {
		try {
			// Descriptions are stored before any profile is checked, so they are recorded even
			// when no profile ends up needing an update.
			registerFindingDescriptions(rules, tool);

			AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
			// Profiles are read again under the locks so that changes made before the locks were
			// acquired are seen; null entries in the result are dropped.
			List<AnalysisProfile> freshProfiles = analysisProfileIndex
					.getProfiles(profileNames, false)
					.stream()
					.filter(Objects::nonNull)
					.toList();
			// A profile is updated only if it lists the tool and at least one rule is absent from
			// its matching analysis group.
			List<AnalysisProfile> profilesToUpdate = freshProfiles.stream()
					.filter(profile -> profile.getTools().contains(tool))
					.filter(profile -> !getRulesMissingFromProfile(profile, rules).isEmpty()).toList();
			if (profilesToUpdate.isEmpty()) {
				return;
			}
			LOGGER.info("Updating analysis profiles for tool {}: profiles={}, rule count={}", tool,
					profilesToUpdate.stream().map(NamedConfigurableObjectBase::getName).toList(),
					rules.size());
			// The full rule collection is passed on, not only the missing rules; rules already
			// present are left unchanged further down.
			updateAnalysisProfiles(tool, profilesToUpdate, rules);
		} catch (IOException | SolmeRioException e) {
			// Storage and engine failures are rethrown as ProjectConfigurationException, the only
			// checked exception the lock chain lets through.
			throw new ProjectConfigurationException(e);
		}
	}

	/** Updates the FindingsSchema of the given project. */
	public static void updateFindingsSchema(IProjectId projectId, @Nullable String analysisProfileName,
											AnalysisProfileIndex analysisProfileIndex, IndexLayer indexLayer) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		// With a profile name, only that profile is applied. Without one, each code scope's
		// embedded profile is applied in turn, and a scope lacking an embedded profile fails the
		// assertion.
		if (analysisProfileName != null) {
			updateFindingsSchemaForAnalysisProfile(analysisProfileIndex, indexLayer.openGlobalStorageSystem(),
					analysisProfileName, projectMetaIndex, projectConfiguration, projectStorageSystem);
		} else {
			for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {
				AnalysisProfile embeddedProfile = codeScope.getEmbeddedProfile();
				CCSMAssert.isNotNull(embeddedProfile, "expected embedded profile to exist when updating the findings" +
						" schema");
				updateFindingsSchemaForAnalysisProfile(analysisProfileIndex, indexLayer.openGlobalStorageSystem(),
						embeddedProfile.getName(), projectMetaIndex, projectConfiguration, projectStorageSystem);
			}
		}
	}

	/**
	 * Updates the given profiles as follows: 1) Create a new external analysis group per quality indicator of the
	 * (base) profile if necessary and add to the respective quality indicator. 2) Add all rules to the respective
	 * external analysis group. 3) Add all rules to the profile's template (if necessary) 4) Store the profile. 5)
	 * Notify all projects which use the profile to update the list of applied rules.
	 */
	private void updateAnalysisProfiles(EAnalysisTool tool, List<AnalysisProfile> profiles,
										Collection<IExternalToolRule> rules) throws IOException, SolmeRioException, ProjectConfigurationException {
		// Group mappings are merged and stored once for the whole batch, before any profile is
		// touched, and the same result is applied to every profile.
		ListMap<String, ExternalAnalysisGroup> externalAnalysisGroup = createExternalAnalysisGroupIfNotExists(rules,
				tool);
		AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = indexLayer.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		for (AnalysisProfile analysisProfile : profiles) {
			// This mutates the in-memory profile and its template; the next two calls persist it
			// as a new version and as the current profile.
			updateAnalysisGroups(analysisProfile, externalAnalysisGroup);
			AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex,
					analysisProfile, "[System]", "Profile updated by System", indexLayer.openGlobalStorageSystem());
			AnalysisProfileUtils.updateCurrentProfileSilently(analysisProfileVersionedIndex, analysisProfileIndex,
					analysisProfile, indexLayer.openGlobalStorageSystem());
			// Runs after the profile is stored, so each referencing project rebuilds its schema
			// from the new version.
			updateReferencingProjects(analysisProfile.getName(), analysisProfileIndex);
		}
	}

	private void updateAnalysisGroups(AnalysisProfile analysisProfile,
									  ListMap<String, ExternalAnalysisGroup> externalAnalysisGroup) throws StorageException,
			ProjectConfigurationException {
		// The template is shared with the profile, so analysis groups registered here are picked
		// up when rules are copied into the profile.
		ConfigurationTemplate template = AnalysisProfileUtils.getTemplateForProfile(analysisProfile,
				indexLayer.openGlobalStorageSystem());
		for (Map.Entry<String, List<ExternalAnalysisGroup>> entry : externalAnalysisGroup.entrySet()) {
			// Quality indicators are matched by exact name; when none matches, one with that name
			// is created and added to the profile.
			QualityIndicator qualityIndicator = analysisProfile.getQualityIndicators().stream()
					.filter(q -> q.getName().equals(entry.getKey())).findAny()
					.orElse(null);
			if (qualityIndicator == null) {
				qualityIndicator = new QualityIndicator(entry.getKey());
				analysisProfile.addQualityIndicator(qualityIndicator);
			}
			for (ExternalAnalysisGroup analysisGroup : entry.getValue()) {
				String analysisGroupName = analysisGroup.getGroupName();
				AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(analysisGroupName);
				if (analysisGroupDescriptor == null) {
					analysisGroupDescriptor = new AnalysisGroupDescriptor(analysisGroupName);
					template.registerAnalysisGroup(analysisGroupDescriptor);
				}
				// The entry key is passed as the quality indicator that should contain the group
				// if the profile lacks it.
				addRulesToAnalysisGroup(analysisProfile, analysisGroupName, analysisGroupDescriptor, entry.getKey());
			}
		}
	}

	private ListMap<String, ExternalAnalysisGroup> createExternalAnalysisGroupIfNotExists(
			Collection<IExternalToolRule> rules, EAnalysisTool tool) throws IOException, SolmeRioException {
		List<ExternalAnalysisGroup> allGroups = externalFindingsGroupDescriptionIndex.getGroups(tool);
		ListMap<String, ExternalAnalysisGroup> newGroupsByQualityIndicator = new ListMap<>();
		// Rules are bucketed by analysis group name; Collectors.groupingBy throws
		// NullPointerException if a rule reports a null group.
		Map<String, List<IExternalToolRule>> valuesByGroup = rules.stream()
				.collect(Collectors.groupingBy(IExternalToolRule::getAnalysisGroup));
		for (Map.Entry<String, List<IExternalToolRule>> entry : valuesByGroup.entrySet()) {
			String analysisGroupName = entry.getKey();
			List<IExternalToolRule> rulesInAnalysisGroup = entry.getValue();
			Optional<ExternalAnalysisGroup> optionalGroup = allGroups.stream()
					.filter(g -> g.getGroupName().equals(analysisGroupName)).findFirst();
			// A LinkedHashSet keeps the existing ids first in their stored order, appends new ids,
			// and drops duplicates. For example, the mapping "r1|r2" plus rules r2 and r3 becomes
			// "r1|r2|r3".
			Set<String> mergedRuleIds = new LinkedHashSet<>();
			if (optionalGroup.isPresent()) {
				String existingMapping = optionalGroup.get().getMapping();
				// An empty mapping is skipped because splitting "" would add one empty id.
				if (!existingMapping.isEmpty()) {
					mergedRuleIds.addAll(Arrays.asList(existingMapping.split("\\|")));
				}
			}
			rulesInAnalysisGroup.stream().map(IExternalToolRule::getId).forEach(mergedRuleIds::add);
			ExternalAnalysisGroup newGroup = new ExternalAnalysisGroup(analysisGroupName,
					String.join("|", mergedRuleIds));
			Set<String> qualityIndicators = rulesInAnalysisGroup.stream()
					.map(IExternalToolRule::getQualityIndicator).collect(Collectors.toSet());
			// Every rule in a group must name exactly one quality indicator. Rules r1 in
			// "Correctness" and r2 in "Security" give a size of 2, which is logged with the ids
			// per indicator before the assertion below fails.
			if (qualityIndicators.size() != 1) {
				ListMap<String, String> ruleIdsByQualityIndicator = rulesInAnalysisGroup.stream()
						.collect(ListMapCollector.collect(IExternalToolRule::getQualityIndicator,
								IExternalToolRule::getId));
				LOGGER.error("Conflicting quality indicators for tool {} analysis group '{}': {}. " +
								"Rule ids by quality indicator: {}",
						tool, analysisGroupName, qualityIndicators, ruleIdsByQualityIndicator);
			}
			CCSMAssert.isTrue(qualityIndicators.size() == 1,
					"All rules with the same analysis group must have the same quality indicator");
			String qualityIndicator = qualityIndicators.iterator().next();
			newGroupsByQualityIndicator.add(qualityIndicator, newGroup);
		}
		// Only the groups touched by this batch are written, each carrying its merged rule
		// mapping.
		externalFindingsGroupDescriptionIndex.storeGroups(newGroupsByQualityIndicator.getValues(), tool);
		return newGroupsByQualityIndicator;
	}

	/**
	 * Determines which of the given rules are missing from the given profile. A rule is missing if it is not part of
	 * the corresponding analysis group in the profile
	 */
	@VisibleForTesting
	static Set<IExternalToolRule> getRulesMissingFromProfile(AnalysisProfile profile,
															 Collection<IExternalToolRule> rules) {
		// A rule counts as missing when the profile has no group with the rule's group name, or
		// when that group has no option value for the rule's id. For example, rule r3 in group G
		// is missing if G exists but has options only for r1 and r2.
		Set<IExternalToolRule> missing = new HashSet<>();
		Map<String, List<IExternalToolRule>> rulesByGroup = rules.stream()
				.collect(Collectors.groupingBy(IExternalToolRule::getAnalysisGroup));
		for (Map.Entry<String, List<IExternalToolRule>> entry : rulesByGroup.entrySet()) {

			AnalysisGroup group = AnalysisProfileUtils.getAnalysisGroup(profile, entry.getKey());
			if (group == null) {
				missing.addAll(entry.getValue());
				continue;
			}
			for (IExternalToolRule rule : entry.getValue()) {
				if (group.getOptionValue(rule.getId()) == null) {
					missing.add(rule);
				}
			}
		}
		return missing;
	}

	private void registerFindingDescriptions(Collection<IExternalToolRule> rules,
			EAnalysisTool tool) throws IOException, SolmeRioException {
		// Stored descriptions are keyed by type id so that an incoming rule with the same id
		// replaces its old description, while descriptions of rules absent from this batch are
		// kept.
		Map<String, ExternalFindingsDescription> descriptions = new HashMap<>();
		for (ExternalFindingsDescription externalFindingsDescription : externalFindingsGroupDescriptionIndex
				.getDescriptions(tool)) {
			descriptions.put(externalFindingsDescription.getTypeId(), externalFindingsDescription);
		}
		for (IExternalToolRule rule : rules) {
			// A null full description is stored as an empty string.
			ExternalFindingsDescription description = new ExternalFindingsDescription(rule.getId(),
					rule.getReadableName(), StringUtils.emptyIfNull(rule.getFullDescription()),
					rule.getFindingEnablement());
			descriptions.put(rule.getId(), description);
		}
		// The whole merged set is written back, not only the changed entries.
		externalFindingsGroupDescriptionIndex.storeDescriptions(new ArrayList<>(descriptions.values()), tool);
	}

	/**
	 * Adds all rules in the given analysisGroupDescriptor that are not yet part of a profile's {@link AnalysisGroup}
	 * to the respective one in the profile, if such a group exists. Otherwise, creates it.
	 */
	private static void addRulesToAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName,
			AnalysisGroupDescriptor analysisGroupDescriptor, String qualityIndicator) {
		// Only finding descriptors whose option is not yet set are added, with their enablement as
		// the value; existing values in the profile are never overwritten.
		AnalysisGroup analysisGroup = getOrCreateAnalysisGroup(analysisProfile, analysisGroupName, qualityIndicator);
		for (ConfigurationItemBase configItem : analysisGroupDescriptor.getConfigurationItems()) {
			if (configItem instanceof FindingDescriptor && analysisGroup.getOptionValue(configItem.getName()) == null) {
				analysisGroup
						.setOptionValue(
								configItem.getName(), ((FindingDescriptor) configItem).getEnablement().toString());
			}
		}
	}

	/**
	 * Gets or creates the analysis group matching the given name, and ensures it is referenced in the given quality
	 * indicator of the profile (or a new "Code Anomalies" quality indicator if the profile has no such indicator).
	 */
	private static AnalysisGroup getOrCreateAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName,
			String qualityIndicator) {
		// When the profile has no group of this name, the new group is attached to the quality
		// indicator with the given name, or to a new "Code Anomalies" indicator when none matches.
		AnalysisGroup analysisGroup = AnalysisProfileUtils.getAnalysisGroup(analysisProfile, analysisGroupName);
		if (analysisGroup == null) {
			Optional<QualityIndicator> codeAnomaliesQualityIndicator = analysisProfile.getQualityIndicators().stream()
					.filter(q -> qualityIndicator.equals(q.getName())).findFirst();
			if (codeAnomaliesQualityIndicator.isEmpty()) {
				codeAnomaliesQualityIndicator = Optional.of(new QualityIndicator("Code Anomalies"));
			}
			analysisGroup = new AnalysisGroup(analysisGroupName);
			codeAnomaliesQualityIndicator.get().addGroup(analysisGroup);
		}
		return analysisGroup;
	}

	/** Updates all projects referencing the given profile. */
	private void updateReferencingProjects(String analysisProfileName,
										   AnalysisProfileIndex analysisProfileIndex) throws StorageException {
		// Usage of every profile is recomputed from all projects on each call, then narrowed to
		// the given profile.
		ProjectIndex projectIndex = indexLayer.openGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile =
				getProjectsByProfile(projectIndex, indexLayer);
		// A profile that no project uses needs no schema update.
		if (!projectsByProfile.containsKey(analysisProfileName)) {
			return;
		}
		// The keys are the public ids of the projects whose code scopes reference this profile.
		for (PublicProjectId projectId : projectsByProfile.get(analysisProfileName).getCodeScopesByReferencedProjectIds()
				.getKeys()) {
			updateFindingsSchema(projectId, analysisProfileName, analysisProfileIndex, indexLayer);
		}
	}

	/** Returns the usage info of all profiles used by any project, keyed by profile name. */
	private static Map<String, AnalysisProfileUsageInfoWithProjects> getProjectsByProfile(ProjectIndex projectIndex,
			IndexLayer indexLayer) throws StorageException {
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsUsingProfile = new HashMap<>();
		List<ProjectInfo> projectInfos = projectIndex.getAllProjectInfos();
		List<PublicProjectId> projectIds = CollectionUtils.map(projectInfos, ProjectInfo::getPrimaryPublicId);
		// Relies on the mapped id list keeping the order of projectInfos, so position i in both
		// lists describes the same project.
		for (int i = 0; i < projectIds.size(); i++) {
			AnalysisProfileUtils.getProfileUsageInfoForProject(projectIds.get(i), projectInfos.get(i), null, false,
					indexLayer, projectsUsingProfile);
		}
		return projectsUsingProfile;
	}

	private static void updateFindingsSchemaForAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
															   GlobalStorageSystem globalStorageSystem, String analysisProfileName,
															   MetaIndex projectMetaIndex, ProjectConfiguration projectConfiguration,
															   ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Stores the profile into the project's metadata and returns it, and it is then used to
		// build the dummy project.
		AnalysisProfile profile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex, projectMetaIndex,
				projectConfiguration, analysisProfileName);
		try {
			// A dummy project built from just this profile yields a findings schema for it,
			// because changing only the project metadata leaves the stored schema as it was.
			IndexLayer dummyIndexLayer =
					ProjectValidationUtils.createDummyProject(List.of(profile), null, globalStorageSystem,
							true);
			ProjectStorageSystem dummyProjectPartition =
					ProjectValidationUtils.getDummyProjectPartition(dummyIndexLayer);
			copyProjectInfos(projectStorageSystem, dummyProjectPartition,
					projectConfiguration.getCodeScopeNamesForAnalysisProfile(profile.getName()));
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Failures to build the dummy project surface as a JAX-RS 500 error instead of a
			// checked exception.
			throw new InternalServerErrorException("Could not create a dummy project to update findings schema.", e);
		}
	}

	/**
	 * Copies findings schema and descriptions from dummy project to actual project because updating just the metadata
	 * of a project, does not change the findings schema.
	 */
	private static void copyProjectInfos(ProjectStorageSystem projectStorageSystem,
										 ProjectStorageSystem dummyProjectPartition, List<CodeScopeName> codeScopeNames) throws StorageException {
		FindingsSchemaIndex dummyFindingSchemaIndex =
				dummyProjectPartition.openProjectIndex(FindingsSchemaIndex.class, null);
		FindingsSchemaIndex findingSchemaIndex =
				projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
		for (CodeScopeName codeScopeName : codeScopeNames) {
			// The dummy project holds its schema under the default code scope, and that schema is
			// copied into each scope that uses the profile. Scopes "main" and "test" therefore
			// both receive the same schema and descriptions.
			FindingsSchema findingsSchema = dummyFindingSchemaIndex.getFindingsSchema(CodeScopeName.DEFAULT);
			findingSchemaIndex.setFindingsSchema(findingsSchema, codeScopeName);
			findingSchemaIndex.setFindingTypeDescriptions(codeScopeName,
					dummyFindingSchemaIndex.getCodeScopeSpecificFindingTypeDescriptions(CodeScopeName.DEFAULT));
		}
	}

}
