package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * A comment on a GitHub pull request as returned by <a
 * href="https://docs.github.com/en/rest/reference/issues#create-an-issue-comment">the GitHub comment API</a>.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record GitHubPullRequestComment(@JsonProperty("body") String body, @JsonProperty("id") @Nullable Long id) {
}
