package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.ConcurrentSchedulingLimit;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Finds the best job from the job queue that may be assigned, given the currently assigned jobs.
 */
@SuppressWarnings("SwitchStatementWithoutDefaultBranch")
public class BestAssignableJobFinder {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Limit how many commits are checked for each branch */
	private static final int PER_BRANCH_COMMIT_LIMIT = Integer.getInteger(
			"com.melnevo.scheduler.per-branch-commit-limit", 10);

	/** Limit how many commits are checked for all branches */
	private static final int OVERALL_COMMIT_LIMIT = Integer.getInteger("com.melnevo.scheduler.overall-commit-limit",
			100);

	private final PredecessorCommitFinder predecessorCommitFinder;

	@VisibleForTesting
	protected static final String PENDING_WRITE_CONFLICT_ERROR_MESSAGE = "Not schedulable due to pending writes";

	@VisibleForTesting
	protected static String MAINTENANCE_CONFLICT_ERROR_MESSAGE = "Not schedulable due to maintenance concurrency conflict";

	private final AssignedJobs assignedJobs;
	private final SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs;
	private final JobQueue jobQueue;
	private final TriggerCache triggerCache;
	private final RateLimitingSupport rateLimitingSupport;

	private final SetMap<CommitDescriptor, String> currentlyWrittenStores = new SetMap<>();

	private final SetMap<CommitDescriptor, String> currentlyWrittenIsolatedStores = new SetMap<>();

	private final Map<@Nullable CommitDescriptor, Set<String>> transitiveWriteSetByCommitCache = new HashMap<>();
	private final Map<@Nullable CommitDescriptor, Set<String>> transitiveWriteBlockingReadSetByCommitCache = new HashMap<>();

	private final Set<String> usedCrossCommitWriteBlockingStores = new HashSet<>();

	private Consumer<String> traceWriter;

	public BestAssignableJobFinder(AssignedJobs assignedJobs, JobQueue jobQueue, TriggerCache triggerCache,
								   @Nullable CommitDescriptorIndex commitDescriptorIndex,
								   EJobSelectionMode selectionMode,
								   SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs)
			throws TriggerCompilationException, StorageException {
		this.assignedJobs = assignedJobs;
		this.overallAssignedJobs = overallAssignedJobs;
		this.jobQueue = switch (selectionMode) {
			case PRIVILEGED_ONLY -> filterToPrivileged(jobQueue);
			case ALL_JOBS -> jobQueue;
		};
		// The loop iterates the unfiltered queue, so in PRIVILEGED_ONLY mode non-privileged jobs
		// without a trigger are also removed from the underlying queue; with a null trigger cache
		// nothing is removed.
		for (ScheduledJob job : jobQueue.getAllJobs()) {
			if (triggerCache != null && triggerCache.findTrigger(job.getJob()).isEmpty()) {
				LOGGER.error("Had to remove job because it was not found in the trigger cache: {}", job);
				jobQueue.removeJob(job);
			}
		}
		// Assigned after the cleanup loop, which reads the constructor parameter directly; every
		// later lookup through this field may assume each queued job has a trigger.
		this.triggerCache = triggerCache;
		this.rateLimitingSupport = jobQueue.getRateLimitingSupport();
		this.predecessorCommitFinder = new PredecessorCommitFinder(jobQueue, assignedJobs, commitDescriptorIndex);
		// Must run last, since it needs the trigger cache and the assigned jobs; the sets it fills
		// stay fixed for the lifetime of this finder, so a finder should be used for one
		// scheduling decision only.
		fillCurrentlyWrittenStores();
	}

	/**
	 * Sets a writer that records internal actions taken while finding the best assignable job, for debugging purposes.
	 */
	public void setTraceWriter(Consumer<String> traceWriter) {
		this.traceWriter = traceWriter;
	}

	private static JobQueue filterToPrivileged(JobQueue jobQueue) throws StorageException {
		List<ScheduledJob> contained = CollectionUtils.filter(jobQueue.getAllJobs(),
				job -> job.getJob().getTriggerType() == ETriggerType.PRIVILEGED);
		return jobQueue.createFilteredView(contained);
	}

	private void fillCurrentlyWrittenStores() throws TriggerCompilationException {
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			ITrigger trigger = triggerCache.getTrigger(job);
			// Stores written by every assigned job, grouped by scheduling commit; a job with no
			// scheduling commit is grouped under the null key.
			currentlyWrittenStores.addAll(job.getSchedulingCommit(), trigger.getWriteStores());

			// Only non-parallel writers make their stores exclusive for other jobs on the same
			// commit; parallel writers are tracked just in the general set above.
			if (trigger.getConcurrency() != ETriggerConcurrency.PARALLEL) {
				currentlyWrittenIsolatedStores.addAll(job.getSchedulingCommit(), trigger.getWriteStores());
			}

			// Cross-commit blocking stores are collected without any commit key, so they block
			// matching jobs on every commit.
			usedCrossCommitWriteBlockingStores.addAll(trigger.getCrossCommitBlockingWriteStores());
		}
	}

	private Set<String> getTransitiveWriteSetByCommit(@Nullable CommitDescriptor commit)
			throws TriggerCompilationException {
		return getStoreSetCached(commit, transitiveWriteSetByCommitCache, ITrigger::getTransitiveWriteStores);
	}

	private Set<String> getTransitiveWriteBlockingReadSetByCommit(@Nullable CommitDescriptor commit)
			throws TriggerCompilationException {
		return getStoreSetCached(commit, transitiveWriteBlockingReadSetByCommitCache,
				ITrigger::getTransitiveWriteBlockingReadStores);
	}

	/**
	 * Get the set of store names that is affected by scheduled + assigned jobs for the given scheduling commit.
	 *
	 * @param commit          The {@link CommitDescriptor} the trigger should be scheduled for.
	 * @param cache           Is used to store the locally calculated stores for the given commit descriptor and it's corresponding scheduled + assigned jobs.
	 * @param triggerResolver Retrieve transitive read or transitive write stores from {@link ITrigger}.
	 */
	private Set<String> getStoreSetCached(CommitDescriptor commit, Map<@Nullable CommitDescriptor,
			Set<String>> cache, Function<ITrigger, Set<String>> triggerResolver)
			throws TriggerCompilationException {

		// Use caching to speed up the lookup
		Set<String> result = cache.get(commit);
		if (result != null) {
			return result;
		}

		// The result unions the stores of both queued and assigned jobs on the commit, so a queued
		// job also blocks its successors before it starts.
		result = new HashSet<>();
		for (ScheduledJob job : jobQueue.getJobsForCommit(commit)) {
			result.addAll(triggerResolver.apply(triggerCache.getTrigger(job)));
		}
		for (ScheduledJob job : assignedJobs.getJobsForCommit(commit)) {
			result.addAll(triggerResolver.apply(triggerCache.getTrigger(job)));
		}
		cache.put(commit, result);
		return result;
	}

	private boolean isBlockedByIsolatedStores(ScheduledJob job, ITrigger trigger) {
		if (hasWriteOverlap(currentlyWrittenIsolatedStores, job, trigger)) {
			writeTrace(() -> "Is blocked by isolated stores: %s".formatted(
					getWriteOverlap(currentlyWrittenIsolatedStores, job, trigger)));
			return true;
		}
		return false;
	}

	private boolean isBlockedByOutputIsolatedPendingWrites(ScheduledJob job, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.OUTPUT_ISOLATED) {
			return false;
		}

		if (hasWriteOverlap(currentlyWrittenStores, job, trigger)) {
			writeTrace(() -> "Is blocked by output isolated stores: %s".formatted(
					getWriteOverlap(currentlyWrittenStores, job, trigger)));
			return true;
		}
		return false;
	}

	/**
	 * Check if the job is blocked by currently writing triggers on the same commit, that write into its input stores.
	 */
	private boolean isBlockedByPendingWritesOnSameCommit(ITrigger trigger, @Nullable ISchedulingCommit commit)
			throws TriggerCompilationException {

		Set<String> writeSet = getTransitiveWriteSetByCommit(ISchedulingCommit.getCommit(commit));
		if (CollectionUtils.containsAnyBut(writeSet, trigger.getReadStores(), trigger.getWriteStores())) {
			writeTrace(() -> {
				Set<String> overlap = new HashSet<>(writeSet);
				overlap.removeAll(trigger.getWriteStores());
				overlap.retainAll(trigger.getReadStores());
				return "Is blocked by pending writes on same commit into input stores: %s".formatted(overlap);
			});
			return true;
		}
		return false;
	}

	private boolean isBlockedByCrossCommitWrites(ITrigger trigger) {
		if (CollectionUtils.containsAny(usedCrossCommitWriteBlockingStores, trigger.getCrossCommitBlockingWriteStores())) {
			writeTrace(() -> "Is blocked by cross-commit blocking stores: %s".formatted(
					CollectionUtils.intersectionSet(usedCrossCommitWriteBlockingStores,
							trigger.getCrossCommitBlockingWriteStores())));
			return true;
		}
		return false;
	}

	private boolean isBlockedByMaxConcurrentExecutions(ScheduledJob job, ITrigger trigger) throws StorageException {
		// jobs without scheduling commit can be executed always
		if (job.getSchedulingCommit() == null) {
			return false;
		}
		// A missing limit maps to -1 and disables the check; a limit of 0 blocks every job of the
		// trigger because the count is always at least 0.
		int limit = trigger.getConcurrentSchedulingLimit().map(ConcurrentSchedulingLimit::getLimit).orElse(-1);
		if (limit < 0) {
			return false;
		}

		// Building the name with an empty prefix yields the suffix shared by all prefixed variants
		// of this trigger, so endsWith below also counts variants such as the pre-commit one
		// against the same limit.
		String prefixedTriggerName =
				TriggerBuilder.buildTriggerName("", TriggerBuilder.getSimpleTriggerName(trigger.getAnalysisStepClass()));

		Predicate<String> isSameTrigger = triggerName -> triggerName.equals(job.getTriggerName()) ||
				// match precommit variant if not explicitly isPrecommit
				triggerName.endsWith(prefixedTriggerName);

		// Counts across the overall assigned jobs rather than the local ones, so the limit holds
		// across all schedulers feeding that supplier; the supplier is queried on every check.
		int alreadyAssignedJobCount = (int) overallAssignedJobs.get()
				.stream()
				.map(JobDescriptor::getTriggerName)
				.filter(isSameTrigger)
				.count();

		// Example: with limit 2 and two matching assigned jobs the count 2 reaches the limit and
		// the job is blocked.
		return alreadyAssignedJobCount >= limit;
	}

	/** Wraps a job's scheduling commit, keeping its parents if it has them; null for none. */
	private static @Nullable ISchedulingCommit toSchedulingCommit(@Nullable CommitDescriptor commit) {
		return switch (commit) {
			case null -> null;
			case ParentedCommitDescriptor parentedCommit -> ISchedulingCommit.parented(parentedCommit);
			default -> ISchedulingCommit.plain(commit);
		};
	}

	private boolean isBlockedByRateLimiting(ScheduledJob job) throws TriggerCompilationException {
		RateLimitableResource remoteResource = triggerCache.findTrigger(job.getJob())
				.filter(AnalysisTrigger.class::isInstance).map(trigger -> ((AnalysisTrigger) trigger).getRemoteResource())
				.orElse(null);
		if (remoteResource == null) {
			return false;
		}

		return rateLimitingSupport.isRateLimited(remoteResource);
	}

	private static boolean hasWriteOverlap(SetMap<CommitDescriptor, String> writtenStoresByCommit, ScheduledJob job,
										   ITrigger trigger) {
		// A null commit descriptor looks up the entry for jobs without a scheduling commit.
		Set<String> writtenStores = writtenStoresByCommit.getCollection(job.getSchedulingCommit());
		if (writtenStores == null || writtenStores.isEmpty()) {
			return false;
		}

		return CollectionUtils.containsAny(writtenStores, trigger.getWriteStores());
	}

	private static Set<String> getWriteOverlap(SetMap<CommitDescriptor, String> writtenStoresByCommit, ScheduledJob job,
											   ITrigger trigger) {
		Set<String> writtenStores = writtenStoresByCommit.getCollection(job.getSchedulingCommit());
		if (writtenStores == null || writtenStores.isEmpty()) {
			return Collections.emptySet();
		}

		return CollectionUtils.intersectionSet(writtenStores, trigger.getWriteStores());
	}

	/**
	 * Find the best assignable {@link ScheduledJob}.
	 * <p>
	 * If any assigned job is fully isolated, no other job can be assigned.
	 * <p>
	 * If a rollback job is assigned for a non-precommit branch, no other job can be assigned.
	 * <p>
	 * If fully isolated jobs are pending, only these are considered.
	 * <p>
	 * Jobs without scheduling commit are preferred over jobs with a scheduling commit.
	 * <p>
	 * If a job depends on {@link RollbackRequest#ROLLBACK_REQUESTED_COMMIT}, this commit is preferred over the ordered
	 * commits.
	 * <p>
	 * Normal assignable jobs must run on the {@link JobQueue#getOrderedCommits()} and are limited to
	 * {@link #PER_BRANCH_COMMIT_LIMIT} commits per branch and a total of {@link #OVERALL_COMMIT_LIMIT} are checked.
	 * <p>
	 * A {@link ScheduledJob} can only be found when no other {@link AssignedJobs} is blocking it. This is done via the
	 * respective canBeScheduled method.
	 *
	 * @see #canBeScheduled(ScheduledJob)
	 */
	public ScheduledJob findBestAssignableJob() throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Try to find best assignable job");

		writeTrace(() -> "Job queue:\n%s\n".formatted(jobQueue));
		writeTrace(() -> "Assigned jobs:\n%s\n".formatted(assignedJobs));

		// Checked first because a running fully isolated job excludes every other job, including
		// rollbacks.
		if (isFullyIsolatedJobRunning()) {
			writeTrace("No job, as fully isolated job is running");
			return LOGGER.traceExit("Found no job", null);
		}

		// If precommit rollback jobs exist, only execute these
		List<ScheduledJob> precommitRollbackJobs = listPrecommitRollbackJobs();
		if (!precommitRollbackJobs.isEmpty()) {
			writeTrace("Early exit, as pre-commit rollback was found");
			return LOGGER.traceExit("Found job: {}", pickEarliest(precommitRollbackJobs));
		}

		// If fully isolated jobs exist, only execute these.
		List<ScheduledJob> allFullyIsolatedJobs = listFullyIsolatedJobs();
		if (!allFullyIsolatedJobs.isEmpty()) {

			// With nothing assigned, the earliest fully isolated job is returned directly without
			// blocking checks.
			if (assignedJobs.isEmpty()) {
				writeTrace("Early exit, as fully isolated jobs are pending and no jobs are assigned");
				return LOGGER.traceExit("Found job: {}", pickEarliest(allFullyIsolatedJobs));
			}
			// Other jobs are assigned, so only fully isolated pre-commit jobs may be picked
			writeTrace("Early exit, as fully isolated pre-commit jobs are pending");
			// This may return null even if non-pre-commit fully isolated jobs are pending; those
			// then wait until the assigned jobs drain, and no normal job is chosen meanwhile.
			return LOGGER.traceExit("Found job: {}", findFullyIsolatedPreCommitJob());
		}

		// Evaluated after the fully isolated and pre-commit rollback paths, so those can still be
		// picked while a non-pre-commit rollback runs.
		if (isRollbackRunningForNonPreCommitBranch()) {
			writeTrace("Early exit, as rollback is running for non-precommit branch is running");
			LOGGER.traceExit("Found no job");
			return null;
		}

		// Jobs without scheduling commit are preferred
		if (jobQueue.existsJobForCommit(null)) {
			writeTrace("Jobs without scheduling commit are pending and are preferred. No other jobs are considered.");
			IJobFinderResult result = findBestAssignableJob(null);
			switch (result) {
				case IJobFinderResult.Success(var job) -> {
					return LOGGER.traceExit("Found job: {}", job);
				}
				case IJobFinderResult.NoJobAvailable rejectionReasons -> {
					// If these jobs are only waiting for their timestamp or rate limit, we fall through to normal job
					// assignments, so they don't block others
					if (rejectionReasons.allWaitingForReschedule()) {
						// Leaves the switch and continues with rollback and normal commits; any
						// other rejection keeps the commit-less jobs exclusive and returns null.
						break;
					}
					LOGGER.traceExit("Found no job");
					return null;
				}
			}
		}

		if (jobQueue.existsJobForCommit(RollbackRequest.ROLLBACK_REQUESTED_COMMIT)) {
			// Jobs that have rollback commits as dependencies first
			writeTrace(
					"Jobs for ROLLBACK_REQUESTED_COMMIT are pending and are preferred. No other jobs are considered.");
			// Unlike the commit-less case, a rejection here never falls through, so pending
			// rollback-requested jobs hold back all normal jobs.
			IJobFinderResult result = findBestAssignableJob(RollbackRequest.ROLLBACK_REQUESTED_COMMIT);
			return LOGGER.traceExit("Found job: {}", switch (result) {
				case IJobFinderResult.Success(var job) -> job;
				case IJobFinderResult.NoJobAvailable ignored -> null;
			});
		}

		return LOGGER.traceExit("Found job: {}", findBestNormalAssignableJob());
	}

	private ScheduledJob findFullyIsolatedPreCommitJob() throws TriggerCompilationException {
		List<CommitDescriptor> preCommitCommits =
				CollectionUtils.filter(jobQueue.getAllNonNullSchedulingCommits(), PreCommitUtils::isPreCommitBranch);
		for (CommitDescriptor commit : preCommitCommits) {
			for (ScheduledJob job : jobQueue.getJobsForCommit(commit)) {
				if (triggerCache.getTrigger(job).getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
					return job;
				}
			}
		}
		return null;
	}

	private static ScheduledJob pickEarliest(List<ScheduledJob> jobs) {
		// Null commits sort first, so jobs without scheduling commit win; ties keep no defined
		// order beyond what Collections.min returns.
		return Collections.min(jobs,
				Comparator.comparing(ScheduledJob::getSchedulingCommit,
						Comparator.nullsFirst(Comparator.naturalOrder())));
	}

	private List<ScheduledJob> listPrecommitRollbackJobs() {
		return queuedRollbackJobs().filter(job -> PreCommitUtils.isPrecommitJob(job.getJob()))
				.collect(Collectors.toList());
	}

	private List<ScheduledJob> listFullyIsolatedJobs() throws TriggerCompilationException {
		List<ScheduledJob> result = new ArrayList<>();
		// Only one job per trigger is inspected for its concurrency, then all queued jobs of a
		// matching trigger are taken, since concurrency is a property of the trigger.
		for (ScheduledJob job : jobQueue.getOneJobForEachTrigger()) {
			if (triggerCache.getTrigger(job).getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				result.addAll(jobQueue.getJobsForTrigger(job.getTriggerName()));
			}
		}
		return result;
	}

	private boolean isRollbackRunningForNonPreCommitBranch() {
		return runningRollbackJobs().anyMatch(scheduledJob -> !PreCommitUtils.isPrecommitJob(scheduledJob.getJob()));
	}

	private boolean isRollbackRunningOrQueuedForAnyPreCommitBranch() {
		return queuedAndRunningRollbackJobs().anyMatch(scheduledJob -> PreCommitUtils.isPrecommitJob(scheduledJob.getJob()));
	}

	private Stream<ScheduledJob> runningRollbackJobs() {
		// Rollback jobs are recognised by the trigger class name being used as the trigger name.
		return assignedJobs.getJobsForTrigger(RollbackTrigger.class.getName()).stream();
	}

	private Stream<ScheduledJob> queuedAndRunningRollbackJobs() {
		Stream<ScheduledJob> queued = queuedRollbackJobs();
		return Stream.concat(runningRollbackJobs(), queued);
	}

	private Stream<ScheduledJob> queuedRollbackJobs() {
		return jobQueue.getJobsForTrigger(RollbackTrigger.class.getName()).stream();
	}

	private ScheduledJob findBestNormalAssignableJob() throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Try to find best normal assignable job");

		int count = 0;
		CounterSet<String> commitsPerBranch = new CounterSet<>();
		Set<String> blockedByRollbackBranches = new HashSet<>();

		for (CommitDescriptor commit : jobQueue.getOrderedCommits()) {
			writeTrace("Considering scheduling commit {}", commit);
			// The per-branch counter is incremented before the check, so the eleventh commit of a
			// branch with the default limit of 10 is skipped; a null commit is skipped here
			// because commit-less jobs are handled earlier.
			if (commit == null || commitsPerBranch.inc(commit.getBranchName()) > PER_BRANCH_COMMIT_LIMIT
					|| blockedByRollbackBranches.contains(commit.getBranchName())) {
				writeTrace("Done with branch, as too many commits are pending or rollbacks are pending");
				continue;
			}

			IJobFinderResult result = findBestAssignableJob(commit);
			if (result instanceof IJobFinderResult.Success(var job)) {
				return LOGGER.traceExit("Found job: {}", job);
			}

			// Once a commit with a queued rollback yields no job, all later commits on that branch
			// are skipped so nothing runs past the rollback point.
			if (isRollbackInQueueForCommit(commit)) {
				writeTrace("Marking branch as blocked by rollback: {}", commit.getBranchName());
				blockedByRollbackBranches.add(commit.getBranchName());
				continue;
			}

			// Only commits that were actually evaluated and not marked by a rollback count; with
			// the default of 100, evaluation stops after the 101st such commit.
			if (++count > OVERALL_COMMIT_LIMIT) {
				break;
			}
		}

		// Diagnostics only; the sum check recomputes job lists, so it is skipped unless tracing is
		// active.
		if ((traceWriter != null || LOGGER.isTraceEnabled()) && !jobQueue.isEmpty()) {
			writeTrace("Unable to find normal job to assign.\n" + "Job Queue size: {}\n" + "Ordered commits size: {}\n",
					jobQueue.size(), jobQueue.getOrderedCommits().size());

			if (jobQueue.getOrderedCommits().stream().map(jobQueue::getJobsForCommit).mapToInt(Collection::size).sum() != jobQueue.size()) {
				writeTrace("Inconsistent job queue!\n" + "JobQueue: {}\n" + "Ordered commits: {}\n",
						jobQueue.getAllJobs(), jobQueue.getOrderedCommits());
			}
		}

		LOGGER.traceExit("Found no normal job");
		return null;
	}

	private boolean isRollbackInQueueForCommit(CommitDescriptor commit) {
		return CollectionUtils.anyMatch(jobQueue.getJobsForCommit(commit),
				job -> RollbackTrigger.class.getName().equals(job.getTriggerName()));
	}

	/**
	 * Checks whether a job of a fully isolating priority {@link ITrigger} is assigned. If so, no other job may run.
	 */
	private boolean isFullyIsolatedJobRunning() throws TriggerCompilationException {
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			if (triggerCache.getTrigger(job).getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				// fully isolated trigger is running, no other job may be assigned
				return true;
			}
		}

		return false;
	}

	/**
	 * Find the best assignable {@link ScheduledJob} on a specific {@link CommitDescriptor}.
	 * <p>
	 * Only the jobs with the best execution order index are considered, in order of descending priority.
	 *
	 * @see #canBeScheduled(ScheduledJob)
	 */
	private IJobFinderResult findBestAssignableJob(CommitDescriptor commit)
			throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Try to find best assignable job for commit: {}", commit);
		Collection<ScheduledJob> assignableJobs = jobQueue.getJobsForCommit(commit);

		// Jobs may not have a higher executionOrderIndex than the minimum of the assigned jobs on this commit
		int maxExecutionOrder = Integer.MAX_VALUE;
		for (ScheduledJob job : assignedJobs.getJobsForCommit(commit)) {
			maxExecutionOrder = Math.min(maxExecutionOrder, triggerCache.getTrigger(job).getExecutionOrderIndex());
		}
		writeTrace("Only considering jobs with execution order {}", maxExecutionOrder);

		// Insertion order is kept so rejections appear in evaluation order; the first schedulable
		// job ends the loop, leaving later jobs unevaluated.
		Map<ScheduledJob, ESchedulingEvaluationResult> rejections = new LinkedHashMap<>();
		for (ScheduledJob job : getBestExecutionOrderJobs(assignableJobs, maxExecutionOrder)) {
			writeTrace("Considering job {}", job);
			ESchedulingEvaluationResult schedulingEvaluationResult = canBeScheduled(job);
			if (schedulingEvaluationResult.canBeScheduled()) {
				return LOGGER.traceExit("Found job {}", new IJobFinderResult.Success(job));
			}
			rejections.put(job, schedulingEvaluationResult);
		}
		LOGGER.traceExit("Found no job");
		return new IJobFinderResult.NoJobAvailable(rejections);
	}

	/**
	 * @return The jobs of the <tt>jobs</tt> input set that have the best executionOrderIndex. But the executionOrderIndex
	 * must not be above the specified limit <tt>maxExecutionOrder</tt>. The jobs are sorted with descending priorities.
	 */
	private Collection<ScheduledJob> getBestExecutionOrderJobs(Collection<ScheduledJob> jobs, int maxExecutionOrder)
			throws TriggerCompilationException {
		// The best possible index
		int bestExecutionOrderIndex = maxExecutionOrder;

		PairList<ScheduledJob, Integer> jobCandidates = new PairList<>();
		for (ScheduledJob job : jobs) {
			ITrigger trigger = triggerCache.getTrigger(job);

			int executionOrderIndex = trigger.getExecutionOrderIndex();
			// Keeps only the jobs with the lowest index seen so far; a lower index discards
			// earlier candidates. Jobs above maxExecutionOrder never enter since the start value
			// is that limit.
			if (executionOrderIndex < bestExecutionOrderIndex) {
				bestExecutionOrderIndex = executionOrderIndex;
				jobCandidates.clear();
			}

			if (executionOrderIndex == bestExecutionOrderIndex) {
				jobCandidates.add(job, trigger.getPriority());
			}
		}

		// Sort jobs with same executionOrderIndex by descending priority
		CollectionUtils.sortBySecond(jobCandidates, Comparator.<Integer>reverseOrder());
		return jobCandidates.getFirstList();
	}

	/**
	 * 1. Check {@link ESchedulingEvaluationResult#BLOCKED_BY_EARLIEST_SCHEDULE_TIMESTAMP}
	 * <p>
	 * 2. Check {@link ESchedulingEvaluationResult#BLOCKED_BY_RATE_LIMITING}
	 * <p>
	 * 3. Check {@link ESchedulingEvaluationResult#BLOCKED_BY_ROLLBACK}
	 * <p>
	 * 4. Check {@link ESchedulingEvaluationResult#BLOCKED_BY_ISOLATION}
	 * <p>
	 * 5. Check {@link ESchedulingEvaluationResult#BLOCKED_BY_MAINTENANCE_CONCURRENCY}
	 * <p>
	 * 6. Check {@link ESchedulingEvaluationResult#BLOCKED_BY_PRECOMMIT_ROLLBACK}
	 * <p>
	 * 7. Check {@link ESchedulingEvaluationResult#BLOCKED_BY_CROSS_COMMIT_WRITES}
	 * <p>
	 * 8. Check {@link ESchedulingEvaluationResult#BLOCKED_BY_SCHEDULING_COMMIT}
	 * <p>
	 * Note that evaluations with the {@link ESchedulingEvaluationResult} for isolated stores and output isolation are
	 * skipped if the job has no scheduling commit.
	 */
	private ESchedulingEvaluationResult canBeScheduled(ScheduledJob job)
			throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Trying to schedule job {}", job);

		// The timestamp and rate-limit checks come first so that a rejection reports them;
		// allWaitingForReschedule relies on these two reasons to let commit-less jobs stop
		// blocking others.
		if (job.getEarliestScheduleTimestamp() > DateTimeUtils.millisNow()) {
			writeTrace("Execution blocked by trigger until {}", job.getEarliestScheduleTimestamp());
			return ESchedulingEvaluationResult.BLOCKED_BY_EARLIEST_SCHEDULE_TIMESTAMP;
		}

		if (isBlockedByRateLimiting(job)) {
			writeTrace("Not schedulable due to rate limiting");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_RATE_LIMITING);
		}

		ITrigger trigger = triggerCache.getTrigger(job);
		if (isInRollbackConflict(job, trigger)) {
			writeTrace("Not schedulable due to rollback conflict");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_ROLLBACK);
		}

		if (isInIsolationConflict(job, trigger)) {
			writeTrace("Not schedulable due to isolation conflict");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_ISOLATION);
		}

		if (isInMaintenanceConcurrencyConflict(job, trigger)) {
			writeTrace(MAINTENANCE_CONFLICT_ERROR_MESSAGE);
			return LOGGER.traceExit("Can be scheduled: {}",
					ESchedulingEvaluationResult.BLOCKED_BY_MAINTENANCE_CONCURRENCY);
		}

		if (isBlockedByPrecommitRollbackJob(job)) {
			writeTrace("Not schedulable due to pending precommit rollback");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_PRECOMMIT_ROLLBACK);
		}

		if (isBlockedByCrossCommitWrites(trigger)) {
			writeTrace("Not schedulable due to cross-commit write blocks");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_CROSS_COMMIT_WRITES);
		}

		// Reached only after the cheaper trigger-level checks; it may query predecessor commits
		// from storage.
		if (isSchedulingCommitBlocked(job)) {
			// Blocked by assigned jobs in the merge window of a parent commit or by a pre-announcement
			writeTrace("Not schedulable due to scheduling commit block");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_SCHEDULING_COMMIT);
		}

		if (isBlockedByMaxConcurrentExecutions(job, trigger)) {
			writeTrace("Not schedulable due to maximum concurrent executions");
			// This return skips the trace exit logging that the other results use.
			return ESchedulingEvaluationResult.BLOCKED_BY_MAX_CONCURRENT_EXECUTIONS;
		}

		ISchedulingCommit schedulingCommit = toSchedulingCommit(job.getSchedulingCommit());
		// Jobs without scheduling commit skip the two store-isolation checks but still run the
		// pending-write checks with a null commit.
		boolean isRegularJob = schedulingCommit != null;
		if (isRegularJob && isBlockedByIsolatedStores(job, trigger)) {
			writeTrace("Not schedulable due to currently written isolated stores");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_ISOLATED_STORES);
		}
		if (isRegularJob && isBlockedByOutputIsolatedPendingWrites(job, trigger)) {
			writeTrace("Not schedulable due to output isolation (and other pending writes)");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_PENDING_WRITES);
		}
		if (isBlockedByPendingWritesOnSameCommit(trigger, schedulingCommit)) {
			writeTrace("Not schedulable as inputs are still potentially written to");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_PENDING_WRITES);
		}
		if (isBlockedByPendingWrites(trigger, schedulingCommit)) {
			writeTrace(PENDING_WRITE_CONFLICT_ERROR_MESSAGE);
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_PENDING_WRITES);
		}
		if (isRegularJob && isBlockedByStoreWritePreAnnouncement(schedulingCommit.commit(), trigger)) {
			writeTrace("Not schedulable due to store write pre-announcement");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_PENDING_WRITES);
		}

		if (isBlockedByPendingTransitiveReads(trigger, schedulingCommit)) {
			writeTrace("Not schedulable due to pending transitive reads");
			return LOGGER.traceExit("Can be scheduled: {}",
					ESchedulingEvaluationResult.BLOCKED_BY_PENDING_TRANSITIVE_READS);
		}
		return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.CAN_BE_SCHEDULED);
	}

	/**
	 * Checks whether a privileged job writes a store to which a write at or before its commit is pre-announced on its
	 * branch ({@link JobQueue#addStoreWritePreAnnouncement}).
	 */
	private boolean isBlockedByStoreWritePreAnnouncement(CommitDescriptor commit, ITrigger trigger) {
		if (!(trigger instanceof PrivilegedTrigger)) {
			return false;
		}
		for (String store : trigger.getWriteStores()) {
			OptionalLong preAnnouncedTimestamp = jobQueue.getStoreWritePreAnnouncement(commit.getBranchName(), store);
			if (preAnnouncedTimestamp.isPresent() && preAnnouncedTimestamp.getAsLong() <= commit.getTimestamp()) {
				writeTrace(() -> "Is blocked by store write pre-announcement for store '" + store + "' at "
						+ preAnnouncedTimestamp.getAsLong() + " (commit " + commit + ")");
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether a maintenance job conflicts with an assigned job of the same trigger or, for parallel maintenance
	 * jobs, with an assigned parallel privileged job with the same parameter.
	 */
	private boolean isInMaintenanceConcurrencyConflict(ScheduledJob job, ITrigger trigger) {
		boolean blocked = false;
		switch (trigger.getConcurrency()) {
			// A plain maintenance trigger never runs twice at once, regardless of parameter.
			case MAINTENANCE -> blocked = assignedJobs.existsJobForTrigger(job.getTriggerName());
			case MAINTENANCE_PARALLEL -> {
				List<ITrigger> parallelPrivilegedTriggers = triggerCache.getParallelPrivilegedTriggers();
				blocked = isParallelJobWithSchedulingConflict(job, assignedJobs, parallelPrivilegedTriggers);
			}
		}
		return blocked;
	}

	/**
	 * @return Whether an assigned job of one of the parallel privileged triggers has the same parameter as the job.
	 */
	private static boolean isParallelJobWithSchedulingConflict(ScheduledJob maintenanceJob, AssignedJobs assignedJobs,
															   List<ITrigger> parallelPrivilegedTriggers) {
		Set<ScheduledJob> assignedParallelJobs = parallelPrivilegedTriggers.stream()
				.map(privilegedTrigger -> assignedJobs.getJobsForTrigger(privilegedTrigger.getAnalysisStepClass()
						.getName()))
				.flatMap(Collection::stream)
				.collect(Collectors.toUnmodifiableSet());
		String currentJobParameter = maintenanceJob.getJob().getParameter();
		for (ScheduledJob assignedJob : assignedParallelJobs) {
			String parameter = assignedJob.getJob().getParameter();
			// A null parameter on the assigned job never conflicts, even when the maintenance
			// job's parameter is also null.
			if (parameter != null && parameter.equals(currentJobParameter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether a job with scheduling commit is blocked by assigned jobs in the merge window of a parent commit or
	 * by a pre-announcement.
	 */
	private boolean isSchedulingCommitBlocked(ScheduledJob job) throws TriggerCompilationException, StorageException {
		ISchedulingCommit schedulingCommit = toSchedulingCommit(job.getSchedulingCommit());
		if (schedulingCommit == null) {
			return false;
		}
		return isBlockedByAssignedParentCandidates(schedulingCommit) || isBlockedByPreAnnouncement(job);
	}

	private boolean isBlockedByAssignedParentCandidates(ISchedulingCommit schedulingCommit) throws StorageException {
		EntryMessage entryMessage =
				LOGGER.traceEntry("isBlockedByAssignedParentCandidates(schedulingCommit={})", schedulingCommit);
		for (CommitDescriptor parentCommit : predecessorCommitFinder.getParentedCommit(schedulingCommit)
				.getParentCommits()) {
			for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
				CommitDescriptor assignedCommit = assignedJob.getSchedulingCommit();
				if (assignedCommit != null) {
					// Blocks when an assigned job on the same branch lies in [parent timestamp,
					// own timestamp) and its distance from the parent is inside the merge window.
					// Example: parent at 100, own at 200, assigned at 150 gives offset 50.
					if (assignedCommit.isOnSameBranchAs(schedulingCommit.commit()) &&
							assignedCommit.getTimestamp() >= parentCommit.getTimestamp() &&
							assignedCommit.getTimestamp() < schedulingCommit.commit().getTimestamp()) {
						long offset = assignedCommit.getTimestamp() - parentCommit.getTimestamp();
						if (CommitDescriptorMerger.isInMergeWindow(offset)) {
							writeTrace(
									() -> "Blocked by schedulingCommit %s in merge window for parent %s".formatted(
											assignedCommit,
											parentCommit));
							return LOGGER.traceExit(entryMessage, true);
						}
					}
				}
			}
		}
		return LOGGER.traceExit(entryMessage, false);
	}

	/**
	 * @see #isBlockingRollbackRunningForSamePreCommitBranch(ScheduledJob)
	 */
	private boolean isBlockedByPrecommitRollbackJob(ScheduledJob job) {
		// The pre-commit change retriever waits for any pre-commit rollback, queued or running;
		// other jobs only wait for running rollbacks on their own branch.
		if (PreCommitUtils.isPrecommitChangeRetriever(job.getTriggerName())) {
			return isRollbackRunningOrQueuedForAnyPreCommitBranch();
		} else {
			return isBlockingRollbackRunningForSamePreCommitBranch(job);
		}
	}

	/**
	 * Checks whether the given job is on a pre-commit branch on which a rollback job for an older commit is running.
	 */
	private boolean isBlockingRollbackRunningForSamePreCommitBranch(ScheduledJob job) {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		if (schedulingCommit != null && PreCommitUtils.isPreCommitBranch(schedulingCommit.getBranchName())) {
			return runningRollbackJobs().anyMatch(rollbackJob -> {
				CommitDescriptor rollbackCommit = rollbackJob.getSchedulingCommit();
				if (rollbackCommit == null) {
					LOGGER.error("Encountered unexpected rollback job with no rollback commit: {}", rollbackJob);
					return false;
				} else if (!PreCommitUtils.isPreCommitBranch(rollbackCommit)) {
					LOGGER.error("Encountered rollback job for non-precommit branch at unexpected scheduler phase: {}",
							rollbackJob);
					return false;
				}
				if (!schedulingCommit.isOnSameBranchAs(rollbackCommit)) {
					return false;
				}
				// Only commits newer than the rollback commit are blocked; the rollback commit
				// itself and older ones may proceed.
				return schedulingCommit.getTimestamp() > rollbackCommit.getTimestamp();
			});
		}
		return false;
	}

	/**
	 * Checks whether the job's scheduling commit, or a parent commit on another branch within the merge window, is
	 * blocked by a pre-announcement.
	 */
	private boolean isBlockedByPreAnnouncement(ScheduledJob job) throws TriggerCompilationException, StorageException {
		EntryMessage entryMessage = LOGGER.traceEntry("isBlockedByPreAnnouncement(job={})", job);

		// Callers reach this only via isSchedulingCommitBlocked, which has already rejected a null
		// scheduling commit.
		CommitDescriptor commit = Objects.requireNonNull(job.getSchedulingCommit());
		OptionalLong optionalFirstPreAnnouncedTimestamp = jobQueue.getFirstBlockingPreAnnouncement(commit);
		if (optionalFirstPreAnnouncedTimestamp.isPresent() &&
				isBlockedByPreAnnouncement(job, commit, optionalFirstPreAnnouncedTimestamp.getAsLong())) {
			long timestamp = optionalFirstPreAnnouncedTimestamp.getAsLong();
			writeTrace(() -> "Blocked by pre-announcement %d".formatted(timestamp));
			return LOGGER.traceExit(entryMessage, true);
		}

		for (CommitDescriptor parentCommit : predecessorCommitFinder.getParentedCommit(toSchedulingCommit(job.getSchedulingCommit()))
				.getParentCommitsOnOtherBranches()) {
			optionalFirstPreAnnouncedTimestamp = jobQueue.getFirstBlockingPreAnnouncement(parentCommit);

			// Skip parents without blocking pre-announcement
			if (optionalFirstPreAnnouncedTimestamp.isEmpty()) {
				continue;
			}
			long firstPreAnnouncedTimestamp = optionalFirstPreAnnouncedTimestamp.getAsLong();
			// A parent whose own pre-announcement already blocks this job is skipped here and left
			// to the merge-window check of that parent's branch.
			if (isBlockedByPreAnnouncement(job, parentCommit, firstPreAnnouncedTimestamp)) {
				continue;
			}

			long timestampOffset = firstPreAnnouncedTimestamp - parentCommit.getTimestamp();
			// The pre-announcement blocks through a parent only if it precedes this commit and
			// lies within the merge window from the parent's timestamp.
			if (firstPreAnnouncedTimestamp < commit.getTimestamp() &&
					CommitDescriptorMerger.isInMergeWindow(timestampOffset)) {
				writeTrace(() -> "Blocked by pre-announcement %d in merge window for parent %s".formatted(
						firstPreAnnouncedTimestamp, parentCommit));
				return LOGGER.traceExit(entryMessage, true);
			}
		}

		return LOGGER.traceExit(entryMessage, false);
	}

	private boolean isBlockedByPreAnnouncement(ScheduledJob job, CommitDescriptor commit,
											   long firstPreAnnouncedTimestamp) throws TriggerCompilationException {
		long timestamp = commit.getTimestamp();
		if (RollbackTrigger.class.getName().equals(job.getTriggerName())) {
			// rollback jobs may still run on the pre-announced timestamp itself
			return timestamp > firstPreAnnouncedTimestamp;
		} else if (JobQueue.isPreAnnouncingTrigger(triggerCache, job)) {
			// A job that caused the pre-announcement may still run on the pre-announced timestamp itself
			if (jobQueue.isPreAnnouncementCausedByJob(job, commit.getBranchName(), firstPreAnnouncedTimestamp)) {
				return timestamp > firstPreAnnouncedTimestamp;
			}
			// Other jobs are blocked at the pre-announced timestamp itself and after it.
			return timestamp >= firstPreAnnouncedTimestamp;
		}
		return timestamp >= firstPreAnnouncedTimestamp;
	}



	/**
	 * Checks whether a rollback-isolated job conflicts with assigned jobs. Rollbacks on pre-commit branches are only
	 * blocked by a pre-commit change retriever or assigned jobs on the same branches, other rollbacks require that no
	 * job is assigned.
	 *
	 * @see ETriggerConcurrency#ROLLBACK_ISOLATED
	 */
	private boolean isInRollbackConflict(ScheduledJob job, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.ROLLBACK_ISOLATED) {
			return false;
		}

		Set<String> preCommitCommits = getPreCommitRollbackCommits(job);
		// Pre-commit rollbacks only need their own branches and the change retriever to be idle;
		// the result being true means blocked, despite the method name.
		if (!preCommitCommits.isEmpty()) {
			return mayRollbackPreCommitBranch(preCommitCommits);
		}

		// If no pre-commit rollback commits are defined, launch only if no job is assigned

		boolean blocked = !assignedJobs.isEmpty();
		if (blocked) {
			writeTrace("Is blocked by non-empty assigned jobs");
		}
		return blocked;
	}

	private static Set<String> getPreCommitRollbackCommits(ScheduledJob scheduledJob) {
		var schedulingCommit = scheduledJob.getSchedulingCommit();
		if (schedulingCommit == null) {
			return Collections.emptySet();
		}

		Collection<CommitDescriptor> rollbackCommits;
		// Extract rollback commits from parameter
		if (RollbackRequest.ROLLBACK_REQUESTED_COMMIT.equals(schedulingCommit)) {
			try {
				rollbackCommits = scheduledJob.getJob().getParameterObject(RollbackRequest.class).rollbackCommits();
			} catch (JsonSerializationException e) {
				// A malformed parameter aborts the whole search instead of only rejecting this
				// job.
				throw new IllegalStateException(
						"Rollback trigger scheduled with an incorrect parameter. Should be %s".formatted(
								RollbackRequest.class.getSimpleName()), e);
			}
		} else {
			rollbackCommits = List.of(schedulingCommit);
		}

		// Returns branch names, not commits, so any assigned job on those branches blocks the
		// rollback.
		return rollbackCommits.stream()
				.filter(PreCommitUtils::isPreCommitBranch)
				.map(CommitDescriptor::getBranchName)
				.collect(Collectors.toSet());
	}

	private boolean mayRollbackPreCommitBranch(Set<String> rollbackPreCommitCommits) {
		return CollectionUtils.anyMatch(assignedJobs.getAllJobs(), assigned -> {
			if (PreCommitUtils.isPrecommitChangeRetriever(assigned.getTriggerName())) {
				writeTrace(() -> "Is blocked by pre-commit change retriever");
				return true;
			}

			CommitDescriptor assignedSchedulingCommit = assigned.getSchedulingCommit();
			if (assignedSchedulingCommit == null) {
				return false;
			}

			boolean blocked = rollbackPreCommitCommits.contains(assignedSchedulingCommit.getBranchName());
			if (blocked) {
				writeTrace(() -> "Is blocked by assigned pre-commit job on same branch: " + assigned);
			}
			return blocked;
		});
	}

	/**
	 * If jobs on a potential predecessor commit write to stores that the trigger reads or writes, the job cannot be
	 * assigned.
	 */
	private boolean isBlockedByPendingWrites(ITrigger trigger, @Nullable ISchedulingCommit commit)
			throws StorageException, TriggerCompilationException {

		for (CommitDescriptor previousCommit : getPotentialPredecessorCommits(commit)) {
			Set<String> previousWrittenStores = getTransitiveWriteSetByCommit(previousCommit);

			// Blocked if previous commits write to our (non-virtual) write stores, our read-only-previous stores or
			// our read stores.
			boolean isBlocked =
					CollectionUtils.containsAnyBut(previousWrittenStores, trigger.getWriteStores(), trigger.getWriteVirtualStores()) ||
					CollectionUtils.containsAny(previousWrittenStores, trigger.getReadOnlyPreviousStores()) ||
					CollectionUtils.containsAny(previousWrittenStores, trigger.getReadStores());

			if (isBlocked) {
				writeTrace(() -> {
					Set<String> writeOverlap = new HashSet<>(previousWrittenStores);
					writeOverlap.retainAll(trigger.getWriteStores());
					writeOverlap.removeAll(trigger.getWriteVirtualStores());

					Set<String> readOverlap = new HashSet<>(previousWrittenStores);
					readOverlap.retainAll(trigger.getReadOnlyPreviousStores());

					return "Is blocked by pending writes in previous commit %s.\nWrite overlap: %s\nRead overlap: %s".formatted(
							previousCommit, writeOverlap, readOverlap);
				});
				return true;
			}
		}

		return false;
	}

	private boolean isBlockedByPendingTransitiveReads(ITrigger trigger, @Nullable ISchedulingCommit commit)
			throws StorageException, TriggerCompilationException {
		for (CommitDescriptor previousCommit : getPotentialPredecessorCommits(commit)) {

			Set<String> previousWriteBlockingReadStores = getTransitiveWriteBlockingReadSetByCommit(previousCommit);
			// If the currently running previous jobs transitively read from a store
			// we write into, the write cannot be executed yet. This is required
			// because the write would modify the sampled state of the previous
			// commit and thus modify the state that is currently being used
			if (CollectionUtils.containsAnyBut(previousWriteBlockingReadStores, trigger.getWriteStores(),
					trigger.getWriteVirtualStores())) {

				writeTrace(() -> {
					Set<String> writeOverlap = new HashSet<>(previousWriteBlockingReadStores);
					writeOverlap.retainAll(trigger.getWriteStores());
					writeOverlap.removeAll(trigger.getWriteVirtualStores());

					return "Is blocked by pending transitive reads in previous commit %s.\nOverlap: %s".formatted(previousCommit,
							writeOverlap);
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether an {@link ETriggerConcurrency#ISOLATED} job conflicts with the assigned jobs.
	 */
	private boolean isInIsolationConflict(ScheduledJob isolatedJob, ITrigger trigger) throws TriggerCompilationException {
		if (trigger.getConcurrency() != ETriggerConcurrency.ISOLATED) {
			return false;
		}

		// isolated privileged jobs without scheduling commit require that no job is assigned
		if (isolatedJob.getSchedulingCommit() == null && isolatedJob.getJob().getTriggerType() == ETriggerType.PRIVILEGED) {
			boolean blocked = !assignedJobs.isEmpty();
			if (blocked) {
				writeTrace("Is blocked by non-empty assigned jobs");
			}
			return blocked;
		}

		for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
			if (triggerCache.getTrigger(assignedJob)
					.getConcurrency() == ETriggerConcurrency.ISOLATED) {
				writeTrace(() -> "Is blocked by another currently running isolated trigger: %s".formatted(
						assignedJob));
				return true;
			}
		}

		return false;
	}

	/**
	 * Result of checking whether a job can be scheduled, so that the caller can differentiate between rejections that
	 * only wait for a reschedule and other rejections.
	 */
	private enum ESchedulingEvaluationResult {
		/**
		 * The job can be scheduled, this tells the caller to end the evaluation.
		 */
		CAN_BE_SCHEDULED,
		/**
		 * The job can be scheduled later.
		 * ({@link ScheduledJob#getEarliestScheduleTimestamp()} is in the future)
		 */
		BLOCKED_BY_EARLIEST_SCHEDULE_TIMESTAMP,
		/**
		 * The job can be scheduled later, as its remote resource is rate limited.
		 */
		BLOCKED_BY_RATE_LIMITING,
		/**
		 * A rollback-isolated job conflicts with the assigned jobs.
		 */
		BLOCKED_BY_ROLLBACK,
		/**
		 * Only a single isolated job may be scheduled.
		 */
		BLOCKED_BY_ISOLATION,
		/**
		 * A maintenance job conflicts with an assigned job of the same trigger or with the same parameter.
		 */
		BLOCKED_BY_MAINTENANCE_CONCURRENCY,
		/**
		 * A pre-commit rollback is pending or running.
		 */
		BLOCKED_BY_PRECOMMIT_ROLLBACK,
		/**
		 * A cross commit write in progress might block this job.
		 */
		BLOCKED_BY_CROSS_COMMIT_WRITES,
		/**
		 * The scheduling commit is blocked by an assigned job in the merge window of a parent commit or by a
		 * pre-announcement.
		 */
		BLOCKED_BY_SCHEDULING_COMMIT,
		/**
		 * Too many concurrent trigger executions are running for this trigger. See the {@link ConcurrentSchedulingLimit}.
		 */
		BLOCKED_BY_MAX_CONCURRENT_EXECUTIONS,
		/**
		 * This job writes to isolated stores that are currently being written to.
		 * This check does not apply to jobs that have no {@link ScheduledJob#getSchedulingCommit()}.
		 */
		BLOCKED_BY_ISOLATED_STORES,
		/**
		 * This job writes to stores that are also written to (and read from) by other jobs.
		 */
		BLOCKED_BY_PENDING_WRITES,
		/**
		 * This job writes to stores that jobs on previous commits still read.
		 */
		BLOCKED_BY_PENDING_TRANSITIVE_READS;

		public boolean canBeScheduled() {
			return this == CAN_BE_SCHEDULED;
		}
	}

	/**
	 * Result of a best job search.
	 */
	private sealed interface IJobFinderResult {

		/**
		 * The {@link ScheduledJob} that was selected next.
		 */
		record Success(ScheduledJob job) implements IJobFinderResult {
			public Success {
				CCSMAssert.isNotNull(job, "Job must not be null");
			}
		}

		/**
		 * Either no assignable jobs exist or they were all rejected.
		 */
		record NoJobAvailable(Map<ScheduledJob, ESchedulingEvaluationResult> rejections) implements IJobFinderResult {
			public NoJobAvailable {
				CCSMAssert.isNotNull(rejections, "Rejections must not be null");
			}

			public CounterSet<ESchedulingEvaluationResult> getRejectionCounts() {
				return new CounterSet<>(rejections.values());
			}

			/**
			 * Returns true if all jobs are waiting for their timeout or rate limiting to expire.
			 */
			public boolean allWaitingForReschedule() {
				CounterSet<ESchedulingEvaluationResult> rejectionCounts = getRejectionCounts();
				// True only if every rejection is a timestamp or rate-limit wait; an empty
				// rejection map gives 0 == 0 and so counts as waiting.
				return rejectionCounts.getValue(ESchedulingEvaluationResult.BLOCKED_BY_EARLIEST_SCHEDULE_TIMESTAMP)
						+ rejectionCounts.getValue(ESchedulingEvaluationResult.BLOCKED_BY_RATE_LIMITING)
						== rejectionCounts.getTotal();
			}
		}
	}

	private List<CommitDescriptor> getPotentialPredecessorCommits(@Nullable ISchedulingCommit commit) throws StorageException {
		return predecessorCommitFinder.getPotentialPredecessorCommits(commit);
	}

	/**
	 * Writes a text with <tt>{}</tt> placeholders and its arguments to the trace log.
	 */
	private void writeTrace(String text, Object... params) {
		if (traceWriter != null) {
			String result = text;
			for (Object param : params) {
				String replacementString = Matcher.quoteReplacement(String.valueOf(param));
				// replaceFirst treats the argument as a replacement pattern, so quoting keeps a
				// '$' or '\' in a value from being interpreted; each call replaces the next
				// leftover placeholder in order.
				result = result.replaceFirst("\\{}", replacementString);
			}
			traceWriter.accept(result);
		}
		// The logger receives the raw placeholders and formats them itself.
		LOGGER.trace(text, params);
	}

	/**
	 * Writes a plain text to the trace log.
	 */
	private void writeTrace(String text) {
		if (traceWriter != null) {
			traceWriter.accept(text);
		}
		LOGGER.trace(text);
	}

	/**
	 * Writes a text to the trace log. Avoids computing the text if not necessary.
	 */
	private void writeTrace(java.util.function.Supplier<String> textSupplier) {
		String text = null;
		if (traceWriter != null) {
			// The supplier runs at most once and only when a trace writer or trace logging needs
			// the text.
			text = textSupplier.get();
			traceWriter.accept(text);
		}
		if (LOGGER.isTraceEnabled()) {
			if (text == null) {
				text = textSupplier.get();
			}
			LOGGER.trace(text);
		}
	}
}
