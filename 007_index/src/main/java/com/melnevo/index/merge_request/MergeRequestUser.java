package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * A user who is relevant to a merge request, e.g. the author, a reviewer, etc.
 *
 * @param email       can be an empty string, if the user's email is not visible.
 * @param username    the username. If only a username can be resolved, this will be that username.
 * @param displayName the display name. Can be anonymized. Can be an empty string, if the display name is not available.
 */
@IndexValueClass
@NullMarked
public record MergeRequestUser(
		@JsonProperty("email")
		String email,
		@JsonProperty("username")
		String username,
		@JsonProperty("displayName")
		String displayName
) implements Serializable {

	/**
	 * Fixed serialVersionUID so stored serialized values stay readable as long as the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	@JsonCreator
	public MergeRequestUser {
	}

	/**
	 * Creates a {@link MergeRequestUser} with empty strings.
	 */
	public MergeRequestUser() {
		// Empty strings instead of nulls keep the NullMarked contract for users about whom nothing
		// is known.
		this("", "", "");
	}

}
