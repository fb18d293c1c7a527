/*
 * Describes one end of a pull request, base or head, as a serializable record of branch, commit
 * sha, repository and label taken from GitHub JSON.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The JSON property "ref" is stored as branchName.
 */
@IndexValueClass
public record GitHubPullRequestRef(@JsonProperty("ref") String branchName,
                                   @JsonProperty("sha") String sha, @JsonProperty("repo") GitHubRepository repo,
                                   @JsonProperty("label") String label) implements Serializable {
}
