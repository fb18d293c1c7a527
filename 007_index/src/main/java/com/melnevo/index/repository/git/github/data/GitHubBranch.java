package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** POJO representing a branch in a GitHub repository. */
public record GitHubBranch(@JsonProperty("name") String name, @JsonProperty("protected") boolean isProtected) {
}
