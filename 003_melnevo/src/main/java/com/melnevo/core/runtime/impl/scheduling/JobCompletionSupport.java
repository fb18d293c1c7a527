/*
 * Finishes the bookkeeping for one project after a scheduled analysis job has run. completeJob
 * first checks whether the job asked to be rescheduled, and if so requeues it with an explicit
 * time or a growing per-trigger delay. Otherwise, unless the job failed unrecoverably, it records
 * the job's commit, hands each output delta to the triggers that consume its store, updates
 * progress and carries out the post-trigger actions the job returned. These actions can schedule
 * further jobs, rate-limit resources, manage pre-announcements, request rollbacks or finish a
 * project reanalysis. In every case the job leaves the assigned jobs, unused delta and virtual
 * store IDs are gathered into instance sets, and progress is published. The gathered IDs go back
 * to the caller, who can delete them through removeUnusedIds.
 */
package com.melnevo.core.runtime.impl.scheduling;

import static java.time.Instant.EPOCH;
import static org.solmerio.lib.commons.compare.ComparableUtils.min;
import static org.solmerio.lib.commons.date.DateTimeUtils.millisNow;
import static org.solmerio.lib.commons.date.DateTimeUtils.now;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.project.IProjectReanalysisListener;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.DeltaIndex;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.VirtualStoreIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.CompletedRevision;
import com.melnevo.core.runtime.impl.project.ReanalyzeProjectTrigger;
import com.melnevo.core.runtime.impl.worker.JobExecutionResult;
import com.melnevo.core.spi.MelnevoServiceLoader;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Holds per-project completion state; the two ID sets below only grow over the lifetime of an
 * instance, because nothing in this class removes entries from them.
 */
public class JobCompletionSupport {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * First delay used when a job asks to be rescheduled and its trigger has no positive delay
	 * stored yet; each later request doubles it, e.g. 10 s, then 20 s, then 40 s.
	 */
	private static final Duration INITIAL_RESCHEDULE_DELAY = Duration.ofSeconds(10);

	/**
	 * Upper bound for the doubled delay: starting from 10 s the sequence 10, 20, 40, ..., 2560 s
	 * would reach 5120 s on the tenth consecutive reschedule, which is cut to 3600 s and stays
	 * there.
	 */
	private static final Duration MAX_RESCHEDULE_DELAY = Duration.ofHours(1);

	private final InternalProjectId projectId;
	private final SchedulingHelper schedulingHelper;
	private final PeriodicJobSupport periodicJobSupport;
	private final IndexLayer indexLayer;
	private final ProjectProgressPublisher projectProgressPublisher;

	/**
	 * Delta IDs that are unused and should be discarded.
	 */
	private final Set<Long> unusedDeltaIds = new HashSet<>();
	/**
	 * Virtual store IDs, gathered the same way as the delta IDs above; both sets are filled by
	 * completed jobs and by discarded scheduled jobs.
	 */
	private final Set<Long> unusedVirtualStoreIds = new HashSet<>();

	public JobCompletionSupport(InternalProjectId projectId, PeriodicJobSupport periodicJobSupport,
								IndexLayer indexLayer, ProjectProgressPublisher projectProgressPublisher) {
		this.projectId = projectId;
		// Taken from the periodic job support, so both work against one scheduling helper with its
		// queue, trigger cache and assigned jobs.
		this.schedulingHelper = periodicJobSupport.getSchedulingHelper();
		this.periodicJobSupport = periodicJobSupport;
		this.indexLayer = indexLayer;
		this.projectProgressPublisher = projectProgressPublisher;
	}

	/**
	 * Shared by the deferred-scan, revision-detection and content announcement methods below, each
	 * of which opens the index again.
	 */
	private static DeferredArtifactsIndex openDeferredArtifactsIndex(IndexLayer indexLayer,
																	 InternalProjectId projectId) throws StorageException {
		return DeferredArtifactsIndex.open(indexLayer, projectId);
	}

	/**
	 * @return returns a {@link CompletionData} object, which holds the collected unused delta and virtual store IDs
	 * and the revisions completed by this job
	 */
	public CompletionData completeJob(JobExecutionResult executionResult, Consumer<Throwable> errorHandler) {
		// Stays empty if publishing progress throws. The inner try/finally makes removal from the
		// assigned jobs, ID collection and progress publishing run even when completeJobInternal
		// throws; the outer catch passes any throwable from either part to errorHandler, so this
		// method itself returns normally.
		List<CompletedRevision> completedRevisions = List.of();
		try {
			try {
				completeJobInternal(executionResult, errorHandler);
			} finally {
				// Runs first in the finally block, for rescheduled, failed and successful jobs
				// alike.
				this.schedulingHelper.getAssignedJobs().removeJob(executionResult.getScheduledJob());
				collectUnusedDeltasAndVirtualStores(executionResult);
				completedRevisions = projectProgressPublisher.publishProgress(executionResult.getScheduledJob());
			}
		} catch (Throwable t) {
			errorHandler.accept(t);
		}
		// The ID sets are the instance fields, so the result also carries IDs gathered by earlier
		// calls and by discardScheduledJobs.
		return new CompletionData(new UnusedIds(unusedDeltaIds, unusedVirtualStoreIds), completedRevisions);
	}

	private void completeJobInternal(
		JobExecutionResult executionResult,
		Consumer<Throwable> errorHandler
	) throws TriggerCompilationException, StorageException {
		// A rescheduled job skips everything below: its deltas are not handed on and, apart from
		// rate limiting, its post-trigger actions are not executed.
		if (rescheduleIfNecessary(executionResult)) {
			return;
		}

		LOGGER.debug(() -> "Completed job: " + executionResult.getScheduledJob().getJob()
			+ " (" + executionResult.getScheduledJob().getInputDeltaStoreNames() + " -> "
			+ executionResult.getOutputDeltas());

		// A job that failed unrecoverably produces no follow-up work, but the finally block in
		// completeJob still frees its assignment and collects its IDs.
		if (executionResult
			.getResult() == JobExecutionResult.EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR) {
			return;
		}

		// has delta
		if (hasDelta(executionResult)) {
			// For change persisters the commit is stored before its deltas are assigned, so jobs
			// created for the consuming triggers refer to a commit already in the
			// CommitDescriptorIndex.
			updateCommitDescriptorIndex(executionResult);

			insertNewDeltasFromJob(executionResult);
		}

		// Runs whether or not the job produced deltas.
		executePostExecutionSteps(executionResult, errorHandler);
	}

	/**
	 * Collect unused deltas from this job to delete them later. Needs to be done though the {@link
	 * SchedulingHelper}, to ensure that only deltas that are actually unused are marked, as all input deltas of this
	 * job may in fact still be used.
	 */
	private void collectUnusedDeltasAndVirtualStores(JobExecutionResult executionResult) {
		// Both the job's input deltas and the delta IDs it wrote (the second entries of the
		// store/delta pairs) are candidates; only those the scheduling helper reports as unused
		// are kept.
		Stream.of(executionResult.getScheduledJob().getInputDeltaIds(),
				executionResult.getOutputDeltas().getSecondList())
			.flatMap(Collection::stream)
			.filter(schedulingHelper::isUnusedDelta)
			.forEach(unusedDeltaIds::add);

		// The same for the virtual stores the job was scheduled with and those it produced.
		Stream.of(executionResult.getScheduledJob().getAllVirtualStoreIds(), executionResult.getVirtualStores())
			.flatMap(Collection::stream)
			.filter(schedulingHelper::isUnusedVirtualStore)
			.forEach(unusedVirtualStoreIds::add);
	}

	private static boolean hasDelta(JobExecutionResult executionResult) {
		// A job without scheduling commit may only return scheduling hints, so its outputs never
		// count as deltas even when the list is non-empty.
		return executionResult.getScheduledJob().getSchedulingCommit() != null
			&& !executionResult.getOutputDeltas().isEmpty();
	}

	/**
	 * @return <code>true</code> if the job has been re-scheduled and this method has performed all relevant post
	 * 	completion steps, <code>false</code> if not.
	 */
	private boolean rescheduleIfNecessary(JobExecutionResult executionResult) throws TriggerCompilationException {
		// Looked up before the result check, because the trigger's reschedule delay is either
		// reset or advanced in every branch below.
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(executionResult.getScheduledJob());

		// Any other result ends the backoff: the delay goes back to zero, so the next reschedule
		// of this trigger starts again at 10 seconds.
		if (executionResult.getResult() != JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED) {
			trigger.setRescheduleDelay(Duration.ZERO);
			return false;
		}

		// Rate limits are applied here because a rescheduled job returns early from
		// completeJobInternal and never reaches executePostTriggerActions.
		for (IPostTriggerAction action : executionResult.getPostTriggerActions()) {
			switch (action) {
				case IPostTriggerAction.ApplyRateLimiting applyRateLimiting -> applyRateLimiting(
					applyRateLimiting.remoteResource(),
					applyRateLimiting.earliestAllowedAccess()
				);
				case IPostTriggerAction.ApplyRateLimitingToTriggerResource applyRateLimitingToTriggerResource ->
					applyRateLimitingToTriggerResource(
						executionResult.getScheduledJob(),
						trigger,
						applyRateLimitingToTriggerResource.earliestAllowedAccess()
					);
				case null, default -> {
					// Do nothing here for other post-trigger actions.
				}
			}
		}

		// An explicit future timestamp from the job takes precedence over the backoff and leaves
		// the trigger's delay untouched; a timestamp equal to or before now falls through to the
		// backoff. Each reschedule copies the job with its retry count raised by one.
		if (executionResult.getRescheduleAfterTimestamp().isAfter(now())) {
			ScheduledJob rescheduledJob = ScheduledJob.copyWithRescheduleUpdate(executionResult.getScheduledJob(),
				executionResult.getRescheduleAfterTimestamp(), executionResult.getScheduledJob().getRetryCount() + 1);
			schedulingHelper.rescheduleJob(rescheduledJob);
			return true;
		}

		// Backoff: the first request uses 10 s; later ones double the trigger's stored delay up to
		// one hour, e.g. a stored 40 s yields 80 s, and a stored 40 min yields min(1 h, 80 min) =
		// 1 h.
		Duration delay = INITIAL_RESCHEDULE_DELAY;
		if (trigger.getRescheduleDelay().isPositive()) {
			delay = min(MAX_RESCHEDULE_DELAY, trigger.getRescheduleDelay().multipliedBy(2));
		}
		// Stored on the trigger object so that the next reschedule can double it.
		trigger.setRescheduleDelay(delay);

		ScheduledJob rescheduledJob = ScheduledJob.copyWithRescheduleUpdate(executionResult.getScheduledJob(),
			now().plus(delay), executionResult.getScheduledJob().getRetryCount() + 1);
		schedulingHelper.rescheduleJob(rescheduledJob);
		return true;
	}

	private void insertNewDeltasFromJob(JobExecutionResult executionResult) throws StorageException {
		// Fails when the job has no scheduling commit, which hasDelta already ruled out on the
		// path from completeJobInternal.
		assertConstraintsForCompletedJob(executionResult);
		PairList<String, Long> outputDeltas = executionResult.getOutputDeltas();
		for (Pair<String, Long> outputDelta : outputDeltas) {
			String store = outputDelta.getFirst();
			long deltaId = outputDelta.getSecond();
			// An output store without a virtual store passes null on to the assignment.
			Optional<Long> virtualStoreId = executionResult.getVirtualStoreId(store);
			insertNewDeltaFromJob(executionResult.getScheduledJob(), store, deltaId, virtualStoreId.orElse(null));
		}
	}

	private static void assertConstraintsForCompletedJob(JobExecutionResult executionResult) {
		ScheduledJob completedJob = executionResult.getScheduledJob();
		CCSMAssert.isNotNull(completedJob.getSchedulingCommit(),
			() -> "A job scheduled with null commit may never return deltas, but only scheduling hints: " +
				completedJob);
	}

	private void insertNewDeltaFromJob(ScheduledJob completedJob, String store, long deltaId,
									   @Nullable Long virtualStoreId) throws StorageException {
		// One delta can be assigned to several triggers, one for each trigger that consumes this
		// store; with no consuming trigger nothing is assigned here.
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache()
			.getTriggersConsumingDelta(store)) {
			LOGGER.debug(() -> "Assigning delta " + deltaId + " to trigger " + trigger);

			assignDeltaToJob(completedJob, trigger, store, deltaId, virtualStoreId);
		}
	}

	private void updateCommitDescriptorIndex(JobExecutionResult executionResult)
		throws TriggerCompilationException, StorageException {
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(executionResult.getScheduledJob().getJob());
		// Only triggers whose analysis step is ChangePersisterAnalysisStep or a subclass write
		// commits to the index; every other trigger returns without touching it.
		if (!ChangePersisterAnalysisStep.class.isAssignableFrom(trigger.getAnalysisStepClass())) {
			return;
		}
		// Change persisters must run with a parented commit; a null or plain commit is rejected
		// with IllegalStateException before any index is opened.
		switch (executionResult.getScheduledJob().getSchedulingCommit()) {
			case null -> throw new IllegalStateException("Cannot update CommitDescriptorIndex with null commit");
			case ISchedulingCommit.ParentedCommit(ParentedCommitDescriptor commit) -> {
				CommitDescriptorIndex commitDescriptorIndex =
					CommitDescriptorIndex.open(indexLayer, projectId);
				boolean needsForkCommitPersisting =
					trigger.commitsNeedParentAdjustmentForPreviouslyForkedCommits();
				new CommitDescriptorMerger(
					commitDescriptorIndex,
					CommitChildrenIndex.open(indexLayer, projectId),
					schedulingHelper
				).storeCommit(commit, needsForkCommitPersisting);
			}
			case ISchedulingCommit.PlainCommit c -> {
				// This is a programming error and should never happen.
				throw new IllegalStateException(
					"""
						Job (%s) was scheduled with normal/un-parented commit (%s)""".formatted(
						executionResult.getScheduledJob(), c));
			}
		}
	}

	private void assignDeltaToJob(ScheduledJob completedJob, AnalysisTrigger trigger, String store, long deltaId,
								  @Nullable Long virtualStoreId) throws StorageException {
		// A job already queued for this trigger may absorb the delta; a new job is created only
		// when assignDeltaToExistingJob returns false.
		if (schedulingHelper.getJobQueue()
			.assignDeltaToExistingJob(trigger, store, deltaId, virtualStoreId, completedJob.getSchedulingCommitDescriptor(),
				schedulingHelper.getIdGenerator())) {
			return;
		}

		// The new job gets the plain form of the completed job's scheduling commit (or none),
		// inherits its rollback relevance and takes cancelability from the consuming trigger.
		JobDescriptor newJob = JobDescriptor.forProject(projectId)
			.withTrigger(trigger)
			.withSchedulingReason("Scheduling due to delta from store " + store)
			.withCommit(Optional.ofNullable(completedJob.getSchedulingCommit())
				.map(ISchedulingCommit::commit)
				.map(ISchedulingCommit::plain)
				.orElse(null))
			.withRollbackRelevant(completedJob.getJob().isRollbackRelevant())
			.withCancelable(trigger.isCancelable())
			.build();
		schedulingHelper.scheduleJobWithInputDelta(newJob, Pair.createPair(store, deltaId),
			virtualStoreId);
	}

	private void insertPreAnnouncements(
		ScheduledJob completedJob,
		List<CommitDescriptor> schedulingPreAnnouncements
	) throws StorageException, TriggerCompilationException {
		// The assertion runs before the queue is touched, so a non-pre-announcing trigger adds
		// nothing.
		CCSMAssert.isTrue(JobQueue.isPreAnnouncingTrigger(schedulingHelper.getTriggerCache(), completedJob),
			"Only pre-announcing triggers may provide pre-announcements.");
		schedulingHelper.getJobQueue().insertPreAnnouncements(completedJob.getTriggerId(), schedulingPreAnnouncements);
	}

	private void executePostExecutionSteps(
		JobExecutionResult executionResult,
		Consumer<Throwable> errorHandler
	) throws TriggerCompilationException, StorageException {
		ScheduledJob completedJob = executionResult.getScheduledJob();
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(completedJob);

		// Progress is updated before any follow-up scheduling, using the stores the job actually
		// mutated.
		schedulingHelper.getProgress().updateProgressForCompletedJob(completedJob.getJob(), trigger,
			schedulingHelper.getJobQueue(), schedulingHelper.getAssignedJobs(),
			executionResult.getMutatedWriteStores());

		// Privileged triggers also have their mutated write stores recorded in the job queue.
		if (trigger.isPrivileged()) {
			schedulingHelper.getJobQueue()
				.recordPrivilegedTriggerWriteStores(
					trigger.getId().as(PrivilegedTriggerBase.class),
					executionResult.getMutatedWriteStores()
				);
		}

		// has delta
		if (trigger.isChangePersister() && hasDelta(executionResult)) {
			// For a change persister that produced deltas, the post revision triggers for its
			// scheduling commit are scheduled; RunPostRevisionTriggers can request the same
			// explicitly for any commit.
			schedulePostRevisionTriggers(completedJob.getSchedulingCommitDescriptor(), completedJob, errorHandler);
		}

		// Execute post trigger actions
		executePostTriggerActions(executionResult, trigger, errorHandler);
	}

	private void executePostTriggerActions(
		JobExecutionResult executionResult,
		ITrigger trigger,
		Consumer<Throwable> errorHandler
	) throws StorageException, TriggerCompilationException, AssertionError {
		// Actions run in list order; an exception from one stops the loop, skipping the later
		// actions and the reanalysis step, and reaches errorHandler through completeJob.
		for (IPostTriggerAction action : executionResult.getPostTriggerActions()) {
			switch (action) {
				// A null entry is only logged, and the remaining actions still run.
				case null -> {
					LOGGER.warn("{} resulted in a null PostTriggerAction. This should never happen.",
						executionResult.getScheduledJob());
				}
				case IPostTriggerAction.DiscardScheduledJobs discardScheduledJobs -> {
					Map<String, Long> timestampForBranch = discardScheduledJobs.timestampForBranch();
					discardScheduledJobs(timestampForBranch);
				}
				case IPostTriggerAction.MarkTriggerExhausted ignored -> {
					markTriggerExhausted(executionResult.getScheduledJob().getTriggerId());
				}
				case IPostTriggerAction.PruneUnreachablePreAnnouncements ignored -> pruneUnreachablePreAnnouncements();
				case IPostTriggerAction.ScheduleChangeRetrievers ignored -> scheduleChangeRetrievers(executionResult);
				// A missing earliest execution becomes EPOCH inside scheduleChangeSynchronizer, so
				// the job starts without delay.
				case IPostTriggerAction.ScheduleChangeSynchronizer scheduleChangeSynchronizer -> {
					TriggerId<? extends ChangeSynchronizerAnalysisStep> changeSynchronizer =
						scheduleChangeSynchronizer.changeSynchronizer();
					Instant earliestExecutionTimestamp = scheduleChangeSynchronizer.earliestExecution();
					scheduleChangeSynchronizer(
						executionResult.getScheduledJob(),
						changeSynchronizer,
						earliestExecutionTimestamp
					);
				}
				case IPostTriggerAction.ScheduleChangePersisterWith scheduleChangePersisterWith -> {
					TriggerId<? extends ChangePersisterAnalysisStep> changePersister =
						scheduleChangePersisterWith.changePersister();
					ParentedCommitDescriptor schedulingCommit = scheduleChangePersisterWith.schedulingCommit();
					String requiredRevision = scheduleChangePersisterWith.requiredRevision();
					scheduleChangePersister(
						executionResult.getScheduledJob(),
						changePersister,
						schedulingCommit,
						requiredRevision
					);
				}
				// Same handling as in rescheduleIfNecessary, here for jobs that were not
				// rescheduled.
				case IPostTriggerAction.ApplyRateLimiting applyRateLimiting -> {
					RateLimitableResource remoteResource = applyRateLimiting.remoteResource();
					Instant earliestAllowedReschedule = applyRateLimiting.earliestAllowedAccess();
					applyRateLimiting(remoteResource, earliestAllowedReschedule);
				}
				case IPostTriggerAction.ApplyRateLimitingToTriggerResource applyRateLimitingToTriggerResource -> {
					Instant earliestAllowedAccess = applyRateLimitingToTriggerResource.earliestAllowedAccess();
					applyRateLimitingToTriggerResource(
						executionResult.getScheduledJob(),
						trigger,
						earliestAllowedAccess
					);
				}
				case IPostTriggerAction.AddPreAnnouncements addPreAnnouncements -> {
					List<CommitDescriptor> preAnnouncements = addPreAnnouncements.preAnnouncements();
					insertPreAnnouncements(executionResult.getScheduledJob(), preAnnouncements);
				}
				case IPostTriggerAction.ScheduleExternalDataTriggers ignored -> scheduleExternalDataTriggers();
				case IPostTriggerAction.RunPostBuildCompletenessTriggers ignored ->
					schedulePostBuildCompletenessTriggers();
				case IPostTriggerAction.RunPostRevisionTriggers runPostRevisionTriggers -> {
					CommitDescriptor schedulingCommit = runPostRevisionTriggers.schedulingCommit();
					schedulePostRevisionTriggers(schedulingCommit, executionResult.getScheduledJob(), errorHandler);
				}
				case IPostTriggerAction.ScheduleChangeRetriever scheduleChangeRetriever -> {
					TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever =
						scheduleChangeRetriever.changeRetriever();
					scheduleChangeRetriever(executionResult.getScheduledJob(), changeRetriever);
				}
				case IPostTriggerAction.RequestRollback requestRollback -> {
					RollbackRequest request = requestRollback.request();
					performRequestedRollback(executionResult.getScheduledJob().getJob(), request);
				}
				case IPostTriggerAction.AnnounceContentSkipped announceContentSkipped -> {
					Map<String, CommitDescriptor> revisions = announceContentSkipped.revisions();
					announceContentSkipped(executionResult, revisions);
				}
				case IPostTriggerAction.AnnounceContentAvailable announceContentAvailable -> {
					String revision = announceContentAvailable.revision();
					announceContentAvailable(executionResult, revision);
				}
				// The change retriever is parked until the revisions are detected instead of being
				// scheduled now.
				case IPostTriggerAction.AnnounceDeferredScan announceDeferredScan -> {
					TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever =
						announceDeferredScan.artifactStoreChangeRetriever();
					Set<String> revisions = announceDeferredScan.revisions();
					waitForRevisionDiscovery(changeRetriever, revisions);
				}
				case IPostTriggerAction.AnnounceRevisionsDetected announceRevisionsDetected -> {
					Set<String> revisions = announceRevisionsDetected.revisions();
					announceRevisionsDetected(executionResult, revisions);
				}
				// Store write pre-announcements are kept per branch and store;
				// discardScheduledJobs also clears them by branch timestamp.
				case IPostTriggerAction.AddStoreWritePreAnnouncement addStoreWritePreAnnouncement -> {
					String branchName = addStoreWritePreAnnouncement.branchName();
					String storeName = addStoreWritePreAnnouncement.storeName();
					long timestamp = addStoreWritePreAnnouncement.timestamp();
					schedulingHelper.getJobQueue().addStoreWritePreAnnouncement(branchName, storeName, timestamp);
				}
				case IPostTriggerAction.RemoveStoreWritePreAnnouncement removeStoreWritePreAnnouncement -> {
					String branchName = removeStoreWritePreAnnouncement.branchName();
					String storeName = removeStoreWritePreAnnouncement.storeName();
					schedulingHelper.getJobQueue().removeStoreWritePreAnnouncement(branchName, storeName);
				}
			}
		}

		// Uses exact class equality, so a subclass of ReanalyzeProjectTrigger does not complete a
		// reanalysis; this runs only after all actions of the job succeeded.
		if (ReanalyzeProjectTrigger.class.equals(trigger.getAnalysisStepClass())) {
			completeReanalysis();
		}
	}

	private void announceRevisionsDetected(
		JobExecutionResult executionResult,
		Set<String> revisions
	) throws StorageException, TriggerCompilationException {
		// registerKnownRevisions records the revisions and returns the change retrievers waiting
		// on them, as registered through waitForRevisionDiscovery; an empty result means nothing
		// is waiting.
		Set<TriggerId<? extends ChangeRetrieverAnalysisStep>> dependentChangeRetrievers =
			openDeferredArtifactsIndex(indexLayer,
				projectId).registerKnownRevisions(revisions);

		if (dependentChangeRetrievers.isEmpty()) {
			return;
		}

		LOGGER.debug("Rescheduling change retrievers: {}", dependentChangeRetrievers);
		// Each retriever goes through scheduleChangeRetriever, which skips it when a job without
		// scheduling commit already exists.
		for (TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever : dependentChangeRetrievers) {
			scheduleChangeRetriever(executionResult.getScheduledJob(), changeRetriever);
		}
	}

	/**
	 * Schedules a new change synchronizer.
	 *
	 * @param completedJob                  The job that lead to the scheduling of the change synchronizer.
	 * @param changeSynchronizer            The trigger to be scheduled.
	 * @param earliestExecutionTimestamp    The schedule delay for the scheduled job. May be {@code null}, then the
	 *                                      job is scheduled immediately.
	 */
	private void scheduleChangeSynchronizer(
		ScheduledJob completedJob,
		TriggerId<? extends ChangeSynchronizerAnalysisStep> changeSynchronizer,
		@Nullable Instant earliestExecutionTimestamp
	) throws TriggerCompilationException {
		SchedulingReason reason = SchedulingReason.of("Scheduled via %s from %s",
			IPostTriggerAction.ScheduleChangeSynchronizer.class.getSimpleName(),
			completedJob.getTriggerId());
		// Unlike scheduleChangePersister, assigned jobs are not counted when checking for an
		// existing job.
		boolean checkAssignedJobs = false;
		// A null timestamp becomes EPOCH, a start time already in the past, so the job may run at
		// once.
		schedule(changeSynchronizer, null, reason, checkAssignedJobs,
			Objects.requireNonNullElse(earliestExecutionTimestamp, EPOCH),
			null
		);
	}

	/**
	 * Schedules a new change persister, asserting that the completed job is a pre-announcing trigger or a change
	 * persister.
	 *
	 * @param schedulingCommit The scheduling commit that the {@link ChangePersisterAnalysisStep} shall persist
	 * @param requiredRevision The compatible revision that is required to execute the {@link
	 *     ChangePersisterAnalysisStep}
	 */
	private void scheduleChangePersister(
		ScheduledJob completedJob,
		TriggerId<? extends ChangePersisterAnalysisStep> changePersister,
		ParentedCommitDescriptor schedulingCommit,
		String requiredRevision
	) throws TriggerCompilationException {
		String actionClassName = IPostTriggerAction.ScheduleChangePersisterWith.class.getSimpleName();
		// Allowed callers are pre-announcing triggers or change persisters; any other trigger
		// fails the assertion before anything is scheduled.
		boolean isAllowedTrigger =
			JobQueue.isPreAnnouncingTrigger(schedulingHelper.getTriggerCache(), completedJob)
				|| schedulingHelper.getTriggerCache()
				.getTrigger(completedJob)
				.isChangePersister();
		CCSMAssert.isTrue(isAllowedTrigger,
			"Only pre-announcing triggers or change persisters may use %s.".formatted(actionClassName)
		);
		// Assigned jobs count as existing here (true), and EPOCH as earliest start means no delay.
		schedule(changePersister, ISchedulingCommit.parented(schedulingCommit),
			SchedulingReason.of("Scheduled via %s from %s", actionClassName, completedJob.getTriggerId()),
			true,
			EPOCH,
			requiredRevision
		);
	}

	private void scheduleChangeRetrievers(JobExecutionResult executionResult) {
		for (AnalysisTrigger analysisTrigger : schedulingHelper.getTriggerCache()
			.getChangeRetrieverTriggers()) {
			// Every change retriever trigger in the cache gets a job without scheduling commit; no
			// existence check is made here, unlike in scheduleChangeRetriever.
			schedulingHelper.scheduleJob(JobDescriptor.forProject(projectId)
				.withTrigger(analysisTrigger)
				.withSchedulingReason("Requested by " + executionResult.getScheduledJob().getTriggerId())
				.build());
		}
	}

	private void markTriggerExhausted(TriggerId<?> triggerId) {
		periodicJobSupport.markTriggerAsExhausted(triggerId);
	}

	private void performRequestedRollback(
		JobDescriptor job,
		RollbackRequest rollbackRequest
	) throws StorageException {
		LOGGER.warn("Performing rollback on request of trigger {} in project {}: {}",
			job.getTriggerId(),
			projectId,
			rollbackRequest
		);
		// The rollback is handed to the scheduling helper together with the requesting job rather
		// than carried out here.
		schedulingHelper.scheduleRollback(rollbackRequest, job);
	}

	private void waitForRevisionDiscovery(
		TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever,
		Set<String> revisions
	) throws StorageException {
		// Records that the change retriever must run again once the revisions become known;
		// announceRevisionsDetected later collects and schedules it.
		openDeferredArtifactsIndex(indexLayer, projectId).registerDeferredScans(changeRetriever,
			revisions);
		LOGGER.debug(
			"Registered change retriever '{}' to be rescheduled when content updater completes for revisions: {}",
			changeRetriever,
			revisions
		);
	}

	private void schedule(
		TriggerId<? extends AnalysisStepBase> triggerId,
		@Nullable ISchedulingCommit schedulingCommit,
		SchedulingReason schedulingReason,
		boolean checkAssignedJobs,
		Instant earliestStartTime,
		String requiredRevision
	) throws TriggerCompilationException {
		// The cast fails with ClassCastException for a trigger that is not an AnalysisTrigger.
		AnalysisTrigger analysisTrigger =
			(AnalysisTrigger) schedulingHelper.getTriggerCache().getTrigger(triggerId, projectId);
		// A job is created only when none exists for this trigger and commit; checkAssignedJobs
		// decides whether assigned jobs count as well.
		if (!schedulingHelper.existsJob(triggerId, ISchedulingCommit.getCommit(schedulingCommit),
			checkAssignedJobs)) {
			JobDescriptor newJob =
				JobDescriptor.forProject(projectId).withTrigger(analysisTrigger)
					.withSchedulingReason(schedulingReason.reason()).withCommit(schedulingCommit)
					.withRequiredRevision(requiredRevision)
					.build();
			schedulingHelper.scheduleJob(newJob, earliestStartTime);
		}
	}

	private void announceContentAvailable(
		JobExecutionResult executionResult,
		String revision
	) throws StorageException, TriggerCompilationException {
		LOGGER.debug("Content updater completed for revision '{}'", revision);

		// The revision is first announced as detected, which schedules waiting change retrievers;
		// then content is registered against the job's scheduling commit, which must be non-null
		// or a NullPointerException naming the job is thrown.
		announceRevisionsDetected(executionResult, Set.of(revision));

		openDeferredArtifactsIndex(indexLayer, projectId).registerContentAvailable(revision,
			Objects.requireNonNull(executionResult.getScheduledJob().getSchedulingCommitDescriptor(),
				() -> "No scheduling commit for: %s".formatted(
					executionResult.getScheduledJob())
			)
		);
	}

	private void announceContentSkipped(
		JobExecutionResult executionResult,
		Map<String, CommitDescriptor> revisions
	) throws StorageException, TriggerCompilationException {
		// Every skipped revision counts as detected; the whole revision-to-commit map is then
		// registered as available content.
		Set<String> revisionsDetected = revisions.keySet();
		announceRevisionsDetected(executionResult, revisionsDetected);

		openDeferredArtifactsIndex(indexLayer, projectId).registerContentAvailable(revisions);
	}

	private void scheduleExternalDataTriggers() {
		for (AnalysisTrigger externalDataTrigger :
			schedulingHelper.getTriggerCache().getExternalDataTriggers()) {
			// The cache's list is filtered again by the trigger's own flag before use.
			if (!externalDataTrigger.isExternalDataTrigger()) {
				continue;
			}

			// An existing commit-less job for this trigger means no second one is added.
			if (schedulingHelper.getJobQueue().existsJobForCommit(externalDataTrigger.getId(), null)) {
				continue;
			}

			schedulingHelper.scheduleJob(JobDescriptor.forProject(projectId)
				.withTrigger(externalDataTrigger)
				.withSchedulingReason("Scheduled as external data trigger")
				.build());
		}
	}

	private void schedulePostBuildCompletenessTriggers() {
		for (AnalysisTrigger analysisTrigger : schedulingHelper.getTriggerCache().getPostBuildCompletenessTriggers()) {
			// Same flag filter and duplicate check as in scheduleExternalDataTriggers.
			if (!analysisTrigger.isPostBuildCompletenessTrigger()) {
				continue;
			}

			if (schedulingHelper.getJobQueue().existsJobForCommit(analysisTrigger.getId(), null)) {
				continue;
			}

			schedulingHelper.scheduleJob(JobDescriptor.forProject(projectId)
				.withTrigger(analysisTrigger)
				.withSchedulingReason("Scheduled as post build completeness trigger")
				.build());
		}
	}

	private void scheduleChangeRetriever(
		ScheduledJob completedJob,
		TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever
	) throws TriggerCompilationException {
		// At most one commit-less job per change retriever is scheduled from here.
		if (schedulingHelper.existsJobWithoutSchedulingCommit(changeRetriever)) {
			return;
		}

		AnalysisTrigger trigger =
			(AnalysisTrigger) schedulingHelper.getTriggerCache().getTrigger(changeRetriever, projectId);

		// These jobs are neither rollback relevant nor cancelable.
		schedulingHelper.scheduleJob(JobDescriptor.forProject(projectId)
			.withTrigger(trigger)
			.withSchedulingReason("Analysis step '" + completedJob
				+ "' requested repository change retriever reschedule.")
			.withRollbackRelevant(false)
			.withCancelable(false)
			.build());
	}

	private void applyRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedReschedule) {
		schedulingHelper.signalRateLimiting(remoteResource, earliestAllowedReschedule);
	}

	private void applyRateLimitingToTriggerResource(
		ScheduledJob job,
		ITrigger trigger,
		Instant earliestAllowedAccess
	) {
		// Without an AnalysisTrigger carrying a remote resource there is nothing to limit, so only
		// a warning is logged.
		if (!(trigger instanceof AnalysisTrigger) || ((AnalysisTrigger) trigger).getRemoteResource() == null) {
			LOGGER.warn("Job {} requested rate limiting, but no remote resource is configured for its trigger.", job);
			return;
		}

		applyRateLimiting(((AnalysisTrigger) trigger).getRemoteResource(), earliestAllowedAccess);
	}

	/**
	 * Schedule all post revision triggers that are dependent on the state of the given commit.
	 */
	private void schedulePostRevisionTriggers(
		CommitDescriptor commit,
		ScheduledJob completedJob,
		Consumer<Throwable> errorHandler
	) throws StorageException {
		// Pre-commit branches never get post revision triggers.
		if (PreCommitUtils.isPreCommitBranch(commit)) {
			return;
		}

		BranchAnalysisStateIndex index =
			indexLayer.openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class, projectId);
		AnalysisState analysisState = index.getAnalysisState(commit.getBranchName());
		// A missing analysis state is reported through errorHandler instead of being thrown, so
		// the remaining completion steps still run.
		if (analysisState == null) {
			errorHandler.accept(new AssertionError(
				"Skipping scheduling of post revision triggers due to missing analysis state for " + completedJob
					+ ".\nindex.getAnalysisState(" + commit.getBranchName()
					+ ") returned null, based on the commit " + commit));
			return;
		}
		TriggerIndex triggerIndex =
			indexLayer.openNonHistorizedProjectIndex(TriggerIndex.class, projectId);

		// Which triggers run depends on the branch's current analysis state, as listed in the
		// TriggerIndex.
		for (Class<? extends PrivilegedTriggerBase> triggerClass :
			triggerIndex.getPostRevisionAnalysisTriggers(analysisState.getState())) {

			TriggerId<? extends PrivilegedTriggerBase> triggerId =
				TriggerId.ofPrivilegedTrigger(triggerClass);

			// A trigger is skipped when existsJob reports a job for this commit, assigned jobs
			// included.
			if (!schedulingHelper.existsJob(triggerId, commit, true)) {
				schedulingHelper.scheduleJob(JobDescriptor.forProject(projectId)
					.withTrigger(triggerId)
					.withSchedulingReason("Post revision trigger for commit " + commit)
					.withCommit(ISchedulingCommit.plain(commit))
					.build());
			}
		}
	}

	private void discardScheduledJobs(Map<String, Long> timestampForBranch) throws StorageException {
		// An empty map resets the periodic execution counts; the loop below then does nothing, but
		// the queue discard calls still run with the empty map.
		if (timestampForBranch.isEmpty()) {
			periodicJobSupport.resetExecutionCounts();
		}

		for (Entry<String, Long> entry : timestampForBranch.entrySet()) {
			// Progress is discarded per branch and timestamp before the queue drops its jobs.
			schedulingHelper.getProgress().discardFutureProgress(entry.getKey(), entry.getValue());
		}

		UnusedIds unusedIds = schedulingHelper.getJobQueue().discardScheduledJobs(timestampForBranch);
		schedulingHelper.getJobQueue().discardStoreWritePreAnnouncements(timestampForBranch);

		// IDs freed by the discarded jobs join the instance sets and are returned with the next
		// CompletionData.
		unusedDeltaIds.addAll(unusedIds.deltaIds());
		unusedVirtualStoreIds.addAll(unusedIds.virtualStoreIds());
	}

	public static void removeUnusedIds(
		DeltaIndex deltaIndex,
		VirtualStoreIndex virtualStoreIndex,
		UnusedIds unusedIds
	) throws StorageException {
		// Each index is called only when its set is non-empty, e.g. no delta IDs and two virtual
		// store IDs touch only the VirtualStoreIndex.
		if (!unusedIds.deltaIds().isEmpty()) {
			LOGGER.debug("Removing unused deltas: {}", unusedIds.deltaIds());
			deltaIndex.removeDeltas(unusedIds.deltaIds());
		}

		if (!unusedIds.virtualStoreIds().isEmpty()) {
			LOGGER.debug("Removing unused virtual stores: {}", unusedIds.virtualStoreIds());
			virtualStoreIndex.discardVirtualStores(unusedIds.virtualStoreIds());
		}
	}

	/**
	 * Removes pre-announcements whose backing commit no longer exists anywhere (neither in the {@link
	 * CommitDescriptorIndex} nor in the {@link CommitTreeIndex}). Anything referenced by the {@link CommitTreeIndex}
	 * stays.
	 */
	private void pruneUnreachablePreAnnouncements() throws StorageException {
		JobQueue jobQueue = schedulingHelper.getJobQueue();
		Set<CommitDescriptor> preAnnouncedCommits = jobQueue.getAllPreAnnouncedCommits();
		// With nothing pre-announced no index needs to be opened.
		if (preAnnouncedCommits.isEmpty()) {
			return;
		}

		Set<CommitDescriptor> orphanedPreAnnouncements =
			findPreAnnouncementsWithoutBackingNode(indexLayer, projectId, preAnnouncedCommits);
		if (orphanedPreAnnouncements.isEmpty()) {
			return;
		}

		// The logged count is taken from what the queue reports as removed.
		List<CommitDescriptor> pruned = jobQueue.removePreAnnouncements(orphanedPreAnnouncements);
		LOGGER.warn("Pruned {} orphaned pre-announcement(s) with no backing commit node: {}", pruned.size(),
			pruned);
	}

	/**
	 * Returns the pre-announced commits that are neither known to the {@link CommitDescriptorIndex} nor referenced by
	 * any {@link CommitTreeIndex}.
	 */
	static Set<CommitDescriptor> findPreAnnouncementsWithoutBackingNode(
		IndexLayer indexLayer,
		InternalProjectId projectId,
		Set<CommitDescriptor> preAnnouncedCommits
	) throws StorageException {
		// All commit trees are listed once and reused for every candidate commit.
		CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(indexLayer, projectId);
		PairList<String, ICommitTree> commitTrees =
			CommitTreeIndex.listCommitTrees(indexLayer.openProjectStorageSystem(projectId));
		// A commit is returned only when both checks fail: no entry in the CommitDescriptorIndex
		// and no node in any tree; e.g. a commit present in just one commit tree is not returned.
		return new HashSet<>(CollectionUtils.filterWithException(preAnnouncedCommits,
			commit -> commitDescriptorIndex.getCommit(commit) == null
				&& !hasCommitTreeNode(commitTrees, commit)));
	}

	private static boolean hasCommitTreeNode(
		PairList<String, ICommitTree> commitTrees,
		CommitDescriptor commit
	) {
		// Each tree is searched by the commit's branch and timestamp, matched against the tree's
		// adjusted timestamps.
		return commitTrees.getSecondList()
			.stream()
			.anyMatch(commitTree -> commitTree.getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(),
				commit.getTimestamp()) != null);
	}

	private void completeReanalysis() throws StorageException, TriggerCompilationException {
		// The timestamp is written on the live index first, then the project is rebuilt in a
		// transaction, the helper's project state is invalidated, and finally listeners are told.
		updateAnalysisTimestamp();
		recreateProject();
		schedulingHelper.invalidateProject();
		notifyReanalysisListeners();
	}

	private void notifyReanalysisListeners() throws StorageException {
		// Listeners are loaded through the service loader on each call; an exception from one
		// stops the remaining ones.
		for (IProjectReanalysisListener listener : MelnevoServiceLoader.loadAll(
			IProjectReanalysisListener.class).toList()) {
			listener.onReanalysisCompleted(projectId, indexLayer);
		}
	}

	private void recreateProject() throws StorageException, TriggerCompilationException {

		// The configuration is read from the current storage before the project is removed.
		ProjectConfiguration projectConfiguration =
			ProjectConfigurationUtils.getProjectConfigurationWithoutEmbeddedProfile(
				indexLayer.openProjectStorageSystem(projectId));

		// We create and initialize the project within a transaction, so we can roll back any changes when
		// project initialization fails.
		TransactionHandler transactionHandler =
			new TransactionHandler(indexLayer.getStorageCacheProvider(),
				InMemoryStore::new);
		// The transactional index layer gets its own message broker and cache provider, separate
		// from those of the live index layer.
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		StorageCacheProvider cacheProvider =
			StorageCacheRegistry.createCacheProvider(messageBroker);
		IndexLayer transactionalIndexLayer =
			new IndexLayer(
				transactionHandler.decorate(indexLayer.getRawStorageSystemProvider()),
				cacheProvider,
				messageBroker
			);

		try {
			ProjectIndex projectIndex = transactionalIndexLayer.openProjectIndex();

			// Removal and re-creation happen inside the same transaction and are committed
			// together.
			projectIndex.removeProject(projectId);

			new ProjectCreator(transactionalIndexLayer,
				EInitializationReason.PROJECT_REANALYSIS).createProject(
				projectConfiguration, false, false, false);

			transactionHandler.commit();
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error re-creating project: {}", projectConfiguration.getName(), e);
			// On a configuration error the removal is rolled back as well, so the previous project
			// stays in place.
			transactionHandler.rollback();
		}
	}

	private void updateAnalysisTimestamp() throws StorageException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
		// Read-modify-write of the project info with the current time in milliseconds, done on the
		// live index layer outside the transaction.
		projectInfo.setAnalysisTimestamp(millisNow());
		projectIndex.setProject(projectInfo);
	}
}
