/*
 * Immutable, serializable record that Jackson fills from the repository fields of a GitHub JSON
 * response. Two getters derive values from raw fields: getOwner reduces the owner account to its
 * login, and getCreatedAt turns the raw timestamp string into local time.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@IndexValueClass
@NullMarked
public record GitHubRepository(
		@JsonProperty("owner") Account owner,
		@JsonProperty("full_name") String fullName,
		@JsonProperty("name") String name,
		@JsonProperty("clone_url") String cloneUrl,
		@JsonProperty("private") boolean isPrivate,
		@JsonProperty("description") @Nullable String description,
		@JsonProperty("default_branch") String defaultBranch,
		@JsonProperty("html_url") String htmlUrl,
		@JsonProperty("has_issues") boolean hasIssues,
		@JsonProperty("created_at") @Nullable String createdAt
) implements Serializable {

	/** Allows to create a repository for testing purposes 	 */
	@TestOnly
	public GitHubRepository(String fullName, String cloneUrl, String htmlUrl) {
		// Test repositories get an empty name, branch "main", both flags false, and no description
		// or creation time.
		this(new Account(), fullName, "", cloneUrl, false, null, "main", htmlUrl, false, null);
	}

	public String getOwner() {
		return owner.getLogin();
	}

	public @Nullable LocalDateTime getCreatedAt() {
		if (createdAt == null) {
			return null;
		}

		// The offset is dropped only after moving the same instant into the JVM's default zone, so
		// a +02:00 timestamp read on a UTC machine ends two hours earlier; text that is not in
		// offset date-time form throws DateTimeParseException.
		return OffsetDateTime.parse(createdAt)
							 .atZoneSameInstant(ZoneId.systemDefault())
							 .toLocalDateTime();
	}
}
