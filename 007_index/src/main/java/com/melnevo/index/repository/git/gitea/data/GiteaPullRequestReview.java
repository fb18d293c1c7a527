/*
 * Jackson-bound record reading a review's id, body and submission time string.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPullRequestReview(@JsonProperty("id") int id, @JsonProperty("body") String body,
									 @JsonProperty("submitted_at") String submittedAt) {
}
