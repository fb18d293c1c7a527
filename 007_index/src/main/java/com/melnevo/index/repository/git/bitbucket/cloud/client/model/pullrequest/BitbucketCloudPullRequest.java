/*
 * Maps a Bitbucket Cloud pull request from JSON and exposes shortcuts into its nested source and
 * destination endpoints. Jackson builds it through the package-private no-argument constructor and
 * fills the annotated fields directly. Only the description can be changed afterwards.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

public class BitbucketCloudPullRequest {

	@JsonProperty("id")
	private long id;

	@JsonProperty("title")
	private String title;

	@JsonProperty("source")
	private BitbucketCloudPullRequestEndpoint source;

	@JsonProperty("destination")
	private BitbucketCloudPullRequestEndpoint destination;

	@JsonProperty("state")
	private String state;

	@JsonProperty("description")
	private @Nullable String description;

	@JsonProperty("created_on")
	private String createdOn;

	@JsonProperty("updated_on")
	private String updatedOn;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Converts the stored string on each call, so it must match a constant name exactly. For
	 * example, "OPEN" maps to OPEN, but "open" throws IllegalArgumentException and a null state
	 * throws NullPointerException.
	 */
	public BitbucketCloudPullRequestStates getState() {
		return BitbucketCloudPullRequestStates.valueOf(state);
	}

	@JsonCreator
	/* package */ BitbucketCloudPullRequest() {
	}

	/**
	 * Walks from destination to branch, so it throws NullPointerException if either is missing;
	 * the source getters below follow the same pattern.
	 */
	public String getDestinationBranchName() {
		return destination.getBranch().getName();
	}

	public String getSourceCommitHash() {
		return source.getCommit().getHash();
	}

	public String getSourceBranchName() {
		return source.getBranch().getName();
	}

	public String getSourceRepoUuid() {
		return source.getRepository().getUuid();
	}

	/**
	 * Returns an empty string instead of null when the JSON had no description or it was set to
	 * null.
	 */
	public String getDescription() {
		return Objects.requireNonNullElse(description, "");
	}

	public void setDescription(@Nullable String description) {
		this.description = description;
	}

	public BitbucketCloudPullRequestEndpoint getSource() {
		return source;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public String getUpdatedOn() {
		return updatedOn;
	}

	/**
	 * States a Bitbucket Cloud pull request can be in.
	 */
	public enum BitbucketCloudPullRequestStates {
		OPEN, MERGED, DECLINED, SUPERSEDED
	}

}
