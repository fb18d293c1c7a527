/*
 * Subset of a pull request holding only id, version, description and reviewers, read from or
 * written to JSON under those names.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unlike the full pull request, this record has no state, title, branches or dates.
 */
public record BitbucketServerPullRequestDescription(@JsonProperty("id") long id,
													@JsonProperty("version") int version,
													@JsonProperty("description") String description,
													@JsonProperty("reviewers") BitbucketServerReviewer[] reviewers) {

	@JsonCreator
	public BitbucketServerPullRequestDescription {
	}

	@Override
	@JsonProperty("id")
	public long id() {
		return this.id;
	}

	@Override
	@JsonProperty("version")
	public int version() {
		return this.version;
	}

	@Override
	@JsonProperty("description")
	public String description() {
		return this.description;
	}

	@Override
	@JsonProperty("reviewers")
	public BitbucketServerReviewer[] reviewers() {
		return this.reviewers;
	}
}
