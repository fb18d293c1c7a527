/*
 * Immutable code insight annotation whose seven components are written as JSON under the same
 * names. Each accessor repeats its property annotation so serialization uses these names.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.insights;

import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketServerCodeInsightAnnotation(@JsonProperty("path") String path,
												   @JsonProperty("line") int line,
												   @JsonProperty("message") String message,
												   @JsonProperty("severity") String severity,
												   @JsonProperty("link") String link,
												   @JsonProperty("type") String type,
												   @JsonProperty("externalId") String externalId) {

	@Override
	@JsonProperty("path")
	public String path() {
		return this.path;
	}

	@Override
	@JsonProperty("line")
	public int line() {
		// As a primitive int, line always has a value and cannot be null like the string
		// components.
		return this.line;
	}

	@Override
	@JsonProperty("message")
	public String message() {
		return this.message;
	}

	@Override
	@JsonProperty("severity")
	public String severity() {
		// severity and type are plain strings, and the record checks no allowed values.
		return this.severity;
	}

	@Override
	@JsonProperty("link")
	public String link() {
		return this.link;
	}

	@Override
	@JsonProperty("type")
	public String type() {
		return this.type;
	}

	@Override
	@JsonProperty("externalId")
	public String externalId() {
		return this.externalId;
	}
}
