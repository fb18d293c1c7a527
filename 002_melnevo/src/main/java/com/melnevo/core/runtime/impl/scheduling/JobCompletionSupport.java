/*
 * Processes the result of a finished scheduled job for one project. completeJob runs the
 * completion logic and then, even if it fails, removes the job from the assigned jobs, deletes
 * deltas and virtual stores that are no longer used, and publishes progress. The completion logic
 * first checks whether the job must be rescheduled, with a growing delay. If not, it records
 * persisted commits and hands each output delta to the triggers that consume its store. It then
 * updates progress, schedules post-revision triggers and runs each post-trigger action the job
 * returned. All queue, trigger and progress state is reached through the SchedulingHelper shared
 * with PeriodicJobSupport.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.trigger.ArtifactPathsByRevision;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.DeltaIndex;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.VirtualStoreIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.project.ReanalyzeProjectTrigger;
import com.melnevo.core.runtime.impl.worker.JobExecutionResult;

import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

/** Handles completion of jobs. */
public class JobCompletionSupport {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Delay in seconds used for the first reschedule of a trigger whose stored reschedule delay is
	 * 0; each further consecutive reschedule doubles it.
	 */
	private static final int INITIAL_RESCHEDULE_DELAY = 10;
	/**
	 * Upper bound in seconds (one hour) for the doubled reschedule delay.
	 */
	private static final int MAX_RESCHEDULE_DELAY = 3_600;

	private final InternalProjectId projectId;
	private final DeltaIndex deltaIndex;
	private final VirtualStoreIndex virtualStoreIndex;
	private final SchedulingHelper schedulingHelper;
	private final PeriodicJobSupport periodicJobSupport;
	private final IndexLayer indexLayer;
	private final ProjectProgressPublisher projectProgressPublisher;

	public JobCompletionSupport(InternalProjectId projectId, DeltaIndex deltaIndex, VirtualStoreIndex virtualStoreIndex,
			PeriodicJobSupport periodicJobSupport, IndexLayer indexLayer,
			ProjectProgressPublisher projectProgressPublisher) {
		this.projectId = projectId;
		this.deltaIndex = deltaIndex;
		this.virtualStoreIndex = virtualStoreIndex;
		// The helper is taken from periodicJobSupport, so this class and the periodic scheduling
		// work on the same queue, trigger cache and progress.
		this.schedulingHelper = periodicJobSupport.getSchedulingHelper();
		this.periodicJobSupport = periodicJobSupport;
		this.indexLayer = indexLayer;
		this.projectProgressPublisher = projectProgressPublisher;
	}

	/** Completes a job. Removes it from the list of assigned jobs. */
	public void completeJob(JobExecutionResult executionResult, Consumer<Throwable> errorHandler) {
		// The inner finally makes the cleanup run even when completion throws; the outer catch
		// sends any throwable, from completion or cleanup, to errorHandler, so completeJob does
		// not throw.
		try {
			try {
				completeJobInternal(executionResult, errorHandler);
			} finally {
				// The job leaves the assigned jobs before the unused-delta and unused-store checks
				// below, which ask the scheduling helper whether an id is still in use.
				schedulingHelper.getAssignedJobs().removeJob(executionResult.getScheduledJob());
				removeUnusedDeltasAndVirtualStores(executionResult);
				projectProgressPublisher.publishProgress(executionResult.getScheduledJob());
			}
		} catch (Throwable t) {
			errorHandler.accept(t);
		}
	}

	private void completeJobInternal(JobExecutionResult executionResult, Consumer<Throwable> errorHandler)
			throws TriggerCompilationException, StorageException {
		// A rescheduled job is not treated as completed: no deltas are inserted and no
		// post-trigger actions run here, because its rate-limiting actions were already applied
		// while rescheduling.
		if (rescheduleIfNecessary(executionResult)) {
			return;
		}

		LOGGER.debug(
				() -> "Completed job: " + executionResult.getScheduledJob()
						.getJob() + " (" + executionResult.getScheduledJob()
						.getInputDeltaStoreNames() + " -> " + executionResult.getOutputDeltas());

		// An unrecoverable error drops the job's outputs and skips the progress update and
		// post-trigger actions; only the cleanup in completeJob still runs.
		if (executionResult.getResult() ==
				JobExecutionResult.EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR) {
			// nothing to do
			return;
		}

		// The commit descriptor index is updated before the deltas are handed on, so jobs
		// scheduled from those deltas find the persisted commit.
		if (isJobWithEmptyOutputDelta(executionResult)) {
			completeEmptyDeltaJob(executionResult);
		} else {
			updateCommitDescriptorIndex(executionResult);
			insertNewDeltasFromJob(executionResult);
		}

		// Runs for both the empty and the non-empty delta path.
		executePostExecutionSteps(executionResult, errorHandler);
	}

	private void removeUnusedDeltasAndVirtualStores(JobExecutionResult executionResult) throws StorageException {
		// Candidates are the job's input delta ids plus the delta ids of the output pairs (the
		// second list holds the ids, the first the store names); the set collapses an id that
		// appears in both.
		Set<Long> unusedDeltaIds = Stream
				.of(executionResult.getScheduledJob().getInputDeltaIds(), executionResult.getOutputDeltas().getSecondList())
				.flatMap(Collection::stream)
				.filter(schedulingHelper::isUnusedDelta)
				.collect(Collectors.toSet());
		// Same as above for virtual stores: those the job used plus those the result created, kept
		// only if the helper reports them unused.
		Set<Long> unusedVirtualStoreIds = Stream
				.of(executionResult.getScheduledJob().getAllVirtualStoreIds(), executionResult.getVirtualStores())
				.flatMap(Collection::stream)
				.filter(schedulingHelper::isUnusedVirtualStore)
				.collect(Collectors.toSet());
		removeUnusedIds(new UnusedIds(unusedDeltaIds, unusedVirtualStoreIds));
	}

	private static boolean isJobWithEmptyOutputDelta(JobExecutionResult executionResult) {
		ScheduledJob job = executionResult.getScheduledJob();
		// Counts as empty when the job had no scheduling commit (it may only give scheduling
		// hints), returned no output deltas, or asked for its output to be ignored; the contains
		// check works because IgnoreOutputDelta has no components, so any two instances are equal.
		return job.getSchedulingCommit() == null || executionResult.getOutputDeltas()
				.isEmpty() || executionResult.getPostTriggerActions()
				.contains(new IPostTriggerAction.IgnoreOutputDelta());
	}

	private boolean rescheduleIfNecessary(JobExecutionResult executionResult) throws TriggerCompilationException {
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(executionResult.getScheduledJob());

		// Any other result resets the trigger's delay to 0, so the next reschedule request of this
		// trigger starts again at INITIAL_RESCHEDULE_DELAY.
		if (executionResult.getResult() != JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED) {
			trigger.setRescheduleDelaySeconds(0);
			return false;
		}

		// Rate limiting is applied here because a rescheduled job never reaches
		// executePostTriggerActions; other action types are ignored on this path.
		for (IPostTriggerAction postTriggerAction : executionResult.getPostTriggerActions()) {
			if (postTriggerAction instanceof IPostTriggerAction.ApplyRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedAccess)) {
				applyRateLimiting(remoteResource, earliestAllowedAccess);
			} else if (postTriggerAction instanceof IPostTriggerAction.ApplyRateLimitingToTriggerResource(Instant earliestAllowedAccess)) {
				applyRateLimitingToTriggerResource(executionResult.getScheduledJob(), trigger, earliestAllowedAccess);
			}
		}

		// A future timestamp from the job wins over the backoff; the retry count still goes up,
		// but the trigger's stored delay is left unchanged.
		if (executionResult.getRescheduleAfterTimestamp() > DateTimeUtils.millisNow()) {
			ScheduledJob rescheduledJob = ScheduledJob
					.copyWithRescheduleUpdate(executionResult.getScheduledJob(), executionResult.getRescheduleAfterTimestamp(),
							executionResult.getScheduledJob().getRetryCount() + 1);
			schedulingHelper.rescheduleJob(rescheduledJob);
			return true;
		}

		// Backoff trace: stored 0 gives 10, then 20, 40, 80 and so on; from 2560 it becomes
		// min(3600, 5120) = 3600 and stays there until a non-reschedule result resets it.
		int delaySeconds = INITIAL_RESCHEDULE_DELAY;
		if (trigger.getRescheduleDelaySeconds() > 0) {
			delaySeconds = Math.min(MAX_RESCHEDULE_DELAY, 2 * trigger.getRescheduleDelaySeconds());
		}
		trigger.setRescheduleDelaySeconds(delaySeconds);

		// The 1000L factor makes the seconds-to-milliseconds product long before it is added to
		// the current time.
		ScheduledJob rescheduledJob = ScheduledJob
				.copyWithRescheduleUpdate(executionResult.getScheduledJob(), DateTimeUtils.millisNow() + delaySeconds * 1000L,
						executionResult.getScheduledJob().getRetryCount() + 1);
		schedulingHelper.rescheduleJob(rescheduledJob);
		return true;
	}

	private void insertNewDeltasFromJob(JobExecutionResult executionResult) throws StorageException {
		// The checks below fail if a job with no commit or with IgnoreOutputDelta gets here;
		// isJobWithEmptyOutputDelta sends both cases to the empty path first.
		assertConstraintsForCompletedJob(executionResult);

		PairList<String, Long> outputDeltas = executionResult.getOutputDeltas();
		for (Pair<String, Long> outputDelta : outputDeltas) {
			String store = outputDelta.getFirst();
			long deltaId = outputDelta.getSecond();

			// A store without a virtual store in the result passes null on to the consuming
			// triggers.
			Optional<Long> virtualStoreId = executionResult.getVirtualStoreId(store);
			insertNewDeltaFromJob(executionResult.getScheduledJob(), store, deltaId, virtualStoreId.orElse(null));
		}
	}

	private static void assertConstraintsForCompletedJob(JobExecutionResult executionResult) {
		// Both checks throw through CCSMAssert, and completeJob then hands the error to
		// errorHandler.
		ScheduledJob completedJob = executionResult.getScheduledJob();

		CCSMAssert.isNotNull(completedJob.getSchedulingCommit(),
				() -> "A job scheduled with null commit may never return deltas, but only scheduling hints: " + completedJob);
		CCSMAssert.isFalse(executionResult.getPostTriggerActions().contains(new IPostTriggerAction.IgnoreOutputDelta()),
				() -> "Can't insert delta from job which wants to ignore its output delta: " + completedJob);
	}

	private void insertNewDeltaFromJob(ScheduledJob completedJob, String store, long deltaId,
			@Nullable Long virtualStoreId) throws StorageException {
		// Fan-out: every trigger consuming the store receives the same delta id; if no trigger
		// consumes the store, the delta is assigned to nothing.
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache().getTriggersConsumingDelta(store)) {
			LOGGER.debug(() -> "Assigning delta " + deltaId + " to trigger " + trigger);
			assignDeltaToJob(completedJob, trigger, store, deltaId, virtualStoreId);
		}
	}

	private void updateCommitDescriptorIndex(JobExecutionResult executionResult)
			throws TriggerCompilationException, StorageException {
		ITrigger completedTrigger = schedulingHelper.getTriggerCache()
				.getTrigger(executionResult.getScheduledJob().getJob());
		// Only jobs whose analysis step class is a ChangePersisterAnalysisStep or a subclass write
		// commit descriptors; all other triggers leave the index untouched.
		if (!ChangePersisterAnalysisStep.class.isAssignableFrom(completedTrigger.getAnalysisStepClass())) {
			return;
		}

		// Switch over the scheduling commit: only a parented commit can be stored, because the
		// merger needs its parents; a plain or null commit throws IllegalStateException, which
		// ends completion before any delta is inserted.
		switch (executionResult.getScheduledJob().getSchedulingCommit()) {
			case ISchedulingCommit.ParentedCommit(var commit) -> {
				CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(indexLayer, projectId);
				CommitChildrenIndex commitChildrenIndex = CommitChildrenIndex.open(indexLayer, projectId);
				// Writes the commit into the descriptor index and the children index, adjusting
				// parents of earlier forked commits only when the trigger asks for it.
				new CommitDescriptorMerger(commitDescriptorIndex, commitChildrenIndex, schedulingHelper).storeCommit(
						commit, completedTrigger.commitsNeedParentAdjustmentForPreviouslyForkedCommits());
			}
			case ISchedulingCommit.PlainCommit commit -> throw new IllegalStateException(
					"Job (%s) was scheduled with normal/un-parented commit (%s)".formatted(executionResult.getScheduledJob(), commit));
			case null -> throw new IllegalStateException("Cannot update CommitDescriptorIndex with null commit");
		}
	}

	private void assignDeltaToJob(ScheduledJob completedJob, AnalysisTrigger trigger, String store, long deltaId,
			@Nullable Long virtualStoreId) throws StorageException {
		// First tries to merge the delta into an already queued job of the trigger for the same
		// scheduling commit descriptor; true means it was merged and no new job is needed.
		if (schedulingHelper.getJobQueue()
				.assignDeltaToExistingJob(trigger, store, deltaId, virtualStoreId,
						completedJob.getSchedulingCommitDescriptor(), schedulingHelper.getIdGenerator())) {
			return;
		}

		// The new job gets the plain form of the completed job's commit, so parent information is
		// dropped; a job without a commit gives a job with a null commit.
		ISchedulingCommit commit = Optional.ofNullable(completedJob.getSchedulingCommit())
				.map(ISchedulingCommit::commit)
				.map(ISchedulingCommit::plain)
				.orElse(null);
		// Rollback relevance is taken from the completed job, so it carries down the chain of
		// delta-triggered jobs, while cancelability comes from the consuming trigger.
		JobDescriptor newJob = JobDescriptor
				.forProject(projectId)
				.withTrigger(trigger)
				.withSchedulingReason("Scheduling due to delta from store " + store)
				.withCommit(commit)
				.withRollbackRelevant(completedJob.getJob().isRollbackRelevant())
				.withCancelable(trigger.isCancelable())
				.build();
		schedulingHelper.scheduleJobWithInputDelta(newJob, Pair.createPair(store, deltaId), virtualStoreId);
	}

	private void scheduleChangePersister(ScheduledJob completedJob,
			Class<? extends ChangePersisterAnalysisStep> changePersisterClass, String connectorId,
			ParentedCommitDescriptor schedulingCommit) throws TriggerCompilationException {
		String actionClassName = IPostTriggerAction.ScheduleChangePersisterWith.class.getSimpleName();
		// Only pre-announcing triggers or change persisters may request a change persister; for
		// any other trigger the assertion fails and completion stops with an error.
		boolean isAllowedTrigger = JobQueue
				.isPreAnnouncingTrigger(schedulingHelper.getTriggerCache(), completedJob)
				|| schedulingHelper.getTriggerCache().getTrigger(completedJob).isChangePersister();
		CCSMAssert.isTrue(isAllowedTrigger,
				"Only pre-announcing triggers or change persisters may use %s.".formatted(actionClassName));

		// The persister's trigger name is built from connector id and step class and looked up as
		// a BLOCK trigger; the cast assumes the cache returns an AnalysisTrigger.
		String triggerName = TriggerBuilder.buildTriggerName(connectorId,
				changePersisterClass);
		AnalysisTrigger analysisTrigger = (AnalysisTrigger) schedulingHelper
				.getTriggerCache()
				.getTrigger(triggerName, ETriggerType.BLOCK, projectId);

		// Skips scheduling when a job of this trigger already exists for the commit, so repeated
		// requests for the same commit give one job.
		if (!schedulingHelper.existsJob(triggerName, schedulingCommit.getCommit(), true)) {
			JobDescriptor newJob = JobDescriptor.forProject(projectId).withTrigger(analysisTrigger).withSchedulingReason(
							"Scheduled via " + actionClassName + " from " + completedJob.getTriggerName())
					.withCommit(ISchedulingCommit.parented(schedulingCommit)).build();
			schedulingHelper.scheduleJob(newJob);
		}
	}

	private void insertPreAnnouncements(ScheduledJob completedJob, List<CommitDescriptor> schedulingPreAnnouncements)
			throws StorageException, TriggerCompilationException {
		// Pre-announcements are accepted only from pre-announcing triggers; they are stored in the
		// job queue under the completed job's trigger name.
		CCSMAssert.isTrue(JobQueue
						.isPreAnnouncingTrigger(schedulingHelper.getTriggerCache(), completedJob),
				"Only pre-announcing triggers may provide pre-announcements.");
		schedulingHelper.getJobQueue()
				.insertPreAnnouncements(completedJob.getTriggerName(), schedulingPreAnnouncements);
	}

	private void completeEmptyDeltaJob(JobExecutionResult executionResult) throws TriggerCompilationException {
		ScheduledJob completedJob = executionResult.getScheduledJob();
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(completedJob);
		// Non-periodic triggers have nothing to record for an empty result.
		if (!trigger.isPeriodic()) {
			// We only care about periodic triggers as they periodically check for new changes without getting triggered
			// manually
			return;
		}
		// A run-to-exhaustion trigger is marked exhausted only when none of its actions scheduled
		// a change persister; scheduling one means the trigger still found a change to persist.
		if (!executionResult.getPostTriggerActions().stream()
				.anyMatch(IPostTriggerAction.ScheduleChangePersisterWith.class::isInstance) &&
				trigger.isRunToExhaustion()) {
			// A periodic job determined that there are no more changes and no change persister was scheduled.
			// We therefore mark its trigger as exhausted.
			periodicJobSupport.markTriggerAsExhausted(completedJob.getTriggerName());
		}
	}

	private void executePostExecutionSteps(JobExecutionResult executionResult, Consumer<Throwable> errorHandler)
			throws TriggerCompilationException, StorageException {
		ScheduledJob completedJob = executionResult.getScheduledJob();
		// Progress is updated first, with the queue and the assigned jobs as they are before the
		// post-trigger actions add new jobs.
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(completedJob);

		// Progress is updated *before* the post trigger actions are executed, as those may schedule further jobs
		schedulingHelper.getProgress()
				.updateProgressForCompletedJob(completedJob.getJob(), trigger, schedulingHelper.getJobQueue(),
						schedulingHelper.getAssignedJobs(), executionResult.getMutatedWriteStores());

		// Privileged triggers may have accessed other stores for their dependent triggers.
		if (trigger.isPrivileged()) {
			// Stores written by a privileged trigger are recorded under its analysis step class
			// name, so later scheduling can take them into account.
			schedulingHelper.getJobQueue()
					.recordPrivilegedTriggerWriteStores(trigger.getAnalysisStepClass().getName(),
							executionResult.getMutatedWriteStores());
		}

		// If the job created an empty output delta, we do not need to run any post-revision triggers.
		if (trigger.isChangePersister() && !isJobWithEmptyOutputDelta(executionResult)) {
			// Post-revision triggers run for the job's commit only when a change persister really
			// produced output.
			schedulePostRevisionTriggers(completedJob.getSchedulingCommitDescriptor(), completedJob, errorHandler);
		}

		executePostTriggerActions(executionResult, trigger, errorHandler);
	}

	private void executePostTriggerActions(JobExecutionResult executionResult, ITrigger trigger,
			Consumer<Throwable> errorHandler)
			throws StorageException, TriggerCompilationException, AssertionError {
		// Actions run in the order the job returned them; an exception in one stops the remaining
		// ones and skips the reanalysis step.
		for (IPostTriggerAction postTriggerAction : executionResult.getPostTriggerActions()) {
			switch (postTriggerAction) {
				case IPostTriggerAction.DiscardScheduledJobs(var timestampForBranch) ->
						discardScheduledJobs(timestampForBranch);
				case IPostTriggerAction.PruneUnreachablePreAnnouncements() ->
						pruneUnreachablePreAnnouncements();
				case IPostTriggerAction.SchedulePeriodicJobs() -> periodicJobSupport.schedulePeriodicJobs(0L, true);
				case IPostTriggerAction.ScheduleChangePersisterWith(Class<? extends ChangePersisterAnalysisStep> changePersisterClass,
						String connectorId, ParentedCommitDescriptor schedulingCommit) ->
						scheduleChangePersister(executionResult.getScheduledJob(), changePersisterClass, connectorId,
								schedulingCommit);
				case IPostTriggerAction.ApplyRateLimiting(RateLimitableResource remoteResource,
						Instant earliestAllowedAccess) ->
						applyRateLimiting(remoteResource, earliestAllowedAccess);
				case IPostTriggerAction.ApplyRateLimitingToTriggerResource(Instant earliestAllowedAccess) ->
						applyRateLimitingToTriggerResource(executionResult.getScheduledJob(), trigger,
								earliestAllowedAccess);
				case IPostTriggerAction.AddPreAnnouncements(List<CommitDescriptor> preAnnouncements) ->
						insertPreAnnouncements(executionResult.getScheduledJob(), preAnnouncements);
				case IPostTriggerAction.ScheduleExternalDataTriggers() -> scheduleExternalDataTriggers();
				case IPostTriggerAction.RunPostBuildCompletenessTriggers() -> schedulePostBuildCompletenessTriggers();
				case IPostTriggerAction.RunPostRevisionTriggers(CommitDescriptor schedulingCommit) ->
						schedulePostRevisionTriggers(schedulingCommit, executionResult.getScheduledJob(), errorHandler);
				case IPostTriggerAction.ScheduleChangeRetriever(
						Class<? extends ChangeRetrieverAnalysisStep> changeRetrieverClass, String connectorId) ->
						scheduleChangeRetriever(executionResult.getScheduledJob(), changeRetrieverClass, connectorId);
				case IPostTriggerAction.RequestRollback(RollbackRequest request) ->
						performRequestedRollback(executionResult.getScheduledJob().getJob(), request);
				case IPostTriggerAction.IgnoreOutputDelta() -> {
					// there is no post trigger action for ignoring the output delta
				}
				case IPostTriggerAction.AnnounceContentAvailable(String revision) ->
						triggerDependentChangeRetrievers(executionResult.getScheduledJob(), revision);
				case IPostTriggerAction.AnnounceDeferredScan(String artifactStoreChangeRetrieverTriggerName,
						String artifactStoreConnectorId, ArtifactPathsByRevision paths) ->
						waitForRevisionDiscovery(executionResult.getScheduledJob().getProjectId(), artifactStoreChangeRetrieverTriggerName,
								artifactStoreConnectorId, paths);
				case IPostTriggerAction.AddStoreWritePreAnnouncement(String branchName, String storeName,
						long timestamp) ->
						schedulingHelper.getJobQueue().addStoreWritePreAnnouncement(branchName, storeName,
								timestamp);
				case IPostTriggerAction.RemoveStoreWritePreAnnouncement(String branchName, String storeName) ->
						schedulingHelper.getJobQueue().removeStoreWritePreAnnouncement(branchName, storeName);
				// A null action is only logged, so the remaining actions still run.
				case null -> LOGGER.warn("{} resulted in a null PostTriggerAction. This should never happen.",
						executionResult.getScheduledJob());
			}
		}

		// After a project reanalysis trigger the project is rebuilt, and this is done after all
		// its actions have run.
		if (ReanalyzeProjectTrigger.class.equals(trigger.getAnalysisStepClass())) {
			completeReanalysis();
		}
	}

	private void performRequestedRollback(JobDescriptor job, RollbackRequest rollbackRequest)
			throws StorageException {
		// Logged at warn level because a rollback discards analysis results; the rollback itself
		// is only scheduled, not run here.
		LOGGER.warn("Performing rollback on request of trigger {} in project {}: {}", job.getTriggerName(), projectId,
				rollbackRequest);

		schedulingHelper.scheduleRollback(rollbackRequest, job);
	}

	/**
	 * Registers a change retriever to be rescheduled when the content updater completes the given revisions.
	 */
	private void waitForRevisionDiscovery(InternalProjectId projectId, String changeRetrieverName, String connectorId,
			ArtifactPathsByRevision paths) throws StorageException {
		// Records which artifact paths the change retriever waits for, per revision, so
		// triggerDependentChangeRetrievers can find it when a revision is announced.
		openDeferredArtifactsIndex(indexLayer, projectId).registerDeferredScans(changeRetrieverName, connectorId,
				paths);

		LOGGER.debug("Registered change retriever '{}' (connector '{}') to be rescheduled when content updater " +
						"completes for revisions: {}", changeRetrieverName, connectorId,
				paths.getRevisions());
	}

	/**
	 * Called when a content updater job completes a revision. Marks that revision as available and schedules
	 * the change retrievers that were waiting for that revision.
	 */
	private void triggerDependentChangeRetrievers(ScheduledJob completedJob,
			String revision) throws StorageException, TriggerCompilationException {
		// Marks the revision available and returns the names of the change retrievers registered
		// for it; an empty set means nothing was waiting.
		Set<String> dependentChangeRetrievers = openDeferredArtifactsIndex(indexLayer, projectId).completeRevision(
				revision);

		if (dependentChangeRetrievers.isEmpty()) {
			return;
		}

		LOGGER.info("Content updater completed for revision '{}', rescheduling change retrievers: {}", revision,
				dependentChangeRetrievers);

		for (String changeRetrieverName : dependentChangeRetrievers) {
			// The name-based overload skips retrievers that already have a job without a
			// scheduling commit, so one retriever waiting on several revisions is queued once.
			scheduleChangeRetriever(completedJob, changeRetrieverName);
		}
	}

	private void scheduleExternalDataTriggers() {
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache().getExternalDataTriggers()) {
			// Each trigger returned by the cache is checked again, and one that already has a job
			// without a commit is skipped, so repeated actions do not queue duplicates.
			if (!trigger.isExternalDataTrigger()) {
				continue;
			}
			if (schedulingHelper.getJobQueue().existsJobForCommit(trigger.getName(), null)) {
				continue;
			}
			schedulingHelper.scheduleJob(
					JobDescriptor.forProject(projectId).withTrigger(trigger)
							.withSchedulingReason("Scheduled as external data trigger").build());
		}
	}

	private void schedulePostBuildCompletenessTriggers() {
		for (AnalysisTrigger analysisTrigger : schedulingHelper.getTriggerCache()
				.getPostBuildCompletenessTriggers()) {
			// Same filtering and duplicate check as for external data triggers, here for
			// post-build completeness triggers.
			if (!analysisTrigger.isPostBuildCompletenessTrigger()) {
				continue;
			}
			if (schedulingHelper.getJobQueue().existsJobForCommit(analysisTrigger.getName(), null)) {
				continue;
			}
			schedulingHelper.scheduleJob(JobDescriptor.forProject(projectId).withTrigger(analysisTrigger)
					.withSchedulingReason("Scheduled as post build completeness trigger").build());
		}
	}

	private void schedulePostRevisionTriggers(CommitDescriptor commit, ScheduledJob completedJob,
			Consumer<Throwable> errorHandler) throws StorageException {
		// Pre-commit branches get no post-revision triggers.
		if (PreCommitUtils.isPreCommitBranch(commit)) {
			// there are no post-revision triggers for pre-commits
			return;
		}

		BranchAnalysisStateIndex index =
				indexLayer.openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class, projectId);
		AnalysisState analysisState = index.getAnalysisState(commit.getBranchName());
		// A missing branch state is passed to errorHandler as an AssertionError instead of being
		// thrown, so the calling completion and the remaining actions go on.
		if (analysisState == null) {
			errorHandler.accept(new AssertionError("Skipping scheduling of post revision triggers due to missing " +
					"analysis state for " + completedJob + ".\n" +
					"index.getAnalysisState(" + commit.getBranchName() + ") returned null, based on the commit " + commit));
			return;
		}
		var triggerIndex = indexLayer.openNonHistorizedProjectIndex(TriggerIndex.class, projectId);

		// Which triggers run depends on the branch's current analysis state; each gets a
		// plain-commit job unless one already exists for that commit.
		for (Class<? extends PrivilegedTriggerBase> triggerClass : triggerIndex
				.getPostRevisionAnalysisTriggers(analysisState.getState())) {
			if (!schedulingHelper.existsJob(triggerClass.getName(), commit, true)) {
				schedulingHelper.scheduleJob(
						JobDescriptor.forProject(projectId).withPrivilegedTrigger(triggerClass)
								.withSchedulingReason("Post revision trigger for commit " + commit)
								.withCommit(ISchedulingCommit.plain(commit)).build());
			}
		}
	}

	private void discardScheduledJobs(Map<String, Long> timestampForBranch)
			throws StorageException {
		// Reset execution counts of periodic jobs
		periodicJobSupport.resetExecutionCounts();

		// Each map entry is a branch name and a timestamp; progress beyond that point is discarded
		// branch by branch before the queued jobs go.
		for (Map.Entry<String, Long> entry : timestampForBranch.entrySet()) {
			schedulingHelper.getProgress().discardFutureProgress(entry.getKey(), entry.getValue());
		}
		// Discarding jobs returns the delta and virtual store ids that only those jobs held, and
		// they are removed after the pre-announcements are cleared.
		UnusedIds unusedIds = schedulingHelper
				.getJobQueue()
				.discardScheduledJobs(timestampForBranch);
		// Discard store write pre-announcements for the given branches too
		schedulingHelper.getJobQueue().discardStoreWritePreAnnouncements(timestampForBranch);
		removeUnusedIds(unusedIds);
	}

	private void removeUnusedIds(UnusedIds unusedIds) throws StorageException {
		// Empty sets skip the index calls entirely.
		if (!unusedIds.deltaIds().isEmpty()) {
			LOGGER.debug("Removing unused deltas: {}", unusedIds.deltaIds());
			deltaIndex.removeDeltas(unusedIds.deltaIds());
		}
		if (!unusedIds.virtualStoreIds().isEmpty()) {
			LOGGER.debug("Removing unused virtual stores: {}", unusedIds.virtualStoreIds());
			virtualStoreIndex.discardVirtualStores(unusedIds.virtualStoreIds());
		}
	}

	private void pruneUnreachablePreAnnouncements() throws StorageException {
		JobQueue jobQueue = schedulingHelper.getJobQueue();
		Set<CommitDescriptor> preAnnouncedCommits = jobQueue.getAllPreAnnouncedCommits();
		// Returns early so that no index is opened when there is nothing to check.
		if (preAnnouncedCommits.isEmpty()) {
			return;
		}
		Set<CommitDescriptor> orphanedPreAnnouncements =
				findPreAnnouncementsWithoutBackingNode(indexLayer, projectId, preAnnouncedCommits);
		if (orphanedPreAnnouncements.isEmpty()) {
			return;
		}
		// Logs what the queue actually removed, which may differ from the requested set.
		List<CommitDescriptor> pruned = jobQueue.removePreAnnouncements(orphanedPreAnnouncements);
		LOGGER.warn("Pruned {} orphaned pre-announcement(s) with no backing commit node: {}", pruned.size(), pruned);
	}

	/**
	 * Returns the pre-announced commits that are backed neither by a commit descriptor nor by a node in any commit
	 * tree.
	 */
	static Set<CommitDescriptor> findPreAnnouncementsWithoutBackingNode(IndexLayer indexLayer,
			InternalProjectId projectId, Set<CommitDescriptor> preAnnouncedCommits) throws StorageException {
		// A pre-announced commit is orphaned when the descriptor index has no entry for it and no
		// commit tree has a node for its branch and timestamp.
		CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(indexLayer, projectId);
		PairList<String, ICommitTree> commitTrees =
				CommitTreeIndex.listCommitTrees(indexLayer.openProjectStorageSystem(projectId));

		// The result is a new mutable set; storage errors from the lookups propagate to the
		// caller.
		return new HashSet<>(CollectionUtils.filterWithException(preAnnouncedCommits,
				commit -> commitDescriptorIndex.getCommit(commit) == null
						&& !hasCommitTreeNode(commitTrees, commit)));
	}

	private static boolean hasCommitTreeNode(PairList<String, ICommitTree> commitTrees, CommitDescriptor commit) {
		// Tree names are ignored; the commit's timestamp is looked up as an adjusted timestamp in
		// each tree until one has a node.
		return commitTrees.getSecondList().stream()
				.anyMatch(commitTree -> commitTree.getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(),
						commit.getTimestamp()) != null);
	}

	private void completeReanalysis() throws StorageException, TriggerCompilationException {
		// The timestamp is written through the live index layer, outside the transaction used for
		// recreation below.
		updateAnalysisTimestamp();
		recreateProject();
		// Invalidation comes last, after the project was rebuilt or the rebuild was rolled back.
		schedulingHelper.invalidateProject();
	}

	private void recreateProject() throws StorageException, TriggerCompilationException {
		// configuration without embedded profile, read from the index
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfigurationWithoutEmbeddedProfile(
						indexLayer.openProjectStorageSystem(projectId));

		// Delete and re-create the project in a transaction so we can roll back on a configuration exception
		var transactionHandler =
				new TransactionHandler(indexLayer.getStorageCacheProvider(),
						InMemoryStore::new);
		// A separate local broker and cache provider keep the caches of the transactional layer
		// apart from those of the live layer until commit.
		var messageBroker = new LocalMessageBroker();
		var cacheProvider = StorageCacheRegistry.createCacheProvider(messageBroker);
		// Writes through this layer go to the transaction handler's decorated storage and become
		// visible only on commit.
		IndexLayer transactionalIndexLayer = new IndexLayer(
				transactionHandler.decorate(indexLayer.getRawStorageSystemProvider()), cacheProvider,
				messageBroker);

		try {
			ProjectIndex projectIndex = transactionalIndexLayer.openProjectIndex();
			// Removal and creation happen in the same transaction, so a failing creation leaves
			// the old project in place.
			projectIndex.removeProject(projectId);

			new ProjectCreator(transactionalIndexLayer,
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS).createProject(
					projectConfiguration, false, false, false);

			// Commits only when creation finished without a configuration error.
			transactionHandler.commit();
		} catch (ProjectConfigurationException e) {
			// Only ProjectConfigurationException is caught and rolled back; a StorageException
			// leaves this method and is not rolled back here.
			LOGGER.error("Error re-creating project: {}", projectConfiguration.getName(), e);
			transactionHandler.rollback();
		}
	}

	private void updateAnalysisTimestamp() throws StorageException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		// Read-modify-write of the project info: resolve, set the time to now in milliseconds,
		// store it back.
		ProjectInfo projectInfo = projectIndex.resolveProject(projectId);

		projectInfo.setAnalysisTimestamp(DateTimeUtils.millisNow());
		projectIndex.setProject(projectInfo);
	}

	private static DeferredArtifactsIndex openDeferredArtifactsIndex(IndexLayer indexLayer,
			InternalProjectId projectId) throws StorageException {
		// For the maintenance project each call builds its index over a new in-memory store, so
		// registrations are not carried from one call to the next.
		if (SchedulingConstants.isMaintenance(projectId)) {
			// The maintenance project uses an in-memory store for deferred artifacts
			return new DeferredArtifactsIndex(new InMemoryStore());
		}
		return indexLayer.openNonHistorizedProjectIndex(DeferredArtifactsIndex.class, projectId);
	}

	private void scheduleChangeRetriever(ScheduledJob completedJob,
			Class<? extends ChangeRetrieverAnalysisStep> changeRetrieverClass,
			String connectorId) throws TriggerCompilationException {
		// Builds the trigger name from connector id and retriever class, matching the names used
		// for deferred scans.
		String triggerName = TriggerBuilder.buildTriggerName(connectorId, changeRetrieverClass);

		scheduleChangeRetriever(completedJob, triggerName);
	}

	private void scheduleChangeRetriever(ScheduledJob completedJob, String triggerName)
			throws TriggerCompilationException {
		// An existing job for this trigger without a scheduling commit already covers the request.
		if (schedulingHelper.existsJobWithoutSchedulingCommit(triggerName)) {
			return;
		}

		AnalysisTrigger trigger = (AnalysisTrigger) schedulingHelper.getTriggerCache()
				.getTrigger(triggerName, ETriggerType.BLOCK, projectId);
		// The retriever job is created neither rollback relevant nor cancelable, whatever the
		// requesting job was.
		schedulingHelper.scheduleJob(JobDescriptor.forProject(projectId).withTrigger(trigger)
				.withSchedulingReason("Analysis step '" + completedJob + "' requested repository change retriever " +
						"reschedule.")
				.withRollbackRelevant(false)
				.withCancelable(false)
				.build());
	}

	private void applyRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedReschedule) {
		schedulingHelper.signalRateLimiting(remoteResource, earliestAllowedReschedule);
	}

	private void applyRateLimitingToTriggerResource(ScheduledJob job, ITrigger trigger, Instant earliestAllowedAccess) {
		// Needs an AnalysisTrigger with a configured remote resource; otherwise the request is
		// only logged and no limit is applied.
		if (trigger instanceof AnalysisTrigger analysisTrigger && analysisTrigger.getRemoteResource() != null) {
			applyRateLimiting(analysisTrigger.getRemoteResource(), earliestAllowedAccess);
		} else {
			LOGGER.warn("Job {} requested rate limiting, but no remote resource is configured for its trigger.", job);
		}
	}
}
