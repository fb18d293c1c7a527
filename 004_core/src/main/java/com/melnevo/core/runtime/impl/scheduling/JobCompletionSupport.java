/*
 * Finishes jobs that a worker has run, deciding from the job's result whether to reschedule it,
 * publish its output deltas to consuming triggers, or run follow-up scheduling. completeJob is the
 * entry point: it calls rescheduleIfNecessary first, then either completeEmptyDeltaJob or the
 * commit index update and delta insertion, and finally the post-execution steps that update
 * progress and run each post trigger action. Whatever happens, the job then leaves the assigned
 * jobs, deltas and virtual stores no longer used are removed, and progress is published. All state
 * is reached through the shared SchedulingHelper, which comes from PeriodicJobSupport, and through
 * the index layer. A ReanalyzeProjectTrigger job makes the project be re-created in a transaction,
 * which completeJob reports as true.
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
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.DeltaIndex;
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
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.core.runtime.impl.worker.JobExecutionResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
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
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

/**
 * Handles the completion of jobs: reschedules them if requested, inserts their output deltas for consuming triggers
 * and executes the requested post trigger actions.
 */
public class JobCompletionSupport {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Back-off bounds in seconds: the first retry waits 10 s and each doubling is capped at 3600
	 * s, one hour.
	 */
	private static final int INITIAL_RESCHEDULE_DELAY = 10;
	private static final int MAX_RESCHEDULE_DELAY = 3600;

	private final InternalProjectId projectId;
	private final DeltaIndex deltaIndex;
	private final VirtualStoreIndex virtualStoreIndex;
	private final SchedulingHelper schedulingHelper;
	private final PeriodicJobSupport periodicJobSupport;
	private final IndexLayer indexLayer;
	private final ProjectProgressPublisher projectProgressPublisher;

	public JobCompletionSupport(InternalProjectId projectId, DeltaIndex deltaIndex,
								VirtualStoreIndex virtualStoreIndex, PeriodicJobSupport periodicJobSupport,
								IndexLayer indexLayer, ProjectProgressPublisher projectProgressPublisher) {
		this.projectId = projectId;
		this.deltaIndex = deltaIndex;
		this.virtualStoreIndex = virtualStoreIndex;
		// The helper is taken from periodicJobSupport, so this class and the periodic job support
		// act on the same job queue, trigger cache and assigned jobs.
		this.schedulingHelper = periodicJobSupport.getSchedulingHelper();
		this.periodicJobSupport = periodicJobSupport;
		this.indexLayer = indexLayer;
		this.projectProgressPublisher = projectProgressPublisher;
	}

	/**
	 * Called when a job completes. Inserts the output deltas for every trigger consuming them, then removes the job
	 * from the assigned jobs, removes unused deltas and virtual stores and publishes the progress.
	 *
	 * @return whether the project was re-created (after a reanalysis), so its scheduling data must be reloaded.
	 */
	public boolean completeJob(ScheduledJob completedJob, JobExecutionResult executionResult,
							   Consumer<Throwable> errorHandler)
			throws StorageException, TriggerCompilationException {
		try {
			// An exception from the inner steps still passes through the finally block, so the job
			// is always unassigned and cleanup and progress publishing run, even for rescheduled
			// or unrecoverable jobs.
			return completeJobInternal(completedJob, executionResult, errorHandler);
		} finally {
			// Removal from the assigned jobs happens before the unused checks below are evaluated.
			schedulingHelper.getAssignedJobs().removeJob(completedJob);
			removeUnusedDeltasAndVirtualStores(completedJob, executionResult);
			projectProgressPublisher.publishProgress(completedJob);
		}
	}

	private boolean completeJobInternal(ScheduledJob completedJob, JobExecutionResult executionResult,
										Consumer<Throwable> errorHandler)
			throws TriggerCompilationException, StorageException {
		// A rescheduled job stops here with false; none of its output deltas or post trigger
		// actions other than rate limiting are processed.
		if (rescheduleIfNecessary(completedJob, executionResult)) {
			return false;
		}

		LOGGER.debug(
				() -> "Completed job: " + completedJob.getJob() + " (" +
						completedJob.getInputDeltaStoreNames() + " -> " +
						executionResult.getOutputDeltas());

		// Returning here also skips the progress update in executePostExecutionSteps; only the
		// publishing in completeJob's finally block still runs.
		if (executionResult.getResult() == JobExecutionResult.EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR) {
			// nothing else to do anymore (i.e. do not publish, do not schedule follow up triggers, etc.)
			return false;
		}

		// Exactly one of the two branches runs; both are followed by the post-execution steps, so
		// post trigger actions also run for jobs without output.
		if (isJobWithEmptyOutputDelta(executionResult)) {
			completeEmptyDeltaJob(completedJob, executionResult);
		} else {
			updateCommitDescriptorIndex(completedJob, executionResult);
			insertNewDeltasFromJob(completedJob, executionResult);
		}
		return executePostExecutionSteps(completedJob, executionResult, errorHandler);
	}

	/**
	 * Removes unused deltas and virtual stores.
	 */
	private void removeUnusedDeltasAndVirtualStores(ScheduledJob completedJob, JobExecutionResult executionResult) throws StorageException {
		// Candidates are the job's input deltas and the deltas it produced; collecting into a set
		// drops an id that appears in both lists, so each delta is removed at most once.
		Set<Long> unusedDeltaIds = Stream.of(
						completedJob.getInputDeltaIds(),
						executionResult.getOutputDeltas().getSecondList()
				)
				.flatMap(Collection::stream)
				.filter(schedulingHelper::isUnusedDelta)
				.collect(Collectors.toSet());

		// Virtual stores follow the same rule: those the job was given and those it created are
		// kept only while schedulingHelper still reports them as used.
		Set<Long> unusedVirtualStoreIds = Stream.of(
						completedJob.getAllVirtualStoreIds(),
						executionResult.getVirtualStores()
				)
				.flatMap(Collection::stream)
				.filter(schedulingHelper::isUnusedVirtualStore)
				.collect(Collectors.toSet());

		removeUnusedIds(new UnusedIds(unusedDeltaIds, unusedVirtualStoreIds));
	}

	/**
	 * A job counts as having no output delta when it has no output commit, returned no deltas,
	 * or asked to ignore its output. Such jobs skip commit index updates and delta insertion.
	 */
	private static boolean isJobWithEmptyOutputDelta(JobExecutionResult executionResult) {
		// Relies on equals of IgnoreOutputDelta treating a fresh instance as equal to the one in
		// the list. Example: a job with an output commit and two deltas that also returned
		// IgnoreOutputDelta counts as empty.
		return executionResult.getOutputCommit() == null
				|| executionResult.getOutputDeltas().isEmpty()
				|| executionResult.getPostTriggerActions().contains(new IPostTriggerAction.IgnoreOutputDelta());
	}

	private boolean rescheduleIfNecessary(ScheduledJob completedJob, JobExecutionResult executionResult) throws TriggerCompilationException {
		// The trigger is looked up before the result check because even a non-reschedule result
		// must reset its back-off delay.
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(completedJob);

		if (executionResult.getResult() != JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED) {
			// Any result other than a reschedule request resets the back-off, so the next failure
			// starts again at 10 seconds.
			trigger.setRescheduleDelaySeconds(0);
			return false;
		}

		// Rate limiting must be applied here because the early return in completeJobInternal skips
		// executePostTriggerActions for rescheduled jobs; other actions in the list are ignored on
		// this path.
		for (IPostTriggerAction action : executionResult.getPostTriggerActions()) {
			if (action instanceof IPostTriggerAction.ApplyRateLimiting(
					RateLimitableResource remoteResource, Instant earliestAllowedAccess
			)) {
				applyRateLimiting(remoteResource, earliestAllowedAccess);
			} else if (action instanceof IPostTriggerAction.ApplyRateLimitingToTriggerResource(
					Instant earliestAllowedAccess
			)) {
				applyRateLimitingToTriggerResource(completedJob, trigger, earliestAllowedAccess);
			}
		}

		// An explicit reschedule time in the future wins over back-off and leaves the trigger's
		// stored delay unchanged; a time at or before now falls through to back-off.
		if (executionResult.getRescheduleAfterTimestamp() > DateTimeUtils.millisNow()) {
			// Both reschedule paths add one to the retry count of the copied job.
			ScheduledJob rescheduledJob = ScheduledJob.copyWithRescheduleUpdate(
					completedJob, executionResult.getRescheduleAfterTimestamp(),
					completedJob.getRetryCount() + 1
			);
			schedulingHelper.rescheduleJob(rescheduledJob);
			return true;
		}

		// increase delay for exponential back-off
		int delaySeconds = INITIAL_RESCHEDULE_DELAY;
		// Example: delays go 10, 20, 40, ... 2560, then min(3600, 5120) = 3600, and stay at 3600
		// until a non-reschedule result resets them to 0.
		if (trigger.getRescheduleDelaySeconds() > 0) {
			delaySeconds = Math.min(MAX_RESCHEDULE_DELAY, 2 * trigger.getRescheduleDelaySeconds());
		}
		trigger.setRescheduleDelaySeconds(delaySeconds);

		ScheduledJob rescheduledJob = ScheduledJob.copyWithRescheduleUpdate(
				completedJob, DateTimeUtils.millisNow() + delaySeconds * 1000L,
				completedJob.getRetryCount() + 1
		);
		schedulingHelper.rescheduleJob(rescheduledJob);
		return true;
	}

	private void insertNewDeltasFromJob(ScheduledJob completedJob, JobExecutionResult executionResult)
			throws StorageException {
		// The checks hold on this path because completeJobInternal only calls this when
		// isJobWithEmptyOutputDelta is false.
		assertConstraintsForCompletedJob(completedJob, executionResult);

		PairList<String, Long> outputDeltas = executionResult.getOutputDeltas();
		for (Pair<String, Long> outputDelta : outputDeltas) {
			String store = outputDelta.getFirst();
			long deltaId = outputDelta.getSecond();
			// Stores without a virtual store id are passed on as null, which assignDeltaToJob
			// forwards to the job queue.
			Optional<Long> virtualStoreId = executionResult.getVirtualStoreId(store);
			insertNewDeltaFromJob(completedJob, executionResult.getOutputCommit(), store, deltaId,
					virtualStoreId.orElse(null));
		}
	}

	/**
	 * Guards the rule checked by isJobWithEmptyOutputDelta: only jobs with an output commit
	 * that did not ask to ignore their output may insert deltas.
	 */
	private static void assertConstraintsForCompletedJob(ScheduledJob completedJob,
														 JobExecutionResult executionResult) {
		CCSMAssert
				.isNotNull(executionResult.getOutputCommit(), () -> "A job without output commit may never " +
						"return deltas, but only scheduling hints: " + completedJob);
		CCSMAssert.isFalse(
				executionResult.getPostTriggerActions().contains(new IPostTriggerAction.IgnoreOutputDelta()),
				() -> "Can't insert delta from job which wants to ignore its output delta: " + completedJob);
	}

	private void insertNewDeltaFromJob(ScheduledJob completedJob, CommitDescriptor outputCommit, String store,
									   long deltaId, @Nullable Long virtualStoreId) throws StorageException {
		// A delta is handed to every trigger consuming its store; if none consumes it, it is
		// assigned nowhere and the cleanup in completeJob sees it among the output deltas.
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache().getTriggersConsumingDelta(store)) {
			LOGGER.debug(() -> "Assigning delta " + deltaId + " to trigger " + trigger);
			assignDeltaToJob(completedJob, outputCommit, trigger, store, deltaId, virtualStoreId);
		}
	}

	private void updateCommitDescriptorIndex(ScheduledJob completedJob, JobExecutionResult executionResult)
			throws TriggerCompilationException, StorageException {
		// Non-periodic triggers keep no commit history here, so only periodic ones record their
		// output commit.
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(completedJob.getJob());
		if (!trigger.isPeriodic()) {
			return;
		}

		// Only periodic triggers reach this switch, and they must have handed back a parented
		// output commit; a null or plain commit is a state error.
		switch (executionResult.getOutputCommit()) {
			// The switch lists null explicitly because a pattern switch without case null would
			// throw NullPointerException instead of this message.
			case null -> {
				throw new IllegalStateException("Cannot update CommitDescriptorIndex with null commit");
			}
			// The parented case has to come before the general CommitDescriptor case, which would
			// otherwise match it first.
			case ParentedCommitDescriptor parentedCommit -> {
				CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(indexLayer, projectId);
				CommitChildrenIndex commitChildrenIndex = CommitChildrenIndex.open(indexLayer, projectId);
				// The merger stores the commit through both the descriptor index and the children
				// index, with the trigger deciding whether forked commits need parent adjustment.
				CommitDescriptorMerger merger = new CommitDescriptorMerger(commitDescriptorIndex, commitChildrenIndex,
						schedulingHelper);
				merger.storeCommit(parentedCommit, trigger.commitsNeedParentAdjustmentForPreviouslyForkedCommits());
			}
			case CommitDescriptor c -> throw new IllegalStateException(
					"Job (%s) returned a normal/un-parented commit (%s)".formatted(completedJob, c));
		}
	}

	private void assignDeltaToJob(ScheduledJob completedJob, CommitDescriptor outputCommit, AnalysisTrigger trigger,
								  String store, long deltaId, @Nullable Long virtualStoreId) throws StorageException {
		// Adding the delta to a job already waiting in the queue is preferred; only when that
		// fails is a new job created.
		if (schedulingHelper.getJobQueue()
				.assignDeltaToExistingJob(trigger, store, deltaId, virtualStoreId,
						outputCommit, schedulingHelper.getIdGenerator())) {
			return;
		}

		// it might happen that the job in the delta store has already been pulled and worked on.
		// in that case we reschedule a new one. for the code triggers in the delta store it does
		// not matter which commit is used, so we take the output commit of the preceding job
		JobDescriptor newJob = new JobDescriptor(projectId, schedulingHelper.getPublicProjectId(), ETriggerType.BLOCK,
				trigger.getName(), new CommitDescriptor(outputCommit), completedJob.getJob().isRollbackRelevant(),
				"Scheduling due to delta from store " + store, trigger.isCancelable());
		// The job is scheduled with the store and delta id as its input, plus the virtual store id
		// when there is one.
		schedulingHelper.scheduleJobWithInputDelta(newJob, Pair.createPair(store, deltaId), virtualStoreId);
	}

	private void scheduleJobFromHints(ScheduledJob completedJob, List<ParentedCommitDescriptor> schedulingHints)
			throws TriggerCompilationException {
		// Fails the assertion instead of scheduling when a non-pre-announcing trigger returns
		// hints.
		CCSMAssert.isTrue(JobQueue.isPreAnnouncingTrigger(schedulingHelper.getTriggerCache(), completedJob),
				"Only pre-announcing triggers may provide scheduling hints.");
		JobDescriptor job = completedJob.getJob();
		for (ParentedCommitDescriptor schedulingHint : schedulingHints) {
			// A hint counts as another commit unless it equals the completed job's scheduling
			// commit; a job without a scheduling commit makes every hint count as another commit.
			boolean isOtherCommit = !isSameSchedulingCommit(completedJob, schedulingHint);
			// Hints that already have a job for this trigger are skipped, so duplicate hints
			// schedule at most one job each.
			if (!schedulingHelper.existsJob(job.getTriggerName(), schedulingHint.getCommit(), isOtherCommit)) {
				// Each new job copies trigger name, type, project ids, rollback relevance and
				// cancelability from the completed job and uses the hint as its commit.
				schedulingHelper.scheduleJob(new JobDescriptor(job.getInternalProjectId(), job.getPublicProjectId(),
						job.getTriggerType(), job.getTriggerName(), schedulingHint, job.isRollbackRelevant(),
						"Scheduled due to scheduling hint " + schedulingHint, job.isCancelable()));
			}
		}
	}

	private static boolean isSameSchedulingCommit(ScheduledJob completedJob, ParentedCommitDescriptor schedulingHint) {
		CommitDescriptor originalSchedulingCommit = completedJob.getSchedulingCommit();
		return originalSchedulingCommit != null && originalSchedulingCommit.equals(schedulingHint);
	}

	private void insertPreAnnouncements(ScheduledJob completedJob, List<CommitDescriptor> schedulingPreAnnouncements)
			throws StorageException, TriggerCompilationException {
		CCSMAssert.isTrue(JobQueue.isPreAnnouncingTrigger(schedulingHelper.getTriggerCache(), completedJob),
				"Only pre-announcing triggers may provide pre-announcements.");
		// The announcements are recorded in the job queue under the completed job's trigger name.
		schedulingHelper.getJobQueue().insertPreAnnouncements(completedJob.getTriggerName(),
				schedulingPreAnnouncements);
	}

	/**
	 * Completes a job without output delta. Periodic triggers that run to exhaustion are marked as exhausted unless
	 * they requested a reschedule with scheduling hints.
	 */
	private void completeEmptyDeltaJob(ScheduledJob completedJob, JobExecutionResult executionResult)
			throws TriggerCompilationException {
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(completedJob);
		// Only periodic triggers can become exhausted, so other empty-output jobs need no further
		// handling here.
		if (!trigger.isPeriodic()) {
			return;
		}

		// if it is a periodic trigger, we've done at least one run and we want to run to
		// exhaustion (i.e. not only periodically) we're done, unless it handed work on
		if (executionResult.getPostTriggerActions().stream()
				.noneMatch(action -> action instanceof IPostTriggerAction.RescheduleWith
						|| action instanceof IPostTriggerAction.ScheduleChangePersisterWith)
				&& trigger.isRunToExhaustion()) {
			// A RescheduleWith or ScheduleChangePersisterWith action means work was handed on, so
			// the trigger is not marked even when running to exhaustion.
			periodicJobSupport.markTriggerAsExhausted(completedJob.getTriggerName());
		}
	}

	/**
	 * This method is called for every job completion (including empty delta jobs) to execute post trigger
	 * actions. Returns whether the project was re-created.
	 */
	private boolean executePostExecutionSteps(ScheduledJob completedJob, JobExecutionResult executionResult,
											  Consumer<Throwable> errorHandler)
			throws TriggerCompilationException, StorageException {
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(completedJob);

		// Progress is updated before any action runs, with the job queue and assigned jobs as they
		// stand at this point.
		schedulingHelper.getProgress().updateProgressForCompletedJob(
				completedJob.getJob(), trigger, schedulingHelper.getJobQueue(),
				schedulingHelper.getAssignedJobs()
		);

		// A non-empty output guarantees a non-null output commit, so periodic jobs schedule post
		// revision triggers for the commit they produced.
		if (trigger.isPeriodic() && !isJobWithEmptyOutputDelta(executionResult)) {
			schedulePostRevisionTriggers(executionResult.getOutputCommit(), completedJob, errorHandler);
		}

		// Runs after the progress update and the post revision scheduling; its result becomes
		// completeJob's return value.
		return executePostTriggerActions(completedJob, executionResult, trigger, errorHandler);
	}

	private boolean executePostTriggerActions(ScheduledJob completedJob, JobExecutionResult executionResult,
											  ITrigger trigger, Consumer<Throwable> errorHandler)
			throws StorageException, TriggerCompilationException, AssertionError {
		List<IPostTriggerAction> postTriggerActions = executionResult.getPostTriggerActions();

		// Actions run in list order; one that throws stops the remaining ones, and the exception
		// propagates through completeJob's finally block.
		for (IPostTriggerAction postTriggerAction : postTriggerActions) {
			// A pattern switch statement must be exhaustive, so a new IPostTriggerAction type
			// needs its own case here before this compiles.
			switch (postTriggerAction) {
				case null ->
						LOGGER.warn("{} resulted in a null PostTriggerAction. This should never happen.",
								completedJob);
				// Jobs on the completed job's scheduling commit are preserved; the map gives, for
				// each branch, the timestamp used to discard progress and queued jobs.
				case IPostTriggerAction.DiscardScheduledJobs(Map<String, Long> timestampForBranch) ->
						discardScheduledJobs(completedJob.getSchedulingCommit(), timestampForBranch);
				// Periodic jobs are scheduled at once, with delay 0 and the flag set to true.
				case IPostTriggerAction.SchedulePeriodicJobs ignored ->
						periodicJobSupport.schedulePeriodicJobs(0L, true);
				case IPostTriggerAction.RescheduleWith(List<ParentedCommitDescriptor> schedulingHints) ->
						scheduleJobFromHints(completedJob, schedulingHints);
				// Reached only for jobs that were not rescheduled, so the same rate limit is not
				// applied twice.
				case IPostTriggerAction.ApplyRateLimiting(
						RateLimitableResource remoteResource, Instant earliestAllowedReschedule
				) -> applyRateLimiting(remoteResource, earliestAllowedReschedule);
				case IPostTriggerAction.AddPreAnnouncements(
						List<CommitDescriptor> preAnnouncements
				) -> insertPreAnnouncements(completedJob, preAnnouncements);
				case IPostTriggerAction.ScheduleExternalDataTriggers ignored -> scheduleExternalDataTriggers();
				case IPostTriggerAction.RunPostBuildCompletenessTriggers ignored ->
						schedulePostBuildCompletenessTriggers();
				case IPostTriggerAction.RunPostRevisionTriggers(CommitDescriptor schedulingCommit) ->
						schedulePostRevisionTriggers(schedulingCommit, completedJob, errorHandler);
				case IPostTriggerAction.ScheduleChangeRetriever(String changeRetriever) ->
						rescheduleChangeRetriever(completedJob, changeRetriever);
				case IPostTriggerAction.RequestRollback(RollbackRequest request) ->
						performRequestedRollback(completedJob.getJob(), request);
				case IPostTriggerAction.IgnoreOutputDelta delta -> {
					// Nothing to do, the output delta is not inserted
				}
				// The deferred artifacts index that these two announcements feed (the change retrievers waiting for
				// the content of revisions) is not kept by this scheduler, so they are only logged.
				case IPostTriggerAction.AnnounceContentAvailable(String revision) ->
						LOGGER.debug("{} announced that the content of revision {} is available", completedJob,
								revision);
				case IPostTriggerAction.AnnounceDeferredScan(String changeRetrieverName, String connectorId,
						ArtifactPathsByRevision paths) ->
						LOGGER.debug("{} announced a deferred scan by {} of connector {} for revisions {}",
								completedJob, changeRetrieverName, connectorId, paths.getRevisions());
				case IPostTriggerAction.ScheduleChangePersisterWith(
						Class<? extends ChangePersisterAnalysisStep> changePersisterClass, String connectorId,
						ParentedCommitDescriptor schedulingCommit
				) -> scheduleChangePersister(completedJob, changePersisterClass, connectorId, schedulingCommit);
				case IPostTriggerAction.ApplyRateLimitingToTriggerResource(Instant earliestAllowedAccess) ->
						applyRateLimitingToTriggerResource(completedJob, trigger, earliestAllowedAccess);
				case IPostTriggerAction.AddStoreWritePreAnnouncement(String branchName, String storeName,
						long timestamp) ->
						schedulingHelper.getJobQueue().addStoreWritePreAnnouncement(branchName, storeName, timestamp);
				case IPostTriggerAction.RemoveStoreWritePreAnnouncement(String branchName, String storeName) ->
						schedulingHelper.getJobQueue().removeStoreWritePreAnnouncement(branchName, storeName);
			}
		}

		// The check comes after every action ran, so actions of a reanalysis job still take effect
		// before the project is re-created.
		if (ReanalyzeProjectTrigger.class.equals(trigger.getAnalysisStepClass())) {
			completeReanalysis();
			// Returning true tells the caller that the project was re-created.
			return true;
		}
		return false;
	}

	private void performRequestedRollback(JobDescriptor job, RollbackRequest rollbackRequest) throws StorageException {
		LOGGER.warn("Performing rollback on request of trigger {} in project {}: {}", job.getTriggerName(),
				projectId, rollbackRequest);
		// The rollback commits are copied into a new list for the descriptor, which also carries
		// the request's reason and id.
		RollbackRequestedCommitDescriptor rollbackCommit = new RollbackRequestedCommitDescriptor(
				new ArrayList<>(rollbackRequest.rollbackCommits()), rollbackRequest.reason(), rollbackRequest.id());
		// Requests marked neverPostpone give a rollback that may not be postponed.
		rollbackCommit.setMayNotBePostponed(rollbackRequest.neverPostpone());
		schedulingHelper.scheduleRollback(rollbackCommit, rollbackRequest.reason(), rollbackRequest.id(), job);
	}

	private void scheduleExternalDataTriggers() {
		// Each external data trigger without a pending commit-less job gets one; the job has no
		// commit and uses the trigger's rollback relevance and cancelability.
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache().getExternalDataTriggers()) {
			if (trigger.isExternalDataTrigger() &&
					!schedulingHelper.getJobQueue().existsJobForCommit(trigger.getName(), null)) {
				schedulingHelper.scheduleJob(new JobDescriptor(projectId, schedulingHelper.getPublicProjectId(),
						ETriggerType.BLOCK, trigger.getName(), null, trigger.isRollbackRelevant(),
						"Scheduled as external data trigger.", trigger.isCancelable()));
			}
		}
	}

	private void schedulePostBuildCompletenessTriggers() {
		// Works like scheduleExternalDataTriggers but for post-build completeness triggers: one
		// commit-less job per trigger that has none queued.
		for (AnalysisTrigger analysisTrigger : schedulingHelper.getTriggerCache()
				.getPostBuildCompletenessTriggers()) {
			if (analysisTrigger.isPostBuildCompletenessTrigger() &&
					!schedulingHelper.getJobQueue().existsJobForCommit(analysisTrigger.getName(), null)) {
				schedulingHelper.scheduleJob(new JobDescriptor(projectId, schedulingHelper.getPublicProjectId(),
						ETriggerType.BLOCK, analysisTrigger.getName(), null, analysisTrigger.isRollbackRelevant(),
						"Scheduled as post build completeness trigger.", analysisTrigger.isCancelable()));
			}
		}
	}

	private void rescheduleChangeRetriever(ScheduledJob completedJob, String changeRetrieverToReschedule) {
		// At most one commit-less retriever job is scheduled; when one exists the request is
		// dropped.
		if (!schedulingHelper.existsJobWithoutSchedulingCommit(changeRetrieverToReschedule)) {
			// The retriever job is neither rollback relevant nor cancelable, and its reason names
			// the requesting job.
			schedulingHelper.scheduleJob(new JobDescriptor(projectId, schedulingHelper.getPublicProjectId(),
					ETriggerType.BLOCK, changeRetrieverToReschedule, null, false,
					"Analysis step '" + completedJob + "' requested repository change retriever " +
							"reschedule.", false));
		}
	}

	private void applyRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedReschedule) {
		// Both ApplyRateLimiting paths and the trigger resource variant end here, so
		// signalRateLimiting in the helper is the single place the limit is recorded.
		schedulingHelper.signalRateLimiting(remoteResource, earliestAllowedReschedule);
	}

	/** Applies the rate limit to the remote resource of the trigger of the job; without one it is only logged. */
	private void applyRateLimitingToTriggerResource(ScheduledJob job, ITrigger trigger, Instant earliestAllowedAccess) {
		// Only an AnalysisTrigger with a configured remote resource can be rate limited.
		if (!(trigger instanceof AnalysisTrigger analysisTrigger) || analysisTrigger.getRemoteResource() == null) {
			LOGGER.warn("Job {} requested rate limiting, but no remote resource is configured for its trigger.", job);
			return;
		}
		applyRateLimiting(analysisTrigger.getRemoteResource(), earliestAllowedAccess);
	}

	/**
	 * Schedules the change persister of the given connector at the given commit unless a job of it for that commit
	 * exists. Only pre-announcing triggers and change persisters may request this.
	 */
	private void scheduleChangePersister(ScheduledJob completedJob,
										 Class<? extends ChangePersisterAnalysisStep> changePersisterClass,
										 String connectorId, ParentedCommitDescriptor schedulingCommit)
			throws TriggerCompilationException {
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(completedJob);
		// Change persisters may schedule further change persisters as well as pre-announcing
		// triggers; anything else fails this assertion.
		CCSMAssert.isTrue(trigger.isPreAnnouncingTrigger()
						|| ChangePersisterAnalysisStep.class.isAssignableFrom(trigger.getAnalysisStepClass()),
				"Only pre-announcing triggers or change persisters may schedule change persisters.");
		// The trigger name is built from the connector id and the simple name of the persister
		// class.
		String triggerName = TriggerBuilder.buildTriggerName(connectorId,
				TriggerBuilder.getSimpleTriggerName(changePersisterClass));
		// An existing job of that persister for the commit makes this a no-op, so repeated
		// requests schedule at most one job.
		if (schedulingHelper.existsJob(triggerName, schedulingCommit.getCommit(), true)) {
			return;
		}
		// The persister is looked up as a BLOCK trigger and cast to AnalysisTrigger for its
		// rollback relevance and cancelability.
		AnalysisTrigger changePersister = (AnalysisTrigger) schedulingHelper.getTriggerCache()
				.getTrigger(triggerName, ETriggerType.BLOCK, projectId);
		schedulingHelper.scheduleJob(new JobDescriptor(projectId, schedulingHelper.getPublicProjectId(),
				ETriggerType.BLOCK, triggerName, schedulingCommit, changePersister.isRollbackRelevant(),
				"Scheduled by " + completedJob.getTriggerName() + " for commit " + schedulingCommit,
				changePersister.isCancelable()));
	}

	private void schedulePostRevisionTriggers(CommitDescriptor commit, ScheduledJob completedJob,
											  Consumer<Throwable> errorHandler)
			throws StorageException {
		// Commits on pre-commit branches never get post revision triggers.
		if (PreCommitUtils.isPreCommitBranch(commit)) {
			return;
		}

		BranchAnalysisStateIndex index = indexLayer.openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class,
				projectId);

		AnalysisState analysisState = index.getAnalysisState(commit.getBranchName());
		// A missing analysis state is reported to the error handler instead of thrown, so the
		// remaining completion steps still run.
		if (analysisState == null) {
			errorHandler.accept(new AssertionError(
					"Skipping scheduling of post revision triggers due to missing analysis state for " +
							completedJob + ".\n" + "index.getAnalysisState(" + commit.getBranchName() + ") " +
							"returned null, based on the commit " + commit));
			return;
		}
		TriggerIndex triggerIndex = indexLayer.openNonHistorizedProjectIndex(TriggerIndex.class, projectId);
		// Which post revision triggers apply depends on the branch's current analysis state.
		Set<Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionTriggers =
				triggerIndex.getPostRevisionAnalysisTriggers(analysisState.getState());

		for (Class<? extends PostRevisionAnalysisTriggerBase> triggerClass : postRevisionTriggers) {
			// Triggers are named by the fully qualified class name; one that already has a job for
			// this commit is skipped.
			if (!schedulingHelper.existsJob(triggerClass.getName(), commit, true)) {
				schedulingHelper.scheduleJob(new JobDescriptor(projectId, schedulingHelper.getPublicProjectId(),
						triggerClass, new CommitDescriptor(commit), "Post revision trigger for commit " + commit));
			}
		}
	}

	private void discardScheduledJobs(@Nullable CommitDescriptor preserveCommit, Map<String, Long> timestampForBranch)
			throws StorageException {
		// Execution counts are reset before discarding, so the periodic job support starts
		// counting afresh.
		periodicJobSupport.resetExecutionCounts();
		for (Map.Entry<String, Long> entry : timestampForBranch.entrySet()) {
			// Progress is discarded per branch from that branch's timestamp onwards.
			schedulingHelper.getProgress().discardFutureProgress(entry.getKey(), entry.getValue());
		}

		// The queue returns the delta ids and virtual store ids that discarded jobs left unused,
		// first and second in the pair, and they are removed at once.
		Pair<Set<Long>, Set<Long>> unusedIds = schedulingHelper.getJobQueue().discardScheduledJobs(preserveCommit,
				timestampForBranch);
		removeUnusedIds(new UnusedIds(unusedIds.getFirst(), unusedIds.getSecond()));
	}

	private void removeUnusedIds(UnusedIds unusedIds) throws StorageException {
		// Empty sets are skipped, so the indices are not called when nothing is unused.
		if (!unusedIds.deltaIds().isEmpty()) {
			LOGGER.debug("Removing unused deltas: {}", unusedIds.deltaIds());
			deltaIndex.removeDeltas(new ArrayList<>(unusedIds.deltaIds()));
		}

		if (!unusedIds.virtualStoreIds().isEmpty()) {
			LOGGER.debug("Removing unused virtual stores: {}", unusedIds.virtualStoreIds());
			virtualStoreIndex.discardVirtualStores(unusedIds.virtualStoreIds());
		}
	}

	/**
	 * After a reanalysis was performed, updates the analysis timestamp and re-creates the project within a
	 * transaction, so that the indices are brought back into a consistent state.
	 */
	private void completeReanalysis() throws StorageException, TriggerCompilationException {
		updateAnalysisTimestamp();
		// The caller invalidates the project's scheduling data after re-creation, so cached state
		// built from the old indices is not reused.
		recreateProject();
	}

	private void recreateProject() throws StorageException, TriggerCompilationException {
		// The configuration is read through the regular index layer before the transaction starts.
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfigurationWithoutEmbeddedProfile(
						indexLayer.openProjectStorageSystem(projectId));
		TransactionHandler transactionHandler =
				new TransactionHandler(indexLayer.getStorageCacheProvider(),
						InMemoryStore::new);
		// The transactional layer gets its own message broker and cache provider, separate from
		// those of the regular index layer.
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		StorageCacheProvider cacheProvider = StorageCacheRegistry.createCacheProvider(messageBroker);
		IndexLayer transactionalIndexLayer =
				new IndexLayer(transactionHandler.decorate(indexLayer.getRawStorageSystemProvider()),
						cacheProvider, messageBroker);
		try {
			ProjectIndex projectIndex = transactionalIndexLayer.openProjectIndex();
			// Removal and re-creation happen in the same transaction, so after the commit both
			// changes take effect together.
			projectIndex.removeProject(this.projectId);
			new ProjectCreator(transactionalIndexLayer,
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS)
					.createProject(projectConfiguration, false, false,
							false);
			transactionHandler.commit();
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error re-creating project: {}", projectConfiguration.getName(), e);
			// A configuration error rolls back the removal too and is only logged; the method
			// still returns normally, so completeJob reports a re-creation.
			transactionHandler.rollback();
		}
	}

	private void updateAnalysisTimestamp() throws StorageException {
		// The timestamp is written through the regular index layer, outside the transaction used
		// for re-creation.
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
		projectInfo.setAnalysisTimestamp(DateTimeUtils.millisNow());
		projectIndex.setProject(projectInfo);
	}
}
