package com.melnevo.service.findings;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.project.ProjectReanalysisService;
import com.melnevo.service.project.analysis_profile.AnalysisProfileInfoService;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

/**
 * Abstract base class for the endpoints that upload a report containing finding
 * descriptions. The subclasses differentiate between different process
 * integrations.
 */
public abstract class FindingDescriptorCreationServiceBase<R extends IExternalToolRule> extends ApiBase {

	/**
	 * Quality indicator used as the parent for newly created analysis groups, matched by exact
	 * name.
	 */
	private static final String CODE_ANOMALIES_QI_NAME = "Code Anomalies";
	protected static final String ANALYSIS_PROFILE_PARAMETER = "analysis-profile";
	public static final String ANALYSIS_PROFILE_PARAMETER_DESCRIPTION = "The name of the analysis profile to be updated. It cannot be null.";

	/**
	 * Registers the rules given by each report part in the report as
	 * {@link ExternalFindingsDescription}s in the
	 * {@link ExternalFindingsGroupDescriptionIndex} and creates a new
	 * {@link ExternalAnalysisGroup} for them. By including the analysis group in
	 * the profile, the findings of type {@link #getAnalysisGroupName()} are
	 * associated with all elements. Rules that have already been registered, are
	 * re-registered, i.e. their descriptions are updated.
	 */
	protected void doProcess(List<FormDataBodyPart> reports, String analysisProfileName)
			throws IOException, ProjectConfigurationException, SolmeRioException {
		// Processing order matters: rules are registered first, then the external group mapping is
		// updated, then the profile is changed and versioned, and finally referencing projects are
		// updated. Each step relies on the results of the previous one.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(analysisProfileName);
		// The profile must exist before anything is stored, so an unknown name leaves the indexes
		// untouched.
		if (analysisProfile == null) {
			throw new NotFoundException("No such analysis profile: " + analysisProfileName);
		}
		List<R> rules = getRulesFromReports(reports);
		Set<String> addedRuleIds = registerFindingDescriptions(rules);
		ExternalAnalysisGroup externalAnalysisGroup = createExternalAnalysisGroupIfNotExists(addedRuleIds);

		ConfigurationTemplate template = AnalysisProfileUtils.getTemplateForProfile(analysisProfile,
				getGlobalStorageSystem());
		String analysisGroupName = externalAnalysisGroup.getGroupName();
		AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(analysisGroupName);
		// The template must know the external group; otherwise the request fails, but only after
		// the descriptions and group mapping have already been stored.
		if (analysisGroupDescriptor == null) {
			throw new BadRequestException("Unknown analysis group " + analysisGroupName);
		}
		addRulesToAnalysisGroup(analysisProfile, analysisGroupName, analysisGroupDescriptor);
		AnalysisProfileVersionedIndex analysisProfileVersionedIndex = openGlobalIndex(
				AnalysisProfileVersionedIndex.class);
		// A new profile version is recorded under the system user before the current profile is
		// replaced without notification.
		AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex, analysisProfileIndex,
				analysisProfile, "[System]", "Profile updated by System");
		AnalysisProfileUtils.updateCurrentProfileSilently(analysisProfileVersionedIndex, analysisProfileIndex,
				analysisProfile);
		updateReferencingProjects(analysisProfileName, analysisProfileIndex);
	}

	/**
	 * Returns the list of rules contained in the given report.
	 */
	private List<R> getRulesFromReports(List<FormDataBodyPart> reports) throws SolmeRioException {
		// Keyed by rule id, so a rule appearing in several reports or parts is kept only once,
		// with a later part overriding an earlier one.
		Map<String, R> rules = new HashMap<>();
		for (FormDataBodyPart report : reports) {
			parseReport(report.getValue(), rules);
		}
		return new ArrayList<>(rules.values());
	}

	/**
	 * Parses the given report and stores all found rules in the given map.
	 */
	protected abstract void parseReport(String reportContent, Map<String, R> rules) throws SolmeRioException;

	/**
	 * Stores the descriptions of the given rules in the {@link ExternalFindingsGroupDescriptionIndex} and returns
	 * the ids of the rules that were not registered before.
	 */
	private Set<String> registerFindingDescriptions(List<R> rules) throws IOException, SolmeRioException {
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		Map<String, ExternalFindingsDescription> descriptions = new HashMap<>();
		// Existing descriptions are loaded so that the index is rewritten with old and new rules
		// together; only ids missing from it count as newly added.
		for (ExternalFindingsDescription externalFindingsDescription : index.getDescriptions(getTool())) {
			descriptions.put(externalFindingsDescription.getTypeId(), externalFindingsDescription);
		}
		Set<String> addedRuleIds = new HashSet<>();
		for (R rule : rules) {
			String ruleId = rule.getId();
			if (!descriptions.containsKey(ruleId)) {
				addedRuleIds.add(ruleId);
			}
			// Descriptions are rebuilt even for known rules, so re-uploading a rule updates its
			// texts and enablement. A null full description is stored as an empty string.
			ExternalFindingsDescription description = new ExternalFindingsDescription(ruleId,
					rule.getShortDescription() + " (" + ruleId + ")", StringUtils.emptyIfNull(rule.getFullDescription()),
					rule.getFindingEnablement());
			descriptions.put(ruleId, description);
		}
		index.storeDescriptions(new ArrayList<>(descriptions.values()), getTool());
		return addedRuleIds;
	}

	/**
	 * Updates the given {@link AnalysisProfile} so that the rules in the given {@link AnalysisGroupDescriptor} are
	 * included.
	 */
	private static void addRulesToAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName,
			AnalysisGroupDescriptor analysisGroupDescriptor) {
		AnalysisGroup analysisGroup = getOrCreateAnalysisGroup(analysisProfile, analysisGroupName);
		for (ConfigurationItemBase configItem : analysisGroupDescriptor.getConfigurationItems()) {
			// Options already set in the profile are kept, so only newly seen findings receive
			// their default enablement.
			if (configItem instanceof FindingDescriptor && analysisGroup.getOptionValue(configItem.getName()) == null) {
				analysisGroup.setOptionValue(configItem.getName(),
						((FindingDescriptor) configItem).getEnablement().toString());
			}
		}
	}

	/**
	 * Returns a newly created {@link AnalysisGroup} or the analysis group with the given name, if it already exists.
	 */
	private static AnalysisGroup getOrCreateAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName) {
		AnalysisGroup analysisGroup = AnalysisProfileUtils.getAnalysisGroup(analysisProfile, analysisGroupName);
		if (analysisGroup == null) {
			Optional<QualityIndicator> codeAnomaliesQualityIndicator = analysisProfile.getQualityIndicators().stream()
					.filter(qualityIndicator -> qualityIndicator.getName().equals(CODE_ANOMALIES_QI_NAME)).findFirst();
			// When the indicator is missing, a new one is created, but it is not added to the
			// profile's indicators in this code.
			if (codeAnomaliesQualityIndicator.isEmpty()) {
				codeAnomaliesQualityIndicator = Optional.of(new QualityIndicator(CODE_ANOMALIES_QI_NAME));
			}
			analysisGroup = new AnalysisGroup(analysisGroupName);
			codeAnomaliesQualityIndicator.get().addGroup(analysisGroup);
		}
		return analysisGroup;
	}

	/**
	 * Updates all projects that use the {@link AnalysisProfile} with the given name.
	 */
	private void updateReferencingProjects(String analysisProfileName, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = AnalysisProfileInfoService.getProjectsByProfile(projectIndex, getPermissions(), false, serviceInfo.getIndexLayer());
		if (!projectsByProfile.containsKey(analysisProfileName)) {
			return;
		}
		// Silently update all projects found in the index.
		for (PublicProjectId projectId : projectsByProfile.get(analysisProfileName).getCodeScopesByReferencedProjectIds().getKeys()) {
			// EDIT permission is checked per project inside the loop, so a missing permission
			// aborts the update part way through, after earlier projects have been updated.
			getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
			ProjectReanalysisService.updateFindingsSchema(projectId, analysisProfileIndex, serviceInfo, analysisProfileName);
		}
	}

	protected abstract EAnalysisTool getTool();

	/**
	 * Creates a new {@link ExternalAnalysisGroup} if it does not yet exist, or adds the provided ruleIds to the
	 * existing {@link ExternalAnalysisGroup}. If no rule ids are provided, the ExternalAnalysisGroup is still
	 * created/updated.
	 */
	private ExternalAnalysisGroup createExternalAnalysisGroupIfNotExists(Set<String> addedRuleIds)
			throws IOException, SolmeRioException {
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		List<ExternalAnalysisGroup> allGroups = index.getGroups(getTool());
		ExternalAnalysisGroup analysisGroup;
		// Only one group per tool is kept. New ids are appended to the first group's mapping,
		// joined by "|", and any other groups are dropped. For example, mapping "a|b" plus added
		// {c} becomes "a|b|c".
		if (allGroups.isEmpty()) {
			// With no added ids, the first mapping is an empty string.
			analysisGroup = new ExternalAnalysisGroup(getAnalysisGroupName(), StringUtils.concat(addedRuleIds, "|"));
		} else {
			String newMapping = allGroups.get(0).getMapping();
			if (!addedRuleIds.isEmpty()) {
				newMapping += "|" + StringUtils.concat(addedRuleIds, "|");
			}
			analysisGroup = new ExternalAnalysisGroup(getAnalysisGroupName(), newMapping);
			allGroups.clear();
		}
		allGroups.add(analysisGroup);
		index.storeGroups(allGroups, getTool());
		return analysisGroup;
	}

	protected abstract String getAnalysisGroupName();

}
