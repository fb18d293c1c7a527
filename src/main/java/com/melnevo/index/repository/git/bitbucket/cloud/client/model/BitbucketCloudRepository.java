package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * A repository as returned by the Bitbucket Cloud REST API, for example embedded in pull request endpoints and webhook
 * payloads, or listed per workspace.
 */
public class BitbucketCloudRepository {

	/**
	 * The UUID of the repository, including the surrounding curly braces.
	 */
	@JsonProperty("uuid")
	private String uuid;

	/**
	 * The full name of the repository in the form {@code workspace/repository}.
	 */
	@JsonProperty("full_name")
	private String fullName;

	/**
	 * The URL-friendly name of the repository. May be missing in some payloads.
	 */
	@JsonProperty("slug")
	private @Nullable String slug;

	/**
	 * Returns the UUID of the repository, including the surrounding curly braces.
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * Returns the full name of the repository in the form {@code workspace/repository}.
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * Returns the URL-friendly name of the repository or {@code null} if it was not part of the response.
	 */
	public @Nullable String getSlug() {
		return slug;
	}

	@Override
	public String toString() {
		return fullName + " (" + uuid + ")";
	}
}
