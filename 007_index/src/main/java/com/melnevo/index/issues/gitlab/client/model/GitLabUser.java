package com.melnevo.index.issues.gitlab.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

/**
 * Represents a GitLab user account.
 */
public record GitLabUser(

		/** The Gitlab-internal identifier of the user. */
		@JsonProperty("id") long id,

		/** The GitLab username handle. */
		@JsonProperty("username") String username,

		/** The actual (full) name of the user. */
		@JsonProperty("name") String name,

		/** A URL to an avatar image for this user. */
		@JsonProperty("avatar_url") URI avatarUrl,

		/** The URL of the user profile on the GitLab instance for human viewing purposes. */
		@JsonProperty("web_url") URI webUrl
) {
}
