package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The membership of a user in a workspace as returned by the Bitbucket Cloud REST API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitbucketCloudWorkspaceMembership {

	/** The member. */
	@JsonProperty("user")
	private BitbucketCloudUser user;

	/** The workspace the user is a member of. */
	@JsonProperty("workspace")
	private BitbucketCloudWorkspace workspace;

	/** Returns the member. */
	public BitbucketCloudUser getUser() {
		return user;
	}

	/** Returns the workspace the user is a member of. */
	public BitbucketCloudWorkspace getWorkspace() {
		return workspace;
	}
}
