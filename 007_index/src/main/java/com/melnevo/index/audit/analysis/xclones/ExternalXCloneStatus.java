package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Status of the x-clone analysis.
 */
@IndexValueClass
public class ExternalXCloneStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The short status message. */
	@JsonProperty("message")
	private String message;

	/** The longer status message. Each line is one entry in the list. */
	@JsonProperty("details")
	private final List<String> details = new ArrayList<>();

	/** Whether the current analysis has been completed. */
	@JsonProperty("completed")
	private boolean completed = false;

	/**
	 * Marker to detect that computation of the status was already triggered
	 * (only one computation at a time allowed).
	 */
	@JsonProperty("triggerToken")
	private @Nullable String triggerToken;

	/** Constructor. */
	public ExternalXCloneStatus(String message) {
		// The status starts not completed and without details or trigger token.
		this.message = message;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Sets the message. */
	public void setMessage(String message) {
		// A new message makes the old details stale, so they are cleared together.
		this.message = message;
		details.clear();
	}

	/** Returns the details. */
	public List<String> getDetails() {
		return details;
	}

	/** Sets the details. */
	public void setDetails(String... details) {
		// Replaces the whole list, unlike addDetails, which appends.
		this.details.clear();
		addDetails(details);
	}

	/** Adds the provided details. */
	public void addDetails(String... details) {
		this.details.addAll(Arrays.asList(details));
	}

	/** Whether the analysis has been completed. */
	public boolean isCompleted() {
		return completed;
	}

	/** Marks the current status as completed. */
	public void setCompleted() {
		this.completed = true;
	}

	/** Returns the trigger token. */
	public String getTriggerToken() {
		return triggerToken;
	}

	/** Sets the trigger token. */
	public void setTriggerToken(String triggerToken) {
		// Null or empty means no run has claimed this status yet.
		this.triggerToken = triggerToken;
	}

}
