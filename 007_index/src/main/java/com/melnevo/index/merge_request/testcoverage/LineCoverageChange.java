/*
 * Holds one changed file's coverage result for a merge request, serialized field by field through
 * Jackson.
 */
package com.melnevo.index.merge_request.testcoverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * originPath may be null; aboveThreshold holds when coverageOfChanges reaches the configured
 * threshold.
 */
public record LineCoverageChange(
        @JsonProperty String uniformPath,
        @JsonProperty @Nullable String originPath,
        @JsonProperty double coverageOfChanges,
        @JsonProperty int numberOfAddedOrChangedCoverableLines,
        @JsonProperty int numberOfAddedOrChangedCoveredLines,
        @JsonProperty boolean aboveThreshold
) {
}
