package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.user.User;
import com.melnevo.index.task.Task;
import com.melnevo.index.user.UserAliasLookup;

import org.checkerframework.checker.nullness.qual.Nullable;

/// This class holds information about a comment made in a task, including the original comment and the user to which
/// the author of the comment has been resolved, if possible.
public class UserResolvedComment {

	/** The unprocessed comment. */
	@JsonUnwrapped
	private final Task.Comment comment;

	/** The user associated with the comment. */
	@JsonProperty("resolvedAuthor")
	private final @Nullable User resolvedAuthor;

	/** Creates a new {@link UserResolvedComment} with the given arguments. */
	public UserResolvedComment(Task.Comment comment, UserAliasLookup userAliasLookup) {
		// The raw comment is kept as is and is unwrapped into the JSON next to the resolved
		// author.
		this.comment = comment;
		// When the author alias matches no user, resolvedAuthor is null rather than an error.
		resolvedAuthor = userAliasLookup.resolveUser(comment.getAuthor()).orElse(null);
	}
}
