package com.melnevo.service.external.input;

import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** Defines the common query parameters used by the upload service. */
public class SessionBasedExternalAnalysisServiceQueryOptions extends ExternalUploadServiceQueryOptions {

	/**
	 * Value the message query parameter takes when a request omits it, so a bound upload message
	 * is never null on the JAX-RS path.
	 */
	public static final String DEFAULT_MESSAGE = "External analysis data upload";

	public static final String PARTITION_PARAMETER_NAME = "partition";
	public static final String MESSAGE_PARAMETER_NAME = "message";
	public static final String MOVE_TO_LAST_COMMIT_PARAMETER_NAME = "movetolastcommit";

	public static final String MESSAGE_PARAMETER_DESCRIPTION = "A message that describes the external analysis, similar to a commit message.";
	/**
	 * The two strings are joined without a separator, so the published description reads
	 * "partitions.The partition".
	 */
	public static final String PARTITION_PARAMETER_DESCRIPTION = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions." +
			"The partition parameter is only required with an auto-create session.";

	/** Upload message for the session. */
	@io.swagger.v3.oas.annotations.Parameter(description = MESSAGE_PARAMETER_DESCRIPTION)
	@DefaultValue(DEFAULT_MESSAGE)
	@QueryParam(MESSAGE_PARAMETER_NAME)
	private String uploadMessage;

	/**
	 * Name of the partition. This parameter is only required when the session id is auto-create in order to create a
	 * new session.
	 */
	@io.swagger.v3.oas.annotations.Parameter(description = PARTITION_PARAMETER_DESCRIPTION)
	@QueryParam(PARTITION_PARAMETER_NAME)
	private String partition;

	/** Whether to move the upload timestamp to right after the last commit. */
	@io.swagger.v3.oas.annotations.Parameter(description = "Whether to move the upload timestamp to right after the last commit.")
	@QueryParam(MOVE_TO_LAST_COMMIT_PARAMETER_NAME)
	private boolean moveToLastCommit;

	/** Constructor for technical reasons only. This must be basically-constructible to parse query parameters. */
	public SessionBasedExternalAnalysisServiceQueryOptions() {
	}

	/** Creates options based on the given parent options and the session-specific values. */
	public SessionBasedExternalAnalysisServiceQueryOptions(ExternalUploadServiceQueryOptions parent,
														   String uploadMessage,
														   String partition,
														   boolean moveToLastCommit) {
		// Copies the common upload options from the parent first; only the three session-specific
		// values are set here.
		super(parent);
		this.uploadMessage = uploadMessage;
		this.partition = partition;
		this.moveToLastCommit = moveToLastCommit;
	}

	public String getUploadMessage() {
		return uploadMessage;
	}

	public String getPartition() {
		return partition;
	}

	/**
	 * Query parameter absent means false, as a primitive boolean cannot be null.
	 */
	public boolean isMoveToLastCommit() {
		return moveToLastCommit;
	}

	/**
	 * Lets callers replace the bound message after parsing, e.g. to align it with an existing
	 * session.
	 */
	public void setUploadMessage(String uploadMessage) {
		this.uploadMessage = uploadMessage;
	}

	/**
	 * May be null when the request uses an existing session; the partition is only demanded for
	 * auto-create.
	 */
	public void setPartition(String partition) {
		this.partition = partition;
	}

}
