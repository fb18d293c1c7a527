/*
 * Top-level payload of the rules query, bundling rules, rulesets, quality indicators, analysis
 * groups and the option descriptors for analysis profiles and quality indicators. Jackson builds
 * it through the six-argument constructor and writes it from the public final fields. A private
 * four-argument constructor sets both option lists to empty lists, and emptyContainer uses it to
 * build a container in which every list is empty.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import eu.galriro.check.framework.core.ruleset.RulesetInfo;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Container that combines all the information about rules.
 */
class RulesContainer {

	private static final String RULES_PROPERTY = "rules";
	private static final String RULESETS_PROPERTY = "rulesets";
	private static final String QUALITY_INDICATORS_PROPERTY = "qualityIndicators";
	private static final String ANALYSIS_GROUPS_PROPERTY = "analysisGroups";
	private static final String ANALYSIS_PROFILE_OPTIONS_PROPERTY = "analysisProfileOptions";
	private static final String QUALITY_INDICATOR_OPTIONS_PROPERTY = "qualityIndicatorOptions";

	@JsonProperty(RULES_PROPERTY)
	public final List<Rule> rules;

	@JsonProperty(RULESETS_PROPERTY)
	public final List<RulesetInfo> rulesets;

	@JsonProperty(QUALITY_INDICATORS_PROPERTY)
	public final @NonNull List<QualityIndicatorInfo> qualityIndicators;

	@JsonProperty(ANALYSIS_GROUPS_PROPERTY)
	public final @NonNull List<AnalysisGroupInfo> analysisGroups;

	@JsonProperty(ANALYSIS_PROFILE_OPTIONS_PROPERTY)
	public final @NonNull List<ConfigOptionDescriptorBase> analysisProfileOptions;

	@JsonProperty(QUALITY_INDICATOR_OPTIONS_PROPERTY)
	public final @NonNull List<ConfigOptionDescriptorBase> qualityIndicatorOptions;

	@JsonCreator
	RulesContainer(
			@JsonProperty(RULES_PROPERTY) List<Rule> rules,
			@JsonProperty(RULESETS_PROPERTY) List<RulesetInfo> rulesets,
			@JsonProperty(QUALITY_INDICATORS_PROPERTY) @NonNull List<QualityIndicatorInfo> qualityIndicators,
			@JsonProperty(ANALYSIS_GROUPS_PROPERTY) @NonNull List<AnalysisGroupInfo> analysisGroups,
			@JsonProperty(ANALYSIS_PROFILE_OPTIONS_PROPERTY)
			@NonNull List<ConfigOptionDescriptorBase> analysisProfileOptions,
			@JsonProperty(QUALITY_INDICATOR_OPTIONS_PROPERTY)
			@NonNull List<ConfigOptionDescriptorBase> qualityIndicatorOptions) {
		this.rules = rules;
		this.rulesets = rulesets;
		this.qualityIndicators = qualityIndicators;
		this.analysisGroups = analysisGroups;
		this.analysisProfileOptions = analysisProfileOptions;
		this.qualityIndicatorOptions = qualityIndicatorOptions;
	}

	/**
	 * Sets both option lists to immutable empty lists; emptyContainer is the only caller.
	 */
	private RulesContainer(
			List<Rule> rules,
			List<RulesetInfo> rulesets,
			List<QualityIndicatorInfo> qualityIndicators,
			List<AnalysisGroupInfo> analysisGroups) {
		this(rules, rulesets, qualityIndicators, analysisGroups, Collections.emptyList(), Collections.emptyList());
	}

	/**
	 * Every list in the result comes from Collections.emptyList, so any attempt to add to one
	 * throws UnsupportedOperationException.
	 */
	static RulesContainer emptyContainer() {
		return new RulesContainer(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList());
	}
}
