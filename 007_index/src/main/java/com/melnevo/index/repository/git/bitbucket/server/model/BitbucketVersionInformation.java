/*
 * Holds the version string read from the JSON field "version"; Jackson builds it through the
 * annotated canonical constructor.
 */
package com.melnevo.index.repository.git.bitbucket.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketVersionInformation(@JsonProperty("version") String version) {

	@JsonCreator
	public BitbucketVersionInformation {
	}

	@Override
	@JsonProperty("version")
	public String version() {
		return version;
	}
}
