package com.melnevo.service.dashboard.widgets;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.user.UserResolvedRepositoryLogEntry;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Jackson serializes the three annotated fields directly, so the getters are not needed for the
 * JSON output.
 */
@SuppressWarnings("unused")
public class AuthorCommits {

	/** The username of the author. May be null if it could not be resolved. */
	@JsonProperty("username")
	@Nullable
	private final String username;

	/** The full name of the author. */
	@JsonProperty("fullName")
	private final String fullName;

	/** Commits of the author. */
	@JsonProperty("commits")
	private final List<UserResolvedRepositoryLogEntry> commits;

	/**
	 * The username may be null when it could not be resolved, while the full name and commit list
	 * are stored as given.
	 */
	public AuthorCommits(String username, String fullName, List<UserResolvedRepositoryLogEntry> commits) {
		this.username = username;
		this.fullName = fullName;
		this.commits = commits;
	}

	public List<UserResolvedRepositoryLogEntry> getCommits() {
		return commits;
	}

	public String getUsername() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}
}
