package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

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
	 * The workspace that owns the repository. Missing in some payloads, e.g. in pull request endpoints.
	 */
	@JsonProperty("workspace")
	private @Nullable BitbucketCloudWorkspace workspace;

	/**
	 * The links of the repository, among them the clone URLs. Missing in some payloads.
	 */
	@JsonProperty("links")
	private @Nullable Links links;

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

	/**
	 * Returns the workspace that owns the repository or {@code null} if it was not part of the response.
	 */
	public @Nullable BitbucketCloudWorkspace getWorkspace() {
		return workspace;
	}

	/**
	 * Returns the clone URLs of the repository (one per protocol), or an empty list if they were not part of the
	 * response.
	 */
	public List<CloneLink> getCloneLinks() {
		if (links == null || links.cloneLinks() == null) {
			return List.of();
		}
		return links.cloneLinks();
	}

	@Override
	public String toString() {
		return fullName + " (" + uuid + ")";
	}

	/** The links object of a repository; only the clone links are read. */
	private record Links(@JsonProperty("clone") @Nullable List<CloneLink> cloneLinks) {
	}

	/**
	 * A clone URL of a repository: the protocol name ({@code https} or {@code ssh}) and the URL.
	 */
	public record CloneLink(@JsonProperty("name") String name, @JsonProperty("href") String href) {
	}
}
