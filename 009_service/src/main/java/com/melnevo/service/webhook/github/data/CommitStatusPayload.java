/*
 * Holds the parts of a GitHub status event that GitHubCommitStatusEventHandler uses: the commit
 * sha, the repository, and the status context and state, which that handler turns into a
 * GitHubCommitStatus.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record CommitStatusPayload(@JsonProperty("sha") String sha,
								  @JsonProperty("repository") RepositoryPayload repository,
								  @JsonProperty("context") String context, @JsonProperty("state") String state) {

	@JsonProperty("sha")
	@Override
	public String sha() {
		return sha;
	}

	@JsonProperty("repository")
	@Override
	public RepositoryPayload repository() {
		return repository;
	}

	@JsonProperty("context")
	@Override
	public String context() {
		return context;
	}

	@JsonProperty("state")
	@Override
	public String state() {
		return state;
	}

}
