/*
 * Holds one commit status read from GitHub JSON, binding its "context" and "state" properties to a
 * serializable record whose constants name known state values.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A commit status as returned by <a href="https://docs.github.com/en/rest/reference/repos#list-commit-statuses-for-a-reference">the GitHub commit status API</a>.
 */
@IndexValueClass
public record GitHubCommitStatus(@JsonProperty("context") String context, @JsonProperty("state") String state) implements Serializable {
	/**
	 * The state component keeps the raw string as parsed, so callers test it against these
	 * constants with equals.
	 */
	public static final String STATE_SUCCESS = "success";
	public static final String STATE_FAILURE = "failure";
	public static final String STATE_ERROR = "error";
	public static final String STATE_PENDING = "pending";
}
