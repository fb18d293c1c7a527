package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Holds information on an upload partition.
 */
public class ExternalAnalysisPartitionInfo implements Serializable {

	/** Generated serial ID. */
	private static final long serialVersionUID = 1L;

	/** Name of the partition. */
	@JsonProperty("name")
	private final String name;

	/** Number of uploads in this category. */
	@JsonProperty("uploadCount")
	private int uploadCount;

	/** Number of failed uploads in this category. */
	@JsonProperty("errorCount")
	private int errorCount;

	/** Number of uploads in this category for which processing did not start yet. */
	@JsonProperty("pendingCount")
	private int pendingCount;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisPartitionInfo(@JsonProperty("name") String name,
			@JsonProperty("uploadCount") int uploadCount, @JsonProperty("errorCount") int errorCount,
			@JsonProperty("pendingCount") int pendingCount) {
		// All four fields are taken as given; nothing checks that the error or pending count stays
		// within the upload count.
		this.name = name;
		this.uploadCount = uploadCount;
		this.errorCount = errorCount;
		this.pendingCount = pendingCount;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the number of uploads. */
	public int getUploadCount() {
		return uploadCount;
	}

	/** Returns the number of failed uploads. */
	public int getErrorCount() {
		return errorCount;
	}

	/** Returns the number of uploads in this category for which processing did not start yet. */
	public int getPendingCount() {
		// Pending here means processing has not started; note that isPendingStatus also counts
		// PROCESSING as pending.
		return pendingCount;
	}

}
