package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.QualityIndicatorTemplate;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.ProjectValidationUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Utilities for the import of AnalysisProfiles.
 */
public class AnalysisProfileImportServiceUtils {

	/**
	 * Builds the {@link ConfigurationTemplate} for the given {@link EAnalysisTool} and {@link ELanguage} with the given
	 * mapping for analysis groups.
	 */
	public static ConfigurationTemplate getConfigurationTemplate(EAnalysisTool analysisTool, Set<ELanguage> languages,
			boolean enableMelnevoDefaults, Map<String, String> groupToQualityIndicatorMapping,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(languages,
				Set.of(analysisTool), globalStorageSystem);

		for (Map.Entry<String, String> groupToQualityIndicator : groupToQualityIndicatorMapping.entrySet()) {
			String analysisGroup = groupToQualityIndicator.getKey();
			String qualityIndicatorName = groupToQualityIndicator.getValue();
			// Each mapped quality indicator is fetched or created, so the mapping can introduce
			// indicators that the template did not have.
			QualityIndicatorTemplate qualityIndicator = template
					.getOrCreateQualityIndicatorTemplate(qualityIndicatorName);
			// A group is attached only if the template knows it and the indicator does not already
			// hold it; unknown group names in the mapping are skipped silently.
			if (!qualityIndicator.getGroupNames().contains(analysisGroup)
					&& template.getAnalysisGroup(analysisGroup) != null) {
				qualityIndicator.addGroup(template.getAnalysisGroup(analysisGroup));
			}
		}

		// With defaults disabled, each indicator keeps only groups that appear in the mapping, so
		// Melnevo's own groups are dropped from the template while mapped tool groups stay.
		if (!enableMelnevoDefaults) {
			// we have to remove all analysis groups of the quality indicators which are not in the given group mapping.
			for (QualityIndicatorTemplate qualityIndicatorTemplate : template.getQualityIndicators()) {
				// Names are collected first and removed afterwards so the indicator's group names
				// are not modified while iterating over them.
				Set<String> groupsToRemove = new HashSet<>();
				for (String analysisGroupName : qualityIndicatorTemplate.getGroupNames()) {
					if (!groupToQualityIndicatorMapping.containsKey(analysisGroupName)) {
						groupsToRemove.add(analysisGroupName);
					}
				}
				qualityIndicatorTemplate.removeGroups(groupsToRemove);
			}
		}

		return template;
	}

	/**
	 * Iterates through all groups of the analysis profile and set all default MelneVo checks to off.
	 *
	 * @param analysisGroups          all groups of the analysis profile
	 * @param configurationTemplate   to differentiate Melnevo options from tool checks.
	 * @param enabledChecks           do not disable these checks.
	 */
	public static void disableTemscaleDefaultChecks(Collection<AnalysisGroup> analysisGroups,
			ConfigurationTemplate configurationTemplate, Set<String> enabledChecks) {
		// Only option names that are finding descriptors in the template are disabled, so
		// non-finding options such as thresholds keep their values.
		Set<String> allFindings = configurationTemplate.getAnalysisGroups().stream()
				.flatMap(groupDescriptor -> groupDescriptor.getConfigurationItems().stream()
						.filter(FindingDescriptor.class::isInstance).map(ConfigurationItemBase::getName))
				.collect(Collectors.toSet());

		for (AnalysisGroup analysisGroup : analysisGroups) {
			for (String option : analysisGroup.getOptionNames()) {
				// Checks named in enabledChecks are left as set, even if they are currently OFF.
				if (allFindings.contains(option) && !enabledChecks.contains(option)) {
					analysisGroup.setOptionValue(option, EFindingEnablement.OFF.toString());
				}
			}
		}
	}

	/**
	 * Writes the profile and makes the current user its owner.
	 */
	public static void writeProfile(AnalysisProfile analysisProfile, GlobalStorageSystem globalStorageSystem,
			ServicePermissions servicePermissions) throws StorageException {
		// Validation runs before anything is stored, so a failing profile writes nothing and no
		// owner is assigned.
		ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem, true);
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileIndex analysisProfileIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfileUtils.updateCurrentProfileSilently(analysisProfileVersionedIndex, analysisProfileIndex,
				analysisProfile);
		// Ownership is assigned after the profile is stored, under the profile name; if storing
		// throws, no ownership change is made.
		servicePermissions.createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.ANALYSIS_PROFILES,
				analysisProfile.getName());
	}
}
