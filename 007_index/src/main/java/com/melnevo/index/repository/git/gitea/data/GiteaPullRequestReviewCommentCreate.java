/*
 * Jackson-bound inline comment for a new review; its position travels under the JSON key
 * new_position.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPullRequestReviewCommentCreate(@JsonProperty("body") String body,
												  @JsonProperty("path") String path,
												  @JsonProperty("new_position") int newPosition) {
}
