/*
 * Jackson-bound view of a GitLab project that exposes the clone URLs and the default branch. The
 * test constructor sets only id and the HTTP URI and leaves the other fields null.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * A GitLab project object.
 */
public class GitLabProject {

	@JsonProperty("id")
	private int id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("path_with_namespace")
	private String pathWithNamespace;

	@JsonProperty("default_branch")
	private String defaultBranch;

	/**
	 * Jackson converts the http_url_to_repo string into a URI, so a malformed value fails
	 * deserialization; the SSH URL stays a plain string.
	 */
	@JsonProperty("http_url_to_repo")
	private URI httpUriToRepo;

	@JsonProperty("ssh_url_to_repo")
	private String sshUriToRepo;

	public GitLabProject() {
	}

	@VisibleForTesting
	public GitLabProject(int id, URI httpUriToRepo) {
		this.id = id;
		this.httpUriToRepo = httpUriToRepo;
	}

	/**
	 * Non-SSH URL to connect to project.
	 */
	public URI getHttpUriToRepo() {
		return httpUriToRepo;
	}

	public String getSshUriToRepo() {
		return sshUriToRepo;
	}

	/** The name of the project's default branch. */
	public String getDefaultBranch() {
		return defaultBranch;
	}

	@Override
	public String toString() {
		// Shows only id and the HTTP URI.
		return "GitLabProject{" + "id=" + id + ", httpUriToRepo='" + httpUriToRepo + '\'' + '}';
	}
}
