package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contains the users resolved by Melnevo for a given issue.
 * @param resolvedAssignee The assignee of the issue resolved by Melnevo.
 *                         Null if no user was found in Melnevo.
 * @param resolvedAuthor The author of the issue resolved by Melnevo.
 *                         Null if no user was found in Melnevo.
 */
public record IssueUserResolution(@JsonProperty("resolvedAssignee") @Nullable User resolvedAssignee,
								  @JsonProperty("resolvedAuthor") @Nullable User resolvedAuthor) {

	/**
	 * Jackson creator; either user may be null when no Melnevo user matched.
	 */
	@JsonCreator
	public IssueUserResolution {
	}

	/**
	 * Explicit accessors carry the JSON names and nullability for serialization.
	 */
	@Override
	@JsonProperty("resolvedAssignee")
	@Nullable
	public User resolvedAssignee() {
		return resolvedAssignee;
	}

	@Override
	@JsonProperty("resolvedAuthor")
	@Nullable
	public User resolvedAuthor() {
		return resolvedAuthor;
	}
}
