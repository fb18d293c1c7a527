package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.impl.worker.WorkerClusterStatus;
import com.melnevo.core.runtime.impl.worker.WorkerThread;
import com.melnevo.index.repository.RepositoryLogEntry;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents the status of a single worker. */
class WorkerStatus {

	@JsonProperty("workerId")
	private final String workerId;

	/** Runtime of the current job in milliseconds. */
	@JsonProperty("jobRuntime")
	private final long jobRuntime;

	/** The project of the task if available. */
	@JsonProperty("primaryProjectId")
	private final @Nullable PublicProjectId projectId;

	/** The name of the task if available. */
	@JsonProperty("taskName")
	private final @Nullable String taskName;

	/** The commit of the task if available. */
	@JsonProperty("commit")
	private final @Nullable CommitDescriptor commit;

	/** The repository the task is working on if available. */
	@JsonProperty("repositoryIdentifier")
	private @Nullable String repositoryIdentifier;

	/** The revision the task is working on if available. */
	@JsonProperty("revision")
	private @Nullable String revision;

	/** Number of additional workers if the current job is running in parallel */
	@JsonProperty("additionalWorkers")
	private final int additionalWorkers;

	/** Name of worker that this worker is supporting */
	@JsonProperty("supportedWorker")
	private final @Nullable String supportedWorker;

	/** Whether the task can be cancelled. */
	@JsonProperty("cancelable")
	private final boolean cancelable;

	/** Run status of the task (e.g. running, canceled). */
	@JsonProperty("runStatus")
	private final EWorkerRunStatus runStatus;

	/** Creates a status for an ordinary worker. */
	public WorkerStatus(WorkerClusterStatus.WorkerThreadStatus threadStatus, int additionalWorkers) {
		// An ordinary worker describes its own job and has no supported worker.
		this(threadStatus, threadStatus.getWorkerId(), threadStatus.getStartTimestamp(), null, additionalWorkers);
	}

	/** Creates a status for a worker supporting another worker. */
	public WorkerStatus(WorkerClusterStatus.WorkerThreadStatus threadStatus,
			WorkerClusterStatus.WorkerThreadStatus supportedThreadStatus) {
		// The job details come from the supported thread, while id and start time stay those of
		// the supporting thread, and it reports no additional workers of its own.
		this(supportedThreadStatus, threadStatus.getWorkerId(), threadStatus.getStartTimestamp(),
				threadStatus.getSupportedWorker(), 0);
	}

	private WorkerStatus(WorkerClusterStatus.WorkerThreadStatus threadStatus, String workerId, long startTimestamp,
			@Nullable String supportedWorker, int additionalWorkers) {
		this.workerId = workerId;
		// The runtime is computed once at construction and is not updated afterwards.
		jobRuntime = System.currentTimeMillis() - startTimestamp;
		projectId = threadStatus.getProjectId();
		// Administrative phase names are hidden, so such workers show no task name.
		if (threadStatus.getTaskName() == null || WorkerThread.isAdministrativePhaseName(threadStatus.getTaskName())) {
			this.taskName = null;
		} else {
			this.taskName = threadStatus.getTaskName();
		}
		this.commit = threadStatus.getCommit();
		this.supportedWorker = supportedWorker;
		this.additionalWorkers = additionalWorkers;
		// The run status is mapped to the UI enum; the switch has no default, so every thread run
		// state must have a case here.
		this.runStatus = EWorkerRunStatus.of(threadStatus.getRunState());
		this.cancelable = threadStatus.isCancelable();
	}

	public @Nullable PublicProjectId getProjectId() {
		return projectId;
	}

	public @Nullable CommitDescriptor getCommit() {
		return commit;
	}

	/** Appends revision data if a logEntry is associated with the worker. */
	public void appendRevisionData(RepositoryLogEntry logEntry) {
		// The revision fields are the only mutable ones and are set after construction when a log
		// entry matches.
		repositoryIdentifier = logEntry.getRepositoryIdentifier();
		revision = logEntry.getRevision();
	}

	/** Run status of the workers run state in the ui representation */
	@ExportToTypeScript
	public enum EWorkerRunStatus {
		/** Idle */
		IDLE,
		/** Running */
		RUNNING,
		/** Canceled */
		CANCELED,
		/** Aborted */
		ABORTED;

		/** Maps the thread status to a more user-friendly representation */
		public static EWorkerRunStatus of(WorkerClusterStatus.WorkerThreadStatus.EWorkerThreadRunStatus workerRunStatus) {
			// A new thread run state makes this switch fail to compile, which keeps the two enums
			// in step.
			return switch (workerRunStatus) {
				case IDLE -> IDLE;
				case RUNNING -> RUNNING;
				case CANCELED -> CANCELED;
				case ABORTED -> ABORTED;
			};
		}
	}
}
