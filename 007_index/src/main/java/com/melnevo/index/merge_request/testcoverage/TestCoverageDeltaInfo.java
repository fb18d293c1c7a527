/*
 * Holds the merge-request coverage result: per-file changes, merge base, partitions and threshold,
 * serialized through Jackson.
 */
package com.melnevo.index.merge_request.testcoverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * lineCoverageThreshold holds the configured percent divided by 100.
 */
public record TestCoverageDeltaInfo(
        @JsonProperty List<LineCoverageChange> lineCoverageChanges,
        @JsonProperty CommitDescriptor mergeBase,
        @JsonProperty boolean hasTestCoveragePartitions,
        @JsonProperty List<String> updatedPartitions,
        @JsonProperty double lineCoverageThreshold

) {
}
