package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.runtime.impl.project.DeleteProjectTrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.jspecify.annotations.Nullable;

/**
 * Result for a scheduled job that was executed.
 */
public class JobExecutionResult {

	private final ScheduledJob scheduledJob;
	private final EJobResult result;

	private final PairList<String, Long> outputDeltas;
	private final Map<String, Long> virtualStores;

	/** If the result is {@link EJobResult#RESCHEDULE_REQUESTED} this holds the timestamp after which the job should be rescheduled. */
	private final long rescheduleAfterTimestamp;
	private final SequencedSet<IPostTriggerAction> postTriggerActions;
	private final Set<String> mutatedWriteStores;

	/** Names of the stores that were written to during the job execution. */
	public Set<String> getMutatedWriteStores() {
		return mutatedWriteStores;
	}

	/**
	 * Constructor.
	 *
	 * @param rescheduleAfterTimestamp See {@link #rescheduleAfterTimestamp}
	 * @param mutatedWriteStores       See {@link #mutatedWriteStores}
	 */
	public JobExecutionResult(ScheduledJob scheduledJob, EJobResult result, @Nullable PairList<String, Long> outputDeltas,
							  @Nullable Map<String, Long> virtualStores, long rescheduleAfterTimestamp,
							  SequencedSet<IPostTriggerAction> postTriggerActions, Set<String> mutatedWriteStores) {
		this.scheduledJob = scheduledJob;
		this.result = result;
		// Absent deltas and virtual stores become empty collections, so getters never return null.
		this.outputDeltas = Objects.requireNonNullElseGet(outputDeltas, PairList::new);
		this.virtualStores = Objects.requireNonNullElse(virtualStores, Collections.emptyMap());
		this.rescheduleAfterTimestamp = rescheduleAfterTimestamp;
		// The actions are copied, so later changes to the caller's set do not alter this result;
		// insertion order is kept.
		this.postTriggerActions = new LinkedHashSet<>(postTriggerActions);
		// Set.copyOf makes the names immutable and rejects null elements.
		this.mutatedWriteStores = Set.copyOf(mutatedWriteStores);
	}

	/**
	 * Return the related scheduled job.
	 */
	public ScheduledJob getScheduledJob() {
		return scheduledJob;
	}

	/**
	 * Return the result of the job execution.
	 */
	public EJobResult getResult() {
		return result;
	}

	/**
	 * Return the output deltas.
	 */
	public PairList<String, Long> getOutputDeltas() {
		return outputDeltas;
	}

	/**
	 * Return the timestamp after which the job should be rescheduled.
	 */
	public long getRescheduleAfterTimestamp() {
		return rescheduleAfterTimestamp;
	}

	/**
	 * Get the post trigger actions.
	 */
	public SequencedSet<IPostTriggerAction> getPostTriggerActions() {
		return postTriggerActions;
	}

	/**
	 * Get the id of the virtual store with the given name, if any.
	 */
	public Optional<Long> getVirtualStoreId(String storeName) {
		// An empty Optional means no virtual store was recorded under that name.
		return Optional.ofNullable(virtualStores.get(storeName));
	}

	/** Get the ids of all virtual stores. */
	public UnmodifiableCollection<Long> getVirtualStores() {
		return CollectionUtils.asUnmodifiable(virtualStores.values());
	}

	/** Whether the job was a successfully completed project deletion. */
	public boolean isDeleted() {
		// Deletion is recognised by comparing the trigger name to the deletion trigger's class
		// name, and only on success.
		return result == EJobResult.COMPLETED_SUCCESSFULLY && DeleteProjectTrigger.class.getName().equals(scheduledJob.getTriggerName());
	}

	@Override
	public String toString() {
		return "JobExecutionResult{" +
				"scheduledJob=" + scheduledJob +
				", result=" + result +
				", outputDeltas=" + outputDeltas +
				", virtualStores=" + virtualStores +
				", rescheduleAfterTimestamp=" + rescheduleAfterTimestamp +
				", postTriggerActions=" + postTriggerActions +
				", mutatedWriteStores=" + mutatedWriteStores +
				'}';
	}

	/**
	 * Result of a job execution.
	 */
	public enum EJobResult {
		/** Job completed successfully. */
		COMPLETED_SUCCESSFULLY,

		/** Job completed with error. */
		COMPLETED_WITH_ERROR,

		/** Job completed with an unrecoverable error. */
		COMPLETED_WITH_UNRECOVERABLE_ERROR,

		/** Job requested to be rescheduled at a later point in time. */
		RESCHEDULE_REQUESTED
	}
}
