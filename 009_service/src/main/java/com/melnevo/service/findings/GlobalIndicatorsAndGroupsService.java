package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.QualityIndicatorTemplate;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service to provide the quality indicator and analysis group names from all configured projects.
 */
@Path("api/global-indicators-and-groups")
public class GlobalIndicatorsAndGroupsService extends ApiBase {

	@GET
	@Operation(
			summary = "Get quality indicator and analysis group names",
			description = "Retrieves the available quality indicator and analysis group names from all configured " +
					"projects.",
			tags = { "Analysis profiles" }
	)
	@RequiresNoPermission(
			description = "Every authenticated user should see the available quality indicator and analysis group " +
					"names."
	)
	public IndicatorsAndGroups getGlobalIndicatorsAndGroups()
			throws StorageException, ProjectConfigurationException {

		// All three sets deduplicate, so an indicator, group or profile shared by several projects
		// appears once.
		Set<String> existingQualityIndicators = new java.util.HashSet<>();
		Set<String> configuredAnalysisGroups = new java.util.HashSet<>();
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		Set<String> usedProfiles = new java.util.HashSet<>();
		// Profiles are gathered across all projects regardless of the caller's visibility,
		// matching the "every authenticated user" rule above.
		for (InternalProjectId projectId : projectIndex.getAllInternalProjectIds()) {
			usedProfiles.addAll(
					ProjectConfigurationUtils.getProjectConfiguration(projectId, getIndexLayer())
							.getAnalysisProfileNames());
		}

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		// Only profiles in use by some project are loaded, so indicators and groups from unused
		// profiles never appear.
		List<AnalysisProfile> analysisProfiles =
				analysisProfileIndex.getProfiles(new ArrayList<>(usedProfiles), true);

		for (AnalysisProfile analysisProfile : analysisProfiles) {
			// Results from all profiles merge into the same two sets.
			addIndicatorsAndGroups(existingQualityIndicators, configuredAnalysisGroups, analysisProfile,
					getGlobalStorageSystem());
		}
		return new IndicatorsAndGroups(existingQualityIndicators, configuredAnalysisGroups);
	}

	/**
	 * Adds quality indicators and analysis groups that contain at least one enabled finding to the given sets.
	 *
	 * Only quality indicators that have an associated analysis group with at least one enabled finding are
	 * considered relevant.
	 *
	 * In addition, only analysis groups of a quality indicator that contain at least one enabled finding are
	 * included.
	 *
	 * @param qualityIndicators  the set to which relevant quality indicator names are added
	 * @param analysisGroups     the set to which relevant analysis group names are added
	 * @param profile            the profile used to resolve quality indicators and analysis groups
	 * @param globalStorageSystem the storage system used to load configuration defaults
	 * @throws ProjectConfigurationException if the template defaults cannot be loaded
	 */
	private static void addIndicatorsAndGroups(Set<String> qualityIndicators, Set<String> analysisGroups,
			AnalysisProfile profile, GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// The template is built from the profile's languages and tools and then seeded with the
		// profile's defaults; the defaults step must follow creation because it fills this
		// template.
		ConfigurationTemplate template =
				ConfigRegistry.getInstance()
						.createConfigurationTemplate(profile.getLanguages(), profile.getTools(), globalStorageSystem);
		AnalysisProfileUtils.initDefaultsFromProfile(template, profile, globalStorageSystem);

		for (QualityIndicatorTemplate qualityIndicator : template.getQualityIndicators()) {
			// An indicator counts only if at least one of its groups has an enabled finding; an
			// indicator whose groups are all empty or disabled is left out.
			boolean hasGroupWithFinding = false;
			for (String analysisGroupName : qualityIndicator.getGroupNames()) {
				// Every qualifying group is added, so the loop does not stop at the first match.
				if (hasEnabledFinding(template.getAnalysisGroup(analysisGroupName))) {
					analysisGroups.add(analysisGroupName);
					hasGroupWithFinding = true;
				}
			}
			if (hasGroupWithFinding) {
				qualityIndicators.add(qualityIndicator.getName());
			}
		}
	}

	/**
	 * Checks whether the given analysis group contains at least one enabled finding.
	 */
	private static boolean hasEnabledFinding(AnalysisGroupDescriptor group) {
		// Configuration items that are not findings never count toward enablement, so a group
		// holding only such items yields false.
		for (ConfigurationItemBase configItem : group.getConfigurationItems()) {
			if (configItem instanceof FindingDescriptor
					&& ((FindingDescriptor) configItem).getEnablement().isEnabled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Class containing a set of quality indicators and analysis groups.
	 */
	public static class IndicatorsAndGroups {

		/**
		 * The shared constants keep the serialized field names and the creator parameter names
		 * identical, so JSON round trips work.
		 */
		private static final String QUALITY_INDICATORS_PROPERTY = "qualityIndicators";
		private static final String ANALYSIS_GROUPS_PROPERTY = "analysisGroups";

		@JsonProperty(QUALITY_INDICATORS_PROPERTY)
		private final Set<String> qualityIndicators;

		@JsonProperty(ANALYSIS_GROUPS_PROPERTY)
		private final Set<String> analysisGroups;

		@JsonCreator
		public IndicatorsAndGroups(@JsonProperty(QUALITY_INDICATORS_PROPERTY) Set<String> qualityIndicators,
								   @JsonProperty(ANALYSIS_GROUPS_PROPERTY) Set<String> analysisGroups) {
			// The given sets are stored without copying, so callers share them with this object.
			this.qualityIndicators = qualityIndicators;
			this.analysisGroups = analysisGroups;
		}

		public Set<String> getQualityIndicators() {
			return qualityIndicators;
		}

		public Set<String> getAnalysisGroups() {
			return analysisGroups;
		}
	}
}
