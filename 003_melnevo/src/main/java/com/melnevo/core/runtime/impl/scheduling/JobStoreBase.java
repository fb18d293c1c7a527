package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.precommit.PreCommitUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

/**
 * Group of jobs, optimized for finding them by scheduling commit.
 */
public abstract class JobStoreBase {

	/**
	 * Pre-commit branches get id 1 and all others 2, so pre-commit commits sort before all others,
	 * with natural order applied inside each group; a null commit sorts before everything.
	 */
	private static final Comparator<CommitDescriptor> PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR = Comparator.nullsFirst(
			Comparator.<CommitDescriptor> comparingInt(JobStoreBase::getPreCommitOrderingId)
					.thenComparing(Comparator.naturalOrder()));
	private final DurableSet<ScheduledJob> jobs;

	/**
	 * Jobs without a scheduling commit are grouped under the null key.
	 */
	private final SortedMap<@Nullable CommitDescriptor, Set<ScheduledJob>> jobsBySchedulingCommit = new TreeMap<>(
			PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR);
	private final Map<TriggerId<?>, Set<ScheduledJob>> jobsByTrigger = new HashMap<>();
	/**
	 * Counts how many queued jobs reference each delta or virtual store id; an id with a count of
	 * zero is unused.
	 */
	private final CounterSet<Long> deltaReferenceCount = new CounterSet<>();
	private final CounterSet<Long> virtualStoreReferenceCount = new CounterSet<>();

	protected JobStoreBase(DurableSet<ScheduledJob> jobs) {
		this.jobs = jobs;
		for (ScheduledJob job : jobs) {
			insertIntoSecondaryDataStructures(job);
		}
	}

	public synchronized int size() {
		return jobs.size();
	}

	public synchronized boolean isEmpty() {
		return jobs.isEmpty();
	}

	/**
	 * @return A snapshot of all jobs.
	 */
	public synchronized Set<ScheduledJob> getAllJobs() {
		return new HashSet<>(jobs);
	}

	/**
	 * Returns an ordered snapshot of all scheduling commits of this job queue. Jobs without a scheduling commit are
	 * represented by a {@code null} entry.
	 */
	public synchronized Collection<@Nullable CommitDescriptor> getOrderedCommits() {
		return new ArrayList<>(jobsBySchedulingCommit.keySet());
	}

	/**
	 * Returns a snapshot of all non-null scheduling commits of this job queue's jobs as a set.
	 *
	 * @see #getOrderedCommits()
	 */
	public synchronized Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
		Set<CommitDescriptor> result = new HashSet<>(jobsBySchedulingCommit.keySet());
		result.remove(null);
		return result;
	}

	/**
	 * @return A snapshot of all jobs with the given scheduling commit.
	 */
	public synchronized Set<ScheduledJob> getJobsForCommit(CommitDescriptor commit) {
		return new HashSet<>(jobsBySchedulingCommit.getOrDefault(commit, Collections.emptySet()));
	}

	/**
	 * @return A snapshot of all jobs with the given trigger id.
	 */
	public synchronized Set<ScheduledJob> getJobsForTrigger(TriggerId<?> trigger) {
		return new HashSet<>(jobsByTrigger.getOrDefault(trigger, Collections.emptySet()));
	}

	/**
	 * Returns {@code true} if the delta is not used by any job.
	 */
	public synchronized boolean isUnusedDelta(long deltaId) {
		return deltaReferenceCount.getValue(deltaId) == 0;
	}

	public synchronized boolean isUnusedVirtualStore(long virtualStoreId) {
		return virtualStoreReferenceCount.getValue(virtualStoreId) == 0;
	}

	public synchronized boolean existsJobForCommit(TriggerId<?> triggerId, CommitDescriptor commitDescriptor) {
		// Iterates over the smaller of the two sets for efficiency reasons.
		Set<ScheduledJob> byCommit = jobsBySchedulingCommit.getOrDefault(commitDescriptor, Collections.emptySet());
		Set<ScheduledJob> byTrigger = jobsByTrigger.getOrDefault(triggerId, Collections.emptySet());
		// Scans whichever candidate set is smaller, since either scan gives the same answer.
		if (byCommit.size() < byTrigger.size()) {
			return byCommit.stream().anyMatch(job -> job.getTriggerId().equals(triggerId));
		} else {
			return byTrigger.stream().anyMatch(job -> Objects.equals(commitDescriptor, job.getSchedulingCommitDescriptor()));
		}
	}

	/**
	 * Returns whether this job queue contains a job for the given trigger that has no scheduling commit.
	 */
	public synchronized boolean existsJobWithoutSchedulingCommit(TriggerId<?> triggerId) {
		return jobsByTrigger.getOrDefault(triggerId, Collections.emptySet()).stream()
				.map(ScheduledJob::getSchedulingCommit).anyMatch(Objects::isNull);
	}

	public synchronized boolean existsJobForTrigger(TriggerId<?> triggerId) {
		return !jobsByTrigger.getOrDefault(triggerId, Collections.emptySet()).isEmpty();
	}

	public synchronized boolean existsJobForCommit(@Nullable CommitDescriptor commit) {
		return !CollectionUtils.isNullOrEmpty(jobsBySchedulingCommit.get(commit));
	}

	/**
	 * Picks any one job for each trigger stored in this queue.
	 *
	 * @return A list containing the found jobs for each trigger. Can be empty.
	 */
	public synchronized List<ScheduledJob> getOneJobForEachTrigger() {
		List<ScheduledJob> result = new ArrayList<>();
		for (Set<ScheduledJob> jobsWithSameTrigger : jobsByTrigger.values()) {
			if (!jobsWithSameTrigger.isEmpty()) {
				result.add(CollectionUtils.getAny(jobsWithSameTrigger));
			}
		}
		return result;
	}

	public synchronized Set<TriggerId<?>> getTriggerIds() {
		return new HashSet<>(jobsByTrigger.keySet());
	}

	protected void onTriggerAdded(TriggerId<?> triggerId) {
	}

	protected void onTriggerRemoved(TriggerId<?> triggerId) {
	}

	protected synchronized void insertJob(ScheduledJob job) {
		// Only a job that was not already present updates the indexes and counts, so inserting a
		// duplicate never counts its ids twice.
		if (jobs.add(job)) {
			insertIntoSecondaryDataStructures(job);
			onTriggerAdded(job.getTriggerId());
		}
	}

	private void insertIntoSecondaryDataStructures(ScheduledJob job) {
		jobsBySchedulingCommit.computeIfAbsent(job.getSchedulingCommitDescriptor(), descriptor -> new HashSet<>())
				.add(job);
		jobsByTrigger.computeIfAbsent(job.getTriggerId(), triggerId -> new HashSet<>()).add(job);
		for (long id : job.getInputDeltaIds()) {
			deltaReferenceCount.inc(id);
		}
		for (long id : job.getAllVirtualStoreIds()) {
			virtualStoreReferenceCount.inc(id);
		}
	}

	public synchronized boolean removeJob(ScheduledJob job) {
		if (!jobs.remove(job)) {
			return false;
		}

		removeFromMap(job, job.getSchedulingCommitDescriptor(), jobsBySchedulingCommit);
		removeFromMap(job, job.getTriggerId(), jobsByTrigger);
		for (long id : job.getInputDeltaIds()) {
			// Ids whose count drops to zero are removed, so the counter sets do not keep entries
			// for ids that are no longer used.
			if (deltaReferenceCount.inc(id, -1) == 0) {
				deltaReferenceCount.remove(id);
			}
		}
		for (long id : job.getAllVirtualStoreIds()) {
			if (virtualStoreReferenceCount.inc(id, -1) == 0) {
				virtualStoreReferenceCount.remove(id);
			}
		}

		// Called after every index has been updated, so the callback sees the state without this
		// job.
		onTriggerRemoved(job.getTriggerId());

		return true;
	}

	private static <T> void removeFromMap(ScheduledJob job, T key, Map<T, Set<ScheduledJob>> jobsByKey) {
		Set<ScheduledJob> jobs = jobsByKey.get(key);
		if (jobs != null) {
			jobs.remove(job);
			if (jobs.isEmpty()) {
				jobsByKey.remove(key);
			}
		}
	}

	protected synchronized void clear() {
		// Trigger ids are captured before clearing so that each one can be reported as removed
		// afterwards.
		Set<TriggerId<?>> clearedTriggerIds = getTriggerIds();
		jobs.clear();
		jobsBySchedulingCommit.clear();
		jobsByTrigger.clear();
		deltaReferenceCount.clear();
		virtualStoreReferenceCount.clear();

		clearedTriggerIds.forEach(this::onTriggerRemoved);
	}

	private static int getPreCommitOrderingId(CommitDescriptor commitDescriptor) {
		if (PreCommitUtils.isPreCommitBranch(commitDescriptor.getBranchName())) {
			// order pre-commit commits first
			return 1;
		}
		return 2;
	}

	@Override
	public synchronized String toString() {
		return jobs.toString();
	}

}
