/*
 * Immutable records that Jackson serializes as a test impact answer: a flag for whether testwise
 * coverage exists, the commit it refers to, a list of impacted tests, and an optional savings
 * summary. The nested records hold one entry per test and the aggregate counts and runtimes.
 */
package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * The explicit JSON property names fix the wire format, so renaming a component does not change
 * the JSON keys; savings may be null.
 */
public record TestSuggestions(@JsonProperty("hasTestwiseCoverage") boolean hasTestwiseCoverage, @JsonProperty("commit") CommitDescriptor commit, @JsonProperty("impactedTests") List<ImpactedTest> impactedTests, @JsonProperty("savings") @Nullable TestSuggestionSavings savings) {

    /**
     * Only durationInMs is marked nullable.
     */
    public record ImpactedTest(
            @JsonProperty("rank") Integer rank,
            @JsonProperty("partition") String partition,
            @JsonProperty("uniformPath") UniformPath uniformPath,
            @JsonProperty("durationInMs") @Nullable Long durationInMs,
            @JsonProperty("selectionReason") ETestSelectionReason selectionReason,
            @JsonProperty("numberOfAdditionallyCoveredMethods") int numberOfAdditionallyCoveredMethods) {
    }

    /**
     * Pairs the impacted subset with the full test set in count and in milliseconds of runtime.
     */
    public record TestSuggestionSavings(
            @JsonProperty("impactedTestsCount") int impactedTestsCount,
            @JsonProperty("allTestsCount") int allTestsCount,
            @JsonProperty("impactedTestsRuntimeInMs") long impactedTestsRuntimeInMs,
            @JsonProperty("allTestsTotalRuntimeInMs") long allTestsTotalRuntimeInMs) {
    }
}
