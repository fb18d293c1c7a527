/*
 * Records the full outcome of one worker run: the processor result state, the keys added or
 * changed and deleted by its input deltas, the scheduling reason and an optional rollback id, on
 * top of the identifier and logging events held by the base class. Both constructors fill the same
 * fields. The JSON creator copies key lists that are already flattened, while the other
 * constructor flattens each input delta through its log form. The processor state and scheduling
 * reason extend the base filter criteria.
 */
package com.melnevo.core.log.worker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResultState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A detailed description of a worker's execution, including the keys of the input deltas, the processor state and the
 * scheduling reason.
 */
@IndexValueClass
public class DetailedWorkerLog extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final ETriggerExecutionResultState processorState;

	/**
	 * The key lists start empty and only the constructors append to them, so each instance keeps
	 * its own lists rather than the caller's.
	 */
	@JsonProperty
	private final List<String> inputDeltaAddedChangedKeys = new ArrayList<>();
	@JsonProperty
	private final List<String> inputDeltaDeletedKeys = new ArrayList<>();

	@JsonProperty
	private final String schedulingReason;

	@JsonProperty
	private final @Nullable UUID rollbackId;

	@JsonCreator
	public DetailedWorkerLog(
			@JsonProperty LogEntryIdentifier id,
			@JsonProperty Collection<LoggingEventTransport> loggingEvents,
			@JsonProperty ETriggerExecutionResultState processorState,
			@JsonProperty List<String> inputDeltaAddedChangedKeys,
			@JsonProperty List<String> inputDeltaDeletedKeys,
			@JsonProperty String schedulingReason,
			@JsonProperty @Nullable UUID rollbackId
	) {
		super(id, loggingEvents);
		this.processorState = processorState;
		// addAll copies the elements, and a null list passed here throws NullPointerException.
		this.inputDeltaAddedChangedKeys.addAll(inputDeltaAddedChangedKeys);
		this.inputDeltaDeletedKeys.addAll(inputDeltaDeletedKeys);
		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
	}

	/** Constructor. */
	public DetailedWorkerLog(
			LogEntryIdentifier id,
			Collection<LoggingEventTransport> loggingEvents,
			ETriggerExecutionResultState processorState,
			Collection<IIndexDelta> inputDeltas,
			String schedulingReason,
			@Nullable UUID rollbackId
	) {
		super(id, loggingEvents);
		this.processorState = processorState;

		// A null delta collection leaves both key lists empty instead of failing.
		if (inputDeltas != null) {
			for (IIndexDelta delta : inputDeltas) {
				// Keys from all deltas are concatenated in iteration order with no deduplication,
				// so two deltas that both change key "a" put "a" into the list twice.
				IndexDelta<String> logDelta = delta.asLogDelta();
				inputDeltaAddedChangedKeys.addAll(logDelta.getAddedOrChangedKeys());
				inputDeltaDeletedKeys.addAll(logDelta.getDeletedKeys());
			}
		}

		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
	}

	/** Returns the scheduling reason. */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// Adds the enum constant name and the scheduling reason so entries can be filtered by
		// either; a null processor state throws here.
		return Stream.concat(super.getFilterCriteria(), Stream.of(processorState.name(), schedulingReason));
	}

}
