package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user (account) as returned by the Bitbucket Cloud REST API, for example as the actor of a webhook event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitbucketCloudUser {

	/** The UUID of the user, including the surrounding curly braces. */
	@JsonProperty("uuid")
	private String uuid;

	/** The name of the user as shown in Bitbucket. */
	@JsonProperty("display_name")
	private String displayName;

	/** Returns the UUID of the user, including the surrounding curly braces. */
	public String getUuid() {
		return uuid;
	}

	/** Returns the name of the user as shown in Bitbucket. */
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return displayName + " (" + uuid + ")";
	}
}
