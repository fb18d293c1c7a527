/*
 * Jackson-bound record reading a pull request; the JSON keys head and base fill sourceBranchInfo
 * and targetBranchInfo respectively.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPullRequest(@JsonProperty("body") String body, @JsonProperty("number") long number,
							   @JsonProperty("title") String title, @JsonProperty("url") String url,
							   @JsonProperty("state") String state, @JsonProperty("merged") boolean merged,
							   @JsonProperty("head") GiteaPRBranchInfo sourceBranchInfo,
							   @JsonProperty("base") GiteaPRBranchInfo targetBranchInfo,
							   @JsonProperty("created_at") String createdAt, @JsonProperty("updated_at") String updatedAt) {
	/**
	 * The compact constructor only marks the canonical constructor for Jackson and adds no
	 * validation.
	 */
	@JsonCreator
	public GiteaPullRequest {
	}
}
