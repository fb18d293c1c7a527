package com.melnevo.core.runtime.impl.scheduling;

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
 * Base class for job queue implementations.
 */
public abstract class JobStoreBase {

	/**
	 * Comparator which gives commits on pre-commit branches a precedence compared
	 * to other commits.
	 */
	private static final Comparator<CommitDescriptor> PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR = Comparator.nullsFirst(
			Comparator.<CommitDescriptor>comparingInt(JobStoreBase::getPreCommitOrderingId)
					.thenComparing(Comparator.naturalOrder()));

	/** All jobs without any particular order. */
	private final DurableSet<ScheduledJob> jobs;

	/**
	 * All jobs keyed by scheduling commit descriptor, iterated by
	 * scheduling commit descriptor.
	 * <p>
	 * Pre-commits have a precedence over other commits in this structure.
	 */
	private final SortedMap<@Nullable CommitDescriptor, Set<ScheduledJob>> jobsBySchedulingCommit = new TreeMap<>(
			PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR);

	/** Secondary index keyed by the job's trigger name. */
	private final Map<String, Set<ScheduledJob>> jobsByTrigger = new HashMap<>();

	/**
	 * A mapping from input delta ids to an integer counter representing the number
	 * of scheduled jobs that require the given id.
	 */
	private final CounterSet<Long> deltaReferenceCount = new CounterSet<>();

	/**
	 * A mapping from virtual store ids to an integer counter representing the
	 * number of scheduled jobs that require the given id.
	 */
	private final CounterSet<Long> virtualStoreReferenceCount = new CounterSet<>();

	/** Constructor. */
	protected JobStoreBase(DurableSet<ScheduledJob> jobs) {
		// Jobs already in the persistent set are indexed again, because the secondary structures
		// are only held in memory.
		this.jobs = jobs;
		for (ScheduledJob job : jobs) {
			insertIntoSecondaryDataStructures(job);
		}
	}

	/** Returns the number of jobs in the queue. */
	public synchronized int size() {
		return jobs.size();
	}

	/** Returns true iff there are no jobs available. */
	public synchronized boolean isEmpty() {
		return jobs.isEmpty();
	}

	/** Returns all jobs currently present in the queue. */
	public synchronized Set<ScheduledJob> getAllJobs() {
		// Callers get a copy, so iterating it while the queue is modified does not fail.
		return new HashSet<>(jobs);
	}

	/**
	 * Returns the set of commits for which a job is present in this queue.
	 * <p>
	 * Pre-commits have a precedence over other commits in this order.
	 */
	public synchronized Collection<@Nullable CommitDescriptor> getOrderedCommits() {
		return new ArrayList<>(jobsBySchedulingCommit.keySet());
	}

	/**
	 * Returns the set of all non-{@code null} commits for which at least one job is
	 * present in this queue.
	 */
	public synchronized Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
		Set<CommitDescriptor> result = new HashSet<>(jobsBySchedulingCommit.keySet());
		// A null commit key, used for jobs without a scheduling commit, is sorted first by the
		// comparator and removed here.
		result.remove(null);
		return result;
	}

	/**
	 * Returns the set of jobs for a given commit descriptor.
	 */
	public synchronized Set<ScheduledJob> getJobsForCommit(CommitDescriptor commit) {
		// The copy keeps callers, such as assignDeltaToExistingJob, safe from concurrent changes
		// while they remove and insert jobs during iteration.
		return new HashSet<>(jobsBySchedulingCommit.getOrDefault(commit, Collections.emptySet()));
	}

	/**
	 * Returns all {@link ScheduledJob}s that are associated with the given trigger.
	 */
	public synchronized Set<ScheduledJob> getJobsForTrigger(String trigger) {
		return new HashSet<>(jobsByTrigger.getOrDefault(trigger, Collections.emptySet()));
	}

	/**
	 * Checks whether the given delta ID is no longer required by any scheduled
	 * jobs.
	 */
	public synchronized boolean isUnusedDelta(long deltaId) {
		return deltaReferenceCount.getValue(deltaId) == 0;
	}

	/**
	 * Checks whether the given virtual store ID is no longer required by any
	 * scheduled jobs.
	 */
	public synchronized boolean isUnusedVirtualStore(long virtualStoreId) {
		return virtualStoreReferenceCount.getValue(virtualStoreId) == 0;
	}

	/**
	 * Returns true iff there exists at least one job for the given trigger and the
	 * given commit descriptor.
	 */
	public synchronized boolean existsJobForCommit(String triggerName, CommitDescriptor commitDescriptor) {
		Set<ScheduledJob> byCommit = jobsBySchedulingCommit.getOrDefault(commitDescriptor, Collections.emptySet());
		Set<ScheduledJob> byTrigger = jobsByTrigger.getOrDefault(triggerName, Collections.emptySet());
		// The smaller of the two index sets is scanned. Both scans give the same answer.
		if (byCommit.size() < byTrigger.size()) {
			// byCommit is faster to iterate
			return byCommit.stream().anyMatch(job -> job.getTriggerName().equals(triggerName));
		} else {
			// byTrigger is faster to iterate
			return byTrigger.stream().anyMatch(job -> Objects.equals(commitDescriptor, job.getSchedulingCommit()));
		}
	}

	/**
	 * Returns true iff there exists at least one job for the given trigger without
	 * a scheduling commit in this queue.
	 */
	public synchronized boolean existsJobWithoutSchedulingCommit(String triggerName) {
		return jobsByTrigger.getOrDefault(triggerName, Collections.emptySet()).stream()
				.map(ScheduledJob::getSchedulingCommit).anyMatch(Objects::isNull);
	}

	/**
	 * Returns true iff there exists at least one job for the given trigger in this
	 * queue.
	 */
	public synchronized boolean existsJobForTrigger(String triggerName) {
		return !jobsByTrigger.getOrDefault(triggerName, Collections.emptySet()).isEmpty();
	}

	/**
	 * Checks whether the given commit has any associated jobs.
	 */
	public synchronized boolean existsJobForCommit(@Nullable CommitDescriptor commit) {
		Set<ScheduledJob> jobs = jobsBySchedulingCommit.get(commit);
		return !CollectionUtils.isNullOrEmpty(jobs);
	}

	/** Returns one {@link ScheduledJob} for each trigger present in this queue. */
	public synchronized List<ScheduledJob> getOneJobForEachTrigger() {
		List<ScheduledJob> result = new ArrayList<>();
		for (Set<ScheduledJob> jobsWithSameTrigger : jobsByTrigger.values()) {
			if (!jobsWithSameTrigger.isEmpty()) {
				result.add(CollectionUtils.getAny(jobsWithSameTrigger));
			}
		}
		return result;
	}

	/** Inserts the given job into the queue. */
	synchronized protected void insertJob(ScheduledJob job) {
		// Secondary indexes are updated only when the job was newly added. Otherwise a repeated
		// insert would count its delta and virtual store references twice.
		if (jobs.add(job)) {
			insertIntoSecondaryDataStructures(job);
		}
	}

	/**
	 * Inserts the given job into the secondary data structures (everything except
	 * the persistent store), maintaining its referential integrity.
	 */
	private void insertIntoSecondaryDataStructures(ScheduledJob job) {
		// A null scheduling commit is a valid key. The nullsFirst comparator keeps jobs without a
		// commit ahead of all other commits.
		jobsBySchedulingCommit.computeIfAbsent(job.getSchedulingCommit(), x -> new HashSet<>()).add(job);
		jobsByTrigger.computeIfAbsent(job.getTriggerName(), x -> new HashSet<>()).add(job);
		for (long deltaId : job.getInputDeltaIds()) {
			deltaReferenceCount.inc(deltaId);
		}
		for (long virtualStoreId : job.getAllVirtualStoreIds()) {
			virtualStoreReferenceCount.inc(virtualStoreId);
		}
	}

	/**
	 * Removes the given job from the queue if present.
	 *
	 * @return true if job was present.
	 */
	synchronized public boolean removeJob(ScheduledJob job) {
		// Removing a job that is absent leaves every counter unchanged, so counts can never drop
		// below zero because of a double removal.
		if (!jobs.remove(job)) {
			return false;
		}
		// Empty buckets are dropped, so getOrderedCommits and getOneJobForEachTrigger never report
		// a commit or trigger that has no jobs.
		removeFromMap(job, job.getSchedulingCommit(), jobsBySchedulingCommit);
		removeFromMap(job, job.getTriggerName(), jobsByTrigger);
		for (long deltaId : job.getInputDeltaIds()) {
			int newCount = deltaReferenceCount.inc(deltaId, -1);
			if (newCount == 0) {
				// try to hint at GC by removing from map
				deltaReferenceCount.remove(deltaId);
			}
		}
		for (long virtualStoreId : job.getAllVirtualStoreIds()) {
			int newCount = virtualStoreReferenceCount.inc(virtualStoreId, -1);
			if (newCount == 0) {
				// try to hint at GC by removing from map
				virtualStoreReferenceCount.remove(virtualStoreId);
			}
		}
		return true;
	}

	/**
	 * Removes the given job from the given set at the given key, maintaining
	 * correct clean-up.
	 */
	private static <T> void removeFromMap(ScheduledJob job, T key, Map<T, Set<ScheduledJob>> jobsByKey) {
		Set<ScheduledJob> jobs = jobsByKey.get(key);
		if (jobs != null) {
			jobs.remove(job);
			if (jobs.isEmpty()) {
				jobsByKey.remove(key);
			}
		}
	}

	/**
	 * Clears the queue.
	 */
	synchronized protected void clear() {
		// The durable set and the in-memory indexes are cleared together, so they never disagree.
		jobs.clear();
		jobsBySchedulingCommit.clear();
		jobsByTrigger.clear();
		deltaReferenceCount.clear();
		virtualStoreReferenceCount.clear();
	}

	/**
	 * Returns assigned precommit branches first, assigned other branches second, to
	 * incentivize preferring assignments for precommits first, otherwise
	 * postcommits can end up being ignored.
	 */
	private static int getPreCommitOrderingId(CommitDescriptor commitDescriptor) {
		// Pre-commit branches get the lower value, so they sort before all other commits, and
		// commits within each group then follow their natural order.
		if (PreCommitUtils.isPreCommitBranch(commitDescriptor.getBranchName())) {
			return 1;
		}
		return 2;
	}

	/** {@inheritDoc} */
	@Override
	synchronized public String toString() {
		return jobs.toString();
	}

}
