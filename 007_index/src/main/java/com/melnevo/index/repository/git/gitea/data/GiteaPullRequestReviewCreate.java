/*
 * Jackson-bound request body for submitting a review; both convenience constructors fix the event
 * to COMMENT.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record GiteaPullRequestReviewCreate(@JsonProperty("body") String body,
										   @JsonProperty("comments") GiteaPullRequestReviewCommentCreate[] comments,
										   @JsonProperty("event") String event) {
	/**
	 * Sends an empty comments array, not null.
	 */
	public GiteaPullRequestReviewCreate(String body) {
		this(body, new GiteaPullRequestReviewCommentCreate[0], "COMMENT");
	}

	/**
	 * Comments-only review with an empty body; the list is copied into an array of the same size.
	 */
	public GiteaPullRequestReviewCreate(List<GiteaPullRequestReviewCommentCreate> comments) {
		this("", comments.toArray(new GiteaPullRequestReviewCommentCreate[0]), "COMMENT");
	}
}
