package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Represents the difference between two instances of a {@link AnalysisGroup}.
 * Quality indicator dependent changes are not part of this class.
 */
public record AnalysisGroupDifference(
        @JsonProperty String name,
        @JsonProperty List<String[]> addedChecks,
        @JsonProperty List<String[]> removedChecks,
        @JsonProperty List<String[]> changedCheckOption) {

    /** Returns true if there are no differences between two groups. */
    public boolean isEmpty() {
        // Compares list sizes only, so any of the three lists being null throws; the name is not
        // part of the check.
        return addedChecks.isEmpty()
                && removedChecks.isEmpty()
                && changedCheckOption.isEmpty();
    }

    /**
     * Each accessor repeats the annotation so Jackson serializes through the accessor and keeps
     * the field names as JSON keys.
     */
    @JsonProperty
    @Override
    public String name() {
        return name;
    }

    @JsonProperty
    @Override
    public List<String[]> addedChecks() {
        return addedChecks;
    }

    @JsonProperty
    @Override
    public List<String[]> removedChecks() {
        return removedChecks;
    }

    @JsonProperty
    @Override
    public List<String[]> changedCheckOption() {
        return changedCheckOption;
    }
}
