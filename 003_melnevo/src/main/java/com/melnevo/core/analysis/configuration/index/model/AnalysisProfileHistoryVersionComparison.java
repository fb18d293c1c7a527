package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Representation of the difference between two versions of an
 * analysis profile. Additionally, the json contains the languages
 * and tools present in both version.
 */
public record AnalysisProfileHistoryVersionComparison(
        @JsonProperty AnalysisProfileDifference profileDifference,
        @JsonProperty Set<ELanguage> commonLanguages,
        @JsonProperty Set<EAnalysisTool> commonTools
) {
    /**
     * Annotated accessors keep the JSON keys equal to the component names.
     */
    @JsonProperty
    @Override
    public AnalysisProfileDifference profileDifference() {
        return profileDifference;
    }

    @JsonProperty
    @Override
    public Set<ELanguage> commonLanguages() {
        return commonLanguages;
    }

    @JsonProperty
    @Override
    public Set<EAnalysisTool> commonTools() {
        return commonTools;
    }
}
