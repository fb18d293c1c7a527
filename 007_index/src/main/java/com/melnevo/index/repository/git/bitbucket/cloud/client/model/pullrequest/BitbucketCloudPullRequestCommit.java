/*
 * Holds a pull request endpoint's commit, of which only the hash is mapped from JSON.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BitbucketCloudPullRequestCommit {
	@JsonProperty("hash")
	private String hash;

	public String getHash() {
		return hash;
	}
}
