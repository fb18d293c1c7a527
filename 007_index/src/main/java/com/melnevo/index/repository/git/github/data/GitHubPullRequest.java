/*
 * Maps a GitHub pull request JSON object onto a serializable record, with nested base and head
 * refs and user objects. The two getters replace an absent or null assignee or reviewer list with
 * an empty list, so callers can loop over them without null checks.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.GitHubUser;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Data Transfer Object for GitHub Pull Request REST endpoint.
 */
@IndexValueClass
public record GitHubPullRequest(@JsonProperty("number") int number,
                                @JsonProperty("state") String state,
                                @JsonProperty("title") String title,
                                @JsonProperty("merged") boolean merged,
                                @JsonProperty("html_url") String htmlUrl,
                                @JsonProperty("created_at") String createdAt,
                                @JsonProperty("updated_at") String updatedAt,
                                @JsonProperty("base") GitHubPullRequestRef base,
                                @JsonProperty("head") GitHubPullRequestRef head,
                                @JsonProperty("user") GitHubUser author,
                                @JsonProperty("assignees") @Nullable List<GitHubUser> assignees,
                                @JsonProperty("requested_reviewers") @Nullable List<GitHubUser> reviewers) implements Serializable {

	/**
	 * Falls back to an empty list when the JSON had no "assignees" field or a null value there;
	 * the raw assignees accessor can still return null.
	 */
	public List<GitHubUser> getAssignees() {
		return Optional.ofNullable(assignees).orElse(CollectionUtils.emptyList());
	}

	/**
	 * Same fallback as getAssignees, applied to the "requested_reviewers" list.
	 */
	public List<GitHubUser> getReviewers() {
		return Optional.ofNullable(reviewers).orElse(CollectionUtils.emptyList());
	}
}
