/*
 * Immutable pull request read from JSON, with toRef and fromRef mapped to targetBranch and
 * sourceBranch. withChangedReviewers returns a copy that keeps every other component and replaces
 * only the reviewers, so the original record is left as it was.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record BitbucketServerPullRequest(@JsonProperty("id") long id, @JsonProperty("version") int version,
										 @JsonProperty("state") String state, @JsonProperty("title") String title,
										 @JsonProperty("description") String description,
										 @JsonProperty("toRef") BitbucketServerBranch targetBranch,
										 @JsonProperty("fromRef") BitbucketServerBranch sourceBranch,
										 @JsonProperty("reviewers") BitbucketServerReviewer[] reviewers,
										 @JsonProperty("createdDate") long createdDate,
										 @JsonProperty("updatedDate") long updatedDate) {

	@JsonCreator
	public BitbucketServerPullRequest {
	}

	/**
	 * Converts the list to an array in list order, and an empty list gives an empty reviewers
	 * array. Version, dates and state are carried over as they were, so the copy still reflects
	 * the pull request as last read.
	 */
	public BitbucketServerPullRequest withChangedReviewers(List<BitbucketServerReviewer> newReviewers) {
		return new BitbucketServerPullRequest(id, version, state, title, description, targetBranch, sourceBranch,
											  newReviewers.toArray(new BitbucketServerReviewer[0]), createdDate,
											  updatedDate);
	}

	@Override
	@JsonProperty("id")
	public long id() {
		return this.id;
	}

	@Override
	@JsonProperty("version")
	public int version() {
		return this.version;
	}

	@Override
	@JsonProperty("state")
	public String state() {
		return this.state;
	}

	@Override
	@JsonProperty("title")
	public String title() {
		return this.title;
	}

	@Override
	@JsonProperty("description")
	public String description() {
		return this.description;
	}

	@Override
	@JsonProperty("toRef")
	public BitbucketServerBranch targetBranch() {
		return this.targetBranch;
	}

	@Override
	@JsonProperty("fromRef")
	public BitbucketServerBranch sourceBranch() {
		return this.sourceBranch;
	}

	@Override
	@JsonProperty("reviewers")
	public BitbucketServerReviewer[] reviewers() {
		return this.reviewers;
	}

	@Override
	@JsonProperty("createdDate")
	public long createdDate() {
		return this.createdDate;
	}

	@Override
	@JsonProperty("updatedDate")
	public long updatedDate() {
		return this.updatedDate;
	}
}
