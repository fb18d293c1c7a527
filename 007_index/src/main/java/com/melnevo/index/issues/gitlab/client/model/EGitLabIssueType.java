/*
 * Maps the issue type strings found in GitLab JSON to enum constants, each carrying a display name
 * and a short abbreviation.
 */
package com.melnevo.index.issues.gitlab.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum EGitLabIssueType {
	ISSUE("Issue", "I"),
	INCIDENT("Incident", "INC"),
	TASK("Task", "T"),
	UNKNOWN("Unknown", "U");

	private static final Logger LOGGER = LogManager.getLogger();

	private final String humanReadable;
	private final String typeAbbreviation;

	EGitLabIssueType(String humanReadable, String typeAbbreviation) {
		this.humanReadable = humanReadable;
		this.typeAbbreviation = typeAbbreviation;
	}

	/**
	 * Jackson calls this when deserializing; matching is exact and case-sensitive, so any other
	 * value, such as "Issue", logs a warning and becomes UNKNOWN rather than failing.
	 */
	@JsonCreator
	public static EGitLabIssueType fromJsonString(String value) {
		var type = switch (value) {
			case "issue" -> ISSUE;
			case "incident" -> INCIDENT;
			case "task" -> TASK;
			default -> {
				LOGGER.warn("Unknown Issue Type: {}", value);
				yield UNKNOWN;
			}
		};
		return type;
	}

	public String getHumanReadable() {
		return humanReadable;
	}

	public String getTypeAbbreviation() {
		return typeAbbreviation;
	}
}
