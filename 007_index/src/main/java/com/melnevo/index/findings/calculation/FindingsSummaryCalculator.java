package com.melnevo.index.findings.calculation;

import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGuidelineInfo;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * {@link FindingsSummaryCalculator} allows to create a {@link FindingsSummaryInfo} from a list of findings including
 * possible additional configured quality indicators. The computed summary two dimensional, the first dimension are the
 * category names of to the findings, the second one the corresponding group names.
 * <p>
 * The output matrix should look like this:
 * <p>
 *
 * <pre>
 * | (1,1) | (1,2) | (1,3) |
 * | (2,1) | (2,2) | (2,3) |
 * | (3,1) | (3,2) | (3,3) |
 * </pre>
 */
public class FindingsSummaryCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Finding counts for each quality indicator and analysis group.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingGroupCounts = new TwoDimHashMap<>();

	/**
	 * Finding counts for each analysis group and finding type id.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCounts = new TwoDimHashMap<>();

	/**
	 * Number of findings per guideline mapping key (guideline key like TSC.All).
	 */
	private final CounterSet<String> findingGuidelineCounts = new CounterSet<>();

	/**
	 * Number of findings per guideline rule id (key: guideline mapping key like TSC.All, value: Rule Ids).
	 */
	private final Map<String, CounterSet<String>> findingGuidelineRuleCounts = new HashMap<>();

	/**
	 * Map of rule ids and their respective number of Findings grouped by the assessment.
	 */
	private final Map<String, CounterSet<ETrafficLightColor>> rulesCounter = new HashMap<>();

	/**
	 * All type ids found during category grouping.
	 */
	private final Set<String> allTypeIds = new HashSet<>();

	/**
	 * Computes a {@link FindingsSummaryInfo} from the given findings.
	 *
	 * @param reportCategoriesWithoutFindings
	 * 		whether quality indicators without findings should be included in the report
	 * @param reportRulesWithoutFindings
	 * 		whether rules without findings should be included in the report
	 * @param publicId
	 * 		the public id of the current project
	 */
	public static <T extends TrackedFinding> FindingsSummaryInfo createFindingsSummary(List<T> findings,
			boolean reportCategoriesWithoutFindings, boolean reportRulesWithoutFindings, PublicProjectId publicId,
			CommitResolvingStorageSystem projectStorageSystem, IndexLayer indexLayer) throws StorageException {
		return createFindingsSummary(findings, reportCategoriesWithoutFindings, reportRulesWithoutFindings,
				new FindingsCalculationInfo(publicId, projectStorageSystem, indexLayer));
	}

	/**
	 * Computes a {@link FindingsSummaryInfo} from the given findings.
	 *
	 * @param reportCategoriesWithoutFindings
	 * 		whether quality indicators without findings should be included in the report
	 * @param reportRulesWithoutFindings
	 * 		whether rules without findings should be included in the report
	 * @param calculationInfo
	 * 		additional information for the calculation
	 */
	public static <T extends TrackedFinding> FindingsSummaryInfo createFindingsSummary(List<T> findings,
																					   boolean reportCategoriesWithoutFindings, boolean reportRulesWithoutFindings,
																					   FindingsCalculationInfo calculationInfo) throws StorageException {
		// A fresh calculator is created for each call because the count tables accumulate state.
		// Reusing one would add counts from earlier calls.
		FindingsSummaryCalculator calculator = new FindingsSummaryCalculator();
		// An empty findings list yields categories only from configured indicators, or none when
		// those are not requested.
		for (T finding : findings) {
			calculator.computeFindingCounts(finding);
		}
		// Configured indicators are added only after all findings are counted. They insert empty
		// counters just where a category/group pair has none, so existing counts are kept either
		// way.
		if (reportCategoriesWithoutFindings) {
			calculator.addAdditionalConfiguredQualityIndicators(calculationInfo);
		}
		return calculator.createFindingsSummary(calculationInfo, reportRulesWithoutFindings);
	}

	/**
	 * Computes a summary for the given finding and adds it to {@link #findingGroupCounts},
	 * {@link #findingTypeIdCounts}, {@link #findingGuidelineCounts}, {@link #findingGuidelineRuleCounts},
	 * {@link #rulesCounter} and {@link #allTypeIds}.
	 */
	private void computeFindingCounts(TrackedFinding finding) {
		String category = finding.getCategoryName();
		String group = finding.getGroupName();
		String typeId = finding.getTypeId();

		// The counter is created lazily on first sight, so only category/group pairs that actually
		// have findings get a row here. Configured indicators without findings are added
		// separately.
		if (!findingGroupCounts.containsKey(category, group)) {
			findingGroupCounts.putValue(category, group, new CounterSet<>());
		}

		allTypeIds.add(typeId);
		// The type-id table is keyed by group alone, not by category. If two categories share a
		// group name, they share these per-type counts, and each category's group row lists the
		// same type ids.
		if (!findingTypeIdCounts.containsKey(group, typeId)) {
			findingTypeIdCounts.putValue(group, typeId, new CounterSet<>());
		}

		CounterSet<ETrafficLightColor> groupCount = findingGroupCounts.getValue(category, group);
		CounterSet<ETrafficLightColor> typeIdCount = findingTypeIdCounts.getValue(group, typeId);

		ETrafficLightColor assessment = finding.getAssessment();
		// An unexpected assessment is only logged and is still counted below. It adds to the group
		// total but never to the RED count, because only RED is read out separately.
		if (assessment != ETrafficLightColor.RED && assessment != ETrafficLightColor.YELLOW) {
			LOGGER.error("Found invalid assessment '{}', only YELLOW and RED are supported.", assessment);
		}

		groupCount.inc(assessment);
		typeIdCount.inc(assessment);

		for (Map.Entry<String, Set<String>> guidelineMapping : finding.getGuidelineMapping().entrySet()) {
			for (String rule : guidelineMapping.getValue()) {
				// getOrDefault returns a new counter that is not yet in the map, so the put below
				// is what stores it. Removing the put would leave rules that have no entry yet
				// uncounted.
				CounterSet<ETrafficLightColor> rulesCount = rulesCounter.getOrDefault(rule, new CounterSet<>());
				rulesCount.inc(assessment);
				rulesCounter.put(rule, rulesCount);
			}
			// This counts each finding once per guideline key, however many rules it maps to
			// there. The per-rule counter below adds one to every listed rule, so its sum can be
			// larger than this count.
			findingGuidelineCounts.inc(guidelineMapping.getKey());
			findingGuidelineRuleCounts.computeIfAbsent(guidelineMapping.getKey(), key -> new CounterSet<>())
					.incAll(guidelineMapping.getValue());
		}
	}

	/**
	 * Computes detailed summaries for all configured quality indicators for the given project and adds them to
	 * {@link #findingGroupCounts}.
	 */
	private void addAdditionalConfiguredQualityIndicators(FindingsCalculationInfo calculationInfo) throws StorageException {
		PublicProjectId projectId = calculationInfo.projectId();
		IndexLayer indexLayer = calculationInfo.indexLayer();
		try {
			AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
				ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
						.getProjectConfiguration(projectId, indexLayer);
				ConfigurationTemplateManager templateManager = AnalysisProfileUtils
						.getTemplateManager(analysisProfileIndex, indexLayer.openGlobalStorageSystem(),
								projectConfiguration);
				CodeScopeAware<List<QualityIndicator>> configuredQualityIndicators = AnalysisProfileUtils
						.getConfiguredQualityIndicatorsPerCodeScope(indexLayer, projectConfiguration);
				populateConfiguredQualityIndicatorToFindingsSummary(configuredQualityIndicators, templateManager);
		} catch (ProjectConfigurationException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Adds the groups of the given quality indicators of each code scope to {@link #findingGroupCounts}.
	 */
	private void populateConfiguredQualityIndicatorToFindingsSummary(
			CodeScopeAware<List<QualityIndicator>> qualityIndicators, ConfigurationTemplateManager templateManager)  {
		for (CodeScopeName codeScopeName : qualityIndicators.getCodeScopeNames()) {
			for (QualityIndicator qualityIndicator : qualityIndicators.getValue(codeScopeName)) {
				String category = qualityIndicator.getName();
				UnmodifiableList<AnalysisGroup> groups = qualityIndicator.getGroups();
				addCounterSetToGroup(templateManager, codeScopeName, groups, category);
			}
		}
	}

	/**
	 * Adds an empty counter to {@link #findingGroupCounts} for each of the given groups whose descriptor contains a
	 * {@link FindingDescriptor} and that is not yet contained in the table for the given category.
	 */
	private void addCounterSetToGroup(ConfigurationTemplateManager templateManager, CodeScopeName codeScopeName,
			UnmodifiableList<AnalysisGroup> groups, String category) {
		for (AnalysisGroup analysisGroup : groups) {
			String groupName = analysisGroup.getName();
			AnalysisGroupDescriptor group = templateManager.getAnalysisGroup(groupName, codeScopeName);
			// A group named in the profile but missing from the template is logged and skipped.
			// The rest of the indicator's groups are still processed.
			if (group == null) {
				LOGGER.error("Analysis group " + groupName
						+ " found in analysis profile but not available in configuration template");
				continue;
			}
			// Only groups whose descriptor has a FindingDescriptor get a row. A pair that findings
			// already created keeps its counter and is not reset to empty.
			if (hasFindingDescriptor(group) && !findingGroupCounts.containsKey(category, groupName)) {
				findingGroupCounts.putValue(category, groupName, new CounterSet<>());
			}
		}
	}

	/**
	 * Returns whether the given group contains a {@link FindingDescriptor} among its configuration items.
	 */
	private static boolean hasFindingDescriptor(AnalysisGroupDescriptor analysisGroupDescriptor) {
		List<ConfigurationItemBase> configurationItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configurationItemBase : configurationItems) {
			if (configurationItemBase instanceof FindingDescriptor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a {@link FindingsSummaryInfo} from the finding counts contained in the current object.
	 */
	private FindingsSummaryInfo createFindingsSummary(FindingsCalculationInfo calculationInfo,
			boolean reportRulesWithoutFindings) throws StorageException {
		List<FindingsSummaryCategoryInfo> categoryInfos = new ArrayList<>();

		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);
		Map<String, String> typeIdToName = new HashMap<>();
		List<String> typeIds = new ArrayList<>(allTypeIds);
		List<FindingTypeDescription> findingTypeDescriptions = findingsSchemaIndex
				.getFindingTypeDescriptions(typeIds);
		// getFindingTypeDescriptions is read by index i, so the descriptions list lines up
		// position by position with typeIds. Copying the set into a list fixes that order, and a
		// null entry leaves the raw type id as the display name.
		for (int i = 0; i < typeIds.size(); i++) {
			String typeName = typeIds.get(i);
			if (findingTypeDescriptions.get(i) != null) {
				typeName = findingTypeDescriptions.get(i).getName();
			}
			typeIdToName.put(typeIds.get(i), typeName);
		}

		addCategoryInfos(categoryInfos, typeIdToName);

		// Only the per-rule assessment counts are passed on here. findingGuidelineCounts and
		// findingGuidelineRuleCounts are filled in but not read in this class.
		List<FindingsSummaryGuidelineInfo> guidelineInfos = GuidelineSummaryCalculator
				.createGuidelineSummary(calculationInfo, reportRulesWithoutFindings, rulesCounter);

		return new FindingsSummaryInfo(categoryInfos, guidelineInfos);
	}

	/** Adds the {@link FindingsSummaryCategoryInfo FindingsSummaryCategoryInfos} to the categoryInfos list. */
	private void addCategoryInfos(List<FindingsSummaryCategoryInfo> categoryInfos, Map<String, String> typeIdToName) {
		// Categories, groups and type ids are sorted by name, so the output order does not depend
		// on hash-map iteration order.
		for (String categoryName : CollectionUtils.sort(findingGroupCounts.getFirstKeys())) {
			FindingsSummaryCategoryInfo categoryInfo = new FindingsSummaryCategoryInfo(categoryName);

			for (String group : CollectionUtils.sort(findingGroupCounts.getSecondKeys(categoryName))) {
				CounterSet<ETrafficLightColor> detailedCounter = findingGroupCounts.getValue(categoryName, group);

				// Each row holds the total over all assessments and the RED count. The YELLOW
				// count is the difference when only RED and YELLOW occur. Rows added from
				// configuration report 0 and 0.
				FindingsSummaryGroupInfo groupInfo = new FindingsSummaryGroupInfo(group, detailedCounter.getTotal(),
						detailedCounter.getValue(ETrafficLightColor.RED));

				// If a group has no findings, findingTypeIdCounts has no second keys for it, so
				// the group info carries no type-id entries.
				for (String typeId : CollectionUtils.sort(findingTypeIdCounts.getSecondKeys(group))) {
					CounterSet<ETrafficLightColor> detailedTypesCounter = findingTypeIdCounts.getValue(group,
							typeId);

					// Every type id here was added to allTypeIds together with its table entry, so
					// typeIdToName has a name for it.
					FindingsSummaryTypeIdInfo typeIdInfo = new FindingsSummaryTypeIdInfo(typeIdToName.get(typeId),
							typeId, detailedTypesCounter.getTotal(),
							detailedTypesCounter.getValue(ETrafficLightColor.RED));

					groupInfo.addTypeIdInfo(typeIdInfo);
				}

				categoryInfo.addGroupInfo(groupInfo);
			}

			categoryInfos.add(categoryInfo);
		}
	}

}
