package com.melnevo.service.github;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Contains the owner and name of a GitHub Repository.
 */
public class GitHubRepositoryIdentifier {

	/**
	 * Both fields are bound from query parameters by Jersey through the no-argument constructor.
	 */
	@QueryParam("owner")
	@Parameter(required = true)
	private String owner;

	@QueryParam("name")
	@Parameter(required = true)
	private String name;

	/** Constructor for Jersey. */
	public GitHubRepositoryIdentifier() {
	}

	public GitHubRepositoryIdentifier(String owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	/** Returns a repository identifier from a GitHub repository path (e.g. "owner/name"). */
	public static Optional<GitHubRepositoryIdentifier> fromRepositoryPath(String repositoryPath) {
		// Only the first two path segments are used; "a/b/c" yields owner "a" and name "b". An
		// input without "/" gives empty.
		if (repositoryPath.contains("/")) {
			String[] splitPath = repositoryPath.split("/");
			return Optional.of(new GitHubRepositoryIdentifier(splitPath[0], splitPath[1]));
		}
		return Optional.empty();
	}

	public String getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GitHubRepositoryIdentifier that = (GitHubRepositoryIdentifier) o;
		return Objects.equals(owner, that.owner) && Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(owner, name);
	}

	@Override
	public String toString() {
		return owner + "/" + name;
	}

	/** Builds the correct project ID from a repository identifier, to be used for new projects. */
	public PublicProjectId buildProjectId() {
		// Example: owner "my.org", name "repo" gives "GitHub-my.org-repo" before forbidden
		// characters are each replaced with "-".
		String nonSanitizedProjectId = "GitHub-" + getOwner() + "-" + getName();
		return new PublicProjectId(PublicProjectId.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX.matcher(nonSanitizedProjectId).replaceAll("-"));
	}
}
