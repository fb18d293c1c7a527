/*
 * Jackson-bound request body carrying only the text of a new issue comment.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaIssueCommentCreate(@JsonProperty("body") String body) {
}
