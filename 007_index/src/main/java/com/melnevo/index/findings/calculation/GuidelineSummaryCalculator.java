/*
 * Builds per-guideline summaries of findings by combining the caller's per-rule finding counts by
 * traffic light color with two per-rule check counts. One count is the checks enabled in each code
 * scope's findings schema. The other is the checks available to the union of languages of all the
 * project's analysis profiles. Enabled counts are kept per code-scope language set and summed only
 * over language sets that overlap the guideline's supported languages. Rules sharing a category
 * are also merged into one category total per guideline. A storage or configuration failure is
 * logged and yields an empty list instead of an exception.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;

import eu.galriro.check.framework.core.registry.Guideline;
import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.FindingsSummaryGuidelineInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGuidelineRuleCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGuidelineRuleInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class to calculate the guideline summary.
 */
public class GuidelineSummaryCalculator {

	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Map contains "rule name" -> counts of findings per traffic light color.
	 */
	private final Map<String, CounterSet<ETrafficLightColor>> rulesCounter;
	/**
	 * Supplies the project id, index layer and project storage system that every lookup in this
	 * class reads from.
	 */
	private final FindingsCalculationInfo calculationInfo;
	/**
	 * When false, rules without counted findings are dropped, and a guideline left with no rules
	 * is omitted from the result.
	 */
	private final boolean reportRulesWithoutFindings;

	private GuidelineSummaryCalculator(FindingsCalculationInfo calculationInfo,
			Map<String, CounterSet<ETrafficLightColor>> rulesCounter, boolean reportRulesWithoutFindings) {
		this.calculationInfo = calculationInfo;
		this.rulesCounter = rulesCounter;
		this.reportRulesWithoutFindings = reportRulesWithoutFindings;
	}

	/**
	 * Calculates guideline information per guideline.
	 */
	public static List<FindingsSummaryGuidelineInfo> createGuidelineSummary(FindingsCalculationInfo calculationInfo,
			boolean reportRulesWithoutFindings, Map<String, CounterSet<ETrafficLightColor>> rulesCounter) {
		// The calculator is used once per call, so the private steps can share the inputs through
		// fields; the rulesCounter map is only read, with getOrDefault.
		GuidelineSummaryCalculator calculator = new GuidelineSummaryCalculator(calculationInfo, rulesCounter,
				reportRulesWithoutFindings);

		return calculator.createGuidelineSummary();
	}

	private List<FindingsSummaryGuidelineInfo> createGuidelineSummary() {
		// Stays empty if loading the configuration or an index fails, so callers get a summary
		// without guideline information rather than an exception.
		List<FindingsSummaryGuidelineInfo> guidelineInfos = Collections.emptyList();
		try {
			guidelineInfos = getGuidelineInfos();
		} catch (ProjectConfigurationException | StorageException e) {
			LOGGER.error("Could not determine analysis profile. Findings will not contain any guideline information.",
					e);
		}
		return guidelineInfos;
	}

	/**
	 * Returns the languages per code scope of the current commit.
	 */
	private static CodeScopeAware<Set<ELanguage>> getLanguagesPerCodeScope(FindingsCalculationInfo calculationInfo)
			throws StorageException, ProjectConfigurationException {
		// Here the configuration is used only to map each code scope to its analysis profile's
		// languages; the available-check count loads it again.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
				calculationInfo.projectId(), calculationInfo.indexLayer());
		CodeScopeAware<AnalysisProfile> analysisProfilePerScope = projectConfiguration.getAnalysisProfilePerScope(
				calculationInfo.indexLayer().openGlobalIndex(AnalysisProfileIndex.class));
		return analysisProfilePerScope.map(AnalysisProfile::getLanguages);
	}

	private List<FindingsSummaryGuidelineInfo> getGuidelineInfos()
			throws ProjectConfigurationException, StorageException {
		// Keyed by language set rather than by scope, so two scopes with equal language sets share
		// one entry, and the later put replaces the earlier counts.
		Map<Set<ELanguage>, CounterSet<String>> numberOfEnabledChecksPerScopePerRule = new HashMap<>();
		CodeScopeAware<Set<ELanguage>> languagesPerCodeScope = getLanguagesPerCodeScope(calculationInfo);
		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);

		for (var entry : languagesPerCodeScope) {
			Set<ELanguage> languages = entry.getValue();
			FindingsSchema findingsSchema = findingsSchemaIndex.getFindingsSchema(entry.getKey());
			// A scope without a stored findings schema contributes no enabled-check counts.
			if (findingsSchema == null) {
				continue;
			}
			numberOfEnabledChecksPerScopePerRule.put(languages,
					calculateNumberOfEnabledChecksPerGuidelineRule(languages, findingsSchema));
		}
		// Available counts do not depend on scope, because they are computed for the language
		// union of all configured profiles.
		CounterSet<String> numberOfAvailableChecksPerRule = calculateNumberOfAvailableChecksPerGuidelineRule();
		return getGuidelineInfosFromTSV(numberOfEnabledChecksPerScopePerRule, numberOfAvailableChecksPerRule);
	}

	/**
	 * Returns the languages that are valid for the given project configuration.
	 */
	private Set<ELanguage> getLanguagesForAllProfiles(ProjectConfiguration projectConfiguration)
			throws StorageException {
		AnalysisProfileIndex analysisProfileIndex = calculationInfo.indexLayer()
				.openGlobalIndex(AnalysisProfileIndex.class);
		Set<ELanguage> languages = new HashSet<>();

		for (String analysisProfileName : projectConfiguration.getAnalysisProfileNames()) {
			AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(analysisProfileName);
			// A missing profile is logged and skipped, so its languages are absent from the union
			// instead of failing the summary.
			if (analysisProfile == null) {
				LOGGER.error("Analysis profile not found: {}", analysisProfileName);
			} else {
				languages.addAll(analysisProfile.getLanguages());
			}
		}

		return languages;
	}

	private List<FindingsSummaryGuidelineInfo> getGuidelineInfosFromTSV(
			Map<Set<ELanguage>, CounterSet<String>> numberOfEnabledChecksPerRule,
			CounterSet<String> numberOfAvailableChecksPerRule) {

		List<FindingsSummaryGuidelineInfo> guidelineInfos = new ArrayList<>();
		// The category map is created fresh for each guideline, so category totals never mix rules
		// from different guidelines.
		for (Guideline guideline : GuidelineMapping.getInstance().getGuidelines()) {
			List<FindingsSummaryGuidelineRuleInfo> guidelineRuleInfos = new ArrayList<>();
			Map<String, FindingsSummaryGuidelineRuleCategoryInfo> guidelineRuleCategories = new HashMap<>();

			for (RulesetInfo guidelineRule : GuidelineMapping.getInstance().getRuleNames(guideline.getReadableName())) {
				Optional<FindingsSummaryGuidelineRuleInfo> ruleInfo = calculateRuleSummary(numberOfEnabledChecksPerRule,
						numberOfAvailableChecksPerRule, guidelineRule, guidelineRuleCategories, guideline);
				ruleInfo.ifPresent(guidelineRuleInfos::add);
			}
			FindingsSummaryGuidelineInfo guidelineInfo = new FindingsSummaryGuidelineInfo(guideline.getReadableName(),
					guidelineRuleInfos, guidelineRuleCategories.values().stream().toList());
			// Filtering in calculateRuleSummary can leave a guideline with no rule infos, and such
			// a guideline is left out.
			if (!guidelineInfo.getRuleInfos().isEmpty()) {
				guidelineInfos.add(guidelineInfo);
			}
		}
		return guidelineInfos;
	}

	private Optional<FindingsSummaryGuidelineRuleInfo> calculateRuleSummary(
			Map<Set<ELanguage>, CounterSet<String>> numberOfEnabledChecksPerRule,
			CounterSet<String> numberOfAvailableChecksPerRule, RulesetInfo guidelineRule,
			Map<String, FindingsSummaryGuidelineRuleCategoryInfo> guidelineRuleCategories, Guideline guideline) {
		// The full description both keys rulesCounter and is the reported rule name, while ruleId
		// keys the enabled and available check counters.
		String ruleName = guidelineRule.getFullDescription();

		// An empty default counter gives a total of zero for a rule with no findings, which then
		// matters only when reportRulesWithoutFindings is true.
		CounterSet<ETrafficLightColor> counter = rulesCounter.getOrDefault(ruleName, new CounterSet<>());
		int count = counter.getTotal();

		if (!reportRulesWithoutFindings && count == 0) {
			return Optional.empty();
		}

		int countRed = counter.getValue(ETrafficLightColor.RED);

		// Example: language sets {A} with 3 enabled checks for this rule and {B} with 2; if the
		// guideline supports only A, the intersection with {B} is empty, so the result is 3.
		int numberOfEnabledChecks = 0;
		for (Set<ELanguage> codeScopeLanguages : numberOfEnabledChecksPerRule.keySet()) {
			HashSet<ELanguage> languages = CollectionUtils.intersectionSet(codeScopeLanguages,
					guideline.getSupportedLanguages());
			if (!languages.isEmpty()) {
				numberOfEnabledChecks
						+= numberOfEnabledChecksPerRule.get(codeScopeLanguages).getValue(guidelineRule.ruleId);
			}
		}

		int numberOfAvailableChecks = numberOfAvailableChecksPerRule.getValue(guidelineRule.ruleId);

		// populate category only if findingsRule belongs to a category.
		String category = guidelineRule.ruleCategory;
		// Each category info is replaced by a new object that adds this rule's four numbers to the
		// earlier totals, so rules with counts 2 and 5 in one category give a category count of 7.
		if (!StringUtils.isEmpty(category)) {
			FindingsSummaryGuidelineRuleCategoryInfo categoryInfo = guidelineRuleCategories.get(category);
			if (categoryInfo == null) {
				categoryInfo = new FindingsSummaryGuidelineRuleCategoryInfo(category, count, countRed,
						numberOfEnabledChecks, numberOfAvailableChecks);
			} else {
				categoryInfo = new FindingsSummaryGuidelineRuleCategoryInfo(category,
						count + categoryInfo.getCount(),
						countRed + categoryInfo.getCountRed(),
						numberOfEnabledChecks + categoryInfo.getNumberOfEnabledChecks(),
						numberOfAvailableChecks + categoryInfo.getNumberOfAvailableChecks());
			}
			guidelineRuleCategories.put(category, categoryInfo);
		}
		return Optional.of(
				new FindingsSummaryGuidelineRuleInfo(ruleName, count, countRed, numberOfEnabledChecks,
						numberOfAvailableChecks));
	}

	/**
	 * For a given languages set and schema, calculate the number of enabled checks per guideline rule
	 */
	private static CounterSet<String> calculateNumberOfEnabledChecksPerGuidelineRule(Set<ELanguage> languages,
			FindingsSchema findingsSchema) {
		// Each enabled check adds one to every rule it maps to, and rule ids are collected into a
		// set first so a check mapped twice to the same rule counts once for it.
		ListMap<String, RulesetInfo> rulesByCheckId = GuidelineMapping.getInstance().getRulesByCheckId(languages);
		// The check id is the part of each enabled finding type id after its first "/", so "x/y"
		// yields "y".
		List<String> checkIds = findingsSchema.getEnabledFindingTypeIds().stream()
				.map(typeId -> StringUtils.splitAtFirst(typeId, "/").getSecond()).toList();

		CounterSet<String> numberOfChecksPerRule = new CounterSet<>();
		for (String checkId : checkIds) {
			Set<String> ruleIds = rulesByCheckId.getCollectionOrEmpty(checkId).stream()
					.map(rulesetInfo -> rulesetInfo.ruleId).collect(Collectors.toSet());
			numberOfChecksPerRule.incAll(ruleIds);
		}
		return numberOfChecksPerRule;
	}


	/**
	 * Creates map containing "rule id" -> "number of checks available".
	 */
	private CounterSet<String> calculateNumberOfAvailableChecksPerGuidelineRule()
			throws StorageException, ProjectConfigurationException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
				calculationInfo.projectId(), calculationInfo.indexLayer());
		Set<ELanguage> languages = getLanguagesForAllProfiles(projectConfiguration);
		ListMap<String, RulesetInfo> rulesByCheckId = GuidelineMapping.getInstance().getRulesByCheckId(languages);
		CounterSet<String> numberOfChecksPerRule = new CounterSet<>();
		// getAvailableCheckIds recomputes the same language union, so the profiles are read a
		// second time.
		List<String> checks = getAvailableCheckIds(projectConfiguration);
		for (String checkId : checks) {
			Set<String> ruleIds = rulesByCheckId.getCollectionOrEmpty(checkId).stream()
					.map(rulesetInfo -> rulesetInfo.ruleId).collect(Collectors.toSet());
			numberOfChecksPerRule.incAll(ruleIds);
		}
		return numberOfChecksPerRule;
	}

	/**
	 * Returns a list of check names available to the languages of the given project configuration.
	 */
	private List<String> getAvailableCheckIds(ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		Set<ELanguage> languages = getLanguagesForAllProfiles(projectConfiguration);
		List<String> availableCheckIds = new ArrayList<>();
		// Only tools marked internal are included, so checks belonging to other tools never count
		// as available.
		Set<EAnalysisTool> tools = EAnalysisTool.getAllToolsFor(languages).stream()
				.filter(EAnalysisTool::isInternal)
				.collect(Collectors.toSet());
		ConfigurationTemplate configurationTemplate = ConfigRegistry.getInstance()
				.createConfigurationTemplate(languages, tools, calculationInfo.indexLayer()
						.openGlobalStorageSystem());
		// Each FindingDescriptor item adds its name, and names are not deduplicated across groups,
		// so a check listed twice adds two to each of its rules.
		configurationTemplate.getAnalysisGroups().forEach(analysisGroup ->
				analysisGroup.getConfigurationItems().stream()
						.filter(item -> item instanceof FindingDescriptor)
						.forEach(findingDescriptor -> availableCheckIds.add(findingDescriptor.getName()))
		);
		return availableCheckIds;
	}


}
