package com.melnevo.core.runtime.impl.scheduling;

import com.google.common.base.Preconditions;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Wrapper for job descriptor storing ID, scheduling timestamp, retry count and
 * input delta descriptions.
 */
@IndexValueClass
public class ScheduledJob implements Serializable {

	/** The serial version ID. */
	private static final long serialVersionUID = 1L;

	private final long id;

	private final JobDescriptor job;

	/**
	 * The pairs are store name and delta ID. A store may appear more than once, which is why the
	 * getters return lists.
	 */
	private final PairList<String, Long> inputDeltas = new PairList<>();

	/**
	 * The pairs are store name and virtual store ID, kept in parallel with the input deltas.
	 */
	private final PairList<String, Long> virtualStores = new PairList<>();

	private final Set<String> requiredDeltas;

	/**
	 * Scheduled jobs for which this timestamp is in the future must not be scheduled
	 * by the scheduling service yet. The timestamp is used for workers to avoid
	 * scheduling the job again too early.
	 */
	private final long earliestScheduleTimestamp;

	/**
	 * This value is replaced only through copyWithRescheduleUpdate. rescheduleJobNow resets it to
	 * 0.
	 */
	private final int retryCount;

	/**
	 * Creates a scheduled job with ID.
	 */
	public ScheduledJob(long id, JobDescriptor job) {
		this(id, job, null);
	}

	/**
	 * Creates a scheduled job with ID.
	 */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas) {
		this(id, job, requiredDeltas, null, null, 0, 0);
	}

	/** Creates a new job with given properties. */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas,
						PairList<String, Long> inputDeltas,
						PairList<String, Long> virtualStores,
						long earliestScheduleTimestamp, int retryCount) {
		// A null job fails here, before any field is set. Null required deltas, input deltas or
		// virtual stores are treated as empty.
		Preconditions.checkNotNull(job, "Scheduled job must have a job.");
		this.id = id;
		this.job = job;
		if (inputDeltas != null) {
			this.inputDeltas.addAll(inputDeltas);
		}
		if (virtualStores != null) {
			this.virtualStores.addAll(virtualStores);
		}
		if (requiredDeltas == null) {
			this.requiredDeltas = new HashSet<>();
		} else {
			// The required deltas are copied, so later changes to the caller's collection do not
			// affect this job.
			this.requiredDeltas = new HashSet<>(requiredDeltas);
		}
		this.earliestScheduleTimestamp = earliestScheduleTimestamp;
		this.retryCount = retryCount;
	}

	/**
	 * Copies a {@link ScheduledJob} and replaces the earliest schedule timestamp and
	 * the retry count.
	 */
	public static ScheduledJob copyWithRescheduleUpdate(ScheduledJob job, long earliestScheduleTimestamp, int retryCount) {
		// The copy keeps the same ID, so it is equal to the original and replaces it in ID-based
		// collections.
		return new ScheduledJob(job.id, job.job, job.requiredDeltas, job.inputDeltas, job.virtualStores,
				earliestScheduleTimestamp, retryCount);
	}

	/**
	 * Returns the job.
	 */
	public JobDescriptor getJob() {
		return job;
	}

	/**
	 * Returns the scheduling commit.
	 */
	public CommitDescriptor getSchedulingCommit() {
		return job.getSchedulingCommit();
	}

	/**
	 * Returns the set of required delta IDs.
	 */
	public UnmodifiableSet<String> getRequiredDeltas() {
		return CollectionUtils.asUnmodifiable(requiredDeltas);
	}

	/**
	 * Returns the project ID.
	 */
	public InternalProjectId getProjectId() {
		return job.getInternalProjectId();
	}

	/**
	 * Returns the trigger name.
	 */
	public String getTriggerName() {
		return job.getTriggerName();
	}

	/**
	 * Returns input delta ID corresponding to the given store.
	 */
	public List<Long> getInputDeltaIdsForStore(String storeName) {
		return inputDeltas.extractSecondElementsFilteredByFirst(storeName::equals);
	}

	/**
	 * Returns the virtual store id for the given store name.
	 */
	public List<Long> getVirtualStoreIdsForStore(String storeName) {
		return virtualStores.extractSecondElementsFilteredByFirst(storeName::equals);
	}

	/**
	 * Returns the list of stores for input deltas.
	 */
	public List<String> getInputDeltaStoreNames() {
		return inputDeltas.extractFirstList();
	}

	/**
	 * Returns a list of IDs for all input deltas.
	 */
	public Collection<Long> getInputDeltaIds() {
		return inputDeltas.getSecondList();
	}

	/**
	 * Returns all known virtual store ids for this scheduled job.
	 */
	public Collection<Long> getAllVirtualStoreIds() {
		return virtualStores.getSecondList();
	}

	/**
	 * Returns a copy of the input deltas.
	 */
	public PairList<String, Long> getInputDeltas() {
		return new PairList<>(inputDeltas);
	}

	public PairList<String, Long> getVirtualStores() {
		return new PairList<>(virtualStores);
	}

	/**
	 * Getter for {@link #earliestScheduleTimestamp}
	 */
	public long getEarliestScheduleTimestamp() {
		return earliestScheduleTimestamp;
	}

	/**
	 * Getter for {@link #retryCount}
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return id + ":" + job;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Identity is the ID alone. Two jobs with the same ID but different timestamps, deltas or
		// retry counts are equal.
		return other instanceof ScheduledJob && ((ScheduledJob) other).id == id;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	/**
	 * Returns an extended version of the scheduled job with the corresponding delta id.
	 */
	public ScheduledJob extendInputDeltaAndVirtualStore(long newJobId, String store, long deltaId,
														@Nullable Long virtualStoreId) {
		// The extended job gets a new ID, so it is distinct from this job. Its timestamp and retry
		// count are reset to 0.
		ScheduledJob extendedJob = new ScheduledJob(newJobId, job, requiredDeltas);
		extendedJob.inputDeltas.addAll(this.inputDeltas);
		extendedJob.inputDeltas.add(store, deltaId);
		extendedJob.virtualStores.addAll(this.virtualStores);
		// The virtual store entry is optional. Without it, the store has an input delta but no
		// matching virtual store entry.
		if (virtualStoreId != null) {
			extendedJob.virtualStores.add(store, virtualStoreId);
		}
		return extendedJob;
	}

}
