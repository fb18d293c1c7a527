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
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * A store containing scheduled jobs that maintains an index based on the trigger names and commits to allow a quick
 * traversal of the jobs.
 */
public class JobQueue extends JobStoreBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final PreAnnouncements preAnnouncements;
	private final CommitDescriptorIndex commitDescriptorIndex;
	private final TriggerCache triggerCache;
	private final AssignedJobs assignedJobs;

	/** The rate limits of remote resources, shared by the queues of all projects. */
	private final RateLimitingSupport rateLimitingSupport;

	/**
	 * The pre-announced store writes: per branch and store, the lowest timestamp at which a write is announced.
	 */
	private final Map<StoreWritePreAnnouncementKey, Long> storeWritePreAnnouncements;

	public JobQueue(AnalysisProgressIndexBase progressIndex, CommitDescriptorIndex commitDescriptorIndex,
					TriggerCache triggerCache, AssignedJobs assignedJobs, RateLimitingSupport rateLimitingSupport)
			throws StorageException {
		super(progressIndex.createJobQueueSet());
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.triggerCache = triggerCache;
		this.assignedJobs = assignedJobs;
		this.rateLimitingSupport = rateLimitingSupport;
		preAnnouncements = PreAnnouncements.create(progressIndex);
		storeWritePreAnnouncements = new ConcurrentHashMap<>();
	}

	/**
	 * Creates a job queue that is backed by an in-memory store containing only the given jobs and is based on the
	 * given job queue.
	 * <p>
	 * All operations related to other system entities are delegated to the passed job queue.
	 */
	private JobQueue(JobQueue baseQueue, List<ScheduledJob> containedJobs) throws StorageException {
		// A fresh in-memory store keeps inserts into the view out of the persistent queue.
		super(new ProjectAnalysisProgressIndex(new InMemoryStore()).createJobQueueSet());
		this.commitDescriptorIndex = baseQueue.commitDescriptorIndex;
		this.triggerCache = baseQueue.triggerCache;
		this.assignedJobs = baseQueue.assignedJobs;
		this.rateLimitingSupport = baseQueue.rateLimitingSupport;
		// The view shares pre-announcements with the base queue, so changes to them through the
		// view affect the base.
		this.preAnnouncements = baseQueue.preAnnouncements;
		this.storeWritePreAnnouncements = baseQueue.storeWritePreAnnouncements;
		for (ScheduledJob job : containedJobs) {
			// Calls the base class directly, avoiding an overridable method in the constructor.
			super.insertJob(job);
		}
	}

	/**
	 * Adds the {@link ScheduledJob} to the queue.
	 */
	@Override
	public void insertJob(ScheduledJob job) {
		super.insertJob(job);
	}

	/**
	 * Inserts new pre-announcements for a repository into the index.
	 */
	public void insertPreAnnouncements(String repositoryIdentifier,
									   List<CommitDescriptor> newPreAnnouncedCommits) throws StorageException {
		preAnnouncements.insertPreAnnouncements(repositoryIdentifier, newPreAnnouncedCommits);
	}

	/**
	 * Returns the first pre-announced commit on each branch.
	 */
	public List<CommitDescriptor> getFirstPreAnnouncedCommits() {
		return preAnnouncements.getFirstPreAnnouncedCommits();
	}

	/**
	 * Same as {@link #pollBestJob(boolean, SupplierWithException)}, but also removes the polled job from the queue and
	 * discards corresponding pre-announcements
	 */
	public synchronized ScheduledJob extractNextAssignableJob(boolean isDeleting,
															  SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs)
			throws StorageException, TriggerCompilationException {
		ScheduledJob bestJob = pollBestJob(isDeleting, overallAssignedJobs);
		if (bestJob != null) {
			// Removal and pre-announcement discarding occur under the same lock as the poll, so
			// two callers cannot pick the same job.
			removeJob(bestJob);
			discardPreAnnouncements(bestJob);
		}
		return bestJob;
	}

	/** Returns whether the given job refers to a trigger that has pre-announcements. */
	public static boolean isPreAnnouncingTrigger(TriggerCache triggerCache,
												 ScheduledJob job) throws TriggerCompilationException {
		ITrigger trigger = triggerCache.getTrigger(job);
		return trigger.isPreAnnouncingTrigger();
	}

	/**
	 * @return the best job that should be assigned, as determined by {@link BestAssignableJobFinder}
	 * @param isDeleting                  see the corresponding parameter of {@link BestAssignableJobFinder}
	 * @param overallAssignedJobs         see the corresponding parameter of {@link BestAssignableJobFinder}
	 */
	/** The rate limits of remote resources. */
	RateLimitingSupport getRateLimitingSupport() {
		return rateLimitingSupport;
	}

	public synchronized ScheduledJob pollBestJob(boolean isDeleting,
												 SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs)
			throws TriggerCompilationException, StorageException {
		BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs, this, triggerCache,
				commitDescriptorIndex, isDeleting ? EJobSelectionMode.PRIVILEGED_ONLY : EJobSelectionMode.ALL_JOBS,
				overallAssignedJobs);
		return jobFinder.findBestAssignableJob();

	}

	/**
	 * Removes the pre-announcement of the job's trigger for its scheduling commit if the job refers to a
	 * pre-announcing trigger and has a scheduling commit.
	 */
	private void discardPreAnnouncements(ScheduledJob job) throws TriggerCompilationException {
		// Trigger resolution may throw before anything is removed; the job has then already been
		// dequeued.
		if (!isPreAnnouncingTrigger(triggerCache, job)) {
			return;
		}
		CommitDescriptor commit = job.getSchedulingCommit();
		if (commit == null) {
			return;
		}
		preAnnouncements.removePreAnnouncement(job.getTriggerName(), commit);
	}

	/**
	 * Assigns the store of a new delta to an existing job that should be executed for the given commit. Returns whether
	 * such a job exists.
	 */
	public synchronized boolean assignDeltaToExistingJob(AnalysisTrigger trigger, String store, long deltaId,
														 @Nullable
														 Long virtualStoreId, CommitDescriptor outputCommit, DurableIdGenerator idGenerator) throws StorageException {
		CCSMAssert.isNotNull(outputCommit, "Executed job should always have valid commit!");
		Collection<ScheduledJob> jobs = getJobsForCommit(outputCommit);
		for (ScheduledJob existingJob : jobs) {
			boolean triggerMatches = existingJob.getTriggerName().equals(trigger.getName());
			boolean triggerCanIncludeMultipleDeltasFromStore = trigger.isMergeInputDeltas();
			boolean existingJobHasNoInputFromRequiredStore = existingJob.getInputDeltaIdsForStore(store).isEmpty();
			// Mergeable triggers accept further deltas from a store; others only if the job has no
			// delta from that store yet.
			if (triggerMatches && (triggerCanIncludeMultipleDeltasFromStore || existingJobHasNoInputFromRequiredStore)) {
				removeJob(existingJob);
				// A new id is drawn because the extended job is inserted as a distinct entry after
				// the old one is removed.
				insertJob(existingJob.extendInputDeltaAndVirtualStore(idGenerator.getNextId(), store, deltaId,
						virtualStoreId));
				// Only the first matching job receives the delta.
				return true;
			}
		}
		return false;
	}

	/**
	 * Discards all scheduled jobs that should not be retained:
	 * <ul>
	 * <li>jobs that should not be preserved in case of a rollback
	 * <li>jobs whose scheduling commit is newer than the rollback timestamp on the corresponding branch, as they are
	 * due to be removed in the rollback anyway
	 * </ul>
	 *
	 * @param timestampForBranch The prepared timestamps from which on the job results will be discarded.
	 * @param preserveCommit     The commit that is the basis of the rollback.
	 * @return a pair containing the ids of all input deltas and of all virtual stores that are not referred by the
	 * preserved jobs and can thus be deleted
	 */
	public synchronized Pair<Set<Long>, Set<Long>> discardScheduledJobs(CommitDescriptor preserveCommit,
																		Map<String, Long> timestampForBranch) {
		List<ScheduledJob> jobsToPreserve = new ArrayList<>();
		Set<Long> discardDeltaIds = new HashSet<>();
		Set<Long> preserveDeltaIds = new HashSet<>();
		Set<Long> discardVirtualStoreIds = new HashSet<>();
		Set<Long> preserveVirtualStoreIds = new HashSet<>();

		for (ScheduledJob job : getAllJobs()) {
			if (shouldPreserveJob(preserveCommit, timestampForBranch, job)) {
				jobsToPreserve.add(job);
				preserveDeltaIds.addAll(job.getInputDeltaIds());
				preserveVirtualStoreIds.addAll(job.getAllVirtualStoreIds());
			} else {
				discardDeltaIds.addAll(job.getInputDeltaIds());
				discardVirtualStoreIds.addAll(job.getAllVirtualStoreIds());

			}
		}

		// Pre-announcements are rolled back with the same commit and timestamps so they stay
		// consistent with the retained jobs.
		preAnnouncements.rollbackTo(preserveCommit, timestampForBranch);
		discardStoreWritePreAnnouncements(preserveCommit, timestampForBranch);
		// The queue is cleared and refilled, so preserved jobs are reinserted rather than kept in
		// place.
		clear();
		jobsToPreserve.forEach(this::insertJob);
		// A delta or virtual store used by any preserved job is kept even if a discarded job also
		// used it.
		discardDeltaIds.removeAll(preserveDeltaIds);
		discardVirtualStoreIds.removeAll(preserveVirtualStoreIds);

		return Pair.createPair(discardDeltaIds, discardVirtualStoreIds);
	}

	/** Returns whether the given job should be preserved. */
	private boolean shouldPreserveJob(CommitDescriptor preserveCommit, Map<String, Long> timestampForBranch,
									  ScheduledJob job) {
		// without a commit to preserve, no job is preserved
		if (preserveCommit == null) {
			return false;
		}
		try {
			ITrigger trigger = triggerCache.getTrigger(job);
			return trigger.preserveInCaseOfRollback() ||
					// preserve jobs without commit
					job.getSchedulingCommit() == null ||
					// preserve jobs with a scheduling commit that is not newer than the rollback timestamp of its branch
					job.getSchedulingCommit()
							.getTimestamp() <= timestampForBranch.getOrDefault(
							job.getSchedulingCommit().getBranchName(), Long.MAX_VALUE);
		} catch (TriggerCompilationException e) {
			LOGGER.error("Failed to obtain trigger " + job.getTriggerName() + " for job " + job +
					" during discarding of jobs. Discarding corresponding job.", e);
			// A job whose trigger cannot be resolved is discarded instead of aborting the whole
			// rollback.
			return false;
		}
	}

	/* package */ OptionalLong getFirstBlockingPreAnnouncement(CommitDescriptor commit) {
		return preAnnouncements.getFirstPreAnnouncedTimestamp(commit.getBranchName());
	}

	/* package */ boolean isPreAnnouncementCausedByJob(ScheduledJob job, String branchName,
													   long firstPreAnnouncedTimestamp) {
		return preAnnouncements.isPreAnnouncementCausedByJob(job, branchName, firstPreAnnouncedTimestamp);
	}

	/* package */ synchronized JobQueue createFilteredView(List<ScheduledJob> containedJobs)
			throws StorageException {
		return new JobQueue(this, containedJobs);
	}

	/** Returns the first pre-announced timestamp on each branch. */
	/* package */ Map<String, Long> getFirstPreAnnouncementsByBranch() {
		return preAnnouncements.getFirstPreAnnouncementByBranch();
	}

	/**
	 * Pre-announces a write to the given store on the given branch at the given timestamp, keeping the lowest
	 * timestamp announced for them.
	 */
	public void addStoreWritePreAnnouncement(String branch, String store, long timestamp) {
		long lowestPreAnnouncedTimestamp = storeWritePreAnnouncements.merge(
				new StoreWritePreAnnouncementKey(branch, store), timestamp, Math::min);
		LOGGER.debug("Added store write pre-announcement {} for store '{}' on branch '{}'; lowest is now {}.",
				timestamp, store, branch, lowestPreAnnouncedTimestamp);
	}

	/** Removes the pre-announced write to the given store on the given branch. */
	public void removeStoreWritePreAnnouncement(String branch, String store) {
		Long removed = storeWritePreAnnouncements.remove(new StoreWritePreAnnouncementKey(branch, store));
		if (removed != null) {
			LOGGER.debug("Removed store write pre-announcement (was {}) for store '{}' on branch '{}'.", removed,
					store, branch);
		}
	}

	/** Returns the timestamp of the write pre-announced to the given store on the given branch, if any. */
	/* package */ OptionalLong getStoreWritePreAnnouncement(String branch, String store) {
		Long timestamp = storeWritePreAnnouncements.get(new StoreWritePreAnnouncementKey(branch, store));
		return timestamp == null ? OptionalLong.empty() : OptionalLong.of(timestamp);
	}

	/**
	 * Discards the store write pre-announcements above the rollback timestamps of their branches, like the jobs in
	 * {@link #shouldPreserveJob}: all of them without a commit to preserve.
	 */
	private void discardStoreWritePreAnnouncements(@Nullable CommitDescriptor preserveCommit,
			Map<String, Long> timestampForBranch) {
		storeWritePreAnnouncements.entrySet().removeIf(entry -> {
			Long limit = timestampForBranch.get(entry.getKey().branchName());
			return preserveCommit == null || (limit != null && entry.getValue() > limit);
		});
	}

	/** The branch and store of a store write pre-announcement. */
	private record StoreWritePreAnnouncementKey(String branchName, String storeName) {
	}

}
