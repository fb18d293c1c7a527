package com.melnevo.service.rules;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.QualityIndicatorTemplate;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for searching rules for a list of languages.
 */
@Path("api/language-rules")
public class RulesService extends ApiBase {

	private ConfigurationTemplate template;
	private EnumSet<ELanguage> languages;
	private EnumSet<EAnalysisTool> tools;

	/** GETs rules for a list of languages. */
	@GET
	@Operation(
			summary = "Get rules",
			description = "Gets rules for a given language available in the current Melnevo version.",
			tags = "Miscellaneous",
			responses = @ApiResponse(responseCode = "400", description = "Language not supported."))
	@RequiresNoPermission(description = "No permission needed since every user can explore rules with the rule browser.")
	public RulesContainer getLanguageRules(@BeanParam RulesQueryParams queryParams)
			throws StorageException, ProjectConfigurationException {
		return processRequest(queryParams, this::createRulesContainer);
	}

	/** GETs the enabled rules for a list of languages and a tool for a specific project. */
	@GET
	@Path("{project}")
	@Operation(
			summary = "Get enabled rules",
			description = "Gets enabled rules for the given languages for a specific project.",
			tags = { "Project", "Miscellaneous" },
			responses = @ApiResponse(responseCode = "400", description = "Language not supported."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public RulesContainer getLanguageRulesForProject(
			@Parameter(description = "The project for which to get rules.")
			@PathParam("project")
					PublicProjectId projectId,

			@BeanParam
			AnalysisProfileRulesQueryParams queryParams)
			throws StorageException, ProjectConfigurationException {
		return processRequest(queryParams,
				() -> createRulesContainerFromProject(projectId, queryParams.includeDisabledRulesAndMetrics,
						queryParams.includeDisabledGroups, new CodeScopeName(queryParams.codeScope)));
	}

	/** GETs the enabled rules for a list of languages and a tool for a analysis profile. */
	@GET
	@Path("analysis-profile/{analysisProfileName}")
	@Operation(
			summary = "Get enabled rules",
			description = "Gets enabled rules for the given languages and tools for a specific analysis profile.",
			tags = { "Analysis profiles", "Miscellaneous" },
			responses = @ApiResponse(responseCode = "400", description = "Language not supported."))
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW,
			entityPathParameter = "analysisProfileName")
	public RulesContainer getLanguageRulesForAnalysisProfile(
			@Parameter(description = "The analysis profile for which to get rules.")
			@PathParam("analysisProfileName")
					String analysisProfileName,

			@BeanParam
			AnalysisProfileRulesQueryParams queryParams)

			throws StorageException, ProjectConfigurationException {

		return processRequest(queryParams,
				() -> createRulesContainerFromAnalysisProfile(analysisProfileName,
						queryParams.includeDisabledRulesAndMetrics, queryParams.includeDisabledGroups,
						queryParams.createMode));
	}

	/**
	 * Shared entry point for all three endpoints. It stores the requested languages, tools and the
	 * template built from them in instance fields, which the supplier and every helper below then
	 * read. Because of this, the supplier must run only after those fields are set, and it must
	 * not be called on any other path.
	 */
	private RulesContainer processRequest(RulesQueryParams queryParams,
										  SupplierWithTwoExceptions<RulesContainer, StorageException, ProjectConfigurationException> rulesContainerSupplier)
			throws StorageException, ProjectConfigurationException {
		// An empty language or tool list returns an empty container before any template is built.
		// The code never calls EnumSet.copyOf on an empty collection, which would throw because
		// the element type cannot be inferred.
		if (queryParams.languages.isEmpty() || queryParams.tools.isEmpty()) {
			return RulesContainer.emptyContainer();
		} else {
			languages = EnumSet.copyOf(queryParams.languages);
			tools = EnumSet.copyOf(queryParams.tools);
			template = createTemplate(languages, tools, getGlobalStorageSystem());
			return rulesContainerSupplier.get();
		}
	}

	private RulesContainer createRulesContainer() throws StorageException {
		ListMap<String, RulesetInfo> rulesetsByCheckId = buildCheckIdToRulesetMapping(languages);
		List<Rule> rules = getRulesFromTemplate(template, true, rulesetsByCheckId);
		rules.addAll(getUnmatchedExternalRules());
		List<AnalysisGroupInfo> analysisGroups = getAnalysisGroups(template, false, true);

		// The plain rule browser includes disabled rules and external rules, but only groups that
		// are not empty. It sends no indicator options and no global or indicator option lists.
		return new RulesContainer(rules, rulesetsByCheckId.getValues(),
				getQualityIndicators(template, false, analysisGroups.stream().map(RulesCategoryBase::getName).toList(),
						false), analysisGroups, CollectionUtils.emptyList(), CollectionUtils.emptyList());
	}

	/** Returns all rules for an existing project */
	private RulesContainer createRulesContainerFromProject(PublicProjectId projectId,
														   boolean includeDisabledRules, boolean includeDisabledGroupsAndIndicators,
														   @Nullable CodeScopeName codeScopeName)
			throws StorageException, ProjectConfigurationException {
		// A missing code scope falls back to the default scope, so the embedded profile is always
		// looked up with a name.
		if (codeScopeName == null) {
			codeScopeName = CodeScopeAware.DEFAULT_CODE_SCOPE;
		}
		AnalysisProfile analysisProfile = AnalysisProfileUtils.getEmbeddedAnalysisProfile(getIndexLayer(),
				projectId, codeScopeName);
		return getRulesFromAnalysisProfile(analysisProfile, includeDisabledRules, includeDisabledGroupsAndIndicators);
	}

	/** Returns all rules for an existing analysis profile */
	private RulesContainer createRulesContainerFromAnalysisProfile(String analysisProfileName,
																   boolean includeDisabledRules, boolean includeDisabledGroupsAndIndicators, boolean createMode)
			throws StorageException, ProjectConfigurationException {
		// In create mode the profile does not exist yet. An empty profile with no settings stands
		// in for it, so the template keeps its defaults.
		AnalysisProfile analysisProfile = new AnalysisProfile(analysisProfileName, Collections.emptySet(),
				Collections.emptySet());

		if (!createMode) {
			AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
			analysisProfile = analysisProfileIndex.getProfile(analysisProfileName);
			// A profile name that cannot be found becomes a 404 response instead of a null being
			// passed into the template initialization.
			if (analysisProfile == null) {
				throw new NotFoundException("Could not find analysis profile '" + analysisProfileName + "'");
			}
		}
		return getRulesFromAnalysisProfile(analysisProfile, includeDisabledRules, includeDisabledGroupsAndIndicators);
	}

	private RulesContainer getRulesFromAnalysisProfile(AnalysisProfile analysisProfile,
													   boolean includeDisabledRulesAndMetrics, boolean includeDisabledGroupsAndIndicators)
			throws ProjectConfigurationException, StorageException {
		// The profile's settings are applied to the shared template in place. This must happen
		// before the rules, groups and indicators are read from it, or they would show the
		// template defaults instead of the profile.
		AnalysisProfileUtils.initDefaultsFromProfile(template, analysisProfile, getGlobalStorageSystem());
		ListMap<String, RulesetInfo> rulesetsByCheckId = buildCheckIdToRulesetMapping(languages);
		Map<String, String> analysisGroupToQualityIndicator = buildGroupToQualityIndicatorMapping(template);
		// When disabled rules are not requested, a rule is kept only if its analysis group is
		// assigned to some quality indicator. Rules in groups that belong to no indicator are
		// dropped.
		List<Rule> rules = getRulesFromTemplate(template, includeDisabledRulesAndMetrics, rulesetsByCheckId).stream()
				.filter(rule -> includeDisabledRulesAndMetrics
						|| analysisGroupToQualityIndicator.get(rule.getAnalysisGroup()) != null)
				.collect(Collectors.toList());
		// External descriptions that are not in any external group have no analysis group, so the
		// indicator filter above would always drop them. That is why they are added only when
		// disabled rules are included.
		if (includeDisabledRulesAndMetrics) {
			rules.addAll(getUnmatchedExternalRules());
		}
		List<AnalysisGroupInfo> analysisGroups = getAnalysisGroups(template, includeDisabledGroupsAndIndicators,
				includeDisabledRulesAndMetrics).stream()
				.filter(
						analysisGroup -> includeDisabledGroupsAndIndicators || analysisGroupToQualityIndicator.containsKey(
								analysisGroup.getName())).toList();
		return new RulesContainer(rules, rulesetsByCheckId.getValues(),
				getQualityIndicators(template, includeDisabledGroupsAndIndicators,
						analysisGroups.stream().map(RulesCategoryBase::getName).toList(), true), analysisGroups,
				template.getGlobalOptions(), template.getQualityIndicatorOptions());
	}

	/**
	 * Returns the list of rules in the given template.
	 *
	 * @param template                       The template to extract rules from.
	 * @param includeDisabledRules           Indicates whether to include disabled rules.
	 * @param rulesetsWithAssociatedCheckIds A map of check IDs to rulesets.
	 * @return A list of rules extracted from the template.
	 */
	private List<Rule> getRulesFromTemplate(ConfigurationTemplate template, boolean includeDisabledRules,
											ListMap<String, RulesetInfo> rulesetsWithAssociatedCheckIds) throws StorageException {
		// Finding descriptions in the template are replaced with the overrides from the global
		// cache before the rules are built. After this call, Rule descriptions show the overridden
		// text.
		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess =
				getIndexLayer().getStorageCacheProvider()
						.getCacheProvider("__global__")
						.getCacheAccess(FindingsDescriptionOverrideCache.class);
		template.adjustFindingDescriptionsWithOverrideCache(cacheAccess);
		return template.getAnalysisGroups().stream()
				.flatMap(
						group -> getRulesFromGroup(group, includeDisabledRules, rulesetsWithAssociatedCheckIds).stream())
				.collect(Collectors.toList());
	}

	/**
	 * Returns the list of rules in an analysis group.
	 *
	 * @param analysisGroup           The analysis group to extract rules from.
	 * @param includeDisabledRules    Indicates whether to include disabled rules.
	 * @param rulesetByCheckIdAndTool A ListMap holding the rulesets for a specific check ID the tool which contains the rule
	 * @return A list of rules from the analysis group.
	 */
	private List<Rule> getRulesFromGroup(AnalysisGroupDescriptor analysisGroup, boolean includeDisabledRules,
										 ListMap<String, RulesetInfo> rulesetByCheckIdAndTool) {
		List<Rule> rules = new ArrayList<>();
		Rule currentRule = null;

		// Configuration items are read in order, and an option belongs to the nearest rule above
		// it. Any metric, or any finding that is filtered out, resets currentRule. This keeps
		// options that follow an excluded finding or a metric from being attached to the previous
		// rule.
		for (ConfigurationItemBase configItem : analysisGroup.getConfigurationItems()) {
			if (configItem instanceof MetricDescriptor) {
				currentRule = null;
			} else if (configItem instanceof FindingDescriptor findingDescriptor) {
				if (shouldIncludeRule(findingDescriptor, includeDisabledRules)) {
					currentRule = createRule(findingDescriptor, analysisGroup.getName(), rulesetByCheckIdAndTool,
							findingDescriptor.getDefaultFindingEnablement(), findingDescriptor.codeScopeAware());
					rules.add(currentRule);
				} else {
					currentRule = null;
				}
			} else if (configItem instanceof ConfigOptionDescriptorBase && currentRule != null) {
				currentRule.addOption((ConfigOptionDescriptorBase) configItem);
			}
		}

		return rules;
	}

	/** Determines whether a rule should be included based on its tool and enablement status */
	private boolean shouldIncludeRule(FindingDescriptor rule, boolean includeDisabledRules) {
		// A rule is included only if its tool was requested. OFF rules are dropped unless disabled
		// rules are explicitly requested, while every other enablement value passes.
		return tools.contains(rule.getTool())
				&& (includeDisabledRules || rule.getEnablement() != EFindingEnablement.OFF);
	}

	/** Creates a Rule object from the given FindingDescriptor */
	private Rule createRule(FindingDescriptor findingDescriptor, String analysisGroupName,
							ListMap<String, RulesetInfo> rulesById, EFindingEnablement defaultFindingEnablement,
							boolean codeScopeAware) {
		return new Rule(findingDescriptor.getName(),
				StringUtils.escapeMarkdownChars(findingDescriptor.getReadableName()),
				findingDescriptor.getDescription(), analysisGroupName,
				getRuleIdForFindingDescriptor(rulesById, findingDescriptor), getFilteredLanguages(findingDescriptor),
				findingDescriptor.getTool(), findingDescriptor.getEnablement(), findingDescriptor.isAutoAllowed(),
				defaultFindingEnablement, codeScopeAware);
	}

	/** Filters the languages for a given FindingDescriptor */
	private Set<ELanguage> getFilteredLanguages(FindingDescriptor findingDescriptor) {
		// The result is the intersection of the finding's languages and the requested ones. For
		// example, a finding for Java and C# in a Java-only request reports only Java.
		return findingDescriptor.getLanguages().stream()
				.filter(language -> languages.contains(language))
				.collect(Collectors.toSet());
	}

	/** Get the rule ID for the given rule. */
	@NonNull
	private static Set<String> getRuleIdForFindingDescriptor(ListMap<String, RulesetInfo> rulesetByCheckId,
															 FindingDescriptor findingDescriptor) {
		// One check can appear in several rulesets and can carry the same rule ID more than once.
		// Collecting into a set leaves each rule ID once. A check with no ruleset yields an empty
		// set, never null.
		return new HashSet<>(rulesetByCheckId
				.getCollectionOrEmpty(findingDescriptor.getName())).stream()
				.map(rulesetInfo -> rulesetInfo.ruleId)
				.collect(Collectors.toSet());
	}

	/**
	 * Retrieves a list of QualityIndicatorInfo objects based on the given parameters.
	 *
	 * @param template               The configuration template containing quality indicators.
	 * @param includeEmpty           Indicates whether to include quality indicators that have no relevant analysis
	 *                               groups.
	 * @param availableAnalysisGroups The list of available analysis group names.
	 * @param includeOptions         Indicates whether to include options in the created QualityIndicatorInfo objects.
	 * @return A list of QualityIndicatorInfo objects representing the filtered quality indicators.
	 */
	private static List<QualityIndicatorInfo> getQualityIndicators(ConfigurationTemplate template, boolean includeEmpty,
																   List<String> availableAnalysisGroups, boolean includeOptions) {
		return template.getQualityIndicators().stream()
				.filter(qualityIndicator -> includeEmpty || !isQualityIndicatorEmpty(qualityIndicator,
						availableAnalysisGroups))
				.map(qualityIndicator -> createQualityIndicatorInfo(qualityIndicator, includeOptions,
						availableAnalysisGroups))
				.toList();
	}

	/** Checks whether none of the quality indicator's groups are selected */
	private static boolean isQualityIndicatorEmpty(QualityIndicatorTemplate qualityIndicator,
												   List<String> analysisGroups) {
		// An indicator is empty when none of its groups is among the available group names. For
		// example, groups A and B against available B give {B}, so the indicator is not empty.
		return qualityIndicator.getGroupNames().stream()
				.filter(analysisGroups::contains)
				.toList()
				.isEmpty();
	}

	/** Creates a QualityIndicatorInfo object from a QualityIndicatorTemplate. */
	private static QualityIndicatorInfo createQualityIndicatorInfo(QualityIndicatorTemplate qualityIndicator,
																   boolean includeOptions, List<String> availableAnalysisGroups) {
		List<ConfigOptionDescriptorBase> options = Collections.emptyList();
		if (includeOptions) {
			options = qualityIndicator.getVisibleOptions();
		}
		// Only the indicator's groups that survived the group filtering are reported, so the
		// response never lists a group that is missing from the container.
		List<String> analysisGroups = qualityIndicator.getGroupNames().stream()
				.filter(availableAnalysisGroups::contains).toList();
		return new QualityIndicatorInfo(qualityIndicator.getName(), options, analysisGroups);
	}

	/**
	 * Groups rules by their analysis group.
	 *
	 * @param template                      The configuration template containing analysis groups.
	 * @param includeEmptyRuleGroups        Indicates whether to include analysis groups with no rules.
	 * @param includeDisabledRulesAndMetrics Indicates whether to include disabled rules and metrics.
	 * @return A list of AnalysisGroupInfo objects representing the analysis groups and their details.
	 */
	private List<AnalysisGroupInfo> getAnalysisGroups(ConfigurationTemplate template,
													  boolean includeEmptyRuleGroups, boolean includeDisabledRulesAndMetrics) {
		// Groups that have neither rules, metrics nor options after filtering are left out, unless
		// empty groups are requested. The emptiness test itself is defined by
		// AnalysisGroupInfo.isEmpty.
		return template.getAnalysisGroups().stream()
				.map(analysisGroup -> createAnalysisGroupInfo(analysisGroup, includeDisabledRulesAndMetrics))
				.filter(analysisGroupInfo -> includeEmptyRuleGroups || !analysisGroupInfo.isEmpty())
				.toList();
	}

	private AnalysisGroupInfo createAnalysisGroupInfo(AnalysisGroupDescriptor analysisGroup,
													  boolean includeDisabledRulesAndMetrics) {
		// The rule names use the same tool and enablement filter as getRulesFromGroup, so a group
		// lists exactly the rules that appear in the container.
		List<String> rules = analysisGroup.getConfigurationItems().stream()
				.filter(configItem ->
						configItem instanceof FindingDescriptor
								&& shouldIncludeRule((FindingDescriptor) configItem, includeDisabledRulesAndMetrics))
				.map(ConfigurationItemBase::getName)
				.toList();
		List<ConfigOptionDescriptorBase> options = getOptionsForGroup(analysisGroup);
		List<Metric> metrics = getMetricsForGroup(analysisGroup, includeDisabledRulesAndMetrics);
		return new AnalysisGroupInfo(analysisGroup.getName(), metrics, rules, options);
	}

	/**
	 * Returns the metrics of the given analysis group, including disabled ones only if requested.
	 */
	private static List<Metric> getMetricsForGroup(AnalysisGroupDescriptor analysisGroup, boolean metricsEnabled) {
		List<Metric> metrics = new ArrayList<>();
		Metric currentMetric = null;

		// This mirrors the loop in getRulesFromGroup. Options attach to the nearest metric above
		// them, and a finding, or a metric that is filtered out, ends that attachment.
		for (ConfigurationItemBase configItem : analysisGroup.getConfigurationItems()) {
			if (configItem instanceof FindingDescriptor) {
				currentMetric = null;
			} else if (configItem instanceof MetricDescriptor metricDescriptor) {
				// When metricsEnabled is true, disabled metrics are also returned. The enabled
				// flag is still passed through unchanged, so clients can tell them apart.
				if (metricsEnabled || metricDescriptor.isMetricEnabled()) {
					currentMetric = new Metric(metricDescriptor.getName(), metricDescriptor.getDescription(),
							metricDescriptor.isMetricEnabled(), metricDescriptor.codeScopeAware());
					metrics.add(currentMetric);
				} else {
					currentMetric = null;
				}
			} else if (configItem instanceof ConfigOptionDescriptorBase && currentMetric != null) {
				currentMetric.addOption((ConfigOptionDescriptorBase) configItem);
			}
		}

		return metrics;
	}

	/**
	 * Returns the list of config options for the given list of configuration items until the first rule or metric
	 * is found.
	 */
	private static List<ConfigOptionDescriptorBase> getOptionsForGroup(AnalysisGroupDescriptor analysisGroup) {
		List<ConfigOptionDescriptorBase> options = new ArrayList<>();
		// Only the options that come before the first metric or finding are group-level options.
		// The options after that belong to a rule or metric and are collected by the loops above.
		for (ConfigurationItemBase configItem : analysisGroup.getConfigurationItems()) {
			if (configItem instanceof MetricDescriptor || configItem instanceof FindingDescriptor) {
				break;
			}
			if (configItem instanceof ConfigOptionDescriptorBase configOption) {
				options.add(configOption);
			}
		}
		return options;
	}

	/**
	 * Creates a mapping of analysis group names to quality indicator names for the given configuration template.
	 *
	 * @param template The configuration template containing quality indicators and their associated analysis groups.
	 * @return A map where the keys are analysis group names and the values are the corresponding quality indicator
	 *         names.
	 */
	private static Map<String, String> buildGroupToQualityIndicatorMapping(ConfigurationTemplate template) {
		// If a group appears under several quality indicators, the last indicator in iteration
		// order wins. The callers only check whether a group has any indicator, so the chosen
		// value does not matter to them.
		Map<String, String> groupToIndicator = new HashMap<>();
		for (QualityIndicatorTemplate qualityIndicator : template.getQualityIndicators()) {
			for (String analysisGroup : qualityIndicator.getGroupNames()) {
				groupToIndicator.put(analysisGroup, qualityIndicator.getName());
			}
		}
		return groupToIndicator;
	}

	/**
	 * Retrieves a list of external rules that are not associated with any analysis group.
	 *
	 * @return A list of {@link Rule} objects representing unmatched external rules.
	 */
	private List<Rule> getUnmatchedExternalRules() throws StorageException {
		ExternalFindingsGroupDescriptionIndex externalFindingsIndex = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class);
		PairList<ExternalFindingsDescription, EAnalysisTool> descriptionsAndTools =
				externalFindingsIndex.getAllDescriptionsWithTools();
		List<ExternalAnalysisGroup> groups = externalFindingsIndex.getAllGroups();
		// An external description counts as unmatched when no external group contains its type ID.
		// It becomes a rule with no analysis group, no ruleset IDs and no languages. Its
		// enablement is fixed to OFF, and the stored enablement is passed as the default
		// enablement.
		return descriptionsAndTools.stream().filter(description -> groups.stream().noneMatch(group -> group.contains(
						description
								.getFirst()
								.getTypeId())))
				.map(description ->
						new Rule(description.getFirst().getTypeId(), description.getFirst().getName(),
								description.getFirst().getDescription(), null, Collections.emptySet(),
								Collections.emptySet(), description.getSecond(), EFindingEnablement.OFF, false,
								description.getFirst().getEnablement(), false)).collect(Collectors.toList());
	}

	/** Creates a configuration template for combining the specified languages and tools. */
	public static ConfigurationTemplate createTemplate(Set<ELanguage> languages, Set<EAnalysisTool> tools,
													   GlobalStorageSystem storageSystem) {
		// A template failure here is reported as a 500 response, because the requested languages
		// and tools have already been accepted.
		try {
			return ConfigRegistry.getInstance().createConfigurationTemplate(languages, tools, storageSystem);
		} catch (ProjectConfigurationException e) {
			throw new InternalServerErrorException("Failed to create configuration template", e);
		}
	}

	/**
	 * Creates a map for the ruleset and its corresponding ID from the given languages.
	 *
	 * @param languages The languages for which to retrieve the relevant mapping.
	 * @return A map of check names to rulesets.
	 */
	private static ListMap<String, RulesetInfo> buildCheckIdToRulesetMapping(Set<ELanguage> languages) {
		return GuidelineMapping.getInstance().getRulesByCheckId(languages);
	}

}
