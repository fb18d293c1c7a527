package com.melnevo.core.log.worker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An instance of the {@link ShortWorkerLog} containing additional information from the worker run itself.
 */
@IndexValueClass
public class ShortCriticalEventWorkerLog extends ShortWorkerLog {

	private static final long serialVersionUID = 1L;

	private static final String SCHEDULING_REASON_PROPERTY_NAME = "schedulingReason";

	private static final String ROLLBACK_ID_PROPERTY_NAME = "rollbackId";

	/** An internal reason why the worker was run. */
	@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME)
	private final String schedulingReason;

	/**
	 * The ID of the rollback of the worker run, can be null if the worker was executed outside a rollback scope
	 */
	@JsonProperty(ROLLBACK_ID_PROPERTY_NAME)
	private final @Nullable UUID rollbackId;

	/** Constructor. */
	public ShortCriticalEventWorkerLog(String workerId, InternalProjectId projectId, String triggerName,
									   LogEntryIdentifier identifier, long finishTime,
									   CommitDescriptor analyzedCommit, String schedulingReason, UUID rollbackId) {
		// Failure flag, all log counts, delta size and the detailed-log flag are fixed to false or
		// zero, since these entries only record that an event occurred.
		super(workerId, projectId, triggerName, identifier, finishTime, false, 0, 0, 0, 0,
				0, analyzedCommit, 0, false);

		// The reason is stored in its formatted form, with timestamps rendered as dates, so
		// filtering and display use that form.
		this.schedulingReason = formatTimestampsAsDates(schedulingReason);
		this.rollbackId = rollbackId;
	}

	/** Constructor to recreate this entity from a JSON representation. */
	@JsonCreator
	@VisibleForTesting
	protected ShortCriticalEventWorkerLog(
			@JsonProperty(WORKER_ID_PROPERTY_NAME) String workerId,
			@JsonProperty("projectName") PublicProjectId projectId,
			@JsonProperty(TRIGGER_NAME_PROPERTY_NAME) String triggerName,
			@JsonProperty("id") LogEntryIdentifier entryIdentifier,
			@JsonProperty(FINISH_TIME_PROPERTY_NAME) long finishTime,
			@JsonProperty(ANALYZED_COMMIT_PROPERTY_NAME) CommitDescriptor analyzedCommit,
			@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME) String schedulingReason,
			@JsonProperty(ROLLBACK_ID_PROPERTY_NAME) UUID rollbackId) {
		super(workerId, projectId, triggerName, entryIdentifier, finishTime, false, 0, 0, 0,
				0, 0, analyzedCommit, 0, false);

		// Reformatting on deserialization as well keeps loaded entries in the same form as newly
		// created ones.
		this.schedulingReason = formatTimestampsAsDates(schedulingReason);
		this.rollbackId = rollbackId;
	}

	/** Returns an internal reason why the worker was run. */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// A missing rollback ID contributes an empty string, so the stream never holds null.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(schedulingReason, Optional.ofNullable(rollbackId)
						.map(UUID::toString)
						.orElse("")));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// A null rollback ID prints as "null" inside the parentheses.
		builder.append(schedulingReason).append(" (").append(rollbackId).append(") ");
	}
}
