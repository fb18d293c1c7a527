package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * @param resolvedAuthor The resolved author if any. {@code null}, if the platform provided none,
 *                       or {@link com.melnevo.core.user.UserStatus#FAILED_ANONYMIZATION} if
 *                       resolving the author failed.
 * @param resolvedAssignees The resolved assignees if any. Entries in the list can have
 *                          {@link com.melnevo.core.user.UserStatus#FAILED_ANONYMIZATION}.
 *                          Defaults to an empty list if {@code null}.
 * @param resolvedReviewers The resolved reviewer if any. Entries in the list can have
 *                          {@link com.melnevo.core.user.UserStatus#FAILED_ANONYMIZATION}.
 *                          Defaults to an empty list if {@code null}.
 */
public record MergeRequestUserResolution(
		@JsonProperty("resolvedAuthor")
		@Nullable User resolvedAuthor,
		@JsonProperty("resolvedAssignees")
		List<User> resolvedAssignees,
		@JsonProperty("resolvedReviewers")
		List<User> resolvedReviewers
) {

	@JsonCreator
	public MergeRequestUserResolution {
		// Jackson passes null for a missing list property, so it is replaced here; both lists are
		// never null afterwards, while resolvedAuthor may stay null.
		if (resolvedAssignees == null) {
			resolvedAssignees = CollectionUtils.emptyList();
		}
		if (resolvedReviewers == null) {
			resolvedReviewers = CollectionUtils.emptyList();
		}
	}
}
