/*
 * One activity entry with its id and action name, and a comment that may be null, so callers must
 * check the comment before using it.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

public record BitbucketServerPullRequestActivity(@JsonProperty("id") int id,
                                                 @JsonProperty("action") String action,
                                                 @JsonProperty("comment") @Nullable BitbucketServerPullRequestComment comment) {
}
