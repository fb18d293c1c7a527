/*
 * Holds every filter a findings query can apply: a message/location regex, guideline filters,
 * category/group/type filters with an invert switch, excluded assessment colors, the handling of
 * flagged findings, Ant path patterns and a spec-item switch. Request binding fills the fields
 * from the query parameters named by the constants. The no-argument constructor and the field
 * initializers give the defaults, which mostly mean "no filtering". Instances are
 * Java-serializable and marked as index values contained in backups. Reading the regex through
 * getRegexFilter forces it to be case-insensitive, even when it was stored without that flag.
 */
package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * All filters that can be used to query findings.
 */
@IndexValueClass(containedInBackup = true)
public class BasicFindingsFilterSettings implements Serializable {

	/**
	 * Instances are written with Java serialization, so changing this value makes previously
	 * serialized settings unreadable.
	 */
	private static final long serialVersionUID = 1;

	public static final String ONLY_SPEC_ITEM_FINDINGS_PARAMETER_DESCRIPTION = "If this is true, only spec item findings are to be shown.";

	public static final String INVERT_CATEGORY_GROUP_TYPE_FILTERS = "invert";

	private static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";

	public static final String REGEX_PARAMETER_NAME = "regex";

	private static final String GUIDELINE_PARAMETER_NAME = "guideline";
	private static final String GUIDELINE_RULES_PARAMETER_NAME = "guideline-rules";

	@SuppressWarnings("WeakerAccess")
	public static final String ASSESSMENT_PARAMETER_NAME = "assessment-filters";

	public static final String FILTER_PARAMETER_NAME = "filter";

	private static final String ADDED_TO_TASK_PARAMETER_NAME = "added-to-task";

	public static final String INCLUDED_PATHS_PARAMETER_NAME = "included-paths";

	public static final String EXCLUDED_PATHS_PARAMETER_NAME = "excluded-paths";

	public static final String ONLY_SPEC_ITEM_FINDINGS_PARAMETER_NAME = "only-spec-item-findings";
	public static final String SPEC_ITEM_QUERY_PARAMETER_NAME = "spec-item-query";

	// null => no filtering
	@QueryParam(REGEX_PARAMETER_NAME)
	@Parameter(description = "The case-insensitive regex filter. Filters findings by this regex. Considered Fields are Message and Location. Matches will be included in the result.")
	private @Nullable Pattern regexFilter;

	/**
	 * Null by default from the constructor, which means no guideline filtering.
	 */
	@QueryParam(GUIDELINE_PARAMETER_NAME)
	@Parameter(description = "The guideline filter. Filters findings showing only findings which are relevant for this guideline.")
	private @Nullable String guidelineFilter;

	/**
	 * The constructor sets this to an empty list rather than null.
	 */
	@QueryParam(GUIDELINE_RULES_PARAMETER_NAME)
	@Parameter(description = "The guideline filter. Filters findings showing only findings which are relevant for this guideline.")
	private @Nullable List<String> guidelineRulesFilter;

	/**
	 * When true, findings matching regexFilter are dropped instead of kept, which reverses the
	 * inclusion described for the regex parameter.
	 */
	@QueryParam(EXCLUDE_REGEX_PARAMETER_NAME)
	@Parameter(description = "Whether regex excludes or includes findings.")
	private boolean excludeRegexFilter;

	@QueryParam(ADDED_TO_TASK_PARAMETER_NAME)
	@Parameter(description = "The added to task filter. Filter findings that already have a task assigned.")
	private boolean filterFindingsAddedToTasks;

	/**
	 * Each entry is a category, a "category/group" pair or a type ID. By default matches are
	 * removed, and invertCategoryGroupTypeFilters turns this into keeping only the matches.
	 */
	@QueryParam(FILTER_PARAMETER_NAME)
	@Parameter(description = "The finding category, group, and type filters. Every string must be either a single category, a combination category/group, or a type ID. If a category or group is given, all matching findings will be filtered out and not included in the result.")
	private @Nullable List<String> categoryGroupTypeFilters;

	@QueryParam(INVERT_CATEGORY_GROUP_TYPE_FILTERS)
	@Parameter(description = "Whether to invert the category, group, type filters, i.e. including the elements given in the filters instead of excluding them.")
	private boolean invertCategoryGroupTypeFilters;

	// null => no filtering
	@QueryParam(ASSESSMENT_PARAMETER_NAME)
	@Parameter(description = "The assessment filter. All mentioned assessment colors will be filtered out and not included in the result.")
	private @Nullable List<ETrafficLightColor> assessmentFilters = Collections.emptyList();

	/**
	 * The query parameter name here is a literal rather than one of the constants. When the
	 * parameter is absent, binding falls back to "excluded", and the constructor sets EXCLUDED for
	 * instances built without request binding.
	 */
	@QueryParam("blacklisted")
	@DefaultValue("excluded")
	@Parameter(description = "Allows to filter findings that have been tolerated and/or marked as false positives.")
	private EBlacklistingOption blacklistingOption;

	/**
	 * Patterns are matched against the finding's uniform path. The empty-list initializer means
	 * nothing is restricted unless the parameter is given.
	 */
	@QueryParam(INCLUDED_PATHS_PARAMETER_NAME)
	@Parameter(description = "If this parameter is given, only findings whose uniform path matches one of the given Ant patterns are returned.")
	private @Nullable List<String> includedPaths = Collections.emptyList();

	@QueryParam(EXCLUDED_PATHS_PARAMETER_NAME)
	@Parameter(description = "If this parameter is given, only findings whose uniform path does not match one of the given Ant patterns are returned.")
	private @Nullable List<String> excludedPaths = Collections.emptyList();

	@QueryParam(ONLY_SPEC_ITEM_FINDINGS_PARAMETER_NAME)
	@Parameter(description = ONLY_SPEC_ITEM_FINDINGS_PARAMETER_DESCRIPTION)
	private boolean onlySpecItemFindings;

	/**
	 * Public constructor needed for deserialization.
	 */
	public BasicFindingsFilterSettings() {
		// The constructor does not touch assessmentFilters, includedPaths or excludedPaths, so
		// they keep their declaration initializers (empty lists), which run before this body.
		regexFilter = null;
		guidelineFilter = null;
		guidelineRulesFilter = Collections.emptyList();
		excludeRegexFilter = false;
		filterFindingsAddedToTasks = false;
		invertCategoryGroupTypeFilters = false;
		categoryGroupTypeFilters = Collections.emptyList();
		blacklistingOption = EBlacklistingOption.EXCLUDED;
		onlySpecItemFindings = false;
	}

	/**
	 * Returns the list of assessment flag filters (to be excluded).
	 */
	public List<ETrafficLightColor> getAssessmentFilters() {
		// Returns the field itself without a copy, so the result is null whenever the field was
		// set to null. By default it is an immutable empty list.
		return assessmentFilters;
	}

	public Pattern getRegexFilter() {
		if (regexFilter == null) {
			return null;
		}
		// A Pattern stored by any path other than setRegexFilter may lack the flag. It is then
		// recompiled once, keeping its other flags and adding CASE_INSENSITIVE, and the field is
		// replaced. For example, flags 0 become 2, so later calls return the stored instance
		// unchanged.
		if ((regexFilter.flags() & Pattern.CASE_INSENSITIVE) == 0) {
			regexFilter = Pattern.compile(regexFilter.pattern(), regexFilter.flags() | Pattern.CASE_INSENSITIVE);
		}
		return regexFilter;
	}

	public void setRegexFilter(String regexFilter) {
		// Compiles immediately, so an invalid expression throws PatternSyntaxException here rather
		// than when findings are filtered.
		this.regexFilter = Pattern.compile(regexFilter, Pattern.CASE_INSENSITIVE);
	}

	public String getGuidelineFilter() {
		return guidelineFilter;
	}

	public List<String> getGuidelineRulesFilter() {
		return guidelineRulesFilter;
	}

	public boolean isFilterFindingsAddedToTasks() {
		return filterFindingsAddedToTasks;
	}

	public List<String> getCategoryGroupTypeFilters() {
		return categoryGroupTypeFilters;
	}

	public void setCategoryGroupTypeFilters(List<String> categoryGroupTypeFilters) {
		// Stores the given list reference without copying it, so later changes to the caller's
		// list show through.
		this.categoryGroupTypeFilters = categoryGroupTypeFilters;
	}

	public boolean isInvertCategoryGroupTypeFilters() {
		return invertCategoryGroupTypeFilters;
	}

	public void setInvertCategoryGroupTypeFilters(boolean invertCategoryGroupTypeFilters) {
		this.invertCategoryGroupTypeFilters = invertCategoryGroupTypeFilters;
	}

	public boolean isExcludeRegexFilter() {
		return excludeRegexFilter;
	}

	public EBlacklistingOption getBlacklistingOption() {
		return blacklistingOption;
	}

	/** Sets how blacklisted (tolerated or false positive) findings are filtered. */
	public void setBlacklistingOption(EBlacklistingOption blacklistingOption) {
		this.blacklistingOption = blacklistingOption;
	}

	public List<String> getIncludedPaths() {
		return includedPaths;
	}

	/**
	 * Stores the reference as given, and null is accepted because the field is nullable.
	 */
	public void setIncludedPaths(List<String> includedPaths) {
		this.includedPaths = includedPaths;
	}

	public List<String> getExcludedPaths() {
		return excludedPaths;
	}

	/**
	 * Stores the reference as given, and null is accepted because the field is nullable.
	 */
	public void setExcludedPaths(List<String> excludedPaths) {
		this.excludedPaths = excludedPaths;
	}

	public boolean isOnlySpecItemFindings() {
		return onlySpecItemFindings;
	}
}
