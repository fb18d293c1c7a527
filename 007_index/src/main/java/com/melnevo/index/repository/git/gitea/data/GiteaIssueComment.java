/*
 * Jackson-bound record reading an issue comment's id and body.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaIssueComment(@JsonProperty("id") int id, @JsonProperty("body") String body) {
}
