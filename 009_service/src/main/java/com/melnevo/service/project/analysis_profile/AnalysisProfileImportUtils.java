package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.QualityIndicatorTemplate;
import com.melnevo.core.index.IndexLayer;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Utils needed in the process of importing analysis profiles from external sources. */
public class AnalysisProfileImportUtils {

	/**
	 * Creates a configuration template for the given tool and languages, creates a quality indicator for each value of
	 * the given mapping of analysis groups to quality indicators and adds the respective analysis groups to it. Unless
	 * Melnevo defaults are enabled, groups not contained in the mapping are removed.
	 */
	public static ConfigurationTemplate createConfigurationTemplate(EAnalysisTool analysisTool,
			Set<ELanguage> languages, boolean enableMelnevoDefaults,
			Map<String, String> groupToQualityIndicatorMapping, GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		// The template covers only the one given tool, so groups named in the mapping that this
		// tool or these languages do not provide are absent from it.
		ConfigurationTemplate configurationTemplate = ConfigRegistry.getInstance()
				.createConfigurationTemplate(languages, Set.of(analysisTool), globalStorageSystem);

		// An indicator named in the mapping but not yet in the template is created here, so every
		// mapping value ends up as an indicator, even one whose group is unknown.
		for (Map.Entry<String, String> groupAndIndicator : groupToQualityIndicatorMapping.entrySet()) {
			QualityIndicatorTemplate qualityIndicator = configurationTemplate
					.getOrCreateQualityIndicatorTemplate(groupAndIndicator.getValue());

			// The contains check keeps a group from being added twice; the null check skips
			// mapping keys that name no group of this template.
			if (!qualityIndicator.getGroupNames().contains(groupAndIndicator.getKey())
					&& configurationTemplate.getAnalysisGroup(groupAndIndicator.getKey()) != null) {
				qualityIndicator.addGroup(configurationTemplate.getAnalysisGroup(groupAndIndicator.getKey()));
			}
		}

		// This pruning runs after the adding loop, so groups just added from the mapping always
		// survive it.
		if (!enableMelnevoDefaults) {
			removeUnusedAnalysisGroups(groupToQualityIndicatorMapping, configurationTemplate);
		}

		return configurationTemplate;
	}

	/**
	 * Removal is per indicator: a group whose name is not a key of the mapping is dropped from
	 * every indicator, including built-in ones. With an empty mapping, all indicators lose all
	 * their groups.
	 */
	private static void removeUnusedAnalysisGroups(Map<String, String> groupToQualityIndicatorMapping,
			ConfigurationTemplate configurationTemplate) {
		for (QualityIndicatorTemplate qualityIndicatorTemplate : configurationTemplate.getQualityIndicators()) {
			// Names are collected first and removed afterwards, so the group-name collection is
			// not modified while being iterated.
			Set<String> groupsToRemove = new HashSet<>();
			for (String analysisGroupName : qualityIndicatorTemplate.getGroupNames()) {
				if (!groupToQualityIndicatorMapping.containsKey(analysisGroupName)) {
					groupsToRemove.add(analysisGroupName);
				}
			}
			qualityIndicatorTemplate.removeGroups(groupsToRemove);
		}
	}

	/** Returns the analysis-groups referenced by the given {@link AnalysisProfile}. */
	public static @NonNull Map<String, AnalysisGroup> getAnalysisGroupsByName(AnalysisProfile analysisProfile) {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so a group name used
		// by two indicators makes this call fail rather than pick one.
		return analysisProfile.getQualityIndicators().stream().flatMap(indicator -> indicator.getGroups().stream())
				.collect(Collectors.toMap(NamedConfigurableObjectBase::getName, Function.identity()));
	}

	/**
	 * Updates an existing profile if a profile with the same name exists, but does not publish that profile. Otherwise
	 * creates a new current profile.
	 */
	public static void writeProfile(AnalysisProfile analysisProfile, IndexLayer indexLayer,
			ServicePermissions permissions) throws StorageException {
		// Validation runs before any index is opened or written, so an invalid profile leaves
		// storage and ownership unchanged.
		ProjectValidationUtils.validateAnalysisProfile(analysisProfile, indexLayer.openGlobalStorageSystem(), true);

		AnalysisProfileIndex profileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfileVersionedIndex versionedIndex = indexLayer.openGlobalIndex(AnalysisProfileVersionedIndex.class);

		AnalysisProfileUtils.updateCurrentProfileSilently(versionedIndex, profileIndex, analysisProfile);
		// Ownership is set after the write, so the current user becomes owner of the name under
		// which the profile was just stored.
		permissions.createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.ANALYSIS_PROFILES,
				analysisProfile.getName());
	}

	/** Disables all checks in all analysis groups that are not in checksToKeep. */
	public static void disableAllChecksExcept(Collection<AnalysisGroup> analysisGroups, Set<String> checksToKeep,
			ConfigurationTemplate configurationTemplate) {
		// Names of all finding checks known to the template
		Set<String> allFindings = configurationTemplate.getAnalysisGroups().stream()
				.flatMap(groupDescriptor -> groupDescriptor.getConfigurationItems().stream()
						.filter(item -> item instanceof FindingDescriptor).map(ConfigurationItemBase::getName))
				.collect(Collectors.toSet());

		for (AnalysisGroup analysisGroup : analysisGroups) {
			for (String option : analysisGroup.getOptionNames()) {
				// Only options that are finding checks of the template are turned off; other
				// option kinds and names unknown to the template keep their value.
				if (allFindings.contains(option) && !checksToKeep.contains(option)) {
					analysisGroup.setOptionValue(option, EFindingEnablement.OFF.toString());
				}
			}
		}
	}

}
