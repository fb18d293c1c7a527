/*
 * Binds a GitHub pull request event to its action, pull request number, repository and pull
 * request body, each under the JSON key in its annotation.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

public record PullRequestEventPayload(@JsonProperty("action") String action, @JsonProperty("number") long number,
									  @JsonProperty("repository") RepositoryPayload repository,
									  @JsonProperty("pull_request") GitHubPullRequest pullRequest) {

	@JsonProperty("action")
	@Override
	public String action() {
		return action;
	}

	/**
	 * A primitive long, so the record never holds null for number.
	 */
	@JsonProperty("number")
	@Override
	public long number() {
		return number;
	}

	@JsonProperty("repository")
	@Override
	public RepositoryPayload repository() {
		return repository;
	}

	@JsonProperty("pull_request")
	@Override
	public GitHubPullRequest pullRequest() {
		return pullRequest;
	}
}
