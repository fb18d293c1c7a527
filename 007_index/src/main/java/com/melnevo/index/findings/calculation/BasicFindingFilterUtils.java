package com.melnevo.index.findings.calculation;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Reusable filter utils for Melnevo findings.
 */
public class BasicFindingFilterUtils {
	/**
	 * The marker that indicates markdown inline code block start and end.
	 */
	private static final String INLINE_CODE_MARKDOWN_MARKER = "`";

	/** See {@link #filterFindings(List, BasicFindingsFilterSettings, Map, boolean)}. */
	public static ExtendedFindingsWithCount filterFindings(
			List<ExtendedTrackedFinding> findings, BasicFindingsFilterSettings filterSettings,
			ProjectStorageSystem projectStorageSystem, boolean applyCategoryFilter
	) throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex =
				projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null);

		Map<String, FindingTypeDescription> findingTypeDescriptions =
				findingsSchemaIndex.getFindingTypeDescriptionsAsMap();

		return filterFindings(findings, filterSettings, findingTypeDescriptions, applyCategoryFilter);
	}

	/**
	 * Filters a list of tracked findings according to the given {@link BasicFindingsFilterSettings}.
	 *
	 * @param findings        The list of findings to filter.
	 * @param filterSettings  The {@link BasicFindingsFilterSettings} according to which to filter the findings
	 * @param applyCategoryFilter Whether to apply the category filter
	 *
	 */
	public static ExtendedFindingsWithCount filterFindings(
			List<ExtendedTrackedFinding> findings, BasicFindingsFilterSettings filterSettings,
			Map<String, FindingTypeDescription> findingTypeDescriptions, boolean applyCategoryFilter
	) {
		List<ExtendedTrackedFinding> filteredFindings = findings;
		// The category filter runs first, and only when requested. The remaining steps always
		// apply in this order, and the blacklist filter produces the counted result.
		if (applyCategoryFilter) {
			filteredFindings = filterByCategoriesGroupsTypes(filteredFindings, filterSettings);
		}
		filteredFindings = filterByAssessment(filteredFindings, filterSettings);
		filteredFindings = filterByIncludedAndExcludedPaths(filteredFindings, filterSettings);
		filteredFindings = filterByRegex(filteredFindings, filterSettings, findingTypeDescriptions);
		filteredFindings = filterByGuideline(filteredFindings, filterSettings);
		filteredFindings = filterTaskRelatedFindings(filteredFindings, filterSettings);
		FindingsBlacklistFilter findingsBlacklistFilter =
				new FindingsBlacklistFilter(filterSettings.getBlacklistingOption());
		return findingsBlacklistFilter.applyBlacklistFilter(filteredFindings);
	}

	/**
	 * Removes all findings that have a category name of any of the given filters or have its group or type id equal to
	 * any of the given filters.
	 */
	@VisibleForTesting
	static List<ExtendedTrackedFinding> filterByCategoriesGroupsTypes(
			Collection<ExtendedTrackedFinding> findings, BasicFindingsFilterSettings filterSettings
	) {
		List<String> filters = filterSettings.getCategoryGroupTypeFilters();
		boolean invertFilters = filterSettings.isInvertCategoryGroupTypeFilters();
		// With no filters, inverted mode returns nothing and normal mode returns everything.
		// Either way the result is a new mutable list.
		if (filters == null || filters.isEmpty()) {
			if (invertFilters) {
				return new ArrayList<>();
			} else {
				return new ArrayList<>(findings);
			}
		}
		ArrayList<ExtendedTrackedFinding> result = new ArrayList<>();
		for (ExtendedTrackedFinding finding : findings) {
			boolean excluded = false;
			for (String filter : filters) {
				if (isFilteredOut(filter, finding)) {
					excluded = true;
					break;
				}
			}
			// In normal mode findings that match no filter are kept. With inversion, only findings
			// that match a filter are kept.
			if (excluded == invertFilters) {
				result.add(finding);
			}
		}
		return result;
	}

	/**
	 * Removes all findings with a listed assessment.
	 */
	private static List<ExtendedTrackedFinding> filterByAssessment(
			List<ExtendedTrackedFinding> findings, BasicFindingsFilterSettings filterSettings
	) {
		List<ETrafficLightColor> assessmentFilters = filterSettings.getAssessmentFilters();
		if (assessmentFilters != null && !assessmentFilters.isEmpty()) {
			List<ExtendedTrackedFinding> filteredFindings = new ArrayList<>();
			for (ExtendedTrackedFinding finding : findings) {
				// Assessments listed in the filter are removed. A null or empty filter list leaves
				// the input unchanged and returns the same list instance.
				if (!assessmentFilters.contains(finding.getAssessment())) {
					filteredFindings.add(finding);
				}
			}
			return filteredFindings;
		}
		return findings;
	}

	/**
	 * Filters all findings for that do not share a file name with the path definitions (both inclusion and exclusion
	 * definitions are applied) in the current {@link BasicFindingsFilterSettings}.
	 */
	@VisibleForTesting
	static List<ExtendedTrackedFinding> filterByIncludedAndExcludedPaths(
			Collection<ExtendedTrackedFinding> findings, BasicFindingsFilterSettings filterSettings
	) {
		// Null path lists are treated as empty. The pattern support is constructed with true as
		// its first flag.
		IncludeExcludeAntPatternSupport includeExcludePattern = new IncludeExcludeAntPatternSupport(
				true, CollectionUtils.emptyIfNull(filterSettings.getIncludedPaths()),
				CollectionUtils.emptyIfNull(filterSettings.getExcludedPaths())
		);
		// toList() returns an unmodifiable list.
		return findings.stream().filter(
				finding -> includeExcludePattern.isIncluded(finding.getLocation().getUniformPath())).toList();
	}

	/**
	 * Filters all findings that include or exclude the regex in any of the texts: the finding message, the file name,
	 * the category, group, type, tool and all properties as keys or String values.
	 */
	@VisibleForTesting
	static List<ExtendedTrackedFinding> filterByRegex(
			List<ExtendedTrackedFinding> findings, BasicFindingsFilterSettings filterSettings,
			Map<String, FindingTypeDescription> findingTypeDescriptionByTypeId
	) {
		return filterByRegex(
				findings, filterSettings.getRegexFilter(), filterSettings.isExcludeRegexFilter(),
				findingTypeDescriptionByTypeId
		);
	}

	private static List<ExtendedTrackedFinding> filterByGuideline(
			List<ExtendedTrackedFinding> findings, BasicFindingsFilterSettings filterSettings
	) {
		String guidelineFilter = filterSettings.getGuidelineFilter();
		if (StringUtils.isEmpty(guidelineFilter)) {
			return findings;
		}
		return CollectionUtils.filter(findings, finding -> {
			SetMap<String, String> guidelineMapping = finding.getGuidelineMapping();
			// A finding is kept only if it maps to the selected guideline and shares at least one
			// rule with the rules filter.
			return guidelineMapping.containsCollection(guidelineFilter) && !CollectionUtils.intersectionSet(
					filterSettings.getGuidelineRulesFilter(), guidelineMapping.getCollection(guidelineFilter)
			).isEmpty();
		});
	}

	/**
	 * Checks whether any of the filterBy, type, or group or category name of the finding are equal to the filter
	 */
	private static boolean isFilteredOut(String filter, TrackedFinding finding) {
		// Matching is exact and case-sensitive against the category name, the qualified group name
		// and the type id.
		return finding.getCategoryName().equals(filter) || finding.getQualifiedGroupName().equals(filter) || finding.getTypeId().equals(filter);
	}

	/**
	 * Filters all findings by the given include/exclude regex. Calls
	 * {@link #getTextsToMatchRegex(TrackedFinding, FindingTypeDescription)} to determine all texts that are searched in for the given
	 * pattern.
	 */
	private static List<ExtendedTrackedFinding> filterByRegex(
			List<ExtendedTrackedFinding> findings, Pattern regex, boolean excludeMatches,
			Map<String, FindingTypeDescription> findingTypeDescriptionByTypeId
	) {
		if (regex == null) {
			return findings;
		}
		return CollectionUtils.filter(findings, finding -> {
			FindingTypeDescription findingTypeDescription = findingTypeDescriptionByTypeId.get(finding.getTypeId());
			// Every finding's type id must have a description whenever a regex filter is set. A
			// missing description fails the assertion.
			CCSMAssert.isNotNull(findingTypeDescription, "No finding type description for " + finding.getTypeId());
			// If excludeMatches is true, matching findings are dropped. If it is false, only
			// matching findings are kept.
			return excludeMatches != isIncluded(finding, regex, findingTypeDescription);
		});
	}

	/**
	 * Returns whether the given pattern has a match in any of the texts returned by {@link #getTextsToMatchRegex(TrackedFinding,
	 * FindingTypeDescription)}.
	 */
	private static boolean isIncluded(
			TrackedFinding finding, Pattern pattern, FindingTypeDescription findingTypeDescription
	) {
		List<String> textsToMatch = getTextsToMatchRegex(finding, findingTypeDescription);

		for (String textToMatch : textsToMatch) {
			// we require a partial match anywhere in the given texts
			if (pattern.matcher(textToMatch).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns all texts in which the regex of a {@link BasicFindingsFilterSettings} is searched: the finding message, the
	 * file name, the category, group, type, tool and all properties as keys or String values. The methods unescape
	 * possible escape sequences from the message and removes any markdown code block markers.
	 */
	private static List<String> getTextsToMatchRegex(TrackedFinding finding, FindingTypeDescription findingTypeDescription
	) {
		List<String> textsToMatch = new ArrayList<>();
		String messageInMarkdown = finding.getMessage();
		// Backticks are stripped and escapes are undone so that the regex sees the plain message
		// text, not its markdown.
		String message = messageInMarkdown.replace(INLINE_CODE_MARKDOWN_MARKER, "");
		message = MarkupUtils.unescapeMarkdownRelevantSymbols(message);
		textsToMatch.add(message);
		textsToMatch.add(finding.getLocationString());
		textsToMatch.add(finding.getCategoryName());
		textsToMatch.add(finding.getGroupName());
		textsToMatch.add(findingTypeDescription.getName());
		textsToMatch.add(findingTypeDescription.getTool().getReadableName());
		for (Map.Entry<String, Object> entry : finding.getProperties().entrySet()) {
			textsToMatch.add(entry.getKey());
			// Only property values that are Strings are searched. Property keys are always
			// searched.
			if (entry.getValue() instanceof String) {
				textsToMatch.add((String) entry.getValue());
			}
		}
		return textsToMatch;
	}

	private static List<ExtendedTrackedFinding> filterTaskRelatedFindings(
			List<ExtendedTrackedFinding> findings, BasicFindingsFilterSettings filterSettings
	) {
		if (!filterSettings.isFilterFindingsAddedToTasks()) {
			return findings;
		}
		// Only findings attached to no task remain.
		return CollectionUtils.filter(findings, finding -> finding.getNumberOfTasks() == 0);
	}

}
