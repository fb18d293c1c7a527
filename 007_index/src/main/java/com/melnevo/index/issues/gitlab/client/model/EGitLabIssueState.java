package com.melnevo.index.issues.gitlab.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Represents the current state of a {@link GitLabIssue} that can be changed via state change events. */
public enum EGitLabIssueState {
	OPEN,
	CLOSED,
	UNKNOWN;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Parsing creator that is invoked by jackson when deserializing, ensuring nothing fails due to new enum states in
	 * GitLab.
	 */
	@JsonCreator
	public static EGitLabIssueState fromJsonString(String value) {
		// GitLab reports both "opened" and "reopened" as states; both map to OPEN, so a reopened
		// issue is not told apart from one that was never closed.
		var state = switch (value) {
			case "opened", "reopened" -> OPEN;
			case "closed" -> CLOSED;
			// Values GitLab adds later map to UNKNOWN and are logged, instead of making
			// deserialization of the whole issue fail.
			default -> {
				LOGGER.warn("Unknown Issue State: {}", value);
				yield UNKNOWN;
			}
		};
		return state;
	}

	/** Returns a human-readable state name. */
	public String getHumanReadable() {
		return name();
	}
}
