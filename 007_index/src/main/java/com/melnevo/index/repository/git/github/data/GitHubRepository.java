/*
 * Holds a repository's full name, default branch and creation timestamp as bound from JSON, and
 * converts the timestamp to local time on request.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;

/** Represents a GitHub repository. */
public record GitHubRepository(@JsonProperty("full_name") String fullName, @JsonProperty("created_at") String createdAt,
							   @JsonProperty("default_branch") String defaultBranch) {
	/**
	 * Parses createdAt as an ISO-8601 offset timestamp and shifts it to the JVM's default zone,
	 * dropping the offset; a null or malformed string throws.
	 */
	public LocalDateTime getCreatedAt() {
		return OffsetDateTime.parse(createdAt).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
	}
}
