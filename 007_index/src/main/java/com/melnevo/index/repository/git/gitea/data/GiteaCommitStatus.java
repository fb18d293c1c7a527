/*
 * Jackson-bound record reading a commit status from JSON, with its creation time kept as an
 * unparsed string.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaCommitStatus(@JsonProperty("id") int id, @JsonProperty("status") String status,
								@JsonProperty("context") String context, @JsonProperty("description") String description,
								@JsonProperty("created_at") String createdAt) {
}
