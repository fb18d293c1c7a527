package com.melnevo.index.issues.gitlab.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Represents a GitLab state change event on an issue.
 */
public record GitLabIssueStateEvent(

		/** The Gitlab-internal identifier of the event. */
		@JsonProperty("id") long eventId,

		/** User that changed the state resulting in this event. */
		@JsonProperty("user") GitLabUser user,

		/**
		 * Point of time when the event was created. Directly corresponds to the {@link GitLabIssue#updatedAt()} of the
		 * last Issue instance corresponding to this event.
		 */
		@JsonProperty("created_at") Instant createdAt,

		/** New issue state of this event. */
		@JsonProperty("state") EGitLabIssueState state
) {
}
