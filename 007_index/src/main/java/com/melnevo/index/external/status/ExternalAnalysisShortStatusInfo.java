package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generic status information used for partitions to inform whether they contain errors or not.
 */
public class ExternalAnalysisShortStatusInfo implements Serializable {

	/** Generated serial version ID. */
	private static final long serialVersionUID = 1L;

	/** True if there are errors for this partition. */
	@JsonProperty("hasErrors")
	private final boolean hasErrors;

	/** The message describing the status, if available. */
	@JsonProperty("message")
	private final String message;

	/** The currently latest status. */
	@JsonProperty("latestStatus")
	private final @Nullable EExternalAnalysisProcessingStatus latestStatus;

	/** True when this partition represents an upload, false when it represents delete(s). */
	@JsonProperty("isUpload")
	private final boolean isUpload;

	/** Timestamp of the upload. */
	@JsonProperty("uploadTimestamp")
	private final long uploadTimestamp;

	/** True if the uploaded file is stored outside the data repository. */
	@JsonProperty("storedExternally")
	private final boolean storedExternally;

	/** Constructor. */
	public ExternalAnalysisShortStatusInfo(boolean hasErrors, String message, @Nullable EExternalAnalysisProcessingStatus latestStatus,
			boolean isUpload, long uploadTimestamp, boolean storedExternally) {
		// The fields are final and are set only here, so an instance never changes after it is
		// built.
		this.hasErrors = hasErrors;
		this.message = message;
		// A null status means there is no status history yet. Per isPendingStatus, it then counts
		// as pending.
		this.latestStatus = latestStatus;
		// When false, this object stands for one or more deletions rather than an upload.
		this.isUpload = isUpload;
		this.uploadTimestamp = uploadTimestamp;
		// Marks an uploaded file kept outside the data repository, as opposed to one stored inside
		// it.
		this.storedExternally = storedExternally;
	}

	/** Returns true if there are errors. */
	public boolean hasErrors() {
		return hasErrors;
	}

	/** Returns the message describing the status. */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the latest status of the status file. This status is {@link Nullable} in case there are no status
	 * information available.
	 */
	public @Nullable EExternalAnalysisProcessingStatus getLatestStatus() {
		return latestStatus;
	}

	/** Returns whether the partition represents an upload or a delete operation. */
	public boolean isUpload() {
		return isUpload;
	}

	/** Returns the upload timestamp. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Returns {@code true} when the upload is stored outside the data repo. */
	public boolean isStoredExternally() {
		return storedExternally;
	}
}
