package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Settings containing basic filters for findings. */
@IndexValueClass(containedInBackup = true)
public class BasicFindingsFilterSettings implements Serializable {

	/**
	 * Instances are kept in backups, so changing fields affects reading stored settings.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Shared so that other endpoints can reuse the same parameter wording.
	 */
	public static final String ONLY_SPEC_ITEM_FINDINGS_PARAMETER_DESCRIPTION = "If this is true, only spec item findings are to be shown.";

	/** The string which is used for triggering to invert the category/group/type filters */
	private static final String INVERT_CATEGORY_GROUP_TYPE_FILTERS = "invert";

	/**
	 * Name of the query parameter that can be used for including regex matches (this is false) or excluding them (this
	 * is true).
	 */
	private static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";

	/** Name of the query parameter for the regex filter. */
	private static final String REGEX_PARAMETER_NAME = "regex";
	/** Name of the query parameter for the guideline. */
	private static final String GUIDELINE_PARAMETER_NAME = "guideline";
	/** Name of the query parameter for the guideline rules filter. */
	private static final String GUIDELINE_RULES_PARAMETER_NAME = "guideline-rules";
	/** Name of the query parameter for the assessment color filter. */
	public static final String ASSESSMENT_PARAMETER_NAME = "assessment-filters";
	/**
	 * Name of the query parameter describing how blacklisted findings shall be handled (see {@link
	 * EBlacklistingOption}).
	 */
	public static final String BLACKLISTING_PARAMETER_NAME = "blacklisted";
	/** Name of the query parameter containing the category/group/type filters. */
	private static final String FILTER_PARAMETER_NAME = "filter";
	/** Name of the query parameter for the added to task filter. */
	private static final String ADDED_TO_TASK_PARAMETER_NAME = "added-to-task";
	/**
	 * Name of the query parameter that can be used to filter for findings that are located in only one of the given
	 * uniform paths.
	 */
	public static final String INCLUDED_PATHS_PARAMETER_NAME = "included-paths";
	/**
	 * Name of the query parameter that can be used to filter for findings that are not located in any of the given
	 * uniform paths.
	 */
	public static final String EXCLUDED_PATHS_PARAMETER_NAME = "excluded-paths";
	/** Name of the query parameter that can be used to filter only spec item findings. */
	public static final String ONLY_SPEC_ITEM_FINDINGS_PARAMETER_NAME = "only-spec-item-findings";
	/** Name of the query parameter for the spec item query. */
	public static final String SPEC_ITEM_QUERY_PARAMETER_NAME = "spec-item-query";

	/**
	 * The case-insensitive regex filter. Filters findings by this regex. Considered Fields are the message and the
	 * location. <br>
	 * Matches will be included in the result.
	 */
	@QueryParam(REGEX_PARAMETER_NAME)
	@Parameter(description = "The case-insensitive regex filter. "
			+ "Filters findings by this regex. "
			+ "Considered Fields are Message and Location. "
			+ "Matches will be included in the result.")
	private @Nullable Pattern regexFilter;

	/**
	 * The guideline filter. Filters findings showing only findings which are relevant for this guideline.
	 */
	@QueryParam(GUIDELINE_PARAMETER_NAME)
	@Parameter(description = "The guideline filter. Filters findings showing only findings which are relevant for this guideline.")
	private @Nullable String guidelineFilter;

	/**
	 * The guideline filter. Filters findings showing only findings which are relevant for this list of rules.
	 */
	@QueryParam(GUIDELINE_RULES_PARAMETER_NAME)
	@Parameter(description = "The guideline filter. Filters findings showing only findings which are relevant for this guideline.")
	private @Nullable List<String> guidelineRulesFilter;

	/**
	 * Whether regex excludes or includes findings.
	 */
	@QueryParam(EXCLUDE_REGEX_PARAMETER_NAME)
	@Parameter(description = "Whether regex excludes or includes findings.")
	private boolean excludeRegexFilter;

	/**
	 * The added to task filter. Filter findings that already have a task assigned.
	 */
	@QueryParam(ADDED_TO_TASK_PARAMETER_NAME)
	@Parameter(description = "The added to task filter. Filter findings that already have a task assigned.")
	private boolean filterFindingsAddedToTasks;

	/**
	 * The finding category, group, and type filters. Every string must either be a single category, a combination
	 * category/group, or a type ID. If a category or group is given, all matching findings will be filtered out and
	 * not included in the result.
	 */
	@QueryParam(FILTER_PARAMETER_NAME)
	@Parameter(description = "The finding category, group, and type filters. "
			+ "Every string must be either a single category, a combination "
			+ "category/group, or a type ID. If a category or group is given, "
			+ "all matching findings will be filtered out and not included in "
			+ "the result.")
	private @Nullable List<String> categoryGroupTypeFilters;

	/**
	 * Whether to invert the category, group, type filters, i.e. including the elements given in the filters instead of
	 * excluding them.
	 */
	@QueryParam(INVERT_CATEGORY_GROUP_TYPE_FILTERS)
	@Parameter(description = "Whether to invert the category, group, type filters, "
			+ "i.e. including the elements given in the filters instead of excluding "
			+ "them.")
	private boolean invertCategoryGroupTypeFilters;

	/**
	 * The assessment filter. All mentioned assessment colors will be filtered out and not included in the result.
	 */
	@QueryParam(ASSESSMENT_PARAMETER_NAME)
	@Parameter(description = "The assessment filter. All mentioned assessment colors will "
			+ "be filtered out and not included in the result.")
	@Nullable
	private List<ETrafficLightColor> assessmentFilters = Collections.emptyList();

	/** Allows to filter findings that got blacklisted */
	@QueryParam(BLACKLISTING_PARAMETER_NAME)
	@DefaultValue("excluded")
	@Parameter(description = "Allows to filter findings that have been tolerated and/or marked as false positives.")
	private EBlacklistingOption blacklistingOption;

	/** Specifies whether pending finding exclusions are included or excluded */
	@QueryParam("pending-exclusions")
	@DefaultValue("ALL")
	@Parameter(description = "Further specifies whether pending finding exclusions should be included/excluded")
	private EPendingExclusionOption pendingExclusionOption;

	/**
	 * If this parameter is given, only findings whose uniform path matches one of the given glob patterns are returned.
	 */
	@QueryParam(INCLUDED_PATHS_PARAMETER_NAME)
	@Parameter(description = "If this parameter is given, only findings whose uniform path "
			+ "matches one of the given glob patterns are returned.")
	private @Nullable List<String> includedPaths = Collections.emptyList();

	/**
	 * If this parameter is given, only findings whose uniform path does not match one of the given glob patterns are
	 * returned.
	 */
	@QueryParam(EXCLUDED_PATHS_PARAMETER_NAME)
	@Parameter(description = "If this parameter is given, only findings whose uniform path "
			+ "does not match one of the given glob patterns are returned.")
	private @Nullable List<String> excludedPaths = Collections.emptyList();

	/**
	 * If this is true, only spec item findings are to be shown.
	 */
	@QueryParam(ONLY_SPEC_ITEM_FINDINGS_PARAMETER_NAME)
	@Parameter(description = ONLY_SPEC_ITEM_FINDINGS_PARAMETER_DESCRIPTION)
	private boolean onlySpecItemFindings;

	/* default constructor */
	public BasicFindingsFilterSettings() {
		// These defaults mirror the query parameter defaults, so a settings object built in code
		// filters the same as a request that gives no parameters.
		regexFilter = null;
		guidelineFilter = null;
		// Guideline rules and category filters start empty rather than null, while the setters may
		// still put null back, so readers of the getters must handle both.
		guidelineRulesFilter = Collections.emptyList();
		excludeRegexFilter = false;
		filterFindingsAddedToTasks = false;
		invertCategoryGroupTypeFilters = false;
		categoryGroupTypeFilters = Collections.emptyList();
		// EXCLUDED matches the "excluded" default of the blacklisted parameter, so blacklisted
		// findings are hidden unless asked for.
		blacklistingOption = EBlacklistingOption.EXCLUDED;
		// ALL matches the "ALL" default of the pending-exclusions parameter.
		pendingExclusionOption = EPendingExclusionOption.ALL;
		onlySpecItemFindings = false;

	}

	/**
	 * The assessment filter. All mentioned assessment colors will be filtered out and not included in the result.
	 */
	public @Nullable List<ETrafficLightColor> getAssessmentFilters() {
		// This may be null when set through query binding, despite the empty-list initializer.
		return assessmentFilters;
	}

	/**
	 * The case-insensitive regex filter. Filters findings by this regex. Considered Fields are the message and the
	 * location. <br>
	 * Matches will be included in the result.
	 */
	public Pattern getRegexFilter() {
		// No regex means no regex filtering, so null is passed through to callers.
		if (regexFilter == null) {
			return null;
		}
		// A pattern that reaches this field without the case-insensitive flag is recompiled once
		// with the flag added and stored back, so later calls return the same instance and the
		// filter stays case-insensitive however it was set.
		if ((this.regexFilter.flags() & Pattern.CASE_INSENSITIVE) == 0) {
			regexFilter = Pattern.compile(regexFilter.pattern(), (regexFilter.flags() | Pattern.CASE_INSENSITIVE));
		}
		return (regexFilter);
	}

	public void setRegexFilter(String regexFilter) {
		// Compiling here means an invalid regex fails on this call with a PatternSyntaxException
		// rather than later during filtering.
		this.regexFilter = Pattern.compile(regexFilter, Pattern.CASE_INSENSITIVE);
	}

	/**
	 * The guideline filter. Filters findings showing only findings which are relevant for this guideline.
	 */
	public @Nullable String getGuidelineFilter() {
		return guidelineFilter;
	}

	public void setGuidelineFilter(@Nullable String guidelineFilter) {
		this.guidelineFilter = guidelineFilter;
	}

	/**
	 * The guideline filter. Filters findings showing only findings which are relevant for this list of rules.
	 */
	public @Nullable List<String> getGuidelineRulesFilter() {
		// Null and empty may both occur here; the getter does not normalize them.
		return guidelineRulesFilter;
	}

	public void setGuidelineRulesFilter(@Nullable List<String> guidelineRulesFilter) {
		this.guidelineRulesFilter = guidelineRulesFilter;
	}

	/**
	 * Filter findings that already have a task assigned.
	 */
	public boolean isFilterFindingsAddedToTasks() {
		return filterFindingsAddedToTasks;
	}

	/**
	 * The finding category, group, and type filters. Every string must either be a single category, a combination
	 * category/group, or a type ID. If a category or group is given, all matching findings will be filtered out and
	 * not included in the result.
	 */
	public @Nullable List<String> getCategoryGroupTypeFilters() {
		// May be null after a setter call; an empty list means no category, group or type
		// filtering.
		return categoryGroupTypeFilters;
	}

	public void setCategoryGroupTypeFilters(@Nullable List<String> categoryGroupTypeFilters) {
		this.categoryGroupTypeFilters = categoryGroupTypeFilters;
	}

	/**
	 * Whether to invert the category, group, type filters, i.e. including the elements given in the filters instead of
	 * excluding them.
	 */
	public boolean isInvertCategoryGroupTypeFilters() {
		return invertCategoryGroupTypeFilters;
	}

	public void setInvertCategoryGroupTypeFilters(boolean invertCategoryGroupTypeFilters) {
		this.invertCategoryGroupTypeFilters = invertCategoryGroupTypeFilters;
	}

	/**
	 * Whether regex excludes or includes findings.
	 */
	public boolean isExcludeRegexFilter() {
		return excludeRegexFilter;
	}

	public EBlacklistingOption getBlacklistingOption() {
		// May be null if set to null through the setter; unlike the pending exclusion option there
		// is no fallback.
		return blacklistingOption;
	}

	public void setBlacklistingOption(EBlacklistingOption blacklistingOption) {
		this.blacklistingOption = blacklistingOption;
	}

	public EPendingExclusionOption getPendingExclusionOption() {
		// A null option falls back to ALL, matching the constructor default and the query
		// parameter default.
		return Objects.requireNonNullElse(pendingExclusionOption, EPendingExclusionOption.ALL);
	}

	public void setPendingExclusionOption(EPendingExclusionOption pendingExclusionOption) {
		this.pendingExclusionOption = pendingExclusionOption;
	}

	public List<String> getIncludedPaths() {
		// Callers always get a list; a null set here or by the query binding reads as an empty
		// list, meaning no include restriction.
		return Objects.requireNonNullElseGet(includedPaths, Collections::emptyList);
	}

	public void setIncludedPaths(@Nullable List<String> includedPaths) {
		this.includedPaths = includedPaths;
	}

	public List<String> getExcludedPaths() {
		// Same as included paths: null reads as an empty list, so no path is excluded.
		return Objects.requireNonNullElseGet(excludedPaths, Collections::emptyList);
	}

	public void setExcludedPaths(@Nullable List<String> excludedPaths) {
		this.excludedPaths = excludedPaths;
	}

	/**
	 * If this is true, only spec item findings are to be shown.
	 */
	public boolean isOnlySpecItemFindings() {
		return onlySpecItemFindings;
	}
}
