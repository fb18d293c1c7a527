package com.melnevo.core.runtime.impl.scheduling;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * A scheduling helper used to keep an overview of all the jobs that are currently scheduled. This is the central
 * dispatching point between the application and the {@link JobQueue}.
 */
public class SchedulingHelper {

  private static final Logger LOGGER = LogManager.getLogger();

  private final InternalProjectId internalProjectId;

  private final IndexLayer indexLayer;

  private final SchedulingData globalSchedulingData;

  private final SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobsSupplier;

  /**
   * The job queue containing all jobs currently scheduled for this project.
   */
  private final JobQueue jobQueue;

  /**
   * A data structure that provides access to all jobs currently running on workers (for each project).
   */
  private final AssignedJobs assignedJobs;

  /**
   * The cache for all currently active triggers.
   */
  private final TriggerCache triggerCache;

  /**
   * The {@link ProjectAnalysisProgress} for this particular project.
   */
  private final ProjectAnalysisProgress progress;

  /**
   * Generator for the ids of scheduled jobs.
   */
  private final DurableIdGenerator idGenerator;

  /**
   * Pre-emptive rate limiting duration per remote resource, signalled whenever a job accessing that resource is
   * assigned. Loaded from the system properties, falling back to the default duration.
   */
  private final LoadingCache<RateLimitableResource, Duration> preEmptiveRateLimitingMillisPerResource = Caffeine
      .newBuilder().build(SchedulingHelper::loadPreEmptiveRateLimitingDuration);

  public SchedulingHelper(InternalProjectId internalProjectId, IndexLayer indexLayer,
      JobQueue jobQueue, AssignedJobs assignedJobs,
      TriggerCache triggerCache, ProjectAnalysisProgress progress, DurableIdGenerator idGenerator,
      SchedulingData globalSchedulingData) {
    this.internalProjectId = internalProjectId;
    this.indexLayer = indexLayer;
    this.globalSchedulingData = globalSchedulingData;
    this.overallAssignedJobsSupplier = globalSchedulingData::getOverallAssignedJobs;
    this.jobQueue = jobQueue;
    this.assignedJobs = assignedJobs;
    this.triggerCache = triggerCache;
    this.progress = progress;
    this.idGenerator = idGenerator;
  }

  /**
   * Returns the scheduling offset of this project for the given trigger period, computed from the project's offset
   * factor.
   */
  public Duration getSchedulingOffset(Duration triggerPeriod) {
    // The offset is the trigger period scaled by this project's factor and cut to whole seconds;
    // for example, a 3600 s period with factor 0.25 gives 900 s.
    long offsetSeconds = (long) (triggerPeriod.getSeconds() *
        globalSchedulingData.getProjectOffsetFactor(internalProjectId));
    return Duration.ofSeconds(offsetSeconds);
  }

  /**
   * Schedules a job without any given dependencies to deltas. This scheduled job can run as soon as possible.
   */
  public void scheduleJob(JobDescriptor job) {
    // Instant.EPOCH lies in the past, so the job is eligible at once.
    scheduleJob(job, Instant.EPOCH);
  }

  /**
   * Schedules a job without any given dependencies to deltas. This scheduled job does not run before the provided
   * Instant 'earliestStartTime'.
   */
  public void scheduleJob(JobDescriptor job, Instant earliestStartTime) {
    scheduleJobWithInputDeltas(job, PairList.emptyPairList(), PairList.emptyPairList(), earliestStartTime, 0);
  }

  /**
   * Re-schedules a job, keeping its input deltas, virtual stores, earliest schedule time and retry count.
   */
  public void rescheduleJob(ScheduledJob scheduledJob) {
    scheduleJobWithInputDeltas(scheduledJob.getJob(), scheduledJob.getInputDeltas(),
        scheduledJob.getVirtualStores(), scheduledJob.getEarliestScheduleTime(), scheduledJob.getRetryCount());
  }

  /**
   * Schedules a job with a single input dependency, and optionally with only a single virtual store dependency. This is
   * to be used by triggers to establish explicit dependencies through the scheduling system.
   */
  public void scheduleJobWithInputDelta(JobDescriptor job, Pair<String, Long> storeAndDeltaId,
      @Nullable Long virtualStoreId) {

    PairList<String, Long> virtualStores;
    if (virtualStoreId == null) {
      virtualStores = PairList.emptyPairList();
    } else {
      // The virtual store is tied to the same store as the input delta.
      virtualStores = PairList.from(storeAndDeltaId.getFirst(), virtualStoreId);
    }

    scheduleJobWithInputDeltas(job, PairList.fromPairs(storeAndDeltaId), virtualStores, Instant.EPOCH, 0);
  }

  /**
   * Schedules a new job, optionally with a list of input dependencies for its deltas, and optionally with virtual
   * store dependencies. If the job causes a rollback, it is only queued if its trigger is marked to be preserved in
   * case of a rollback.
   *
   * @param job                    will be scheduled
   * @param inputDeltaIds          the input deltas (store and delta id) the job depends on
   * @param virtualStores          the virtual stores (store and virtual store id) the job depends on
   * @param earliestTimestampToRun is the earliest time the job should run
   * @param retryCount             the number of retries of this job so far
   */
  private void scheduleJobWithInputDeltas(JobDescriptor job,
      PairList<String, Long> inputDeltaIds,
      PairList<String, Long> virtualStores,
      Instant earliestTimestampToRun, int retryCount) {
    LOGGER.debug("Scheduled new job " + job);
    try {
      ITrigger trigger = triggerCache.getTrigger(job);

      boolean causedRollback = checkForRollback(job, trigger);
      // A job whose scheduling caused a rollback is dropped unless its trigger asks to be
      // preserved; the rollback itself has already been queued by checkForRollback at this point.
      if (!causedRollback || trigger.preserveInCaseOfRollback()) {
        // Only write stores that are also delta stores become required delta stores; for example,
        // write stores {A, B} with delta stores {B, C} give {B}.
        Collection<String> requiredDeltaStores = CollectionUtils.intersectionSet(trigger.getWriteStores(),
            triggerCache.getAllDeltaStores());

        ScheduledJob scheduledJob = new ScheduledJob(idGenerator.getNextId(), job, requiredDeltaStores, inputDeltaIds,
            virtualStores, earliestTimestampToRun, retryCount);
        jobQueue.insertJob(scheduledJob);
        progress.updateProgress(job, trigger);
      }
    } catch (StorageException | TriggerCompilationException e) {
      // Scheduling failures are only logged; the job is then not queued and the caller is not
      // told.
      LOGGER.error("Exception during job scheduling for project " + internalProjectId + ": " + e.getMessage(), e);
    }
  }

  /**
   * Checks for conflicts between the given job and the current state of this project. If a conflict is found, a
   * rollback is scheduled.
   *
   * @return true, if such a conflict was found, and false otherwise.
   */
  private boolean checkForRollback(JobDescriptor job, ITrigger trigger)
      throws StorageException {

    // Without a scheduling commit there is no position in the commit history to compare against,
    // so no conflict can be detected.
    if (job.getSchedulingCommit() == null || !trigger.canCauseSchedulingConflicts()) {
      // Job conflicts with nothing if either it has no scheduling commit or its trigger can't cause conflicts.
      return false;
    }

    if (!job.isRollbackRelevant()) {
      return false;
    }

    // Rollback jobs are excluded so that scheduling a rollback never triggers another rollback.
    if (RollbackTrigger.TRIGGER_ID.equals(job.getTriggerId())) {
      // Rollback job is by definition not causing a conflict.
      return false;
    }

    // The index is opened for the job's own project id, which is passed to the conflict check
    // along with the commit and the trigger's transitive write stores.
    CommitChildrenIndex commitChildrenIndex = CommitChildrenIndex.open(indexLayer, job.getInternalProjectId());

    Optional<ProjectAnalysisProgress.ConflictInfo> conflictInfo = progress.getPotentialConflictInfo(
        job.getSchedulingCommitDescriptor(), trigger.getTransitiveWriteStores(), trigger instanceof PrivilegedTrigger,
        job.getRollbackId(), commitChildrenIndex);
    if (conflictInfo.isPresent()) {
      performRollback(conflictInfo.get(), job);
      return true;
    }
    return false;
  }

  /**
   * Schedules a rollback for the given conflict caused by the given job.
   */
  private void performRollback(ProjectAnalysisProgress.ConflictInfo conflictInfo, JobDescriptor rollbackCausingJob)
      throws StorageException {

    String rollbackMessage = "Performing rollback from " + conflictInfo.getConflictCommit() + " to "
        + rollbackCausingJob.getSchedulingCommit() + " in project " + loadPublicProjectId();

    RollbackRequest.Builder rollbackRequestBuilder = RollbackRequest.builder();
    // Non-null, as only jobs with a scheduling commit can cause a rollback.
    CommitDescriptor schedulingCommit = Objects.requireNonNull(rollbackCausingJob.getSchedulingCommitDescriptor());
    // A forced rollback excludes the scheduling commit itself; a conflict-caused rollback includes
    // it, so the conflicting commit is analysed again.
    if (ForceRollbackTrigger.TRIGGER_ID.equals(rollbackCausingJob.getTriggerId())) {
      rollbackMessage += ". " + rollbackCausingJob.getSchedulingReason();
      rollbackRequestBuilder.withRollbackCommit(schedulingCommit, RollbackRequest.ERollbackInclusiveness.EXCLUSIVE);
    } else {
      rollbackMessage += " caused by job " + rollbackCausingJob + " due to conflict: "
          + conflictInfo.getConflictDetails();
      rollbackRequestBuilder.withRollbackCommit(schedulingCommit, RollbackRequest.ERollbackInclusiveness.INCLUSIVE);
    }

    rollbackRequestBuilder.withReason(rollbackMessage)
        .withId(conflictInfo.getRollbackId());

    LOGGER.warn(rollbackMessage);

    scheduleRollback(rollbackRequestBuilder.build(), rollbackCausingJob);
  }

  /**
   * Schedules a rollback, or postpones it for manual inspection.
   *
   * @param rollbackJob the job causing the rollback, may be null
   */
  public void scheduleRollback(RollbackRequest rollbackRequest, @Nullable JobDescriptor rollbackJob)
      throws StorageException {
    if (rollbackShouldBePostponed(rollbackRequest, rollbackJob)) {
      LOGGER.warn("Postponing rollback {} for manual inspection", rollbackRequest);
      // Postponed rollbacks are only stored in the index and are not queued, so no analysis is
      // reverted until they are taken up later.
      PostponedRollbackIndex postponedRollbackIndex = indexLayer.openProjectIndex(internalProjectId,
          PostponedRollbackIndex.class, null);
      postponedRollbackIndex.insertPostponedRollback(rollbackRequest);
    } else {
      // Skip rollback scheduling if a rollback trigger for this commit already exists in the queue.
      // This check is skipped for the special case of ROLLBACK_REQUESTED_COMMIT, which is always scheduled.
      if (!RollbackRequest.ROLLBACK_REQUESTED_COMMIT.equals(rollbackRequest.schedulingCommit()) && jobQueue.existsJobForCommit(RollbackTrigger.TRIGGER_ID,
          rollbackRequest.schedulingCommit())) {
        LOGGER.warn(
            "Skipping rollback scheduling for project {} — a RollbackTrigger for commit {} already exists. "
                + "Skipped rollback: {}",
            loadPublicProjectId(), rollbackRequest.schedulingCommit(), rollbackRequest
        );
        return;
      }

      jobQueue.insertJob(new ScheduledJob(idGenerator.getNextId(),
          JobDescriptor.forRollback(internalProjectId, rollbackRequest, RollbackTrigger.class)));
      // The analysis state is moved to its post-rollback value only when the rollback job is
      // actually queued, not when it is postponed or skipped.
      progress.setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(progress.getAnalysisState()));
    }
  }

  private boolean rollbackShouldBePostponed(RollbackRequest rollbackRequest, @Nullable JobDescriptor rollbackJob)
      throws StorageException {
    return new PostponedRollbackDecider(indexLayer, internalProjectId,
        this::loadPublicProjectId, progress).rollbackShouldBePostponed(rollbackRequest,
        rollbackJob);
  }

  /**
   * Checks if a job for the given trigger id and scheduling commit already exists in the queue or, optionally, in the
   * assigned jobs. If {@code commitDescriptor} is {@code null}, the commit is ignored.
   */
  public boolean existsJob(TriggerId<?> triggerId,
      CommitDescriptor commitDescriptor,
      boolean includeAssignedJobs) {
    // A null commit widens the check to any job of the trigger, regardless of commit. Assigned
    // jobs are checked first only when requested.
    if (commitDescriptor == null) {
      return (includeAssignedJobs && assignedJobs.existsJobForTrigger(triggerId)) ||
          jobQueue.existsJobForTrigger(triggerId);
    }
    return (includeAssignedJobs && assignedJobs.existsJobForCommit(triggerId, commitDescriptor)) ||
        jobQueue.existsJobForCommit(triggerId, commitDescriptor);
  }

  /**
   * Checks if a queued job exists for the given trigger which has no scheduling commit.
   */
  public boolean existsJobWithoutSchedulingCommit(TriggerId<?> triggerId) {
    return jobQueue.existsJobWithoutSchedulingCommit(triggerId);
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

  public PublicProjectId loadPublicProjectId() {
    try {
      return indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
    } catch (StorageException e) {
      // A storage failure here becomes unchecked, so callers that only build log messages do not
      // have to declare StorageException.
      throw new IllegalStateException("Could not resolve PublicProjectId for %s".formatted(internalProjectId), e);
    }
  }

  public DurableIdGenerator getIdGenerator() {
    return idGenerator;
  }

  /**
   * Returns whether the given delta is not required by any scheduled or assigned job.
   */
  public boolean isUnusedDelta(long deltaId) {
    // A delta counts as unused only if neither running jobs nor queued jobs reference it; checking
    // just one side could release a delta still needed.
    return assignedJobs.isUnusedDelta(deltaId) && jobQueue.isUnusedDelta(deltaId);
  }

  /**
   * Returns whether the given virtual store is not required by any scheduled or assigned job.
   */
  public boolean isUnusedVirtualStore(long virtualStoreId) {
    return assignedJobs.isUnusedVirtualStore(virtualStoreId) && jobQueue.isUnusedVirtualStore(virtualStoreId);
  }

  /**
   * Returns the job that should be assigned next to the asking worker for any of this project's jobs. At this level the
   * decision is made, which of this projects jobs should run first.
   */
  public JobSearchResult extractAndAssignNextJob(EWorkerLane workerLane) throws TriggerCompilationException,
      StorageException {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.traceEntry("Trying to find next job for project {}", this::loadPublicProjectId);
    }

    // The supplier is passed, not a snapshot, so the queue reads the assigned jobs of all projects
    // only when it needs them.
    JobSearchResult searchResult = jobQueue.extractAndAssignNextJob(getJobSelectionMode(),
        overallAssignedJobsSupplier, workerLane);

    ScheduledJob job = searchResult.assignedJob();
    if (job != null) {
      // Rate limiting is signalled as soon as the job is handed out, before it touches the
      // resource, so other jobs on the same resource are held back pre-emptively.
      signalPreEmptiveRateLimiting(job.getJob().getRemoteResource());
      // The stores this job will write are recorded against its scheduling commit, which later
      // conflict checks compare new jobs against.
      progress.updateWrittenStores(job.getSchedulingCommitDescriptor(), triggerCache.getTrigger(job).getWriteStores(),
          job);
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Found job {} for project {}", searchResult::assignedJob, this::loadPublicProjectId);
    }

    return searchResult;
  }

  private EJobSelectionMode getJobSelectionMode() {
    // While the project is being deleted only privileged jobs may run; ordinary analysis jobs stay
    // in the queue.
    if (assignedJobs.isDeletingProject()) {
      return EJobSelectionMode.PRIVILEGED_ONLY;
    }
    return EJobSelectionMode.ALL_JOBS;
  }

  @VisibleForTesting
  public void signalPreEmptiveRateLimiting(RateLimitableResource remoteResource) {
    // Jobs that access no remote resource carry a null resource and need no rate limiting.
    if (remoteResource == null) {
      return;
    }
    Duration preEmptiveRateLimitingDuration = preEmptiveRateLimitingMillisPerResource.get(remoteResource);
    // A zero or negative configured duration turns pre-emptive limiting off for that resource.
    if (!preEmptiveRateLimitingDuration.isPositive()) {
      return;
    }
    // For example, a 500 ms delay signalled at 10:00:00.000 blocks further access to the resource
    // until 10:00:00.500.
    signalRateLimiting(remoteResource, DateTimeUtils.now().plus(preEmptiveRateLimitingDuration));
  }

  /**
   * Returns whether some job with non-null scheduling commit is currently a. running within a worker. b. enqueued.
   */
  public boolean isNonNullSchedulingCommitJobRunningOrReady() {
    return !assignedJobs.getAllNonNullSchedulingCommits().isEmpty() ||
        !jobQueue.getAllNonNullSchedulingCommits().isEmpty();
  }

  public boolean isSchedulingDeadlock() throws StorageException {
    // A running job may still produce the deltas or stores that queued jobs depend on, so there is
    // no deadlock while anything is assigned.
    if (!assignedJobs.isEmpty()) {
      // jobs are still running on a worker for this project
      return false;
    }

    if (jobQueue.isEmpty()) {
      // no jobs waiting for execution
      return false;
    }

    // A job whose earliest schedule time is still in the future will become eligible later, so a
    // queue holding one is waiting, not stuck.
    if (containsDelayedJobs(jobQueue)) {
      return false;
    }

    try {
      // A null best job with no running, no delayed and at least one queued job means nothing in
      // the queue can ever start, so this counts as a deadlock. The empty supplier means no job is
      // counted as assigned elsewhere.
      return jobQueue.pollBestJob(EJobSelectionMode.ALL_JOBS, Collections::emptyList, EWorkerLane.DEFAULT) == null;
    } catch (TriggerCompilationException e) {
      throw new StorageException(e);
    }
  }

  private static boolean containsDelayedJobs(JobQueue jobQueue) {
    Instant now = DateTimeUtils.now();
    return jobQueue.getAllJobs().stream().anyMatch(scheduledJob ->
        scheduledJob.getEarliestScheduleTime().isAfter(now));
  }

  public void invalidateProject() {
    globalSchedulingData.invalidateProject(internalProjectId);
  }

  @Override
  public String toString() {
    return "Project scheduling helper for project " + internalProjectId;
  }

  /**
   * Signal recent access to the given remote resource to set up rate limiting.
   *
   * @param remoteResource        a descriptor for the remote resource
   * @param earliestAllowedAccess the instant in time when the next access is allowed
   */
  public void signalRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedAccess) {
    globalSchedulingData.getRateLimitingSupport().signalRateLimiting(remoteResource, earliestAllowedAccess);
  }

  private static Duration loadPreEmptiveRateLimitingDuration(RateLimitableResource remoteResource)
      throws Exception {
    // The per-resource map falls back to the default delay for resources it does not list. The
    // loaded value is cached per resource, so later changes to the properties are not picked up by
    // this instance.
    return Objects.requireNonNull(MelnevoSystemProperties.PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_PER_RESOURCE.getValue())
        .getOrDefault(remoteResource,
            Objects.requireNonNull(MelnevoSystemProperties.PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_DEFAULT.getValue()));
  }

}
