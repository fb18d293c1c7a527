package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.Nullable;

/**
 * Stores the currently queued jobs.
 */
public class JobQueue extends JobStoreBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private final PreAnnouncements preAnnouncements;
	private final CommitDescriptorIndex commitDescriptorIndex;
	private final TriggerCache triggerCache;
	private final AssignedJobs assignedJobs;
	private final RateLimitingSupport rateLimitingSupport;
	private final DeferredArtifactsIndex deferredArtifactsIndex;

	/**
	 * Tracks learned privileged trigger write stores.
	 */
	private final PrivilegedTriggerWriteStoreOracle privilegedTriggerWriteStoreOracle;

	/**
	 * Store write pre-announcements keyed by branch and store. Values are the lowest pre-announced timestamps. Kept
	 * separately from {@link #preAnnouncements}.
	 */
	private final Map<StoreWritePreAnnouncementKey, Long> storeWritePreAnnouncements;

	private final LanesWithJobs lanesWithJobs;

	public JobQueue(AnalysisProgressIndexBase progressIndex, CommitDescriptorIndex commitDescriptorIndex,
			TriggerCache triggerCache, AssignedJobs assignedJobs, RateLimitingSupport rateLimitingSupport,
			DeferredArtifactsIndex deferredArtifactsIndex,
			PrivilegedTriggerWriteStoreOracle privilegedTriggerWriteStoreOracle) throws StorageException {
		// The base constructor runs before lanesWithJobs is assigned, which is safe only because
		// it does not call the trigger callbacks.
		super(progressIndex.createJobQueueSet());
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.triggerCache = triggerCache;
		this.lanesWithJobs = new LanesWithJobs(triggerCache);
		this.assignedJobs = assignedJobs;
		this.rateLimitingSupport = rateLimitingSupport;
		this.deferredArtifactsIndex = deferredArtifactsIndex;
		this.privilegedTriggerWriteStoreOracle = privilegedTriggerWriteStoreOracle;
		this.storeWritePreAnnouncements = new ConcurrentHashMap<>();

		this.preAnnouncements = PreAnnouncements.create(progressIndex);
		// The durable set may already hold jobs from earlier runs, and the base constructor fills
		// the secondary maps without firing onTriggerAdded, so the lanes must be rebuilt once
		// here.
		this.recomputeLanesWithJobs();
	}

	/**
	 * Creates a JobQueue with an in-memory backing store.
	 */
	private JobQueue(JobQueue baseQueue, List<ScheduledJob> containedJobs) throws StorageException {
		// The view shares every collaborator and the store-write pre-announcement map with the
		// base queue, but keeps its jobs in a fresh in-memory store, so inserting or removing jobs
		// here never touches the durable queue.
		super(new ProjectAnalysisProgressIndex(new InMemoryStore()).createJobQueueSet());
		this.commitDescriptorIndex = baseQueue.commitDescriptorIndex;
		this.triggerCache = baseQueue.triggerCache;
		this.lanesWithJobs = new LanesWithJobs(triggerCache);
		this.assignedJobs = baseQueue.assignedJobs;
		this.preAnnouncements = baseQueue.preAnnouncements;
		this.rateLimitingSupport = baseQueue.rateLimitingSupport;
		this.deferredArtifactsIndex = baseQueue.deferredArtifactsIndex;
		this.privilegedTriggerWriteStoreOracle = baseQueue.privilegedTriggerWriteStoreOracle;
		this.storeWritePreAnnouncements = baseQueue.storeWritePreAnnouncements;

		for (ScheduledJob job : containedJobs) {
			// Calls the base insert directly; lanesWithJobs is rebuilt through onTriggerAdded for
			// each new trigger, so the view's lanes reflect only the contained jobs.
			super.insertJob(job);
		}
	}

	/**
	 * Records observed write stores for a privileged trigger and logs the newly learned ones.
	 */
	public void recordPrivilegedTriggerWriteStores(TriggerId<? extends PrivilegedTriggerBase> trigger,
			Set<String> observedWriteStores) {
		Set<String> newlyLearned = privilegedTriggerWriteStoreOracle.addWriteStores(trigger, observedWriteStores);
		if (newlyLearned.isEmpty()) {
			return;
		}
		LOGGER.info("Learned new write store(s) {} for privileged trigger '{}'. Projected write set is now {}.",
				newlyLearned, trigger, privilegedTriggerWriteStoreOracle.getWriteStores(trigger));
	}

	/**
	 * Returns the current projection of write stores for the privileged trigger.
	 */
	public Set<String> getPrivilegedTriggerWriteStores(TriggerId<? extends PrivilegedTriggerBase> trigger) {
		return privilegedTriggerWriteStoreOracle.getWriteStores(trigger);
	}

	/**
	 * Registers a store write pre-announcement by taking the minimum of the new and existing timestamps.
	 */
	public void addStoreWritePreAnnouncement(String branch, String store, long timestamp) {
		// merge keeps the minimum, so announcing 50 after 30 leaves 30, and announcing 20
		// afterwards lowers it to 20.
		long lowestPreAnnouncedTimestamp = storeWritePreAnnouncements.merge(
				new StoreWritePreAnnouncementKey(branch, store), timestamp, Math::min);
		LOGGER.debug("Added store write pre-announcement {} for store '{}' on branch '{}'; lowest is now {}.",
				timestamp, store, branch, lowestPreAnnouncedTimestamp);
	}

	/**
	 * Removes the pre-announcement for the given store on the given branch.
	 */
	public void removeStoreWritePreAnnouncement(String branch, String store) {
		Long removed = storeWritePreAnnouncements.remove(new StoreWritePreAnnouncementKey(branch, store));
		if (removed != null) {
			LOGGER.debug("Removed store write pre-announcement (was {}) for store '{}' on branch '{}'.", removed,
					store, branch);
		}
	}

	/**
	 * Returns the pre-announced timestamp for the given store on the given branch, or empty if none is registered.
	 */
	public OptionalLong getStoreWritePreAnnouncement(String branch, String store) {
		Long value = storeWritePreAnnouncements.get(new StoreWritePreAnnouncementKey(branch, store));
		if (value == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(value);
	}

	/**
	 * Discards all store write pre-announcements with timestamps above the given per-branch rollback timestamps. An
	 * empty map discards all of them, like {@link #discardScheduledJobs(Map)}.
	 */
	public void discardStoreWritePreAnnouncements(Map<String, Long> timestampForBranch) {
		// An empty map means a rollback of everything, matching the empty-map rule in
		// shouldPreserveJob.
		if (timestampForBranch.isEmpty()) {
			storeWritePreAnnouncements.clear();
			return;
		}
		// Branches missing from the map keep all their entries. With a limit of 100 on a branch,
		// an entry at 100 survives and one at 101 is removed.
		storeWritePreAnnouncements.entrySet().removeIf(entry -> {
			Long limit = timestampForBranch.get(entry.getKey().branchName());
			return limit != null && entry.getValue() > limit;
		});
	}

	@Override
	public void insertJob(ScheduledJob scheduledJob) {
		// Override to change accessibility to public
		super.insertJob(scheduledJob);
	}

	@Override
	protected void onTriggerAdded(TriggerId<?> triggerId) {
		lanesWithJobs.onTriggerAdded(triggerId);
	}

	@Override
	protected void onTriggerRemoved(TriggerId<?> triggerId) {
		// The existence check runs after the job has left the indexes, so it tells the lanes
		// whether this was the trigger's last job.
		lanesWithJobs.onTriggerRemoved(triggerId, existsJobForTrigger(triggerId), this::getTriggerIds);
	}

	/**
	 * Returns worker lanes that currently have at least one queued job.
	 */
	public Set<EWorkerLane> getLanesWithJobs() {
		return lanesWithJobs.getLanes();
	}

	/**
	 * Returns the modification stamp of the queued jobs for the given lane.
	 */
	public long getModificationStamp(EWorkerLane lane) {
		return lanesWithJobs.getModificationStamp(lane);
	}

	final synchronized void recomputeLanesWithJobs() {
		lanesWithJobs.recompute(getTriggerIds());
	}

	/**
	 * Removes jobs from the job queue for which no trigger can be found.
	 */
	final synchronized void removeJobsWithoutTrigger() throws TriggerCompilationException {
		for (ScheduledJob job : getAllJobs()) {
			if (triggerCache.findTrigger(job.getJob()).isEmpty()) {
				LOGGER.error("Had to remove job because it was not found in the trigger cache: {}", job);
				removeJob(job);
			}
		}
	}

	/**
	 * Inserts pre-announcements of the given commits for the given trigger.
	 */
	public void insertPreAnnouncements(TriggerId<?> triggerId, List<CommitDescriptor> newPreAnnouncedCommits)
			throws StorageException {
		preAnnouncements.insertPreAnnouncements(triggerId, newPreAnnouncedCommits);
	}

	public Set<CommitDescriptor> getFirstPreAnnouncedCommits() {
		return preAnnouncements.getFirstPreAnnouncedCommits();
	}

	/**
	 * Extract the next schedulable job from this queue and assign it.
	 *
	 * @return {@link JobSearchResult#assignedJob()} may be {@code null} when nothing is currently assignable. The
	 * {@link JobSearchResult#earliestTimeBasedUnblockMillis()} tells the caller when time-based blockers are expected
	 * to clear.
	 */
	public synchronized JobSearchResult extractAndAssignNextJob(EJobSelectionMode selectionMode,
			SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs,
			EWorkerLane workerLane) throws StorageException, TriggerCompilationException {
		JobSearchResult searchResult = createJobFinder(selectionMode, overallAssignedJobs, workerLane)
				.findBestAssignableJob();
		ScheduledJob bestJob = searchResult.assignedJob();
		if (bestJob == null) {
			return searchResult;
		}
		// Order matters: the job leaves the queue before its pre-announcement is dropped and it is
		// handed to assignedJobs, all under the queue lock, so no second caller can pick the same
		// job.
		removeJob(bestJob);
		discardPreAnnouncements(bestJob);
		assignedJobs.assignJob(bestJob);
		return searchResult;
	}

	public static boolean isPreAnnouncingTrigger(TriggerCache triggerCache, ScheduledJob bestJob)
			throws TriggerCompilationException {
		return triggerCache.getTrigger(bestJob).isPreAnnouncingTrigger();
	}

	/**
	 * Applies the given selection mode to find the next schedulable job in this queue, without assigning it (see
	 * {@link #extractAndAssignNextJob} for that mutating flavor).
	 *
	 * @return The found job or {@code null} if no suitable job was found.
	 */
	public synchronized ScheduledJob pollBestJob(EJobSelectionMode selectionMode,
			SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs,
			EWorkerLane workerLane)
			throws TriggerCompilationException, StorageException {
		// Same search as extractAndAssignNextJob but without side effects; the time-based unblock
		// hint is dropped.
		return createJobFinder(selectionMode, overallAssignedJobs, workerLane).findBestAssignableJob().assignedJob();
	}

	private BestAssignableJobFinder createJobFinder(EJobSelectionMode selectionMode,
			SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs,
			EWorkerLane workerLane)
			throws TriggerCompilationException, StorageException {
		return new BestAssignableJobFinder(assignedJobs, this, triggerCache, commitDescriptorIndex, selectionMode,
				overallAssignedJobs, workerLane);
	}

	/**
	 * Removes the pre-announcement for the scheduling commit of this job, if any. Only done for jobs whose trigger is a
	 * pre-announcing trigger.
	 */
	public void discardPreAnnouncements(ScheduledJob job) throws TriggerCompilationException {
		// Only pre-announcing triggers registered a pre-announcement for the scheduling commit, so
		// other jobs have nothing to remove.
		if (!isPreAnnouncingTrigger(triggerCache, job)) {
			return;
		}
		CommitDescriptor commit = job.getSchedulingCommitDescriptor();
		if (commit == null) {
			return;
		}
		preAnnouncements.removePreAnnouncement(job.getTriggerId(), commit);
	}

	/**
	 * Checks whether the new result can be used for an already scheduled job in this queue. If this is the case, the
	 * presently scheduled job will be extended to cover not just the old delta, but rather the new one, as well.
	 *
	 * @return <code>true</code> if a corresponding job has been found, false otherwise.
	 */
	public synchronized boolean assignDeltaToExistingJob(AnalysisTrigger trigger, String store, long deltaId,
			@Nullable Long virtualStoreId, CommitDescriptor outputCommit, DurableIdGenerator idGenerator)
			throws StorageException {
		CCSMAssert.isNotNull(outputCommit, "Executed job should always have valid commit!");
		Collection<ScheduledJob> jobs = getJobsForCommit(outputCommit);
		for (ScheduledJob existingJob : jobs) {
			boolean triggerMatches = existingJob.getTriggerId().equals(trigger.getId());
			if (!triggerMatches) {
				continue;
			}
			// Without delta merging, a job that already has an input delta for this store cannot
			// take another one, so the search goes on to the next matching job.
			if (!trigger.isMergeInputDeltas() && !existingJob.getInputDeltaIdsForStore(store).isEmpty()) {
				continue;
			}
			// The job is replaced rather than changed in place, because its delta ids feed the
			// reference counts and index keys kept by the base class.
			removeJob(existingJob);
			insertJob(existingJob.extendInputDeltaAndVirtualStore(idGenerator.getNextId(), store, deltaId,
					virtualStoreId));
			return true;
		}
		return false;
	}

	synchronized UnusedIds discardScheduledJobs(Map<String, Long> timestampForBranch) {
		List<ScheduledJob> jobsToPreserve = new ArrayList<>();
		Set<Long> discardDeltaIds = new HashSet<>();
		Set<Long> preserveDeltaIds = new HashSet<>();
		Set<Long> discardVirtualStoreIds = new HashSet<>();
		Set<Long> preserveVirtualStoreIds = new HashSet<>();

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

		// Rewind the pre-announcements to the per-branch timestamps.
		preAnnouncements.rollbackTo(timestampForBranch);

		// Clearing and reinserting recomputes the reference counts and lanes from only the
		// preserved jobs.
		clear();
		jobsToPreserve.forEach(this::insertJob);
		// Ids still referenced by preserved jobs are not unused.
		discardDeltaIds.removeAll(preserveDeltaIds);
		discardVirtualStoreIds.removeAll(preserveVirtualStoreIds);
		return new UnusedIds(discardDeltaIds, discardVirtualStoreIds);
	}

	/**
	 * Determines whether a job should be preserved during rollback discarding.
	 */
	private boolean shouldPreserveJob(Map<String, Long> timestampForBranch, ScheduledJob job) {
		if (timestampForBranch.isEmpty()) {
			// no preservation
			return false;
		}
		try {
			ITrigger trigger = triggerCache.getTrigger(job);
			if (trigger.preserveInCaseOfRollback()) {
				return true;
			}
			CommitDescriptor schedulingCommitDescriptor = job.getSchedulingCommitDescriptor();
			// Jobs without a scheduling commit cannot be placed on a timeline and are kept.
			if (schedulingCommitDescriptor == null) {
				return true;
			}
			// A branch missing from the map uses Long.MAX_VALUE, so its jobs are always kept; a
			// job exactly at the rollback timestamp is kept as well.
			if (schedulingCommitDescriptor.getTimestamp() > timestampForBranch
					.getOrDefault(schedulingCommitDescriptor.getBranchName(), Long.MAX_VALUE)) {
				return false;
			}
			return true;
		} catch (TriggerCompilationException e) {
			LOGGER.error(
					"Failed to obtain trigger {} for job {} during discarding of jobs. Discarding corresponding job.",
					job.getTriggerId(), job, e);
			return false;
		}
	}

	/**
	 * Returns the first pre-announced timestamp on the branch of the given commit, if any.
	 */
	OptionalLong getFirstBlockingPreAnnouncement(CommitDescriptor commit) {
		return preAnnouncements.getFirstPreAnnouncedTimestamp(commit.getBranchName());
	}

	boolean isPreAnnouncementCausedByJob(ScheduledJob job, String branchName, long firstPreAnnouncedTimestamp) {
		return preAnnouncements.isPreAnnouncementCausedByConnector(job, branchName, firstPreAnnouncedTimestamp);
	}

	synchronized JobQueue createFilteredView(List<ScheduledJob> containedJobs) throws StorageException {
		return new JobQueue(this, containedJobs);
	}

	/**
	 * Returns the first pre-announced timestamp per branch. Not synchronized on the queue.
	 */
	Map<String, Long> getFirstPreAnnouncementsByBranch() {
		return preAnnouncements.getFirstPreAnnouncementByBranch();
	}

	Set<CommitDescriptor> getAllPreAnnouncedCommits() {
		return preAnnouncements.getAllPreAnnouncedCommits();
	}

	List<CommitDescriptor> removePreAnnouncements(Set<CommitDescriptor> commitsToRemove) {
		return preAnnouncements.removePreAnnouncements(commitsToRemove);
	}

	RateLimitingSupport getRateLimitingSupport() {
		return rateLimitingSupport;
	}

	DeferredArtifactsIndex getDeferredArtifactsIndex() {
		return deferredArtifactsIndex;
	}

	private record StoreWritePreAnnouncementKey(String branchName, String storeName) {

	}

}
