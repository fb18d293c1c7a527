package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Stores all resolved user information for an issue.
 *
 * @param resolvedAssignee     The resolved assignee of the issue.
 * @param resolvedAuthor       The resolved author of the issue.
 * @param customUserFieldNames The list of custom field names that contain user information (e.g. "customfield_1")
 * @param resolvedCustomFieldUsers A map from custom field names to resolved users.
 */
public record IssueUserResolution(@JsonProperty("resolvedAssignee") @Nullable User resolvedAssignee,
								  @JsonProperty("resolvedAuthor") @Nullable User resolvedAuthor,
								  @JsonProperty("customUserFieldNames") List<String> customUserFieldNames,
								  @JsonProperty("resolvedCustomFieldUsers") Map<String, User> resolvedCustomFieldUsers
) {
	@JsonCreator
	public IssueUserResolution {
		// Jackson passes null for absent properties, so both collections are normalised to empty
		// immutable ones. Consumers can then iterate them without null checks.
		if (customUserFieldNames == null) {
			customUserFieldNames = List.of();
		}
		if (resolvedCustomFieldUsers == null) {
			resolvedCustomFieldUsers = Map.of();
		}
	}
}
