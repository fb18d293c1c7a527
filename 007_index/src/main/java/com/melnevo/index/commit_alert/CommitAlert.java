package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeContext;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/** Contains the information that may be displayed to the user about an alert. */
@IndexValueClass
public class CommitAlert implements Serializable {

	/**
	 * Kept fixed so stored alerts stay readable after compatible changes; changing the fields in
	 * an incompatible way calls for a new value.
	 */
	private static final long serialVersionUID = 1L;

	private static final String MESSAGE_PROPERTY = "message";
	private static final String CONTEXT_PROPERTY = "context";

	/** The message which gives basic information about this alert */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/** Contains context which may be used to provide more details about an alert. */
	@JsonProperty(CONTEXT_PROPERTY)
	private final @NonNull InconsistentCloneChangeContext context;

	/**
	 * Jackson builds instances through this constructor, matching each argument to the same
	 * property name the field is written under, so renaming a property constant changes both the
	 * written and the read form together.
	 */
	@JsonCreator
	public CommitAlert(@JsonProperty(MESSAGE_PROPERTY) String message,
					   @JsonProperty(CONTEXT_PROPERTY) @NonNull InconsistentCloneChangeContext context) {
		this.message = message;
		this.context = context;
	}

	public String getMessage() {
		return message;
	}

	public @NonNull InconsistentCloneChangeContext getContext() {
		return context;
	}

}
