package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A file changed in a GitHub pull request, as listed by the pull request files endpoint.
 *
 * @param filename
 *            the path of the file in the repository
 * @param status
 *            the kind of change, e.g. {@code added}, {@code modified}, {@code removed} or {@code renamed}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GitHubChangedFile(@JsonProperty("filename") String filename, @JsonProperty("status") String status) {
}
