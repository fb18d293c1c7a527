/*
 * Queues, assigns and rolls back analysis jobs for one project, using a job queue, a set of
 * assigned jobs, a trigger cache and the project's analysis progress. Scheduling resolves the
 * job's trigger and asks progress whether the job conflicts with work already done. On a conflict
 * it schedules a rollback job or stores a postponed rollback, then inserts the job unless the
 * rollback drops it. Assignment takes the next assignable job from the queue, moves it into the
 * assigned set and records its written stores in progress. Nothing here locks, so callers must
 * hold one lock across related calls to keep the queue, assigned jobs and progress consistent.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.google.common.base.Suppliers;
import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.RollbackLogMessage;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RollbackLimitOption;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;
import com.melnevo.core.runtime.impl.project.DeleteProjectTrigger;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Helper class for scheduling jobs for one project. Does not perform any locking,
 * which must be done by the calling code. This has to be done so the locking can
 * be consistent over multiple calls.
 *
 * There is a SchedulingHelper for every project.
 */
public class SchedulingHelper {

    private static final Logger LOGGER = LogManager.getLogger();

    private final InternalProjectId internalProjectId;

    private final IndexLayer indexLayer;

    /**
     * Used only while assigning jobs, to supply the jobs assigned across all projects.
     */
    private final SchedulingData globalSchedulingData;

    /**
     * The public project id of this project.
     */
    private final PublicProjectId publicProjectId;

    /**
     * Holds waiting jobs; assignedJobs holds jobs already handed out. The existence and usage
     * checks below consult both.
     */
    private final JobQueue jobQueue;

    private final AssignedJobs assignedJobs;

    /**
     * Maps a job to its compiled trigger and lists all delta stores, which decide a job's required
     * deltas.
     */
    private final TriggerCache triggerCache;

    private final ProjectAnalysisProgress progress;

    /**
     * Internal ID generator that is used to generate unique IDs for jobs
     */
    private final DurableIdGenerator idGenerator;

    /**
     * Creates a scheduling helper.
     */
    public SchedulingHelper(InternalProjectId internalProjectId,
                            IndexLayer indexLayer, JobQueue jobQueue,
                            AssignedJobs assignedJobs,
                            TriggerCache triggerCache,
                            ProjectAnalysisProgress progress,
                            DurableIdGenerator idGenerator, SchedulingData globalSchedulingData)
            throws StorageException {
        this.internalProjectId = internalProjectId;
        this.indexLayer = indexLayer;
        this.globalSchedulingData = globalSchedulingData;
        // Resolved once at construction; if resolution fails, the StorageException aborts
        // construction.
        this.publicProjectId = indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
        this.jobQueue = jobQueue;
        this.assignedJobs = assignedJobs;
        this.triggerCache = triggerCache;
        this.progress = progress;
        this.idGenerator = idGenerator;
    }

    /**
     * Schedules a new job.
     */
    public void scheduleJob(JobDescriptor job) {
        // A fresh job has no input deltas and no virtual stores. Its earliest timestamp is 0, so
        // it is never counted as delayed, and its retry count is 0.
        scheduleJobWithInputDeltas(job, PairList.emptyPairList(), PairList.emptyPairList(), 0, 0);
    }

    /**
     * Reschedules a given job. The input deltas and virtual stores are reused from the given job.
     */
    public void rescheduleJob(ScheduledJob scheduledJob) {
        // Keeps the old earliest schedule timestamp and retry count, but the job gets a new id
        // from idGenerator when it is queued again.
        scheduleJobWithInputDeltas(scheduledJob.getJob(), scheduledJob.getInputDeltas(), scheduledJob.getVirtualStores(),
                scheduledJob.getEarliestScheduleTimestamp(), scheduledJob.getRetryCount());
    }

    /**
     * Schedules a job fed by one input delta. A given virtual store id is paired with the delta's
     * store name, e.g. ("s", 7) with virtualStoreId 3 gives input deltas [(s,7)] and virtual
     * stores [(s,3)].
     */
    public void scheduleJobWithInputDelta(JobDescriptor job, Pair<String, Long> storeAndDeltaId, @Nullable Long virtualStoreId) {
        PairList<String, Long> virtualStores;
        if (virtualStoreId == null) {
            virtualStores = PairList.emptyPairList();
        } else {
            virtualStores = PairList.from(storeAndDeltaId.getFirst(), virtualStoreId);
        }
        scheduleJobWithInputDeltas(job, PairList.fromPairs(storeAndDeltaId), virtualStores, 0, 0);
    }

    /**
     * Common path for all public schedule methods. Storage and trigger compilation errors are only
     * logged, so the caller gets no signal that the job was not queued.
     */
    private void scheduleJobWithInputDeltas(JobDescriptor job,
                                            PairList<String, Long> inputDeltas, PairList<String, Long> virtualStores,
                                            long earliestTimestampToRun, int retryCount) {
        LOGGER.debug("Scheduled new job " + job);
        try {
            ITrigger trigger = triggerCache.getTrigger(job);
            CommitDescriptor schedulingCommit = job.getSchedulingCommit();
            boolean causedRollback = checkForRollback(job, trigger, schedulingCommit);
            // A job that caused a rollback is dropped unless its trigger asks to be preserved. The
            // rollback job itself was already queued or postponed inside checkForRollback.
            if (!causedRollback || trigger.preserveInCaseOfRollback()) {
                // Required deltas are the trigger's write stores that are also delta stores. For
                // example, write stores {a,b} and delta stores {b,c} give {b}.
                Collection<String> requiredDeltas = CollectionUtils.intersectionSet(trigger.getWriteStores(),
                        triggerCache.getAllDeltaStores());
                ScheduledJob scheduledJob = new ScheduledJob(idGenerator.getNextId(), job, requiredDeltas, inputDeltas, virtualStores, earliestTimestampToRun, retryCount);
                jobQueue.insertJob(scheduledJob);

                // Progress is updated only for jobs that were actually queued.
                progress.updateProgress(job, trigger, schedulingCommit);
            }
        } catch (StorageException | TriggerCompilationException e) {
            LOGGER.error("Exception during job scheduling for project " + internalProjectId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns true only when progress reports a conflict and a rollback was scheduled or
     * postponed. Jobs whose trigger cannot cause scheduling conflicts, or which are not rollback
     * relevant, never trigger one.
     */
    private boolean checkForRollback(JobDescriptor job, ITrigger trigger, CommitDescriptor schedulingCommit)
            throws StorageException {
        if (trigger.canCauseSchedulingConflicts() && job.isRollbackRelevant()) {

            // Rollback jobs themselves never cause another rollback
            if (RollbackTrigger.class.getName().equals(job.getTriggerName())) {
                return false;
            }

            CommitChildrenIndex commitChildrenIndex = CommitChildrenIndex.open(indexLayer, job.getInternalProjectId());
            // The conflict check uses the trigger's transitive write stores and whether the
            // trigger is privileged. The job's rollback id and the commit children index are
            // passed on to progress as well.
            Optional<ProjectAnalysisProgress.ConflictInfo> conflictInfo = progress.getPotentialConflictInfo(
                    schedulingCommit, trigger.getTransitiveWriteStores(), trigger instanceof PrivilegedTrigger,
                    job.getRollbackId(), commitChildrenIndex);
            if (conflictInfo.isPresent()) {
                performRollback(conflictInfo.get(), job);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A forced rollback targets the causing job's own scheduling commit and appends the job's
     * scheduling reason to the message. Any other conflict targets a copy of that commit with a
     * decremented timestamp and logs the conflict details. The log entry carries the causing job's
     * rollback id, while the scheduled rollback uses the conflict's rollback id.
     */
    private void performRollback(ProjectAnalysisProgress.ConflictInfo conflictInfo,
                                 JobDescriptor rollbackCausingJob)
            throws StorageException {
        String rollbackMessage =
                "Performing rollback from " + conflictInfo.getConflictCommit() + " to " + rollbackCausingJob.getSchedulingCommit() + " in project " + publicProjectId;
        CommitDescriptor rollbackToCommit = rollbackCausingJob.getSchedulingCommit();
        if (ForceRollbackTrigger.class.getName().equals(rollbackCausingJob.getTriggerName())) {
            rollbackMessage += ". " + rollbackCausingJob.getSchedulingReason();
        } else {
            rollbackMessage += " caused by job " + rollbackCausingJob + " due to conflict: " + conflictInfo.getConflictDetails();
            rollbackToCommit = rollbackToCommit.cloneWithDecrementedTimestamp();
        }
        LOGGER.warn(new RollbackLogMessage(rollbackMessage, rollbackCausingJob.getRollbackId()));

        scheduleRollback(rollbackToCommit, rollbackMessage, conflictInfo.getRollbackId(), rollbackCausingJob);
    }

    /**
     * Schedules a new {@link RollbackTrigger} with the given rollback message.
     */
    public void scheduleRollback(CommitDescriptor rollbackToCommit, String rollbackMessage, UUID rollbackId) throws StorageException {
        // Without a rollback job, the exemption for forced rollbacks in rollbackShouldBePostponed
        // cannot apply.
        scheduleRollback(rollbackToCommit, rollbackMessage, rollbackId, null);
    }

    /**
     * Schedules a new {@link RollbackTrigger} with the given rollback message.
     */
    public void scheduleRollback(CommitDescriptor rollbackToCommit,
                                 String rollbackMessage, UUID rollbackId, @Nullable JobDescriptor rollbackJob)
            throws StorageException {

        // A postponed rollback is stored with its relevant commits in the postponed rollback
        // index. In that case no RollbackTrigger job is queued and the analysis state is left
        // unchanged.
        if (rollbackShouldBePostponed(rollbackToCommit, rollbackJob)) {
            LOGGER.warn(new RollbackLogMessage("Previous rollback to " + rollbackToCommit + " was postponed for manual inspection", rollbackId));
            PostponedRollbackIndex postponedRollbackIndex =
                    indexLayer.openProjectIndex(internalProjectId, PostponedRollbackIndex.class, null);
            postponedRollbackIndex.insertPostponedRollback(rollbackMessage, getRelevantRollbackCommits(rollbackToCommit));
        } else {
            // A rollback to a commit that already has a queued RollbackTrigger job is not queued
            // again. Requested rollback targets are exempt and always queued.
            if (rollbackToCommit instanceof RollbackRequestedCommitDescriptor ||
                    !jobQueue.existsJobForCommit(RollbackTrigger.class.getName(), rollbackToCommit)) {

                jobQueue.insertJob(new ScheduledJob(idGenerator.getNextId(),
                        new JobDescriptor(internalProjectId, publicProjectId, RollbackTrigger.class,
                                rollbackToCommit, rollbackMessage, rollbackId)));
                // The analysis state moves to its post-rollback state only when a rollback job is
                // actually queued.
                progress.setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(progress.getAnalysisState()));
            }
        }
    }

    /**
     * A requested rollback covers every commit in its scheduling hints; any other target covers
     * only itself.
     */
    private static List<CommitDescriptor> getRelevantRollbackCommits(CommitDescriptor rollbackToCommit) {
        if (rollbackToCommit instanceof RollbackRequestedCommitDescriptor) {
            return ((RollbackRequestedCommitDescriptor) rollbackToCommit).getSchedulingHints();
        }
        return Collections.singletonList(rollbackToCommit);
    }

    /**
     * Exemptions are checked in order and the first match returns false. Only when no exemption
     * applies does the age of the oldest affected commit decide.
     */
    private boolean rollbackShouldBePostponed(CommitDescriptor rollbackToCommit,
                                              @Nullable JobDescriptor rollbackJob) throws StorageException {
        if (rollbackJob != null && ForceRollbackTrigger.class.getName().equals(rollbackJob.getTriggerName())) {
            LOGGER.debug("{}: Not postponing rollback to commit '{}', as it was forced by a user.", publicProjectId, rollbackToCommit);
            return false;
        }

        if (rollbackToCommit instanceof RollbackRequestedCommitDescriptor &&
                ((RollbackRequestedCommitDescriptor) rollbackToCommit).mayNotBePostponed()) {
            LOGGER.debug("{}: Not postponing rollback to commit '{}', as it may not be postponed.", publicProjectId, rollbackToCommit);
            return false;
        }

        // Small means the rolled-back commits in PROCESSED state do not exceed the configured
        // commit count threshold.
        if (isSmallRollback(rollbackToCommit)) {
            LOGGER.debug("{}: Not postponing rollback to commit '{}', as it is small.", publicProjectId, rollbackToCommit);
            return false;
        }

        List<CommitDescriptor> rollbackCommits = getRelevantRollbackCommits(rollbackToCommit);

        // When every affected commit lies on a pre-commit branch, the rollback runs immediately.
        if (CollectionUtils.allMatch(rollbackCommits, PreCommitUtils::isPreCommitBranch)) {
            LOGGER.debug("{}: Not postponing rollback to commit '{}', because only pre-commits are rolled back.", publicProjectId, rollbackToCommit);
            return false;
        }

        // Postponing is possible only in LIVE_ANALYSIS or CATCHUP_LIVE_ANALYSIS; in any other
        // state the rollback runs at once.
        if (!EnumSet.of(EAnalysisState.LIVE_ANALYSIS, EAnalysisState.CATCHUP_LIVE_ANALYSIS).contains(progress.getAnalysisState())) {
            LOGGER.debug("{}: Not postponing rollback to commit '{}', as we never reached HEAD before.", publicProjectId, rollbackToCommit);
            return false;
        }

        return rollsBackTooOldCommit(rollbackCommits);
    }

    private boolean rollsBackTooOldCommit(List<CommitDescriptor> rollbackCommits) throws StorageException {
        ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
        int maxHours = RollbackLimitOption.getAgeThresholdHours(serverOptionIndex);
        // orElseThrow raises NoSuchElementException if the list of rollback commits is empty.
        long oldestTimestamp = rollbackCommits.stream().mapToLong(CommitDescriptor::getTimestamp).min().orElseThrow();
        // For example, with a 24-hour threshold at 10:00, the limit is 10:00 the previous day. An
        // oldest commit from 09:00 the previous day lies before it, so the rollback is postponed.
        long limitTimestamp = DateTimeUtils.now().minus(Duration.ofHours(maxHours)).toEpochMilli();
        return oldestTimestamp < limitTimestamp;
    }

    /**
     * Counts the commit tree node states that a rollback to this commit would undo, using the
     * per-branch rollback timestamps that RollbackTrigger derives. A threshold of 100 with exactly
     * 100 processed commits still counts as small.
     */
    private boolean isSmallRollback(CommitDescriptor rollbackCommit) throws StorageException {
        CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(publicProjectId);
        Map<String, Long> timestampForBranch =
                RollbackTrigger.buildRollbackTimestampForBranchMap(rollbackCommit, projectStorageSystem);
        CounterSet<ECommitTreeNodeState> rolledBackStateCount =
                RollbackTrigger.determineRolledBackStateCount(projectStorageSystem,
                        timestampForBranch);
        ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

        if (rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED) <= RollbackLimitOption.getCommitCountThreshold(serverOptionIndex)) {
            LOGGER.debug("{}: Rollback for commit '{}' has size '{}'", publicProjectId, rollbackCommit,
                    rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED));
            return true;
        }

        return false;
    }

    /**
     * A null commit matches any job of the trigger regardless of commit. Assigned jobs are
     * consulted only when includeAssignedJobs is set, so otherwise only queued jobs count.
     */
    public boolean existsJob(String triggerName, CommitDescriptor commitDescriptor, boolean includeAssignedJobs) {
        if (commitDescriptor == null) {
            return (includeAssignedJobs && assignedJobs.existsJobForTrigger(triggerName))
                    || jobQueue.existsJobForTrigger(triggerName);
        }

        return (includeAssignedJobs && assignedJobs.existsJobForCommit(triggerName, commitDescriptor))
                || jobQueue.existsJobForCommit(triggerName, commitDescriptor);
    }

    public boolean existsJobWithoutSchedulingCommit(String triggerName) {
        return jobQueue.existsJobWithoutSchedulingCommit(triggerName);
    }


    /**
     * Signals that the given remote resource may be accessed again only from the given instant on; jobs accessing it
     * are not assigned before.
     */
    public void signalRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedAccess) {
        // Delegates to the queue's rate limiting support, which the queue uses when picking
        // assignable jobs.
        jobQueue.getRateLimitingSupport().signalRateLimiting(remoteResource, earliestAllowedAccess);
    }

    public TriggerCache getTriggerCache() {
        return triggerCache;
    }

    public JobQueue getJobQueue() {
        return jobQueue;
    }

    public ProjectAnalysisProgress getProgress() {
        return progress;
    }

    public AssignedJobs getAssignedJobs() {
        return assignedJobs;
    }

    public InternalProjectId getInternalProjectId() {
        return internalProjectId;
    }

    public PublicProjectId getPublicProjectId() {
        return publicProjectId;
    }

    public DurableIdGenerator getIdGenerator() {
        return idGenerator;
    }

    /**
     * Returns true if the given delta is used neither by an assigned nor by a queued job.
     */
    public boolean isUnusedDelta(long deltaId) {
        // A delta still referenced by either an assigned or a queued job is not unused.
        return assignedJobs.isUnusedDelta(deltaId) && jobQueue.isUnusedDelta(deltaId);
    }

    public boolean isUnusedVirtualStore(long virtualStoreId) {
        // Same rule as isUnusedDelta, applied to virtual store ids.
        return assignedJobs.isUnusedVirtualStore(virtualStoreId) && jobQueue.isUnusedVirtualStore(virtualStoreId);
    }

    /**
     * Extracts and assigns the next assignable job from the queue. Assignability depends on the locks currently
     * held by all currently assigned jobs, but also on the jobs assigned over all projects.
     */
    public Optional<ScheduledJob> extractAndAssignNextAssignableJob()
            throws TriggerCompilationException, StorageException {
        LOGGER.traceEntry("Trying to find next job for project {}", publicProjectId);
        // The queue is told whether a delete-project job is currently assigned for this project.
        boolean isDeleting = CollectionUtils.anyMatch(assignedJobs.getAllJobs(),
                job -> DeleteProjectTrigger.class.getName().equals(job.getTriggerName()));
        ScheduledJob nextJob = jobQueue.extractNextAssignableJob(isDeleting,
                Suppliers.memoize(globalSchedulingData::getOverallAssignedJobs)::get);
        if (nextJob != null) {
            // The job must be moved into the assigned set before its written stores are recorded,
            // so progress sees the same job that now runs.
            assignedJobs.assignJob(nextJob);
            progress.updateWrittenStores(nextJob.getSchedulingCommit(),
                    triggerCache.getTrigger(nextJob).getWriteStores(), nextJob);
        }
        LOGGER.trace("Found job {} for project {}", nextJob, publicProjectId);
        return Optional.ofNullable(nextJob);
    }

    /**
     * Returns <code>true</code> if an assigned or queued job has
     * a non null project scheduling commit.
     */
    public boolean isNonNullSchedulingCommitJobRunningOrReady() {
        // Ignores jobs whose scheduling commit is null; the check is true as soon as either
        // collection holds one non-null commit.
        return !assignedJobs.getAllNonNullSchedulingCommits().isEmpty()
                || !jobQueue.getAllNonNullSchedulingCommits().isEmpty();
    }

    /**
     * Returns <code>true</code> if no job is running and the scheduling queue contains waiting jobs of which none
     * is executable, <code>false</code> otherwise.
     */
    public boolean isSchedulingDeadlock() throws StorageException {
        // Running jobs can still change progress and free the queue, so the project is not stuck.
        if (!assignedJobs.isEmpty()) {
            // some jobs are still running. That means next jobs for this project should be executable theoretically...
            return false;
        }
        if (jobQueue.isEmpty()) {
            // no jobs are running, no jobs are left.. perhaps there are jobs to be processed on another project!
            return false;
        }

        // Delayed jobs make the queue look blocked only until their earliest timestamp passes.
        if (containsDelayedJobs(jobQueue)) {
            // some jobs can't be executed yet, that is why job-queue may look stuck. But they will be executed sooner or later
            return false;
        }

        try {
            // deadlock if no waiting job can be executed
            return jobQueue.pollBestJob(false, Collections::emptyList) == null;
        } catch (TriggerCompilationException e) {
            // Trigger compilation failures are rethrown as StorageException, the only checked
            // exception this method declares.
            throw new StorageException(e);
        }
    }

    private boolean containsDelayedJobs(JobQueue jobQueue) {
        // Compared against the system clock; only jobs with an earliest timestamp strictly in the
        // future count as delayed.
        long now = System.currentTimeMillis();
        return jobQueue.getAllJobs().stream().anyMatch(scheduledJob -> scheduledJob.getEarliestScheduleTimestamp() > now);
    }

    @Override
    public String toString() {
        return "Project scheduling helper for project " + internalProjectId;
    }

}
