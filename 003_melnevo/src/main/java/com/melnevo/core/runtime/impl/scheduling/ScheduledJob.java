package com.melnevo.core.runtime.impl.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Represents a scheduled analysis run. */
@IndexValueClass
public class ScheduledJob implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The identity of the scheduled job is based on this ID. It is not generated in the job's constructor but passed
	 * in from outside.
	 */
	@JsonProperty
	private final long id;

	/** The job to actually run */
	@JsonProperty
	private final JobDescriptor job;

	/**
	 * Pairs of store name and delta ID, in insertion order; one store name may occur several
	 * times.
	 */
	@JsonProperty
	private final PairList<String, Long> inputDeltas = new PairList<>();

	/**
	 * Pairs of store name and virtual store ID, one entry per new virtual store recorded by
	 * extendInputDeltaAndVirtualStore.
	 */
	@JsonProperty
	private final PairList<String, Long> virtualStores = new PairList<>();

	/**
	 * Delta IDs that must be present before the job can be scheduled. If empty, there are no additional requirements.
	 */
	@JsonProperty
	private final Set<String> requiredDeltas;

	/** The earliest time this job can be scheduled. Default is {@code Instant.EPOCH}. */
	@JsonProperty
	private final Instant earliestScheduleTime;

	/** The number of times this job has already been retried. When this shall not be the case, set to 0. */
	@JsonProperty
	private final int retryCount;

	/**
	 * Constructor that initializes the scheduled job with the given ID and descriptor.
	 *
	 * @param id  Unique identifier for the scheduled job
	 * @param job The job descriptor containing details about the analysis to be run
	 */
	public ScheduledJob(long id, JobDescriptor job) {
		this(id, job, null);
	}

	/**
	 * Constructor that initializes the scheduled job with the given ID, descriptor, and required deltas.
	 *
	 * @param id             Unique identifier for the scheduled job
	 * @param job            The job descriptor containing details about the analysis to be run
	 * @param requiredDeltas Collection of delta IDs that must be present before the job can be scheduled
	 */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas) {
		// Starts with no input deltas or virtual stores, Instant.EPOCH as the schedule time so the
		// job is eligible at once, and no retries.
		this(id, job, requiredDeltas, null, null, Instant.EPOCH, 0);
	}

	/**
	 * Full constructor for creating a scheduled job with all parameters. Used for copying with updated properties.
	 *
	 * @param id                   Unique identifier for the scheduled job
	 * @param job                  The job descriptor containing details about the analysis to be run
	 * @param requiredDeltas       Collection of delta IDs that must be present before the job can be scheduled
	 * @param inputDeltas          List of input deltas with their associated store names
	 * @param virtualStores        List of virtual store IDs associated with store names
	 * @param earliestScheduleTime When to schedule the job (default: {@code Instant.EPOCH})
	 * @param retryCount           Number of previous retry attempts (0 for first attempt)
	 */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas,
						PairList<String, Long> inputDeltas, PairList<String, Long> virtualStores, Instant earliestScheduleTime, int retryCount)
	{
		this.id = id;
		this.job = Objects.requireNonNull(job, "job");
		// Null input or virtual store lists leave the fields empty; the entries are copied, so
		// later changes to the passed lists do not affect this job.
		if (inputDeltas != null) {
			this.inputDeltas.addAll(inputDeltas);
		}
		if (virtualStores != null) {
			this.virtualStores.addAll(virtualStores);
		}
		// Always copied into a fresh HashSet, so duplicates collapse and the caller's collection
		// stays independent.
		if (requiredDeltas == null) {
			this.requiredDeltas = new HashSet<>();
		} else {
			this.requiredDeltas = new HashSet<>(requiredDeltas);
		}
		this.earliestScheduleTime = Objects.requireNonNull(earliestScheduleTime, "earliestScheduleTime");
		this.retryCount = retryCount;
	}

	/**
	 * Creates a new ScheduledJob with an updated earliest schedule timestamp for rescheduling.
	 *
	 * @param job                        The original job to copy
	 * @param earliestScheduleTimestamp  The new earliest time when the job can be rescheduled
	 * @param retryCount                 The updated number of retry attempts
	 * @return A new ScheduledJob instance with the updated schedule timestamp and retry count
	 */
	public static ScheduledJob copyWithRescheduleUpdate(ScheduledJob job, Instant earliestScheduleTimestamp, int retryCount) {
		// Keeps the ID, so the copy equals the original under equals and hashCode and can replace
		// it in sets and maps.
		return new ScheduledJob(
				job.id,
				job.job,
				job.requiredDeltas,
				job.inputDeltas,
				job.virtualStores,
				earliestScheduleTimestamp,
				retryCount
		);
	}

	public long getId() {
		return id;
	}

	public JobDescriptor getJob() {
		return job;
	}

	public @Nullable ISchedulingCommit getSchedulingCommit() {
		return job.getSchedulingCommit();
	}

	public @Nullable CommitDescriptor getSchedulingCommitDescriptor() {
		return job.getSchedulingCommitDescriptor();
	}

	/**
	 * Read-only view of the live set, not a snapshot.
	 */
	public UnmodifiableSet<String> getRequiredDeltas() {
		return CollectionUtils.asUnmodifiable(requiredDeltas);
	}

	public InternalProjectId getProjectId() {
		return job.getInternalProjectId();
	}

	public TriggerId<?> getTriggerId() {
		return job.getTriggerId();
	}

	/**
	 * Returns the delta IDs in insertion order; an empty list when the store has no entries.
	 */
	public List<Long> getInputDeltaIdsForStore(String storeName) {
		return inputDeltas.stream().filter(p -> storeName.equals(p.getFirst())).map(ImmutablePair::getSecond).toList();
	}

	public List<Long> getVirtualStoreIdsForStore(String storeName) {
		return virtualStores.stream().filter(p -> storeName.equals(p.getFirst())).map(ImmutablePair::getSecond).toList();
	}

	/**
	 * One name per input delta, so a store with two deltas appears twice.
	 */
	public List<String> getInputDeltaStoreNames() {
		return inputDeltas.getFirstList();
	}

	public Collection<Long> getInputDeltaIds() {
		return inputDeltas.getSecondList();
	}

	public Collection<Long> getAllVirtualStoreIds() {
		return virtualStores.getSecondList();
	}

	/**
	 * Get a copy of the input deltas associated with this job.
	 */
	public PairList<String, Long> getInputDeltas() {
		return new PairList<>(inputDeltas);
	}

	/**
	 * Get a copy of the virtual stores associated with this job.
	 */
	public PairList<String, Long> getVirtualStores() {
		return new PairList<>(virtualStores);
	}

	public Instant getEarliestScheduleTime() {
		return earliestScheduleTime;
	}

	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public String toString() {
		return this.id + ":" + this.job;
	}

	/**
	 * Identity depends on the ID alone; two jobs with different descriptors or deltas but the same
	 * ID are equal.
	 */
	@Override
	public boolean equals(Object other) {
		return (other instanceof ScheduledJob && ((ScheduledJob) other).id == this.id);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.id);
	}

	/**
	 * Extend an existing job by adding a new delta as input and maybe a new virtual store.
	 *
	 * @param newJobId       The new job ID to use for the extended job.
	 * @param store          Name of the store in which the delta was added.
	 * @param deltaId        ID of the delta.
	 * @param virtualStoreId ID of the new virtual store if a new virtual store was created for this delta,
	 *                       otherwise null.
	 */
	public ScheduledJob extendInputDeltaAndVirtualStore(long newJobId, String store, long deltaId, @Nullable Long virtualStoreId) {
		// Uses the new ID so that the extended job counts as a different job from this one; the
		// schedule time and retry count are reset to their defaults.
		ScheduledJob extendedJob = new ScheduledJob(newJobId, this.job, this.requiredDeltas);

		extendedJob.inputDeltas.addAll(this.inputDeltas);
		// The new delta goes after all existing ones, keeping the previous order.
		extendedJob.inputDeltas.add(store, deltaId);

		extendedJob.virtualStores.addAll(this.virtualStores);
		// A null ID means the delta needed no new virtual store, so only the delta is recorded.
		if (virtualStoreId != null) {
			extendedJob.virtualStores.add(store, virtualStoreId);
		}

		return extendedJob;
	}
}
