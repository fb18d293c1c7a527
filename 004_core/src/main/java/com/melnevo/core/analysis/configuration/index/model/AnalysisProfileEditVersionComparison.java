/*
 * Compares an old and a new version of an analysis profile and returns an
 * AnalysisProfileHistoryVersionComparison, or null if either is missing. Quality indicators are
 * first paired by equal name; the rest are paired through the rename lookup in
 * AnalysisProfileEditVersionComparisonUtils, and whatever stays unpaired is reported as added or
 * removed. Each pair is then compared group by group, and each group is compared check by check.
 * Language, tool, option and description changes are added last. The unmatched indicator sets and
 * the rename list are shared across the helpers and changed in place, so the helpers must run in
 * the order shown.
 */
package com.melnevo.core.analysis.configuration.index.model;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Creates an object representing the changes between two versions of an Analysis Profile. */
public class AnalysisProfileEditVersionComparison {

	/**
	 * Parameters are (old, new), but the private helper takes (new, old), so keep the order
	 * straight when adding calls. The profile-level option comparison passes an empty set as its
	 * third argument; the group-level comparison passes that group's added checks there instead.
	 */
	public static AnalysisProfileHistoryVersionComparison getAnalysisProfileComparison(AnalysisProfile oldProfile,
																					   AnalysisProfile newProfile) {
		if (newProfile == null || oldProfile == null) {
			return null;
		}
		List<String[]> changesOtherOptions = AnalysisProfileEditVersionComparisonUtils
			  .getDifferenceInOptions(oldProfile.getOptions(), newProfile.getOptions(), Set.of());
		return getAnalysisProfileHistoryVersionComparison(newProfile, oldProfile, changesOtherOptions);
	}

	private static AnalysisProfileHistoryVersionComparison getAnalysisProfileHistoryVersionComparison(
		  AnalysisProfile newProfile, AnalysisProfile oldProfile, List<String[]> changesOtherOptions) {
		UnmodifiableList<QualityIndicator> newProfileQualityIndicators = newProfile.getQualityIndicators();
		UnmodifiableList<QualityIndicator> oldProfileQualityIndicators = oldProfile.getQualityIndicators();
		// Example: old indicators {A, B} and new indicators {A, C} give unchanged names {A},
		// unmatched old {B} and unmatched new {C}. If the rename lookup pairs C with B, the
		// renames list gets [B, C] and both unmatched sets end up empty.
		Set<String> oldIndicatorNames =
			  oldProfileQualityIndicators.stream().map(QualityIndicator::getName).collect(Collectors.toSet());
		HashSet<Object> qualityIndicatorsUnchangedName = new HashSet<>();
		for (QualityIndicator newIndicator : newProfileQualityIndicators) {
			if (oldIndicatorNames.contains(newIndicator.getName())) {
				qualityIndicatorsUnchangedName.add(newIndicator.getName());
			}
		}
		// Later steps remove entries from these two sets in place. Whatever is left in them is
		// reported as added or removed indicators, so they must be built fresh here and must not
		// be shared.
		Set<QualityIndicator> unmatchedOldQualityIndicators = oldProfileQualityIndicators.stream()
			  .filter(qualityIndicator -> !qualityIndicatorsUnchangedName.contains(qualityIndicator.getName()))
			  .collect(Collectors.toSet());
		Set<QualityIndicator> unmatchedNewQualityIndicators = newProfileQualityIndicators.stream()
			  .filter(qualityIndicator -> !qualityIndicatorsUnchangedName.contains(qualityIndicator.getName()))
			  .collect(Collectors.toSet());

		// Filled as a side effect of the next call with [oldName, newName] pairs.
		List<String[]> qualityIndicatorRenames = new ArrayList<>();
		List<QualityIndicatorDifference> qualityIndicatorDifferences = getProfileQualityIndicatorDifferences(
			  newProfile, oldProfileQualityIndicators, unmatchedOldQualityIndicators, unmatchedNewQualityIndicators,
			  qualityIndicatorRenames);
		return completeAnalysisProfileHistoryVersionComparison(newProfile, oldProfile, changesOtherOptions,
			  unmatchedOldQualityIndicators, unmatchedNewQualityIndicators, qualityIndicatorRenames,
			  qualityIndicatorDifferences);
	}


	/**
	 * Tries to pair each unmatched new indicator with an unmatched old one. A matched old
	 * indicator is removed from the candidate set right away, so two new indicators cannot claim
	 * the same old one. The outcome therefore depends on the set's iteration order when several
	 * candidates fit. Returns the per-pair differences and leaves the mutated sets to the caller.
	 */
	private static List<QualityIndicatorDifference> getProfileQualityIndicatorDifferences(AnalysisProfile newProfile,
																						  UnmodifiableList<QualityIndicator> oldProfileQualityIndicators,
																						  Set<QualityIndicator> unmatchedOldQualityIndicators,
																						  Set<QualityIndicator> unmatchedNewQualityIndicators,
																						  List<String[]> qualityIndicatorRenames) {
		Set<QualityIndicator> matchedNew = new HashSet<>();
		Map<String, String> matchNewIndicatorToOldName = new HashMap<>();
		for (QualityIndicator unmatchedNew : unmatchedNewQualityIndicators) {
			Optional<QualityIndicator> match =
				  AnalysisProfileEditVersionComparisonUtils.oldMatchedRename(unmatchedNew, unmatchedOldQualityIndicators);
			if (match.isPresent()) {
				qualityIndicatorRenames.add(new String[]{match.get().getName(), unmatchedNew.getName()});
				matchNewIndicatorToOldName.put(unmatchedNew.getName(), match.get().getName());
				unmatchedOldQualityIndicators.remove(match.get());
				matchedNew.add(unmatchedNew);
			}
		}
		// Matched new indicators are removed only after the loop, because removing them from the
		// set during the for-each would throw ConcurrentModificationException.
		unmatchedNewQualityIndicators.removeAll(matchedNew);
		return getQualityIndicatorDifferences(newProfile, oldProfileQualityIndicators, unmatchedNewQualityIndicators,
			  matchNewIndicatorToOldName);
	}

	private static AnalysisProfileHistoryVersionComparison completeAnalysisProfileHistoryVersionComparison(
		  AnalysisProfile newProfile, AnalysisProfile oldProfile, List<String[]> changesOtherOptions,
		  Set<QualityIndicator> unmatchedOldQualityIndicators, Set<QualityIndicator> unmatchedNewQualityIndicators,
		  List<String[]> qualityIndicatorRenames, List<QualityIndicatorDifference> qualityIndicatorDifferences) {

		// Added entries are those in the new version but not the old; removed entries are the
		// reverse, computed by swapping the arguments.
		Set<ELanguage> languagesAdded = AnalysisProfileEditVersionComparisonUtils.getAdditionalEntries(newProfile
			  .getLanguages(), oldProfile.getLanguages());
		Set<ELanguage> languagesRemoved = AnalysisProfileEditVersionComparisonUtils.getAdditionalEntries(oldProfile
			  .getLanguages(), newProfile.getLanguages());

		Set<EAnalysisTool> toolsAdded =
			  AnalysisProfileEditVersionComparisonUtils.getAdditionalEntries(newProfile.getTools(), oldProfile.getTools());
		Set<EAnalysisTool> toolsRemoved =
			  AnalysisProfileEditVersionComparisonUtils.getAdditionalEntries(oldProfile.getTools(), newProfile.getTools());

		// After rename matching, the unmatched sets hold only indicators that have neither a
		// same-named nor a renamed partner. New ones are passed as added and old ones as removed.
		AnalysisProfileDifference analysisProfileDifference =
			  new AnalysisProfileDifference(languagesAdded, languagesRemoved, toolsAdded, toolsRemoved,
					qualityIndicatorRenames, unmatchedNewQualityIndicators, unmatchedOldQualityIndicators,
					qualityIndicatorDifferences, changesOtherOptions,
					AnalysisProfileEditVersionComparisonUtils.getStringChanges(oldProfile.getDescription(),
						  newProfile.getDescription()));
		// Called with the new languages and the added languages, which leaves the languages that
		// both versions share; the same is done for tools.
		Set<ELanguage> commonLanguages = AnalysisProfileEditVersionComparisonUtils.getAdditionalEntries(newProfile
			  .getLanguages(), languagesAdded);
		Set<EAnalysisTool> commonTools =
			  AnalysisProfileEditVersionComparisonUtils.getAdditionalEntries(newProfile.getTools(), toolsAdded);
		return new AnalysisProfileHistoryVersionComparison(analysisProfileDifference, commonLanguages, commonTools);
	}

	private static List<QualityIndicatorDifference> getQualityIndicatorDifferences(AnalysisProfile newProfile,
																				   UnmodifiableList<QualityIndicator>
																						 oldProfileQualityIndicators,
																				   Set<QualityIndicator>
																						 unmatchedNewQualityIndicators,
																				   Map<String, String> matchNewIndicatorToOldName) {
		List<QualityIndicatorDifference> qualityIndicatorDifferences = new ArrayList<>();
		computeQualityIndicatorsDifferences(newProfile, oldProfileQualityIndicators, unmatchedNewQualityIndicators,
			  matchNewIndicatorToOldName, qualityIndicatorDifferences);
		return qualityIndicatorDifferences;
	}

	/**
	 * Indicators still unmatched are new and are already reported as added, so they are skipped.
	 * Every other new indicator is paired with its old counterpart, found either by the same name
	 * or by its recorded rename.
	 */
	private static void computeQualityIndicatorsDifferences(AnalysisProfile newProfile,
															 UnmodifiableList<QualityIndicator> oldProfileQualityIndicators,
															 Set<QualityIndicator> unmatchedNewQualityIndicators,
															 Map<String, String> matchNewIndicatorToOldName,
															 List<QualityIndicatorDifference> qualityIndicatorDifferences) {
		for (QualityIndicator newIndicator : newProfile.getQualityIndicators()) {
			if (unmatchedNewQualityIndicators.contains(newIndicator)) {
				continue;
			}
			Optional<QualityIndicator> oldIndicatorOptional =
				  getMatchingOldQualityIndicator(newIndicator, oldProfileQualityIndicators, matchNewIndicatorToOldName);
			if (oldIndicatorOptional.isEmpty()) {
				continue;
			}

			QualityIndicator oldIndicator = oldIndicatorOptional.get();
			computeQualityIndicatorDifference(qualityIndicatorDifferences, newIndicator, oldIndicator);
		}
	}

	private static void computeQualityIndicatorDifference(List<QualityIndicatorDifference> qualityIndicatorDifferences,
														   QualityIndicator newIndicator, QualityIndicator oldIndicator) {
		// Analysis groups are compared only by name. A group that keeps its name but changes its
		// checks shows up as a group difference, not as a removal plus an addition.
		List<String[]> optionDiff = AnalysisProfileEditVersionComparisonUtils
			  .getDifferenceInOptions(oldIndicator.getOptions(), newIndicator.getOptions(), Set.of());

		Set<String> oldAnalysisGroups = oldIndicator.getGroups().stream().map(AnalysisGroup::getName)
			  .collect(Collectors.toSet());
		List<AnalysisGroup> addedAnalysisGroups = newIndicator.getGroups().stream()
			  .filter(analysisGroup -> !oldAnalysisGroups.contains(analysisGroup.getName())).toList();
		Set<String> addedAnalysisGroupsNames =
			  addedAnalysisGroups.stream().map(AnalysisGroup::getName).collect(Collectors.toSet());
		Set<String> newAnalysisGroups = newIndicator.getGroups().stream().map(AnalysisGroup::getName)
			  .collect(Collectors.toSet());
		List<AnalysisGroup> removedAnalysisGroups = oldIndicator.getGroups().stream()
			  .filter(analysisGroup -> !newAnalysisGroups.contains(analysisGroup.getName())).toList();
		// Collectors.toMap throws IllegalStateException if the old indicator holds two groups with
		// the same name.
		Map<String, AnalysisGroup> oldAnalysisGroupsMap =
			  oldIndicator.getGroups().stream().collect(Collectors.toMap(AnalysisGroup::getName, group -> group));
		List<AnalysisGroupDifference> analysisGroupDifferences =
			  getAnalysisGroupDifferences(oldAnalysisGroupsMap, newIndicator, addedAnalysisGroupsNames);

		// oldName stays null unless the pair was matched through a rename, so a non-null value
		// marks a renamed indicator.
		String oldName = null;
		if (!oldIndicator.getName().equals(newIndicator.getName())) {
			oldName = oldIndicator.getName();
		}

		// Pairs with no rename and no group or option change are dropped, so the list holds only
		// indicators that really changed.
		if (oldName == null && addedAnalysisGroups.isEmpty() && removedAnalysisGroups.isEmpty() &&
			  analysisGroupDifferences.isEmpty() && optionDiff.isEmpty()) {
			return;
		}

		qualityIndicatorDifferences.add(new QualityIndicatorDifference(newIndicator.getName(), oldName,
				addedAnalysisGroups, removedAnalysisGroups, analysisGroupDifferences, optionDiff));
	}

	/**
	 * Compares only groups present in both indicators. Groups in the added set are skipped, and
	 * the null check also skips any group that has no old counterpart.
	 */
	private static List<AnalysisGroupDifference> getAnalysisGroupDifferences(Map<String, AnalysisGroup> allOldAnalysisGroups,
																			  QualityIndicator newIndicator,
																			  Set<String> addedAnalysisGroupsNames) {
		List<AnalysisGroupDifference> analysisGroupDifferences = new ArrayList<>();
		for (AnalysisGroup newAnalysisGroup : newIndicator.getGroups()) {
			if (addedAnalysisGroupsNames.contains(newAnalysisGroup.getName())) {
				continue;
			}
			AnalysisGroup oldAnalysisGroup = allOldAnalysisGroups.get(newAnalysisGroup.getName());
			if (oldAnalysisGroup == null) {
				continue;
			}
			Set<String> newChecks = newAnalysisGroup.getOptionNames();
			Set<String> oldChecks = oldAnalysisGroup.getOptionNames();
			// A check counts as added or removed only if it has a non-empty value on its own side.
			// Example: old options {x: "1"} and new options {x: "2", y: "on", z: ""} give added
			// {y}, while z is ignored because its value is empty. The change of x from "1" to "2"
			// is left to the option comparison below.
			Set<String> addedChecks = newChecks.stream()
				  .filter(check -> !oldChecks.contains(check) && newAnalysisGroup.getOptionValue(check) != null &&
						!newAnalysisGroup.getOptionValue(check).isEmpty()).collect(Collectors.toSet());
			Set<String> removedChecks = oldChecks.stream()
				  .filter(check -> !newChecks.contains(check) && oldAnalysisGroup.getOptionValue(check) != null &&
						!oldAnalysisGroup.getOptionValue(check).isEmpty()).collect(Collectors.toSet());

			List<String[]> difference = AnalysisProfileEditVersionComparisonUtils
				  .getDifferenceInOptions(allOldAnalysisGroups.get(newAnalysisGroup.getName()).getOptions(),
						newAnalysisGroup.getOptions(), addedChecks);
			// Groups whose checks and options are unchanged produce no entry.
			if (addedChecks.isEmpty() && removedChecks.isEmpty() && difference.isEmpty()) {
				continue;
			}

			analysisGroupDifferences.add(createNewAnalysisGroupDifference(newAnalysisGroup.getName(), addedChecks,
				  removedChecks, difference, newAnalysisGroup.getOptions(), oldAnalysisGroup.getOptions()));
		}
		return analysisGroupDifferences;
	}

	private static AnalysisGroupDifference createNewAnalysisGroupDifference(String analysisGroupName,
																			 Set<String> addedChecks,
																			 Set<String> removedChecks,
																			 List<String[]> difference,
																			 Map<String, String> newAnalysisGroupOptions,
																			 Map<String, String> oldAnalysisGroupOptions) {
		// Each added or removed check becomes a [checkId, value] pair, taking the value from the
		// new or old options respectively. The non-empty filter on removed checks matches the rule
		// already applied when they were selected.
		List<String[]> transformedAddedChecks = addedChecks.stream()
			  .map(checkId -> new String[]{checkId, newAnalysisGroupOptions.get(checkId)}).toList();
		List<String[]> transformedRemovedChecks = removedChecks.stream()
			  .map(checkId -> new String[]{checkId, oldAnalysisGroupOptions.get(checkId)}).filter(array -> array[1] != null && !array[1].isEmpty()).toList();
		// Keeps the first three elements of each option difference entry, so every entry must have
		// at least three elements, or ArrayIndexOutOfBoundsException is thrown.
		List<String[]> changedCheckOption = difference.stream().map(array -> new String[]{array[0], array[1], array[2]})
			  .toList();
		return new AnalysisGroupDifference(analysisGroupName, transformedAddedChecks, transformedRemovedChecks,
			  changedCheckOption);
	}

	/**
	 * Returns the first old indicator, in list order, whose name equals the new name or the old
	 * name recorded for it by the rename step. If no rename was recorded, the map lookup returns
	 * null and only the same-name test can match.
	 */
	private static Optional<QualityIndicator> getMatchingOldQualityIndicator(QualityIndicator newIndicator,
																			  List<QualityIndicator> oldQualityIndicators,
																			  Map<String, String> nameMatching) {
		return oldQualityIndicators.stream().filter(
			  qualityIndicator -> qualityIndicator.getName().equals(newIndicator.getName()) ||
					qualityIndicator.getName().equals(nameMatching.get(newIndicator.getName()))).findFirst();
	}
}
