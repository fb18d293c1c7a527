/*
 * Holds an immutable, serializable snapshot of one asynchronous job run: who started it, when, its
 * description, its status and a list of progress entries. The JSON names are fixed by the
 * annotations, so renaming a field does not change them. Every field is final, so a change of
 * status or progress means building a new instance through the full constructor.
 */
package com.melnevo.index.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Describes a run of an asynchronous service job.
 */
@IndexValueClass
public class AsyncServiceJobRun implements Serializable {

	/**
	 * Lifecycle states of a run; the short constructor always starts a run at SETUP.
	 */
	@ExportToTypeScript
	@IndexValueClass
	public enum EJobStatus {
		SETUP, SCHEDULED, RUNNING, DONE, FAILED
	}

	/**
	 * One progress entry; step and maxSteps are plain ints with no range check here, so callers
	 * must keep them consistent.
	 */
	@IndexValueClass
	public record ProcessProgress(@JsonProperty("process") @NonNull String processDescription,
								  @JsonProperty("step") int step,
								  @JsonProperty("maxSteps") int maxSteps) implements Serializable {
	}

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private final String id;

	@JsonProperty("startTimestamp")
	private final long startTimestamp;

	@JsonProperty("progressStack")
	private final List<ProcessProgress> progressStack;

	@JsonProperty("jobDescription")
	private final String jobDescription;

	@JsonProperty("username")
	private final String username;

	@JsonProperty("status")
	private final EJobStatus status;

	/** Constructor. */
	public AsyncServiceJobRun(String id, String username, long startTimestamp, String jobDescription, List<ProcessProgress> progressStack, EJobStatus status) {
		this.id = id;
		this.username = username;
		this.startTimestamp = startTimestamp;
		this.jobDescription = jobDescription;
		// Wraps instead of copying, so later changes to the caller's list show through; a null
		// list fails here with a NullPointerException.
		this.progressStack = Collections.unmodifiableList(progressStack);
		this.status = status;
	}

	/** Constructor. Generates a new UUID as id. */
	public AsyncServiceJobRun(String username, long startTimestamp, String jobDescription) {
		// Delegates with a fresh random UUID string, an empty progress list and SETUP status.
		this(UUID.randomUUID().toString(), username, startTimestamp, jobDescription, Collections.emptyList(), EJobStatus.SETUP);
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the start timestamp. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/**  Returns the progress stack. */
	public List<ProcessProgress> getProgressStack() {
		return progressStack;
	}

	/**  Returns the job description. */
	public String getDescription() {
		return jobDescription;
	}

	/**  Returns the username. */
	public String getUsername() {
		return username;
	}

	/** Returns the job status. */
	public EJobStatus getStatus() {
		return status;
	}

}
