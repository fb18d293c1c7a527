/*
 * Record bound from GitLab commit status JSON, pairing a status name with its status string; the
 * constants list the status strings it may carry.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public record GitLabCommitStatus(@JsonProperty("name") String name, @JsonProperty("status") String status) {

	/** Possible values of {@link GitLabCommitStatus#status()} */
	public static final String SUCCESSFUL_STATUS = "success";
	/**
	 * These are compared with status() as plain strings, so an unlisted value from GitLab still
	 * deserializes into the String field.
	 */
	public static final String FAILED_STATUS = "failed";
	public static final String WARNING_STATUS = "warning";
	public static final String RUNNING_STATUS = "running";
	public static final String PENDING_STATUS = "pending";
	public static final String CANCELED_STATUS = "canceled";
	public static final String SKIPPED_STATUS = "skipped";
	public static final String CREATED_STATUS = "created";
	public static final String MANUAL_STATUS = "manual";
	public static final String SCHEDULED_STATUS = "scheduled";

}
