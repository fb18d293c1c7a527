/*
 * Jackson-bound record for one side of a pull request: the branch ref, its commit sha and the
 * nested repository.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPRBranchInfo(@JsonProperty("ref") String ref, @JsonProperty("sha") String sha,
								@JsonProperty("repo") GiteaRepository repo) {
	@JsonCreator
	public GiteaPRBranchInfo {
	}
}
