/*
 * Helper functions for comparing two versions of an analysis profile. They split a string edit
 * into a common prefix and the two differing tails, spot a renamed quality indicator by overlap of
 * group names, list changed options between two option maps, name checks and subtract enum sets.
 * None of them holds state; getDifferenceInOptions uses equalStringSets, which uses
 * splitStringListIntoParts.
 */
package com.melnevo.core.analysis.configuration.index.model;

import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AnalysisProfileEditVersionComparisonUtils {

	private static final float RENAME_GROUP_MATCHING_THRESHOLD = 0.8f;

	/** Assumes oldString was changed into newString */
	static String[] getStringChanges(String oldString, String newString) {
		String[] stringDiff = new String[3];
		// A result of -1 (equal strings) or 0 (first characters differ) gives an empty prefix.
		// Example: old "abcX" and new "abcYZ" give 3 and the result {"abc", "X", "YZ"}.
		int endIndex = StringUtils.indexOfDifference(oldString, newString);
		if (endIndex > 0) {
			stringDiff[0] = oldString.substring(0, endIndex);
		} else {
			stringDiff[0] = "";
		}
		// difference returns its second argument's tail from the first differing index, so slot 1
		// holds the old tail and slot 2 the new tail.
		stringDiff[1] = StringUtils.difference(newString, oldString);
		stringDiff[2] = StringUtils.difference(oldString, newString);

		return stringDiff;
	}

	/** Check whether the new indicator was previously present but maybe renamed */
	static Optional<QualityIndicator> oldMatchedRename(QualityIndicator unmatchedNew,
			Set<QualityIndicator> oldUnmatchedIndicators) {
		for (QualityIndicator oldIndicator : oldUnmatchedIndicators) {
			// Threshold used to find the rename is 80%
			Set<String> newGroups = unmatchedNew.getGroups().stream().map(NamedConfigurableObjectBase::getName)
												.collect(Collectors.toSet());
			Set<String> oldGroups = oldIndicator.getGroups().stream().map(NamedConfigurableObjectBase::getName)
												.collect(Collectors.toSet());

			int countMatchingNewGroups = 0;
			for (String newGroup : newGroups) {
				if (oldGroups.contains(newGroup)) {
					countMatchingNewGroups++;
				}
			}

			int countMatchingOldGroups = 0;
			for (String oldGroup : oldGroups) {
				if (newGroups.contains(oldGroup)) {
					countMatchingOldGroups++;
				}
			}

			// Matches if shared group names make up at least the threshold share of either side; 9
			// of the new indicator's 10 groups gives 0.9, a match. An empty group set gives 0/0,
			// which is NaN and never matches.
			if (((double) countMatchingNewGroups / newGroups.size() >= RENAME_GROUP_MATCHING_THRESHOLD)
					|| ((double) countMatchingOldGroups / oldGroups.size() >= RENAME_GROUP_MATCHING_THRESHOLD)) {
				return Optional.of(oldIndicator);
			}
		}
		return Optional.empty();
	}

	private static boolean equalStringSets(Map<String, String> optionsOld, String optionName, String newOptionValue) {

		// Only comma-separated values compare as sets, ignoring order and whitespace, so "a, b"
		// equals "b,a"; the caller ensures the old value is non-null.
		if (newOptionValue.contains(",")) {
			Set<String> oldListParts = splitStringListIntoParts(optionsOld.get(optionName));
			Set<String> newListParts = splitStringListIntoParts(newOptionValue);

			return oldListParts.size() == newListParts.size() && oldListParts.containsAll(newListParts)
					&& newListParts.containsAll(oldListParts);
		}

		return false;
	}

	private static Set<String> splitStringListIntoParts(String text) {
		return Arrays.stream(text.replaceAll("\\s+", "").split(","))
					 .map(s -> {
						 if (s.contains(("\":\""))) {
							 if (s.charAt(s.length() - 1) == '"') // Outer quotes not handled, e.g.
							 // :\"*}}}}\"
							 {
								 // The replacement shortens the string by one, so this cut drops
								 // only the trailing quote: "k":"v" becomes "k":v.
								 return s.replace("\":\"", "\":").substring(0, s.length() - 2);
							 }
							 if (s.charAt(s.length() - 2) == '"' && s.charAt(s.length() - 1) == '}') {
								 // Likewise {"k":"v"} becomes {"k":v} once the brace is re-added.
								 return s.replace("\":\"", "\":").substring(0, s.length() - 3) + "}";
							 }
						 }
						 return s;
					 })
					 .collect(Collectors.toSet());
	}

	public static String transformCheckIdToReadableNames(String checkId, AnalysisGroupDescriptor analysisGroup) {
		ConfigurationItemBase configurationItem = analysisGroup.getConfigurationItem(checkId);
		// Unknown ids and items that are not a FindingDescriptor fall back to the raw id.
		if (configurationItem == null) {
			return checkId;
		}
		if (!(configurationItem instanceof FindingDescriptor indicator)) {
			return checkId;
		}

		return indicator.getReadableName();
	}

	static List<String[]> getDifferenceInOptions(Map<String, String> optionsOld, Map<String, String> optionsNew,
			Set<String> addedOptions) {
		List<String[]> changesOtherOptions = new ArrayList<>();
		// Don't track options that are present in the old version but don't in the new
		if (optionsNew == null) {
			return changesOtherOptions;
		}

		for (Map.Entry<String, String> entry : optionsNew.entrySet()) {
			String optionName = entry.getKey();
			String newOptionValue = entry.getValue();
			// Skips options when there is no old map, the new value is null or empty, or the
			// option is listed as added; results follow optionsNew's order.
			if (optionsOld != null && newOptionValue != null && !newOptionValue.isEmpty() && !addedOptions.contains(
					optionName)) {

				// special cases for when optsOld[optionName] is null
				if (optionsOld.get(optionName) == null && !newOptionValue.equalsIgnoreCase("false") && !newOptionValue
						.equalsIgnoreCase("off")) {
					if (addedOptions.contains(optionName)) {
						changesOtherOptions.add(new String[] { optionName, "", newOptionValue });
					} else if ("true".equalsIgnoreCase(newOptionValue)) {
						changesOtherOptions.add(new String[] { optionName, "false", newOptionValue });
					} else {
						changesOtherOptions.add(new String[] { optionName, "off", newOptionValue });
					}
				} else if (optionsOld.get(optionName) != null && !newOptionValue.replaceAll("\\s+", "")
																				.equalsIgnoreCase(
																						optionsOld.get(optionName)
																								  .replaceAll("\\s+",
																										  ""))
						&& !equalStringSets(optionsOld, optionName, newOptionValue)) {
					// Reached when the values differ after stripping whitespace and ignoring case,
					// and are not the same comma set; each entry is {name, old, new}.
					changesOtherOptions.add(new String[] { optionName, optionsOld.get(optionName), newOptionValue });
				}
			}
		}
		return changesOtherOptions;
	}

	/**
	 * Gets the entries of the first enum set that are not contained in the second one. If the first set is empty, an
	 * empty set is returned.
	 */
	static <T extends Enum<T>> Set<T> getAdditionalEntries(Set<T> set1, Set<T> set2) {
		// EnumSet.copyOf cannot infer the enum type from an empty collection that is not an
		// EnumSet and throws, so empty input is handled first.
		if (set1.isEmpty()) {
			return new HashSet<>();
		}

		Set<T> additionalEntries = EnumSet.copyOf(set1);
		additionalEntries.removeAll(set2);
		return additionalEntries;
	}
}
