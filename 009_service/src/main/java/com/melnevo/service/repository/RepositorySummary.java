/*
 * Immutable, Jackson and Java serializable holder of two timestamps, the oldest and the newest
 * commit of a repository. Subclasses such as RepositoryActivitySummary reuse its protected
 * property names in their own JSON creators so the inherited fields keep the same JSON names.
 */
package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Not final, so that activity summaries can extend it and add counts.
 */
public class RepositorySummary implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Protected so subclass constructors can annotate their pass-through parameters with the same
     * JSON names.
     */
    protected static final String FIRST_COMMIT_PROPERTY = "firstCommit";
    protected static final String MOST_RECENT_COMMIT_PROPERTY = "mostRecentCommit";
    /**
     * The timestamp of the oldest commit.
     */
    @JsonProperty(FIRST_COMMIT_PROPERTY)
    private final long firstCommit;

    /**
     * The timestamp of the most recent commit.
     */
    @JsonProperty(MOST_RECENT_COMMIT_PROPERTY)
    private final long mostRecentCommit;

    /**
     * Jackson reads both timestamps through this constructor. They are primitives, so a missing
     * property is not rejected here and falls back to Jackson's handling of absent primitive
     * values.
     */
    @JsonCreator
    public RepositorySummary(@JsonProperty(FIRST_COMMIT_PROPERTY) long firstCommit,
                             @JsonProperty(MOST_RECENT_COMMIT_PROPERTY) long mostRecentCommit) {
        this.firstCommit = firstCommit;
        this.mostRecentCommit = mostRecentCommit;
    }

    public long getFirstCommit() {
        return firstCommit;
    }

    public long getMostRecentCommit() {
        return mostRecentCommit;
    }
}
