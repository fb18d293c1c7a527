/*
 * Jackson-bound request body that changes only a pull request's body text.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPullRequestPatch(@JsonProperty("body") String body) {
}
