/*
 * Jackson-bound description of one check rule. Beyond the readable name and description kept in
 * AnalysisGroupItemBase, it records an internal name, an optional owning analysis group, the
 * ruleset ids and languages, the tool, the current and default finding enablement, the
 * auto-allowed flag and code-scope awareness. Every value arrives through the single @JsonCreator
 * constructor. Only the group, ruleset ids and languages have getters; the other values reach
 * callers through serialization.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Model for the rule information.
 */
@SuppressWarnings("unused")
class Rule extends AnalysisGroupItemBase {

	/**
	 * AUTO_ALLOWED has no PROPERTY suffix, but it is used as a JSON key exactly like the constants
	 * below it.
	 */
	private static final String AUTO_ALLOWED = "autoAllowed";
	private static final String INTERNAL_NAME_PROPERTY = "internalName";
	private static final String ANALYSIS_GROUP_PROPERTY = "analysisGroup";
	private static final String RULESET_IDS_PROPERTY = "rulesetIds";
	private static final String LANGUAGES_PROPERTY = "languages";
	private static final String TOOL_PROPERTY = "tool";
	private static final String FINDING_ENABLEMENT_PROPERTY = "findingEnablement";
	private static final String CODE_SCOPE_AWARE_PROPERTY = "isCodeScopeAware";
	private static final String DEFAULT_FINDING_ENABLEMENT_PROPERTY = "defaultFindingEnablement";

	@JsonProperty(INTERNAL_NAME_PROPERTY)
	private final String internalName;

	/**
	 * Marked nullable, so callers of getAnalysisGroup must handle a rule without a group name.
	 */
	@JsonProperty(ANALYSIS_GROUP_PROPERTY)
	private final @Nullable String analysisGroup;

	@JsonProperty(RULESET_IDS_PROPERTY)
	private final @NonNull Set<String> rulesetIds;

	@JsonProperty(LANGUAGES_PROPERTY)
	private final @NonNull Set<ELanguage> languages;

	@JsonProperty(FINDING_ENABLEMENT_PROPERTY)
	private final @NonNull EFindingEnablement findingEnablement;

	/**
	 * Unlike findingEnablement, this may be null, so a rule can carry a current enablement with no
	 * default beside it.
	 */
	@JsonProperty(DEFAULT_FINDING_ENABLEMENT_PROPERTY)
	private final @Nullable EFindingEnablement defaultFindingEnablement;

	@JsonProperty(AUTO_ALLOWED)
	private final boolean autoAllowed;

	@JsonProperty(TOOL_PROPERTY)
	private final EAnalysisTool tool;

	/**
	 * Unlike the other fields, this one is not final, although nothing in this class changes it
	 * after construction.
	 */
	@JsonProperty(CODE_SCOPE_AWARE_PROPERTY)
	private boolean isCodeScopeAware;

	/**
	 * The parameter order differs from the field order: tool comes before findingEnablement, and
	 * autoAllowed comes before defaultFindingEnablement. Direct Java callers must follow this
	 * signature.
	 */
	@JsonCreator
	public Rule(@JsonProperty(INTERNAL_NAME_PROPERTY) String internalName,
				@JsonProperty(READABLE_NAME_PROPERTY) String readableName,
				@JsonProperty(DESCRIPTION_PROPERTY) String description,
				@JsonProperty(ANALYSIS_GROUP_PROPERTY) @Nullable String analysisGroup,
				@JsonProperty(RULESET_IDS_PROPERTY) @NonNull Set<String> rulesetIds,
				@JsonProperty(LANGUAGES_PROPERTY) @NonNull Set<ELanguage> languages,
				@JsonProperty(TOOL_PROPERTY) EAnalysisTool tool,
				@JsonProperty(FINDING_ENABLEMENT_PROPERTY) @NonNull EFindingEnablement findingEnablement,
				@JsonProperty(AUTO_ALLOWED) boolean autoAllowed,
				@JsonProperty(DEFAULT_FINDING_ENABLEMENT_PROPERTY) @Nullable EFindingEnablement defaultFindingEnablement,
				@JsonProperty(CODE_SCOPE_AWARE_PROPERTY) boolean isCodeScopeAware) {
		super(readableName, description);
		this.internalName = internalName;
		this.analysisGroup = analysisGroup;
		this.rulesetIds = rulesetIds;
		this.languages = languages;
		this.findingEnablement = findingEnablement;
		this.autoAllowed = autoAllowed;
		this.tool = tool;
		this.defaultFindingEnablement = defaultFindingEnablement;
		this.isCodeScopeAware = isCodeScopeAware;
	}

	public @Nullable String getAnalysisGroup() {
		return analysisGroup;
	}

	/**
	 * Returns the field itself, which holds the set given to the constructor, so changes made
	 * through either reference are visible to both.
	 */
	public @NonNull Set<String> getRulesetIds() {
		return rulesetIds;
	}

	public @NonNull Set<ELanguage> getLanguages() {
		return languages;
	}
}
