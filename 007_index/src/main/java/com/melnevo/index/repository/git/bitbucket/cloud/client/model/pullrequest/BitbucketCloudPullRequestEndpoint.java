/*
 * One side of a pull request, source or destination, naming its branch, commit and repository.
 * BitbucketCloudPullRequest reaches through it for branch names, the source commit hash and the
 * source repository UUID.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;

public class BitbucketCloudPullRequestEndpoint {
	@JsonProperty("branch")
	private BitbucketCloudPullRequestBranch branch;

	@JsonProperty("commit")
	private BitbucketCloudPullRequestCommit commit;

	@JsonProperty("repository")
	private BitbucketCloudRepository repository;

	public BitbucketCloudPullRequestBranch getBranch() {
		return branch;
	}

	public BitbucketCloudPullRequestCommit getCommit() {
		return commit;
	}

	public BitbucketCloudRepository getRepository() {
		return repository;
	}
}
