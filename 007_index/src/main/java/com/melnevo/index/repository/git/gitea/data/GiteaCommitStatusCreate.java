/*
 * Jackson-bound request body for creating a commit status; it sends the state under key "state",
 * while the read record uses "status".
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaCommitStatusCreate(@JsonProperty("context") String context,
									  @JsonProperty("description") String description, @JsonProperty("state") String state,
									  @JsonProperty("target_url") String targetUrl

) {
}
