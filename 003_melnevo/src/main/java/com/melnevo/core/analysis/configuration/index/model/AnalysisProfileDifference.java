/*
 * Records how one analysis profile differs from another: language and tool sets added or removed,
 * quality indicator renames, additions and removals, per-indicator differences, other option
 * changes and a description diff. isEmpty combines every component into a single answer for
 * whether the two profiles differ at all.
 */
package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

/**
 * Represents the difference between two instances of a {@link AnalysisProfile}.
 */
public record AnalysisProfileDifference(
        @JsonProperty Set<ELanguage> languagesAdded,
        @JsonProperty Set<ELanguage> languagesRemoved,
        @JsonProperty Set<EAnalysisTool> toolsAdded,
        @JsonProperty Set<EAnalysisTool> toolsRemoved,
        @JsonProperty List<String[]> qualityIndicatorRenames,
        @JsonProperty Set<QualityIndicator> addedQualityIndicators,
        @JsonProperty Set<QualityIndicator> removedQualityIndicators,
        @JsonProperty List<QualityIndicatorDifference> qualityIndicatorDifference,
        @JsonProperty List<String[]> changesOtherOptions,
        @JsonProperty String[] descriptionDiff) {

    /** Returns true if there are no differences between two profiles. */
    public boolean isEmpty() {
        // With && binding tighter than ||, a diff of length 0 or 1 counts as unchanged, as does a
        // length-3 diff whose entries 1 and 2 are both null or empty. For example, {"d", "", null}
        // is unchanged, while {"d", "old", "new"} or any length-2 array counts as changed.
        boolean descriptionUnchanged =
				descriptionDiff.length <= 1 || descriptionDiff.length == 3 && (descriptionDiff[1] == null || descriptionDiff[1].isEmpty()) && (descriptionDiff[2] == null || descriptionDiff[2].isEmpty());

        // Every component must be non-null or this throws. Nested indicator differences pass only
        // if each reports empty, and an empty list passes because allMatch is true on an empty
        // stream.
        return addedQualityIndicators.isEmpty()
                && changesOtherOptions.isEmpty()
                && descriptionUnchanged
                && languagesAdded.isEmpty()
                && languagesRemoved.isEmpty()
                && qualityIndicatorDifference.stream().allMatch(QualityIndicatorDifference::isEmpty)
                && qualityIndicatorRenames.isEmpty()
                && removedQualityIndicators.isEmpty()
                && toolsAdded.isEmpty()
                && toolsRemoved.isEmpty();
    }

    /**
     * The accessors hand back the stored references, so a caller that changes a returned set or
     * list also changes what isEmpty checks.
     */
    @JsonProperty
    @Override
    public Set<ELanguage> languagesAdded() {
        return languagesAdded;
    }

    @JsonProperty
    @Override
    public Set<ELanguage> languagesRemoved() {
        return languagesRemoved;
    }

    @JsonProperty
    @Override
    public Set<EAnalysisTool> toolsAdded() {
        return toolsAdded;
    }

    @JsonProperty
    @Override
    public Set<EAnalysisTool> toolsRemoved() {
        return toolsRemoved;
    }

    @JsonProperty
    @Override
    public List<String[]> qualityIndicatorRenames() {
        return qualityIndicatorRenames;
    }

    @JsonProperty
    @Override
    public Set<QualityIndicator> addedQualityIndicators() {
        return addedQualityIndicators;
    }

    @JsonProperty
    @Override
    public Set<QualityIndicator> removedQualityIndicators() {
        return removedQualityIndicators;
    }

    @JsonProperty
    @Override
    public List<QualityIndicatorDifference> qualityIndicatorDifference() {
        return qualityIndicatorDifference;
    }

    @JsonProperty
    @Override
    public List<String[]> changesOtherOptions() {
        return changesOtherOptions;
    }

    /**
     * The array itself is returned, so editing its entries can flip the description check in
     * isEmpty.
     */
    @JsonProperty
    @Override
    public String[] descriptionDiff() {
        return descriptionDiff;
    }
}
