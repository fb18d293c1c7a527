package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Provides information on a single processing step of an upload
 */
@IndexValueClass
public class ExternalAnalysisProcessingStepInfo implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = 1L;

	private static final String STATUS_PROPERTY = "status";

	private static final String SUCCESSFUL_PROPERTY = "successful";

	private static final String TIMESTAMP_PROPERTY = "timestamp";

	/** Status of this processing step. */
	@JsonProperty(STATUS_PROPERTY)
	private final EExternalAnalysisProcessingStatus status;

	/** Whether this processing step ended successfully or not. */
	@JsonProperty(SUCCESSFUL_PROPERTY)
	private final boolean successful;

	/** The timestamp in milliseconds when this event occurred. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private long timestamp;

	/** Potential status messages of this step. */
	@JsonProperty("messages")
	private @Nullable List<String> messages;

	/** Constructor using the current system time as timestamp. */
	public ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus status, boolean successful) {
		// The timestamp is taken when the object is created, not when the step finishes.
		this(status, successful, System.currentTimeMillis());
	}

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisProcessingStepInfo(@JsonProperty(STATUS_PROPERTY) EExternalAnalysisProcessingStatus status,
			@JsonProperty(SUCCESSFUL_PROPERTY) boolean successful,
			@JsonProperty(TIMESTAMP_PROPERTY) long timestamp) {
		this.status = status;
		this.successful = successful;
		this.timestamp = timestamp;
	}

	/** Returns true if this object contains the same properties as the provided parameters. */
	public boolean hasEqualProperties(List<String> statusMessages, EExternalAnalysisProcessingStatus processingStatus,
			boolean successful) {
		// Messages are compared through getMessages, so a step with no messages matches an empty
		// list. The order of the messages matters.
		return isSuccessful() == successful && getMessages().equals(statusMessages)
				&& getStatus() == processingStatus;
	}

	/** Adds status messages to the existing ones. */
	public void addMessages(List<String> messages) {
		// The list is created only on the first add, which keeps a step with no messages at null.
		if (this.messages == null) {
			this.messages = new ArrayList<>();
		}
		// Messages are appended in the order given, and duplicates are kept.
		this.messages.addAll(messages);
	}

	/** Adds a single status message to the existing ones. */
	public void addMessage(String message) {
		addMessages(Collections.singletonList(message));
	}

	/** Returns the status of this processing step. */
	public EExternalAnalysisProcessingStatus getStatus() {
		return status;
	}

	/** Returns whether this processing step ended successfully or not. */
	public boolean isSuccessful() {
		return successful;
	}

	/** Returns the status messages. */
	public List<String> getMessages() {
		// An empty list is returned instead of null. It cannot be modified, so messages must be
		// added through addMessages.
		if (messages == null) {
			return Collections.emptyList();
		}
		return messages;
	}

	/** Returns the timestamp of this event. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the timestamp of this event to the current system time. */
	public void updateTimestamp() {
		// Overwrites the timestamp given at construction, such as one read from JSON.
		this.timestamp = System.currentTimeMillis();
	}

}
