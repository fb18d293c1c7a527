package com.melnevo.core.log.worker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A light version of a worker log for storing in the worker log indexes. The log contains some information about the
 * time and success of a worker run, but not the full detailed log of the worker execution.
 */
@IndexValueClass
public class ShortWorkerLog extends ShortLogEntryBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Used both as filter text and in the textual form when no commit is known, so "none" matches
	 * entries without a commit.
	 */
	private static final String NO_COMMIT_FILTER_STRING = "none";

	/**
	 * Protected so subclasses can reuse the same JSON property names in their own JSON
	 * constructors.
	 */
	protected static final String WORKER_ID_PROPERTY_NAME = "workerId";
	protected static final String TRIGGER_NAME_PROPERTY_NAME = "triggerName";
	protected static final String FINISH_TIME_PROPERTY_NAME = "finishTime";
	private static final String FAILED_PROCESSORS_PROPERTY_NAME = "hasFailed";
	protected static final String ANALYZED_COMMIT_PROPERTY_NAME = "analyzedCommit";
	private static final String INPUT_DELTA_SIZE_PROPERTY_NAME = "inputDeltaSize";
	private static final String HAS_DETAILED_LOG_PROPERTY_NAME = "hasDetailedLog";
	private static final String INFO_COUNT_PROPERTY_NAME = "infoCount";
	protected static final String OCCURRENCES_PROPERTY_NAME = "occurrences";

	/** The ID of the worker. */
	@JsonProperty(WORKER_ID_PROPERTY_NAME)
	private final String workerId;

	/** The name of the trigger that was executed. */
	@JsonProperty(TRIGGER_NAME_PROPERTY_NAME)
	private final String triggerName;

	/** The time in ms the worker was finished. */
	@JsonProperty(FINISH_TIME_PROPERTY_NAME)
	private final long finishTime;

	/** True if the worker run failed. */
	@JsonProperty(FAILED_PROCESSORS_PROPERTY_NAME)
	private final boolean hasFailed;

	/** The number of worker INFO logs. */
	@JsonProperty(INFO_COUNT_PROPERTY_NAME)
	private final int infoCount;

	/** The commit which was analyzed. */
	@JsonProperty(ANALYZED_COMMIT_PROPERTY_NAME)
	private final @Nullable CommitDescriptor analyzedCommit;

	/**
	 * The count of changed input keys which initiated this worker run.
	 */
	@JsonProperty(INPUT_DELTA_SIZE_PROPERTY_NAME)
	private final int inputDeltaSize;

	/**
	 * Indicating whether this run contains detailed log information. If false, only a short log summary is stored in
	 * ShortWorkerLog. If true, a full log is stored in the log index as well.
	 */
	@JsonProperty(HAS_DETAILED_LOG_PROPERTY_NAME)
	public final boolean hasDetailedLog;

	/**
	 * The timestamps of the occurrences of every worker log representing the same run.
	 */
	@JsonProperty(OCCURRENCES_PROPERTY_NAME)
	private @Nullable ArrayList<Long> occurrences;

	/**
	 * Constructor.
	 *
	 * @param triggerName        Used to populate the {@link #triggerName} field.
	 * @param logEntryIdentifier Used to populate {@link LogEntryIdentifier}.
	 * @param finishTime         Used to populate the {@link #finishTime} field.
	 * @param hasFailed          Used to populate the {@link #hasFailed} field.
	 * @param infoCount          Used to populate the {@link #infoCount} field.
	 * @param analyzedCommit     Used to populate the {@link #analyzedCommit} field.
	 * @param inputDeltaSize     Used to populate the {@link #inputDeltaSize} field.
	 * @param hasDetailedLog     Used to populate the {@link #hasDetailedLog} field.
	 */
	public ShortWorkerLog(String workerId, InternalProjectId projectId, String triggerName,
						  LogEntryIdentifier logEntryIdentifier, long finishTime, boolean hasFailed, int debugCount,
						  int fatalCount, int errorCount, int warningCount, int infoCount,
						  @Nullable CommitDescriptor analyzedCommit, int inputDeltaSize, boolean hasDetailedLog) {
		// Info count is kept here while the other counts go to the base class.
		super(logEntryIdentifier, debugCount, fatalCount, errorCount, warningCount,
				projectId);
		this.workerId = workerId;
		this.triggerName = triggerName;
		this.finishTime = finishTime;
		this.hasFailed = hasFailed;
		this.infoCount = infoCount;
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
		this.hasDetailedLog = hasDetailedLog;
	}

	/** Constructor to recreate this entity from a JSON representation. */
	@JsonCreator
	@VisibleForTesting
	protected ShortWorkerLog(
			@JsonProperty(WORKER_ID_PROPERTY_NAME) String workerId,
			@JsonProperty("projectName") PublicProjectId projectId,
			@JsonProperty(TRIGGER_NAME_PROPERTY_NAME) String triggerName,
			@JsonProperty("id") LogEntryIdentifier entryIdentifier,
			@JsonProperty(FINISH_TIME_PROPERTY_NAME) long finishTime,
			@JsonProperty(FAILED_PROCESSORS_PROPERTY_NAME) boolean hasFailed,
			@JsonProperty("debugCount") int debugCount,
			@JsonProperty("fatalCount") int fatalCount,
			@JsonProperty("errorCount") int errorCount,
			@JsonProperty("warningCount") int warningCount,
			@JsonProperty(INFO_COUNT_PROPERTY_NAME) int infoCount,
			@JsonProperty(ANALYZED_COMMIT_PROPERTY_NAME) @Nullable CommitDescriptor analyzedCommit,
			@JsonProperty(INPUT_DELTA_SIZE_PROPERTY_NAME) int inputDeltaSize,
			@JsonProperty(HAS_DETAILED_LOG_PROPERTY_NAME) boolean hasDetailedLog) {
		super(entryIdentifier, debugCount, fatalCount, errorCount, warningCount,
				projectId);
		this.workerId = workerId;
		this.triggerName = triggerName;
		this.finishTime = finishTime;
		this.hasFailed = hasFailed;
		this.infoCount = infoCount;
		this.analyzedCommit = analyzedCommit;
		this.inputDeltaSize = inputDeltaSize;
		this.hasDetailedLog = hasDetailedLog;
	}

	public String getWorkerId() {
		return workerId;
	}

	public String getTriggerName() {
		return triggerName;
	}

	/**
	 * The start time is the base entry's timestamp; the duration is derived from it and the finish
	 * time.
	 */
	public long getStartTime() {
		return getTimestamp();
	}

	public long getFinishTime() {
		return finishTime;
	}

	public boolean hasFailed() {
		return hasFailed;
	}

	/**
	 * @see #analyzedCommit
	 */
	public @Nullable CommitDescriptor getAnalyzedCommit() {
		return analyzedCommit;
	}

	/**
	 * @see #inputDeltaSize
	 */
	public int getInputDeltaSize() {
		return inputDeltaSize;
	}

	/**
	 * @see #occurrences
	 */
	public @Nullable ArrayList<Long> getOccurrences() {
		// Stays null until the setter is called, and it is not a constructor argument.
		return occurrences;
	}

	/**
	 * Setter for {@link #occurrences}. The timestamps will be sorted.
	 */
	public void setOccurrences(List<Long> occurrences) {
		// The list is sorted and copied, so later changes to the caller's list do not affect this
		// entry. Example: [30, 10, 20] is stored as [10, 20, 30].
		this.occurrences = new ArrayList<>(CollectionUtils.sort(occurrences));
	}

	@Override
	public String toString() {
		// The project is printed under the label projectName although it is the project ID.
		return "ShortWorkerLog [" + "workerId=" + workerId + ", projectName=" + getProjectId() + ", triggerName=" + triggerName + ", finishTime=" + finishTime + ", analyzedCommit=" + analyzedCommit + "]";
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// The commit is matched as timestamp@branch, for example 1700@main, and the duration as
		// text, for example finish 5000 with start 3000 gives "2000".
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(workerId, triggerName, Optional.ofNullable(getAnalyzedCommit())
								.map(commit -> commit.getTimestamp() + "@" + commit.getBranchName())
								.orElse(NO_COMMIT_FILTER_STRING),
						Long.toString(finishTime - getStartTime())));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		builder.append(triggerName).append(" ");
		// An entry without a commit prints the same marker that filtering uses.
		if (analyzedCommit == null) {
			builder.append(NO_COMMIT_FILTER_STRING);
		} else {
			builder.append(analyzedCommit);
		}
		builder.append(" ");
		builder.append(workerId).append(" ");
		// The duration in milliseconds is finish minus start, for example 5000 - 3000 prints "took
		// 2000ms".
		builder.append("took ").append(finishTime - getStartTime()).append("ms ");
	}
}
