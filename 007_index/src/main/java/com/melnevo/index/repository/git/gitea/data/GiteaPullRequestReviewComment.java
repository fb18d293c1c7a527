/*
 * Jackson-bound record reading a review comment's body, file path and integer position.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPullRequestReviewComment(@JsonProperty("body") String body, @JsonProperty("path") String path,
											@JsonProperty("position") int position) {
}
