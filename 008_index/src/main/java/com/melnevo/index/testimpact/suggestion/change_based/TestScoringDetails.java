/*
 * Holds the ranking result for one test implementation: its rank, its score, a map of explanation
 * weights and two maps of durations in milliseconds. A null map passed in becomes an empty map, so
 * every getter returns a non-null map. withRank produces a re-ranked copy that keeps all other
 * values.
 */
package com.melnevo.index.testimpact.suggestion.change_based;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Rank and score of a test in JSON format.
 */
@IndexValueClass
public class TestScoringDetails implements Serializable {
    /**
     * This is the Java serialization version tag.
     */
    private static final long serialVersionUID = -1L;

    /** The id of the test implementation e.g., test method, parameterized test id, etc.. */
    @JsonProperty("testImplementation")
    private final UniformPath testImplementation;

    /** Rank of this test. */
    @JsonProperty("rank")
    private final int rank;

    /** Score of this test. */
    @JsonProperty("score")
    private final double score;

    /** Explanation of the match, keyed by human-readable explanations. */
    @JsonProperty("matchExplanation")
    private final Map<String, Double> matchExplanation;

    /** Map that maps the total partition duration of each partition. */
    @JsonProperty("totalPartitionDurationInMs")
    private final Map<String, Long> totalPartitionDurationInMs;

    /** Total suite durations in milliseconds until after this test. */
    @JsonProperty("totalSuiteDurationInMillisAfter")
    private final Map<String, Long> totalSuiteDurationInMsUntilAfter;

    /**
     * The suite duration field is named differently from its JSON key
     * "totalSuiteDurationInMillisAfter". The annotations fix the key, so the field can be renamed
     * without changing the JSON format.
     */
    @JsonCreator
    public TestScoringDetails(@JsonProperty("testImplementation") UniformPath testImplementation,
                              @JsonProperty("rank") int rank,
                              @JsonProperty("score") double score,
                              @JsonProperty("matchExplanation") @Nullable Map<String, Double> matchExplanation,
                              @JsonProperty("totalPartitionDurationInMs") @Nullable Map<String, Long> totalPartitionDurationInMs,
                              @JsonProperty("totalSuiteDurationInMillisAfter") @Nullable Map<String, Long> totalSuiteDurationInMsUntilAfter) {
        this.testImplementation = testImplementation;
        this.rank = rank;
        this.score = score;
        // Map.of() stands in for an absent map, so callers can iterate without null checks. That
        // empty map is immutable.
        this.matchExplanation = Objects.requireNonNullElse(matchExplanation, Map.of());
        this.totalPartitionDurationInMs = Objects.requireNonNullElse(totalPartitionDurationInMs, Map.of());
        this.totalSuiteDurationInMsUntilAfter = Objects.requireNonNullElse(totalSuiteDurationInMsUntilAfter, Map.of());
    }

    public TestScoringDetails(UniformPath testImplementation, int rank, double score,
                              @Nullable Map<String, Double> matchExplanation) {
        // Both duration maps start empty, so getMaxTotalPartitionDurationInMs returns 0 for
        // details built this way.
        this(testImplementation, rank, score, matchExplanation, Map.of(), Map.of());
    }

    public UniformPath getTestImplementation() {
        return testImplementation;
    }

    /**
     * The name is the string form of the test implementation path.
     */
    public String getName() {
        return testImplementation.toString();
    }

    public int getRank() {
        return rank;
    }

    public double getScore() {
        return score;
    }

    public Map<String, Double> getMatchExplanation() {
        return matchExplanation;
    }

    public Map<String, Long> getTotalPartitionDurationInMs() {
        return totalPartitionDurationInMs;
    }

    /**
     * Returns the largest partition duration. For example, {"a": 1200, "b": 3500} gives 3500, and
     * an empty map gives 0.
     */
    public long getMaxTotalPartitionDurationInMs() {
        return totalPartitionDurationInMs.values().stream().max(Long::compare).orElse(0L);
    }

    /**
     * Copies every value except the rank, and the copy shares the same map instances.
     */
    public TestScoringDetails withRank(int rank) {
        return new TestScoringDetails(testImplementation, rank, score, matchExplanation,
                totalPartitionDurationInMs, totalSuiteDurationInMsUntilAfter);
    }
}
