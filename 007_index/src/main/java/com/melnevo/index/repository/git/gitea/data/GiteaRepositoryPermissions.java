/*
 * Jackson-bound record reading the admin, push and pull permission flags of a repository.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaRepositoryPermissions(@JsonProperty("admin") boolean admin, @JsonProperty("push") boolean push,
										 @JsonProperty("pull") boolean pull) {
	@JsonCreator
	public GiteaRepositoryPermissions {
	}
}
