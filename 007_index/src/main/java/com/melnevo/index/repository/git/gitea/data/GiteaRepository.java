/*
 * Jackson-bound record reading a repository's id, full name, clone URL and nested permission
 * flags; full_name maps to fullName.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaRepository(@JsonProperty("id") int id, @JsonProperty("full_name") String fullName,
							  @JsonProperty("clone_url") String cloneUrl,
							  @JsonProperty("permissions") GiteaRepositoryPermissions permissions) {
	@JsonCreator
	public GiteaRepository {
	}
}
