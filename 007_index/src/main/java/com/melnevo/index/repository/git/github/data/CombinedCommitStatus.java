/*
 * Jackson target for GitHub's combined commit status response; only the per-context statuses are
 * exposed, as an unmodifiable list.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;


/**
 * Representation of the "combined commit status" of a ref.
 */
public class CombinedCommitStatus {

	@JsonProperty("state")
	private String state;

	@JsonProperty("statuses")
	private GitHubCommitStatus[] statuses;

	@JsonProperty("total_count")
	private int totalCount;

	@JsonProperty("sha")
	private String sha;

	/**
	 * List.of rejects a null array or null element with NullPointerException.
	 */
	public List<GitHubCommitStatus> getCommitStatuses() {
		return List.of(statuses);
	}
}
