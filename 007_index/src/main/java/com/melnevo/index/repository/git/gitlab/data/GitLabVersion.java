/*
 * Wraps the version string GitLab reports; the accessor repeats the JSON binding explicitly.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A GitLab version object.
 */
public record GitLabVersion(@JsonProperty("version") String version) {

	@JsonProperty("version")
	public String version() {
		return version;
	}
}
