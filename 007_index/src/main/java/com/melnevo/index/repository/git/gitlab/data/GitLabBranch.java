/*
 * Holds a branch's name and protected flag, which Jackson binds from the JSON keys name and
 * protected.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Represents a branch entity. */
public record GitLabBranch(@JsonProperty("name") String name, @JsonProperty("protected") boolean isProtected) {

	@JsonProperty("name")
	public String name() {
		return name;
	}

	/**
	 * Maps the JSON key protected, a reserved word in Java, onto isProtected.
	 */
	@JsonProperty("protected")
	public boolean isProtected() {
		return isProtected;
	}

}
