/*
 * Branch reference of a pull request as read from JSON, holding its repository, display name and
 * latest commit, all bound through the annotated canonical constructor.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;

public record BitbucketServerBranch(
	@JsonProperty("repository") BitbucketInstallationRepositories.InstallationRepository repository,
	@JsonProperty("displayId") String displayId, @JsonProperty("latestCommit") String latestCommit) {

	@JsonCreator
	public BitbucketServerBranch {
	}

	@Override
	@JsonProperty("repository")
	public BitbucketInstallationRepositories.InstallationRepository repository() {
		return this.repository;
	}

	@Override
	@JsonProperty("displayId")
	public String displayId() {
		return this.displayId;
	}

	@Override
	@JsonProperty("latestCommit")
	public String latestCommit() {
		// latestCommit holds the value exactly as read, and the record does not check its format.
		return this.latestCommit;
	}
}
