/*
 * Holds a pull request endpoint's branch, of which only the name is mapped from JSON.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BitbucketCloudPullRequestBranch {
	@JsonProperty("name")
	private String name;

	public String getName() {
		return name;
	}
}
