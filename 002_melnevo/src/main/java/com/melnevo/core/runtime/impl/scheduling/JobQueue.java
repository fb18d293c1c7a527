package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.Nullable;

/**
 * Tracks scheduled jobs and provides them for assignment as well as handling rollback of triggers.
 */
public class JobQueue extends JobStoreBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Stores the commit descriptors of triggers that pre-announced them but did not execute yet.
	 */
	private final PreAnnouncements preAnnouncements;

	/**
	 * Index to store commit descriptors.
	 */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Store of cached triggers.
	 */
	private final TriggerCache triggerCache;

	/** The assigned jobs. */
	private final AssignedJobs assignedJobs;

	/** Tracks globally assigned job output commits (including external jobs) for shared rate limiting. */
	private final RateLimitingSupport rateLimitingSupport;

	/** Persists the learned projected write set for traditional (per-trigger) privileged triggers. */
	private final PrivilegedTriggerWriteStoreOracle privilegedTriggerWriteStoreOracle;

	/**
	 * The earliest modification timestamps for jobs with {@link ITrigger#preAnnouncesMultipleCommits()}
	 * that are not associated with a pre-announcement, keyed by branch and store name.
	 * <p>
	 * Implicit pre-announcements block any output commit whose timestamp exceeds this value,
	 * preventing triggers from running before the store write that triggered the connector has
	 * been analyzed. Values are kept at the lowest (earliest) timestamp across all connector
	 * jobs for a given store and branch.
	 * <p>
	 * TODO If persistence is needed, implicit pre-announcements
	 *      should be re-added from pending connector jobs on startup (similar to how explicit pre-announcements
	 *      are loaded back in via the {@link PreAnnouncements} data structure).
	 */
	private final Map<StoreWritePreAnnouncementKey, Long> storeWritePreAnnouncements;

	public JobQueue(AnalysisProgressIndexBase progressIndex, CommitDescriptorIndex commitDescriptorIndex,
					TriggerCache triggerCache, AssignedJobs assignedJobs, RateLimitingSupport rateLimitingSupport,
					PrivilegedTriggerWriteStoreOracle privilegedTriggerWriteStoreOracle) throws StorageException {
		super(progressIndex.createJobQueueSet());
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.triggerCache = triggerCache;
		this.assignedJobs = assignedJobs;
		this.rateLimitingSupport = rateLimitingSupport;
		this.privilegedTriggerWriteStoreOracle = privilegedTriggerWriteStoreOracle;
		this.storeWritePreAnnouncements = new ConcurrentHashMap<>();
		this.preAnnouncements = PreAnnouncements.create(progressIndex);
	}

	/**
	 * Create a filtered view of a {@link JobQueue} that contains only containedJobs. Used to be able to specify a set
	 * of jobs to extract from.
	 */
	private JobQueue(JobQueue baseQueue, List<ScheduledJob> containedJobs) throws StorageException {
		// The view gets its own in-memory job set so removing or inserting jobs here never touches
		// the persisted queue, while every other component below is shared with the base queue.
		super(new ProjectAnalysisProgressIndex(new InMemoryStore()).createJobQueueSet());
		// share all components with the base queue
		this.commitDescriptorIndex = baseQueue.commitDescriptorIndex;
		this.triggerCache = baseQueue.triggerCache;
		this.assignedJobs = baseQueue.assignedJobs;
		this.preAnnouncements = baseQueue.preAnnouncements;
		this.rateLimitingSupport = baseQueue.rateLimitingSupport;
		this.privilegedTriggerWriteStoreOracle = baseQueue.privilegedTriggerWriteStoreOracle;
		this.storeWritePreAnnouncements = baseQueue.storeWritePreAnnouncements;
		// Uses the superclass insert directly; the jobs are assumed to already satisfy the base
		// queue's prerequisites.
		containedJobs.forEach(super::insertJob);
	}

	/**
	 * Persists newly-observed privileged-trigger write stores.
	 * No-op if {@code observedWriteStores} adds nothing not already recorded.
	 */
	public void recordPrivilegedTriggerWriteStores(String triggerName, Set<String> observedWriteStores) {
		Set<String> newlyLearned = privilegedTriggerWriteStoreOracle.addWriteStores(triggerName, observedWriteStores);
		if (newlyLearned.isEmpty()) {
			return;
		}
		LOGGER.info("Learned new write store(s) {} for privileged trigger '{}'. Projected write set is now {}.",
				newlyLearned, triggerName, privilegedTriggerWriteStoreOracle.getWriteStores(triggerName));
	}

	/** {@return the persisted learned write stores for {@code triggerName}.} */
	public Set<String> getPrivilegedTriggerWriteStores(String triggerName) {
		return privilegedTriggerWriteStoreOracle.getWriteStores(triggerName);
	}

	/**
	 * Records an implicit pre-announcement for traditional (per-trigger) jobs with
	 * {@code ITrigger#preAnnouncesMultipleCommits()}. Only the lowest timestamp per store and branch is kept.
	 */
	public void addStoreWritePreAnnouncement(String branch, String store, long timestamp) {
		// merge keeps the minimum, so a later, larger timestamp never loosens the block: adding
		// 500 then 300 leaves 300, and adding 700 afterwards still leaves 300.
		long lowestPreAnnouncedTimestamp = storeWritePreAnnouncements.merge(
				new StoreWritePreAnnouncementKey(branch, store),
				timestamp,
				Math::min
		);
		LOGGER.debug("Added store write pre-announcement {} for store '{}' on branch '{}'; lowest is now {}.",
				timestamp, store, branch, lowestPreAnnouncedTimestamp);
	}

	/**
	 * Removes a store-write pre-announcement for traditional per-trigger jobs. No-op if the entry does not exist.
	 */
	public void removeStoreWritePreAnnouncement(String branch, String store) {
		// Removes the whole entry for the store and branch regardless of how many jobs contributed
		// to the lowest timestamp.
		Long removed = storeWritePreAnnouncements.remove(new StoreWritePreAnnouncementKey(branch, store));
		if (removed != null) {
			LOGGER.debug("Removed store write pre-announcement (was {}) for store '{}' on branch '{}'.", removed, store, branch);
		}
	}

	/**
	 * Returns the lowest store-write pre-announcement timestamp for traditional (per-trigger) jobs of
	 * store/branch, or empty if none.
	 */
	public OptionalLong getStoreWritePreAnnouncement(String branch, String store) {
		Long value = storeWritePreAnnouncements.get(new StoreWritePreAnnouncementKey(branch, store));
		if (value == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(value);
	}

	/**
	 * Removes stale store-write pre-announcements after a version rollback.
	 * For each branch, entries with a timestamp newer than the rollback point are removed.
	 * If the map is empty, all entries are removed.
	 *
	 * @param timestampForBranch per-branch rollback timestamps; branches not in this map retain
	 *                           all their entries.
	 */
	public void discardStoreWritePreAnnouncements(Map<String, Long> timestampForBranch) {
		// An empty map means there is no rollback point at all, so every entry is dropped rather
		// than none.
		if (timestampForBranch.isEmpty()) {
			storeWritePreAnnouncements.clear();
			return;
		}
		storeWritePreAnnouncements.entrySet().removeIf(entry -> {
			Long limit = timestampForBranch.get(entry.getKey().branchName());
			// Only entries strictly newer than the branch limit go; an entry equal to the limit,
			// or on a branch missing from the map, stays.
			return limit != null && entry.getValue() > limit;
		});
	}

	@Override
	public void insertJob(ScheduledJob job) {
		super.insertJob(job);
	}

	/**
	 * Inserts newly pre-announced commits into the job queue.
	 */
	public void insertPreAnnouncements(String triggerName, List<CommitDescriptor> newPreAnnouncedCommits) throws StorageException {
		preAnnouncements.insertPreAnnouncements(triggerName, newPreAnnouncedCommits);
	}

	/**
	 * Finds and returns the first pre-announced commits for each branch.
	 *
	 * @return the first pre-announced commits
	 */
	public Set<CommitDescriptor> getFirstPreAnnouncedCommits() {
		return preAnnouncements.getFirstPreAnnouncedCommits();
	}

	/**
	 * Returns the best assignable {@link ScheduledJob}, if any. The selected job is removed from the queue, its
	 * pre-announcements are discarded and it is marked as assigned.
	 *
	 * @param selectionMode
	 * 		which kind of jobs can be selected
	 * @param overallAssignedJobs
	 * 		supplies all currently assigned jobs
	 */
	public synchronized Optional<ScheduledJob> extractAndAssignNextJob(EJobSelectionMode selectionMode,
																	   SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs) throws StorageException, TriggerCompilationException {
		// Selection, removal, discarding of pre-announcements and assignment happen under the same
		// lock so no other caller can pick the same job in between.
		ScheduledJob bestJob = pollBestJob(selectionMode, overallAssignedJobs);
		if (bestJob != null) {
			removeJob(bestJob);
			// Must run after selection but before the job leaves the queue's view of pending work,
			// so the pre-announcement no longer blocks other jobs once this one is assigned.
			discardPreAnnouncements(bestJob);
			assignedJobs.assignJob(bestJob);
		}
		return Optional.ofNullable(bestJob);
	}

	/**
	 * Checks whether the trigger of the given job is a pre-announcing trigger.
	 */
	public static boolean isPreAnnouncingTrigger(TriggerCache triggerCache,
												 ScheduledJob job) throws TriggerCompilationException {
		return triggerCache.getTrigger(job).isPreAnnouncingTrigger();
	}

	/**
	 * Returns the next assignable job, or {@code null} if none is assignable.
	 */
	public synchronized ScheduledJob pollBestJob(EJobSelectionMode selectionMode,
												 SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs) throws TriggerCompilationException, StorageException {
		BestAssignableJobFinder jobFinder =
				new BestAssignableJobFinder(assignedJobs, this, triggerCache, commitDescriptorIndex, selectionMode, overallAssignedJobs);
		return jobFinder.findBestAssignableJob();
	}

	/**
	 * If the given {@code job} triggered a pre-announcement, the pre-announcement is removed from the queue.
	 */
	public void discardPreAnnouncements(ScheduledJob job) throws TriggerCompilationException {

		if (!isPreAnnouncingTrigger(triggerCache, job)) {
			return;
		}

		// Jobs without a scheduling commit have no pre-announcement entry to remove.
		CommitDescriptor commit = job.getSchedulingCommitDescriptor();
		if (commit == null) {
			return;
		}
		preAnnouncements.removePreAnnouncement(job.getTriggerName(), commit);
	}

	/**
	 * Adds delta with given ID to the first existing job for the given trigger and output commit that can take it.
	 * Returns whether such a job was found.
	 */
	public synchronized boolean assignDeltaToExistingJob(AnalysisTrigger trigger, String store, long deltaId,
														 @Nullable Long virtualStoreId,
														 CommitDescriptor outputCommit,
														 DurableIdGenerator idGenerator) throws StorageException {
		// The output commit is used as the lookup key for candidate jobs below, so it must not be
		// null.
		CCSMAssert.isNotNull(outputCommit, "Executed job should always have valid commit!");

		Collection<ScheduledJob> jobs = getJobsForCommit(outputCommit);
		for (ScheduledJob existingJob : jobs) {
			boolean triggerMatches = existingJob.getTriggerName().equals(trigger.getName());

			// Unless input deltas are merged, only extend jobs that do not yet use an input delta for this store.
			if (triggerMatches &&
					(trigger.isMergeInputDeltas() || existingJob.getInputDeltaIdsForStore(store).isEmpty())) {
				// The job is replaced rather than mutated: it is removed, extended with a fresh ID
				// from the generator, and reinserted, so the queue indexes stay consistent.
				removeJob(existingJob);
				insertJob(existingJob.extendInputDeltaAndVirtualStore(idGenerator.getNextId(), store, deltaId, virtualStoreId));
				// Only the first matching job receives the delta.
				return true;
			}
		}
		return false;
	}

	/**
	 * Discards all scheduled jobs beyond the given timestamp. See {@link JobStoreManager#discardScheduledJobs(Map)} for details.
	 */
	synchronized UnusedIds discardScheduledJobs(Map<String, Long> timestampForBranch) {
		// Collect jobs to preserve and the IDs of preserved and discarded jobs in one iteration.
		List<ScheduledJob> jobsToPreserve = new ArrayList<>();
		Set<Long> discardDeltaIds = new HashSet<>();
		Set<Long> preserveDeltaIds = new HashSet<>();
		Set<Long> discardVirtualStoreIds = new HashSet<>();
		Set<Long> preserveVirtualStoreIds = new HashSet<>();

		// Delta and virtual store IDs are gathered for both outcomes because a discarded and a
		// preserved job may share an ID.
		for (ScheduledJob job : getAllJobs()) {
			if (shouldPreserveJob(timestampForBranch, job)) {
				jobsToPreserve.add(job);
				preserveDeltaIds.addAll(job.getInputDeltaIds());
				preserveVirtualStoreIds.addAll(job.getAllVirtualStoreIds());
			} else {
				discardDeltaIds.addAll(job.getInputDeltaIds());
				discardVirtualStoreIds.addAll(job.getAllVirtualStoreIds());
			}
		}

		// TODO rollback explicit pre-announcements when a trigger preserved in case of rollback
		//      triggers pre-announced some commits, and that is now rolled back
		preAnnouncements.rollbackTo(timestampForBranch);
		// The queue is cleared and refilled instead of removing jobs one by one.
		clear();
		jobsToPreserve.forEach(this::insertJob);

		// Remove preserved IDs from discard set so that still-referenced resources are not freed.
		discardDeltaIds.removeAll(preserveDeltaIds);
		// Example: discarded jobs use deltas {1,2}, preserved jobs use {2,3}; only delta 1 is
		// reported as unused.
		discardVirtualStoreIds.removeAll(preserveVirtualStoreIds);

		return new UnusedIds(discardDeltaIds, discardVirtualStoreIds);
	}

	/**
	 * Checks whether a scheduled job triggered by the given trigger should be preserved when jobs are discarded during
	 * rollback.
	 */
	private boolean shouldPreserveJob(Map<String, Long> timestampForBranch, ScheduledJob job) {
		// An empty map means a full reanalysis, so no job survives.
		if (timestampForBranch.isEmpty()) {
			// always discard jobs when there were no incremental builds to start from (so no rollback)
			return false;
		}

		try {
			ITrigger trigger = triggerCache.getTrigger(job);
			// Triggers that opt in survive every rollback, whatever their scheduling commit.
			if (trigger.preserveInCaseOfRollback()) {
				return true;
			}

			CommitDescriptor schedulingCommitDescriptor = job.getSchedulingCommitDescriptor();
			if (schedulingCommitDescriptor == null) {
				// scheduling commit descriptor can be null if trigger has scheduling pattern
				// but is not a periodic trigger.
				// For jobs scheduled at a particular time no rollback is needed.
				// TODO this is still not 100% correct as the trigger might have timer scheduling
				//  but a trigger is evaluated on an internal commit, which needs specific treatment
				//  (also in relation to rollback)
				//  see also TriggerEvaluator#evaluateTimerTriggersOnNoStoreWriteCommits
				return true;
			}

			// A branch missing from the map defaults to Long.MAX_VALUE, so its jobs are never too
			// new and are preserved; a timestamp equal to the limit is also preserved.
			if (schedulingCommitDescriptor.getTimestamp() > timestampForBranch.getOrDefault(
					schedulingCommitDescriptor.getBranchName(), Long.MAX_VALUE)) {
				// jobs scheduled after the timestamp are deleted
				// TODO idea: if schedulingCommit of job = null -> use outputCommit for rollback
				
				return false;
			}

			return true;
		} catch (TriggerCompilationException e) {
			LOGGER.error("Failed to obtain trigger " + job.getTriggerName() + " for job " + job + " during " +
					"discarding of jobs. " +
					"Discarding corresponding job.", e);
			// A trigger that cannot be compiled cannot be evaluated, so its job is dropped rather
			// than kept.
			return false;
		}
	}

	/**
	 * Returns the timestamp of the first pre-announcement for the branch of the given commit descriptor, if any.
	 *
	 * @see PreAnnouncements#getFirstPreAnnouncedTimestamp(String)
	 */
	OptionalLong getFirstBlockingPreAnnouncement(CommitDescriptor commit) {
		return preAnnouncements.getFirstPreAnnouncedTimestamp(commit.getBranchName());
	}

	/**
	 * Returns whether the first pre-announcement for the branch was caused by the given job's trigger.
	 *
	 * @see PreAnnouncements#isPreAnnouncementCausedByConnector(ScheduledJob, String, long)
	 */
	boolean isPreAnnouncementCausedByJob(ScheduledJob job,
										 String branchName, long firstPreAnnouncedTimestamp) {
		return preAnnouncements.isPreAnnouncementCausedByConnector(job, branchName, firstPreAnnouncedTimestamp);
	}

	/**
	 * Creates a new {@link JobQueue} from this, which _only_ contains the given jobs. Note that the jobs need to be a
	 * subset of the queued jobs carefully fulfilling all prerequisites.
	 */
	synchronized JobQueue createFilteredView(List<ScheduledJob> containedJobs) throws StorageException {
		// Changes to jobs in the view do not affect this queue, but changes to pre-announcements
		// and other shared components do.
		return new JobQueue(this, containedJobs);
	}

	/**
	 * Exposes the mapping from branch to first pre-announced timestamp.
	 */
	Map<String, Long> getFirstPreAnnouncementsByBranch() {
		return preAnnouncements.getFirstPreAnnouncementByBranch();
	}

	/**
	 * Exposes all pre-announced commit descriptors.
	 */
	Set<CommitDescriptor> getAllPreAnnouncedCommits() {
		return preAnnouncements.getAllPreAnnouncedCommits();
	}

	/**
	 * Used when a commit was removed from the repository.
	 * See {@link PreAnnouncements#removePreAnnouncements(Set)} for documentation details.
	 */
	List<CommitDescriptor> removePreAnnouncements(Set<CommitDescriptor> commitsToRemove) {
		return preAnnouncements.removePreAnnouncements(commitsToRemove);
	}

	/** {@return the shared rate-limit state for globally assigned job output commits.} */
	RateLimitingSupport getRateLimitingSupport() {
		return rateLimitingSupport;
	}

	/** Composite identity for a {@link #storeWritePreAnnouncements} entry. */
	private record StoreWritePreAnnouncementKey(String branchName, String storeName) {
	}

}
