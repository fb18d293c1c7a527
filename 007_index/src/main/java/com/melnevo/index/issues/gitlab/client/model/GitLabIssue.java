package com.melnevo.index.issues.gitlab.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.time.Instant;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a GitLab issue.
 */
public record GitLabIssue(

		/** The unique identifier of the issue. */
		@JsonProperty("id") long id,

		/** The Gitlab-internal identifier of the issue. */
		@JsonProperty("iid") long issueId,

		/** The Gitlab-internal identifier of the Gitlab project the issue belongs to. */
		@JsonProperty("project_id") long projectId,

		/** The title of the issue. */
		@JsonProperty("title") String title,

		/** The description of the issue. */
		@JsonProperty("description") String description,

		/** Indicates whether the issue is open or closed. */
		@JsonProperty("state") EGitLabIssueState state,

		/** Point of time when the issue was created. */
		@JsonProperty("created_at") Instant createdAt,

		/** Point of time when the issue was last updated. */
		@JsonProperty("updated_at") Instant updatedAt,

		/** Point of time, when the issue was closed. Set to null, if the issue is open. */
		@JsonProperty("closed_at") @Nullable Instant closedAt,

		/** User who closed this issue. Null, if the issue isn't closed. */
		@JsonProperty("closed_by") @Nullable GitLabUser closedBy,

		/** Labels (= tags) of the issue. */
		@JsonProperty("labels") List<String> labels,

		/** Users assigned to this issue. */
		@JsonProperty("assignees") List<GitLabUser> assignees,

		/** User that created the issue. */
		@JsonProperty("author") GitLabUser author,

		/** The type of the issue. */
		@JsonProperty("issue_type") EGitLabIssueType issueType,

		/** URL of the GitLab web page of the issue. */
		@JsonProperty("web_url") URI webUrl
) {
	/** Returns an updated {@link GitLabIssue} that is edited with the data from the given state change event. */
	public GitLabIssue withStateChange(GitLabIssueStateEvent stateChange) {
		// Close time and closer are only kept for a CLOSED event; OPEN or UNKNOWN clears them, so
		// no stale close data survives a reopen.
		Instant closedAt = stateChange.state() == EGitLabIssueState.CLOSED ? stateChange.createdAt() : null;
		GitLabUser closedBy = stateChange.state() == EGitLabIssueState.CLOSED ? stateChange.user() : null;
		// The event time becomes the update time, in line with the event timestamp matching the
		// issue's updatedAt. All other fields, labels included, keep their current values rather
		// than those at the time of the event.
		return new GitLabIssue(id, issueId, projectId, title, description, stateChange.state(), createdAt,
				stateChange.createdAt(), closedAt, closedBy, labels, assignees, author, issueType, webUrl);
	}

	/**
	 * Returns a copy of this {@link GitLabIssue} as it looked at the point of creation (OPEN state, creation time =
	 * update time, not closed).
	 */
	public GitLabIssue atCreation() {
		// Only the state, the update time and the close fields are reset; title, labels, assignees
		// and type keep their current values, not the ones they had at creation.
		return new GitLabIssue(id, issueId, projectId, title, description, EGitLabIssueState.OPEN, createdAt,
				createdAt, null, null, labels, assignees, author, issueType, webUrl);
	}
}
