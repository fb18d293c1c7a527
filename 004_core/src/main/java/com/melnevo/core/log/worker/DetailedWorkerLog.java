package com.melnevo.core.log.worker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains a worker log and information about the scheduled worker and applied commit. Is stored in the project and
 * the global worker log indexes.
 */
@IndexValueClass
public class DetailedWorkerLog extends DetailedLogEntryBase {

	/**
	 * Part of the serialized form; change only together with any incompatible field change.
	 */
	private static final long serialVersionUID = 1L;

	private static final String PROCESSOR_STATE_PROPERTY_NAME = "processorState";

	private static final String INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME = "inputDeltaAddedChangedKeys";

	private static final String INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME = "inputDeltaDeletedKeys";

	private static final String SCHEDULING_REASON_PROPERTY_NAME = "schedulingReason";

	private static final String ROLLBACK_ID_PROPERTY_NAME = "rollbackId";

	/** The terminal state of the worker. **/
	@JsonProperty(PROCESSOR_STATE_PROPERTY_NAME)
	private final ETriggerExecutionResult processorState;

	/**
	 * A list of added or changed keys since last analysis run.
	 */
	@JsonProperty(INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME)
	private final List<String> inputDeltaAddedChangedKeys = new ArrayList<>();

	/**
	 * A list of deleted keys since last analysis run.
	 */
	@JsonProperty(INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME)
	private final List<String> inputDeltaDeletedKeys = new ArrayList<>();

	/** The reason why this worker was executed. */
	@JsonProperty(SCHEDULING_REASON_PROPERTY_NAME)
	private final String schedulingReason;

	/**
	 * The ID of the transactional rollback during which the worker was run
	 */
	@JsonProperty(ROLLBACK_ID_PROPERTY_NAME)
	private final @Nullable UUID rollbackId;

	/**
	 * Constructor for use for @JsonCreator annotation. Do not use this constructor for actual object creation, use the
	 * other one.
	 */
	@JsonCreator
	public DetailedWorkerLog(@JsonProperty("id") LogEntryIdentifier id,
							 @JsonProperty("loggingEvents") Collection<LoggingEventTransport> loggingEvents,
							 @JsonProperty(PROCESSOR_STATE_PROPERTY_NAME) ETriggerExecutionResult processorState,
							 @JsonProperty(INPUT_DELTA_ADDED_CHANGED_KEYS_PROPERTY_NAME) List<String> inputDeltaAddedChangedKeys,
							 @JsonProperty(INPUT_DELTA_DELETED_KEYS_PROPERTY_NAME) List<String> inputDeltaDeletedKeys,
							 @JsonProperty(SCHEDULING_REASON_PROPERTY_NAME) String schedulingReason,
							 @JsonProperty(ROLLBACK_ID_PROPERTY_NAME) UUID rollbackId) {
		// The JSON constructor copies both key lists into the field lists rather than keeping the
		// passed ones; a missing list in the JSON would make addAll throw.
		super(id, loggingEvents);
		this.processorState = processorState;
		this.inputDeltaAddedChangedKeys
				.addAll(inputDeltaAddedChangedKeys);
		this.inputDeltaDeletedKeys.addAll(inputDeltaDeletedKeys);
		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
	}

	/** Constructor. */
	public DetailedWorkerLog(LogEntryIdentifier id, Collection<LoggingEventTransport> loggingEvents,
							 ETriggerExecutionResult processorState, List<IIndexDelta> inputDeltas, String schedulingReason,
							 UUID rollbackId) {
		super(id, loggingEvents);
		this.processorState = processorState;
		// A null delta list is accepted and leaves both key lists empty, unlike the JSON
		// constructor which requires non-null lists.
		if (inputDeltas != null) {
			for (IIndexDelta delta : inputDeltas) {
				// Each delta is reduced to its string log form, and keys from all deltas are
				// concatenated in order without removing duplicates.
				IndexDelta<String> logDelta = delta.asLogDelta();
				this.inputDeltaAddedChangedKeys.addAll(logDelta.getAddedOrChangedKeys());
				this.inputDeltaDeletedKeys.addAll(logDelta.getDeletedKeys());
			}
		}
		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
	}

	/** Returns the terminal state of the worker. */
	public ETriggerExecutionResult getProcessorState() {
		return processorState;
	}

	/**
	 * Returns the reason why this worker was executed.
	 */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// Filtering also matches the terminal state name and the scheduling reason; a null
		// processor state would throw here.
		return Stream.concat(super.getFilterCriteria(), Stream.of(processorState.name(), schedulingReason));
	}
}
