package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

/**
 * The difference between two instances of {@link AnalysisProfile} for the
 * different versions.
 *
 * @param languagesAdded               languages that have been added
 * @param languagesRemoved             languages that have been removed
 * @param toolsAdded                   tools that have been added
 * @param toolsRemoved                 tools that have been removed
 * @param qualityIndicatorRenames      details for renaming of the
 *                                     QualityIndicators
 * @param addedQualityIndicators       QualityIndicators that have been added
 * @param removedQualityIndicators     QualityIndicators that have been removed
 * @param qualityIndicatorDifference   the differences detail for each pair of
 *                                     QualityIndicators that has changes
 * @param changesOtherOptions          details of the other options difference
 * @param descriptionDiff              difference in description
 */
public record AnalysisProfileDifference(@JsonProperty("languagesAdded") Set<ELanguage> languagesAdded,
										@JsonProperty("languagesRemoved") Set<ELanguage> languagesRemoved,
										@JsonProperty("toolsAdded") Set<EAnalysisTool> toolsAdded,
										@JsonProperty("toolsRemoved") Set<EAnalysisTool> toolsRemoved,
										@JsonProperty("qualityIndicatorRenames") List<String[]> qualityIndicatorRenames,
										@JsonProperty("addedQualityIndicators") Set<QualityIndicator> addedQualityIndicators,
										@JsonProperty("removedQualityIndicators") Set<QualityIndicator> removedQualityIndicators,
										@JsonProperty("qualityIndicatorDifference") List<QualityIndicatorDifference> qualityIndicatorDifference,
										@JsonProperty("changesOtherOptions") List<String[]> changesOtherOptions,
										@JsonProperty("descriptionDiff") String[] descriptionDiff) {

	/**
	 * Returns true if this is an empty difference object.
	 */
	public boolean isEmpty() {
		// The description counts as unchanged when the diff has at most one entry, or has three
		// entries whose second and third are both null or empty. Operator precedence groups the &&
		// chain before the trailing ||.
		boolean descriptionUnchanged =
			  descriptionDiff.length == 3 && (descriptionDiff[1] == null || descriptionDiff[1].isEmpty()) &&
					(descriptionDiff[2] == null || descriptionDiff[2].isEmpty()) || descriptionDiff.length <= 1;

		// Indicator differences count as empty only if each single entry reports empty; a
		// non-empty list of empty entries still passes.
		return addedQualityIndicators.isEmpty() && changesOtherOptions.isEmpty() && descriptionUnchanged &&
			  languagesAdded.isEmpty() && languagesRemoved.isEmpty() &&
			  qualityIndicatorDifference.stream().allMatch(QualityIndicatorDifference::isEmpty) &&
			  qualityIndicatorRenames.isEmpty() && removedQualityIndicators.isEmpty() && toolsAdded.isEmpty() &&
			  toolsRemoved.isEmpty();
	}
}
