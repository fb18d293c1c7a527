package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A workspace as returned by the Bitbucket Cloud REST API. Two workspaces are equal if they have the same UUID.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitbucketCloudWorkspace {

	/** The UUID of the workspace, including the surrounding curly braces. */
	@JsonProperty("uuid")
	private String uuid;

	/** The URL-friendly name of the workspace. */
	@JsonProperty("slug")
	private String slug;

	/** Returns the UUID of the workspace, including the surrounding curly braces. */
	public String getUuid() {
		return uuid;
	}

	/** Returns the URL-friendly name of the workspace. */
	public String getSlug() {
		return slug;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof BitbucketCloudWorkspace workspace)) {
			return false;
		}
		return Objects.equals(uuid, workspace.uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uuid);
	}

	@Override
	public String toString() {
		return slug + " (" + uuid + ")";
	}
}
