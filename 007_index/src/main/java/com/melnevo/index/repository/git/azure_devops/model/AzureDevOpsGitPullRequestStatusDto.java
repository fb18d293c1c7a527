/*
 * Immutable pull request status read from or written to JSON: Jackson fills all five fields
 * through the creator constructor, and only the state is exposed by a getter.
 */
package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AzureDevOpsGitPullRequestStatusDto {

	/**
	 * Named state strings for comparison with getState; these two constants are the only states
	 * this class names.
	 */
	public static final String SUCCEEDED = "succeeded";

	public static final String FAILED = "failed";

	@JsonProperty("state")
	private final String state;

	@JsonProperty("description")
	private final String description;

	@JsonProperty("context")
	private final AzureDevOpsGitStatusContextDto context;

	@JsonProperty("targetUrl")
	private final String targetUrl;

	/**
	 * Primitive int, so Jackson's default when iterationId is missing is zero.
	 */
	@JsonProperty("iterationId")
	private final int iterationId;

	@JsonCreator
	public AzureDevOpsGitPullRequestStatusDto(
			@JsonProperty("state") String state,
			@JsonProperty("description") String description,
			@JsonProperty("context") AzureDevOpsGitStatusContextDto context,
			@JsonProperty("targetUrl") String targetUrl,
			@JsonProperty("iterationId") int iterationId
	) {
		this.state = state;
		this.description = description;
		this.targetUrl = targetUrl;
		this.context = context;
		this.iterationId = iterationId;
	}

	public String getState() {
		return state;
	}
}
