/*
 * Immutable JSON and Java-serializable summary of commit activity across a project's repositories.
 * It extends the first and most recent commit timestamps with windowed commit counts, a branch
 * count and a contributor count. All of these are fixed at construction. Per-repository revision
 * ranges are appended afterwards through addRepositoryRevisionRange into an internal list, which
 * is the only mutable state. Each constant string is used both on a field and on the matching
 * creator parameter, so the JSON name written and the one read back stay in step.
 */
package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Summary of the activity of branches in the repositories. */
public class RepositoryActivitySummary extends RepositorySummary {

    /**
     * Serialization version kept fixed, since the class and its nested entries implement
     * Serializable through RepositorySummary.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Changing any of these constants renames the JSON property for both serialization and the
     * JsonCreator constructor at once.
     */
    private static final String COMMITS_LAST_24_HOURS_PROPERTY = "commitsLast24Hours";
    private static final String COMMITS_LAST_7_DAYS_PROPERTY = "commitsLast7Days";
    private static final String COMMITS_LAST_30_DAYS_PROPERTY = "commitsLast30Days";
    private static final String COMMITS_OVERALL_PROPERTY = "commitsOverall";
    private static final String BRANCH_COUNT_PROPERTY = "branchCount";
    private static final String CONTRIBUTOR_COUNT_PROPERTY = "contributorCount";

    /** Number of commits in the last 24 hours. */
    @JsonProperty(COMMITS_LAST_24_HOURS_PROPERTY)
    private final int commitsLast24Hours;

    /** Number of commits in the last 7 days. */
    @JsonProperty(COMMITS_LAST_7_DAYS_PROPERTY)
    private final int commitsLast7Days;

    /** Number of commits in the last 30 days. */
    @JsonProperty(COMMITS_LAST_30_DAYS_PROPERTY)
    private final int commitsLast30Days;

    /** Number of commits overall. */
    @JsonProperty(COMMITS_OVERALL_PROPERTY)
    private final int commitsOverall;

    /** The number of contributors in the repository. */
    @JsonProperty(CONTRIBUTOR_COUNT_PROPERTY)
    private final int contributorCount;

    /** The total number of branches in the repository. */
    @JsonProperty(BRANCH_COUNT_PROPERTY)
    private final int branchCount;

    /** The details for the commit overview in all repositories. */
    @JsonProperty("repositoriesDetails")
    private final List<RepositoryCommitOverview> repositoriesDetails = new ArrayList<>();

    /**
     * Jackson builds instances through this constructor. The two timestamp parameters use the
     * property names inherited from RepositorySummary and go to the superclass. The
     * repositoriesDetails list is not a parameter and starts empty.
     */
    @JsonCreator
    public RepositoryActivitySummary(@JsonProperty(COMMITS_LAST_24_HOURS_PROPERTY) int commitsLast24Hours,
                                     @JsonProperty(COMMITS_LAST_7_DAYS_PROPERTY) int commitsLast7Days,
                                     @JsonProperty(COMMITS_LAST_30_DAYS_PROPERTY) int commitsLast30Days,
                                     @JsonProperty(COMMITS_OVERALL_PROPERTY) int commitsOverall,
                                     @JsonProperty(FIRST_COMMIT_PROPERTY) long firstCommit,
                                     @JsonProperty(MOST_RECENT_COMMIT_PROPERTY) long mostRecentCommit,
                                     @JsonProperty(BRANCH_COUNT_PROPERTY) int branchCount,
                                     @JsonProperty(CONTRIBUTOR_COUNT_PROPERTY) int contributorCount) {
        // Timestamps are stored by the superclass so they serialize under the same names as in a
        // plain RepositorySummary.
        super(firstCommit, mostRecentCommit);
        this.commitsLast24Hours = commitsLast24Hours;
        this.commitsLast7Days = commitsLast7Days;
        this.commitsLast30Days = commitsLast30Days;
        this.commitsOverall = commitsOverall;
        this.branchCount = branchCount;
        this.contributorCount = contributorCount;
    }

    /**
     * Only the commit counts have getters. Branch and contributor counts reach clients through
     * their field annotations.
     */
    public int getCommitsOverall() {
        return commitsOverall;
    }

    public int getCommitsLast24Hours() {
        return commitsLast24Hours;
    }

    public int getCommitsLast7Days() {
        return commitsLast7Days;
    }

    public int getCommitsLast30Days() {
        return commitsLast30Days;
    }

    /**
     * Records one repository's revision span. Revision and timestamp are taken from the first
     * entry for the start and from the most recent entry for the end. Calling it twice for the
     * same repository adds two separate entries, because nothing checks for duplicates.
     */
    public void addRepositoryRevisionRange(String repository,
                                           RepositoryLogEntryAggregate firstRepositoryLogEntry, RepositoryLogEntryAggregate mostRecentRepositoryLogEntry) {
        // Both log entries are dereferenced, so neither may be null. Each call appends in call
        // order to the list that is serialized as repositoriesDetails.
        repositoriesDetails.add(new RepositoryCommitOverview(repository, firstRepositoryLogEntry.getRevision(),
                mostRecentRepositoryLogEntry.getRevision(), firstRepositoryLogEntry.getTimestamp(), mostRecentRepositoryLogEntry.getTimestamp()));
    }

    /**
     * One repository's first and latest revision with their timestamps. It is private and only
     * created by addRepositoryRevisionRange, yet it is still serializable with Jackson and Java
     * serialization as part of the outer list.
     */
    private static class RepositoryCommitOverview implements Serializable {

        private static final long serialVersionUID = 1L;
        private static final String REPOSITORY_PROPERTY = "repository";
        private static final String FIRST_REVISION_PROPERTY = "firstRevision";
        private static final String MOST_RECENT_REVISION_PROPERTY = "mostRecentRevision";
        private static final String FIRST_REVISION_TIMESTAMP_PROPERTY = "firstRevisionTimestamp";
        private static final String MOST_RECENT_REVISION_TIMESTAMP_PROPERTY = "mostRecentRevisionTimestamp";
        @JsonProperty(REPOSITORY_PROPERTY)
        private final String repository;

        @JsonProperty(FIRST_REVISION_PROPERTY)
        private final String firstRevision;

        @JsonProperty(MOST_RECENT_REVISION_PROPERTY)
        private final String mostRecentRevision;

        /**
         * Timestamps use the boxed Long type, so the JSON creator can accept a missing or null
         * value without failing on a primitive.
         */
        @JsonProperty(FIRST_REVISION_TIMESTAMP_PROPERTY)
        private final Long firstRevisionTimestamp;
        @JsonProperty(MOST_RECENT_REVISION_TIMESTAMP_PROPERTY)
        private final Long mostRecentRevisionTimestamp;

        /**
         * Jackson uses this creator when reading an overview back. The parameter names are the
         * same constants used on the fields.
         */
        @JsonCreator
        public RepositoryCommitOverview(@JsonProperty(REPOSITORY_PROPERTY) String repository,
                                        @JsonProperty(FIRST_REVISION_PROPERTY) String firstRevision,
                                        @JsonProperty(MOST_RECENT_REVISION_PROPERTY) String mostRecentRevision,
                                        @JsonProperty(FIRST_REVISION_TIMESTAMP_PROPERTY) Long firstRevisionTimestamp,
                                        @JsonProperty(MOST_RECENT_REVISION_TIMESTAMP_PROPERTY) Long mostRecentRevisionTimestamp) {
            this.repository = repository;
            this.firstRevision = firstRevision;
            this.mostRecentRevision = mostRecentRevision;
            this.firstRevisionTimestamp = firstRevisionTimestamp;
            this.mostRecentRevisionTimestamp = mostRecentRevisionTimestamp;
        }
    }
}
