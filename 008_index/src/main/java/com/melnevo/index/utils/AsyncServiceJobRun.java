package com.melnevo.index.utils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Base of a serializable job run that exports to TypeScript; the abstract "with" methods below
 * return a TestSuggestionJobRun, so subclasses produce new runs rather than mutating this one.
 */
@ExportToTypeScript
@IndexValueClass
public abstract class AsyncServiceJobRun<S extends ITestSuggestionJobResultSummary> implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("startTimestamp")
	private long startTimestamp;

	@JsonProperty("progressStack")
	private List<ProcessProgress> progressStack;

	@JsonProperty("jobDescription")
	private String jobDescription;

	@JsonProperty("username")
	private String username;

	@JsonProperty("status")
	private EJobStatus status;

	/** Status states in which a calculation may be. */

	@ExportToTypeScript
	@IndexValueClass
	public enum EJobStatus {
		/** Job is being prepared. */
		SETUP,

		/**
		 * Job has been scheduled and is waiting for the previous job to
		 * finish,
		 */
		SCHEDULED,

		/** Job is running. */
		RUNNING,

		/** Job has been completed and no exception was thrown. */
		DONE,

		/**
		 * Job was completed with exception but the exception was caught and the service continued running.
		 */
		FAILED
	}

	/**
	 * A class to represent the current progress of process.
	 */
	@IndexValueClass
	public record ProcessProgress(@JsonProperty("process") @NonNull String processDescription,
								  @JsonProperty("step") int step, @JsonProperty("maxSteps") int maxSteps) implements Serializable {

	}

	/**
	 * Full constructor for rebuilding a run with given state, for example from the "with" methods
	 * of subclasses.
	 */
	protected AsyncServiceJobRun(String id, String username, long startTimestamp, String jobDescription, List<ProcessProgress> progressStack, EJobStatus status) {
		this.id = id;
		this.username = username;
		this.startTimestamp = startTimestamp;
		this.jobDescription = jobDescription;
		// A null progress stack becomes an empty immutable list, so getProgressStack never returns
		// null; callers must not add to the returned list.
		this.progressStack = Optional.ofNullable(progressStack).orElse(List.of());
		this.status = status;
	}

	protected AsyncServiceJobRun(String username, long startTimestamp, String jobDescription) {
		// New runs get a random UUID as id, start with an empty progress stack and begin in SETUP.
		this(UUID.randomUUID().toString(), username, startTimestamp, jobDescription, Collections.emptyList(), EJobStatus.SETUP);
	}

	public String getId() {
		return id;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public List<ProcessProgress> getProgressStack() {
		return progressStack;
	}

	public String getDescription() {
		return jobDescription;
	}

	public String getUsername() {
		return username;
	}

	public EJobStatus getStatus() {
		return status;
	}

	public abstract TestSuggestionJobRun<S> withDescription(String description);

	public abstract TestSuggestionJobRun<S> withProgressStack(List<ProcessProgress> progressStack);

	public abstract TestSuggestionJobRun<S> withJobStatus(EJobStatus status);

	public abstract TestSuggestionJobRun<S> withStartTimestamp(long startTimestamp);
}
