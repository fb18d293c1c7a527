package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Response about the issue creation feature for the request project.
 *
 * @param isEnabled
 * 		Whether the issue creation feature is enabled for the request project.
 * @param issueTrackerName The name of the configured issue tracker for the request project
 */
public record IssueCreationConfiguration(@JsonProperty("isEnabled") boolean isEnabled,
										 @JsonProperty(value = "issueTrackerName") @Nullable String issueTrackerName) {

	/**
	 * Explicit property names keep the JSON keys as "isEnabled" and "issueTrackerName" rather than
	 * whatever Jackson would derive from the record accessors.
	 */
	@JsonProperty("isEnabled")
	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	@JsonProperty("issueTrackerName")
	@Override
	public @Nullable String issueTrackerName() {
		return issueTrackerName;
	}
}
