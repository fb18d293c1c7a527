package com.melnevo.core.log.worker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * A short description of a worker's execution. This log entry only contains the most important information, while
 * details are kept in the {@link DetailedWorkerLog}.
 */
@IndexValueClass
public class ShortWorkerLog extends ShortLogEntryBase {

	private static final long serialVersionUID = 1L;

	/** Used as a filter string if there is no commit descriptor. */
	private static final String NO_COMMIT_FILTER_STRING = "none";

	/** Name of the worker that executed the task. */
	@JsonProperty
	private final String workerId;

	@JsonProperty
	private final TriggerId<?> triggerId;

	/**
	 * Time when the worker finished running.
	 */
	@JsonProperty
	private final long finishTime;

	@JsonProperty
	private final boolean hasFailed;

	@JsonProperty
	private final @Nullable CommitDescriptor analyzedCommit;

	/** Total size of the input deltas of the worker run. */
	@JsonProperty
	private final int inputDeltaSize;

	/**
	 * Sorted occurrence timestamps.
	 * <br>
	 * <b>WARNING</b> This is not initialized by the constructors. Always make sure to call
	 * {@link #setOccurrences(List)} where these are needed!
	 */
	@JsonProperty
	private @Nullable ArrayList<Long> occurrences;

	/** Constructor. */
	public ShortWorkerLog(
			String workerId,
			InternalProjectId projectId,
			TriggerId<?> triggerId,
			LogEntryIdentifier logEntryIdentifier,
			long finishTime,
			boolean hasFailed,
			LogCount logCount,
			@Nullable CommitDescriptor analyzedCommit,
			int inputDeltaSize) {
		super(logEntryIdentifier, logCount, projectId);
		this.workerId = workerId;
		this.triggerId = triggerId;
		this.finishTime = finishTime;
		this.hasFailed = hasFailed;
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
	}

	/** Constructor used for JSON deserialization. Accepts {@link PublicProjectId} instead of InternalProjectId. */
	@JsonCreator
	@TestOnly
	protected ShortWorkerLog(
			@JsonProperty String workerId,
			@JsonProperty("projectName") PublicProjectId projectId,
			@JsonProperty TriggerId<?> triggerId,
			@JsonProperty("id") LogEntryIdentifier entryIdentifier,
			@JsonProperty long finishTime,
			@JsonProperty boolean hasFailed,
			@JsonProperty LogCount logCount,
			@JsonProperty @Nullable CommitDescriptor analyzedCommit,
			@JsonProperty int inputDeltaSize) {
		super(entryIdentifier, logCount, projectId);
		this.workerId = workerId;
		this.triggerId = triggerId;
		this.finishTime = finishTime;
		this.hasFailed = hasFailed;
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
	}

	/** Returns the worker id. */
	public String getWorkerId() {
		return workerId;
	}

	public TriggerId<?> getTriggerId() {
		return triggerId;
	}

	/**
	 * Get time at which the worker started running.
	 */
	public long getStartTime() {
		// The start time is the timestamp of the log entry identifier, which WorkerLogData creates
		// from the run's start time.
		return getTimestamp();
	}

	/** @see #finishTime */
	public long getFinishTime() {
		return finishTime;
	}

	public boolean hasFailed() {
		return hasFailed;
	}

	/** See {@link #analyzedCommit}. */
	public @Nullable CommitDescriptor getAnalyzedCommit() {
		return analyzedCommit;
	}

	/** See {@link #inputDeltaSize}. */
	public int getInputDeltaSize() {
		return inputDeltaSize;
	}

	public @Nullable ArrayList<Long> getOccurrences() {
		return occurrences;
	}

	/**
	 * Sets the occurrence timestamps, sorted.
	 */
	public void setOccurrences(List<Long> occurrences) {
		// Keeps a sorted copy, so later changes to the given list do not affect this entry.
		this.occurrences = new ArrayList<>(CollectionUtils.sort(occurrences));
	}

	@Override
	public String toString() {
		return "ShortWorkerLog [workerId=" + workerId + ", projectName=" + getProjectId() + ", triggerId=" + triggerId +
				", finishTime=" + finishTime + ", analyzedCommit=" + analyzedCommit + "]";
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(workerId, Optional.ofNullable(triggerId).map(TriggerId::toString).orElse(null),
						Optional.ofNullable(getAnalyzedCommit())
								.map(commit -> commit.getTimestamp() + "@" + commit.getBranchName())
								.orElse(NO_COMMIT_FILTER_STRING),
						Long.toString(finishTime - getStartTime())
				)
		);
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);

		builder.append(triggerId).append(" ");

		if (analyzedCommit == null) {
			builder.append("none");
		} else {
			builder.append(analyzedCommit);
		}
		builder.append(" ");

		builder.append(workerId).append(" ");
		builder.append("took ").append(finishTime - getStartTime()).append("ms ");
	}

	@Override
	public LogIndexBase.EIndexLogLevel getIndexLogLevel() {
		// A failed run is always reported at FATAL level, whatever its individual log counts say.
		if (hasFailed()) {
			return LogIndexBase.EIndexLogLevel.FATAL;
		}
		return super.getIndexLogLevel();
	}
}
