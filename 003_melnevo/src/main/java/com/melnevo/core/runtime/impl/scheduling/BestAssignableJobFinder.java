package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.trigger.ConcurrentSchedulingLimit;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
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
 * Determines the best assignable job for the given worker lane
 */
public class BestAssignableJobFinder {

	@VisibleForTesting
	protected static final String PENDING_WRITE_CONFLICT_ERROR_MESSAGE = "Not schedulable due to pending writes";

	@VisibleForTesting
	protected static String MAINTENANCE_CONFLICT_ERROR_MESSAGE = "Not schedulable due to maintenance concurrency conflict";

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int PER_BRANCH_COMMIT_LIMIT = Integer.getInteger(
			"com.melnevo.scheduler.per-branch-commit-limit", 10);

	private static final int OVERALL_COMMIT_LIMIT = Integer.getInteger("com.melnevo.scheduler.overall-commit-limit",
			100);

	/** All jobs currently assigned to any worker. */
	private final AssignedJobs assignedJobs;

	/** All jobs currently assigned to any worker. */
	private final Set<ScheduledJob> currentlyAssignedJobs;

	/** All jobs currently assigned to any worker, used to check concurrent scheduling limits. */
	private final SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs;

	/** The worker lane used to filter the triggers calculated in {@link #findBestAssignableJobOrNull()} */
	private final EWorkerLane workerLane;
	private final Comparator<ITrigger> candidateComparator;

	/** The queue of pending jobs, filtered to privileged jobs depending on the job selection mode. */
	private final JobQueue jobQueue;

	/** Used to resolve the trigger of a job. */
	private final TriggerCache triggerCache;

	/** All rate limiting allocations. */
	private final RateLimitingSupport rateLimitingSupport;

	/**
	 * Contains all stores that are currently being written to, i.e. stores that are
	 * written by currently assigned jobs, grouped by scheduling commit.
	 */
	private final SetMap<CommitDescriptor, String> currentlyWrittenStores = new SetMap<>();

	/**
	 * Similar to {@link #currentlyWrittenStores} but only contains stores written
	 * by jobs where concurrency != {@link ETriggerConcurrency#PARALLEL}.
	 */
	private final SetMap<CommitDescriptor, String> currentlyWrittenIsolatedStores = new SetMap<>();

	/**
	 * A cache of all union write stores (incl. transitive ones) of all queued and
	 * assigned jobs for each commit.
	 */
	private final Map<@Nullable CommitDescriptor, Set<String>> transitiveWriteSetByCommitCache = new HashMap<>();

	/** All revisions for which content exists. */
	private final SupplierWithException<Set<String>, StorageException> revisionsWithContent;

	/** Called with debugging trace information. This can be used to print useful debugging messages. */
	private Consumer<String> traceWriter;

	/** Used to calculate the possible parents of a given commit. */
	private final PredecessorCommitFinder predecessorCommitFinder;

	/**
	 * Earliest point in time (in millis) at which a job that is currently waiting due to a time-based condition
	 * (schedule timestamp or rate limiting) may become schedulable. Recorded in {@link
	 * #canBeScheduled(ScheduledJob)} and reported via {@link #findBestAssignableJob()}.
	 */
	private long earliestTimeBasedUnblockMillis = Long.MAX_VALUE;

	/** Comparator for job candidates per worker lane. */
	private static final Map<EWorkerLane, Comparator<ITrigger>> CANDIDATE_COMPARATORS = buildCandidateComparators();

	/**
	 * The lane comparator is extended by priority, and then the whole chain is reversed. The
	 * candidate sort therefore puts the highest-ranking trigger first, because the first
	 * schedulable candidate is taken.
	 */
	private static Map<EWorkerLane, Comparator<ITrigger>> buildCandidateComparators() {
		EnumMap<EWorkerLane, Comparator<ITrigger>> comparators = new EnumMap<>(EWorkerLane.class);
		for (EWorkerLane lane : EWorkerLane.ALL) {
			comparators.put(lane, lane.getTriggerComparator()
					.thenComparingInt(ITrigger::getPriority)
					.reversed());
		}
		return Collections.unmodifiableMap(comparators);
	}

	public BestAssignableJobFinder(AssignedJobs assignedJobs, JobQueue jobQueue, TriggerCache triggerCache,
			@Nullable CommitDescriptorIndex commitDescriptorIndex, EJobSelectionMode selectionMode,
			SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs,
			EWorkerLane workerLane) throws TriggerCompilationException, StorageException {
		this.assignedJobs = assignedJobs;
		// Memoized so that every limit check in one search sees the same snapshot and the storage
		// is read at most once.
		this.overallAssignedJobs = SupplierWithException.memoize(overallAssignedJobs);
		this.workerLane = workerLane;
		this.candidateComparator = CANDIDATE_COMPARATORS.get(workerLane);

		JobQueue queue = switch (selectionMode) {
			case PRIVILEGED_ONLY -> filterToPrivileged(jobQueue);
			case ALL_JOBS -> jobQueue;
		};
		this.jobQueue = queue;
		this.triggerCache = triggerCache;
		// Rate limits come from the unfiltered queue passed in. A privileged-only view shares the
		// same allocations.
		this.rateLimitingSupport = jobQueue.getRateLimitingSupport();
		// Loaded at most once per finder, and only if some job has a required revision.
		this.revisionsWithContent = SupplierWithException.memoize(jobQueue.getDeferredArtifactsIndex()
				::getRevisionsWithContent);

		this.predecessorCommitFinder = new PredecessorCommitFinder(jobQueue, assignedJobs, commitDescriptorIndex);
		// Snapshot of assignments taken at construction. The finder is meant for a single search;
		// later assignments are not seen by it.
		this.currentlyAssignedJobs = Collections.unmodifiableSet(assignedJobs.getAllJobs());

		// Needs currentlyAssignedJobs and triggerCache set first.
		fillCurrentlyWrittenStores();
	}

	public void setTraceWriter(Consumer<String> traceWriter) {
		this.traceWriter = traceWriter;
	}

	/**
	 * Returns a filtered view of the queue containing only privileged jobs. Used when only privileged jobs are
	 * selected.
	 */
	private static JobQueue filterToPrivileged(JobQueue queue) throws StorageException {
		java.util.List<ScheduledJob> contained = CollectionUtils.filter(queue.getAllJobs(),
				job -> job.getJob().getTriggerId().getTriggerType() == ETriggerType.PRIVILEGED);
		return queue.createFilteredView(contained);
	}

	/**
	 * Initialize {@link #currentlyWrittenStores} and {@link #currentlyWrittenIsolatedStores} using the currently
	 * assigned jobs.
	 */
	private void fillCurrentlyWrittenStores() throws TriggerCompilationException {
		for (ScheduledJob job : currentlyAssignedJobs) {
			ITrigger trigger = triggerCache.getTrigger(job);
			currentlyWrittenStores.addAll(job.getSchedulingCommitDescriptor(), trigger.getWriteStores());
			if (trigger.getConcurrency() != ETriggerConcurrency.PARALLEL) {
				currentlyWrittenIsolatedStores.addAll(job.getSchedulingCommitDescriptor(),
						trigger.getWriteStores());
			}
		}
	}

	/**
	 * Returns all stores which queued or assigned jobs for the given commit could write to,
	 * taking into account transitive write stores.
	 */
	private Set<String> getTransitiveWriteSetByCommit(@Nullable CommitDescriptor commitDescriptor) throws TriggerCompilationException {
		return getStoreSetCached(commitDescriptor, transitiveWriteSetByCommitCache, ITrigger::getTransitiveWriteStores);
	}

	private Set<String> getStoreSetCached(CommitDescriptor commit, Map<@Nullable CommitDescriptor, Set<String>> cache,
			Function<ITrigger, Set<String>> resolver) throws TriggerCompilationException {
		// A cached empty set is still returned. Only a missing entry triggers computation. Entries
		// are never invalidated, which is valid only for the lifetime of one search.
		Set<String> result = cache.get(commit);
		if (result != null) {
			return result;
		}

		result = new HashSet<>();
		for (ScheduledJob job : jobQueue.getJobsForCommit(commit)) {
			result.addAll(resolver.apply(triggerCache.getTrigger(job)));
		}
		for (ScheduledJob job : assignedJobs.getJobsForCommit(commit)) {
			result.addAll(resolver.apply(triggerCache.getTrigger(job)));
		}
		cache.put(commit, result);
		return result;
	}

	/**
	 * Finds the best assignable job. If there is none, the result carries the earliest point in time at which a
	 * time-based block (see {@link #earliestTimeBasedUnblockMillis}) may end.
	 */
	public JobSearchResult findBestAssignableJob() throws TriggerCompilationException, StorageException {
		ScheduledJob bestJob = findBestAssignableJobOrNull();
		if (bestJob == null) {
			return JobSearchResult.nothingAssignable(earliestTimeBasedUnblockMillis);
		}
		return JobSearchResult.assignable(bestJob);
	}

	/**
	 * Determines best executable job. Returns the job to be executed, or null if none was found.
	 *
	 * Returns the first job to be schedulable (see
	 * {@link #canBeScheduled(ScheduledJob)}). That job is immediately executed by
	 * the caller, which means that we do not need stricter criteria to determine
	 * the best job to be executed.
	 */
	private @Nullable ScheduledJob findBestAssignableJobOrNull() throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Try to find best assignable job");
		writeTrace(() -> "Job queue:\n%s\n".formatted(jobQueue));
		writeTrace(() -> "Assigned jobs:\n%s\n".formatted(assignedJobs));

		// A running fully isolated job excludes everything, including pre-commit rollbacks. This
		// check must therefore come before every other early exit.
		if (isFullyIsolatedJobRunning()) {
			writeTrace("No job, as fully isolated job is running");
			return LOGGER.traceExit("Found no job", null);
		}

		// Pre-commit rollbacks take precedence over fully isolated jobs and everything else. Only
		// those not blocked by an assigned change retriever or same-branch job are eligible.
		List<ScheduledJob> precommitRollbackJobs = CollectionUtils.filter(listPrecommitRollbackJobs(),
				job -> !isPreCommitRollbackBlocked(job));
		if (!precommitRollbackJobs.isEmpty()) {
			writeTrace("Early exit, as pre-commit rollback was found");
			return LOGGER.traceExit("Found job: {}", pickEarliest(precommitRollbackJobs));
		}

		List<ScheduledJob> allFullyIsolatedJobs = listFullyIsolatedJobs();
		if (!allFullyIsolatedJobs.isEmpty()) {
			// A fully isolated job is only handed out when nothing is assigned. Otherwise only
			// pre-commit fully isolated jobs are tried. While any fully isolated job is pending,
			// no other job is returned, even if the result is null.
			if (assignedJobs.isEmpty()) {
				writeTrace("Early exit, as fully isolated jobs are pending and no jobs are assigned");
				return LOGGER.traceExit("Found job: {}", pickEarliest(allFullyIsolatedJobs));
			}

			writeTrace("Early exit, as fully isolated pre-commit jobs are pending");
			return LOGGER.traceExit("Found job: {}", findFullyIsolatedPreCommitJob());
		}

		// A running non-pre-commit rollback stops all further scheduling. Pre-commit rollbacks
		// only block jobs on their own branch, via
		// isBlockingRollbackRunningForSamePreCommitBranch.
		if (isRollbackRunningForNonPreCommitBranch()) {
			writeTrace("Early exit, as rollback is running for non-precommit branch is running");
			LOGGER.traceExit("Found no job");
			return null;
		}

		if (jobQueue.existsJobForCommit(RollbackRequest.ROLLBACK_REQUESTED_COMMIT)) {
			// Jobs for requested rollbacks are preferred over all other jobs
			writeTrace(
					"Jobs for ROLLBACK_REQUESTED_COMMIT are pending and are preferred. No other jobs are considered.");
			IJobFinderResult result = findBestAssignableJob(RollbackRequest.ROLLBACK_REQUESTED_COMMIT);
			return LOGGER.traceExit("Found job: {}", switch (result) {
				case IJobFinderResult.Success s -> s.job();
				case IJobFinderResult.NoJobAvailable ignored -> null;
			});
		} else if (jobQueue.existsJobForCommit(null)) {
			writeTrace("Jobs without scheduling commit are pending and are preferred. No other jobs are considered.");
			IJobFinderResult result = findBestAssignableJob(null);
			// When jobs without a scheduling commit are pending, normal jobs are only considered
			// if every such job is waiting on a time-based block (schedule timestamp or rate
			// limiting). Any other rejection reason, or an empty candidate map, returns null here.
			// An empty rejection map gives a total of zero, which equals the waiting count of
			// zero, so it counts as all waiting and the search falls through.
			switch (result) {
			case IJobFinderResult.Success s -> {
				return LOGGER.traceExit("Found job: {}", s.job());
			}
			case IJobFinderResult.NoJobAvailable rejectionReasons -> {
				if (!rejectionReasons.allWaitingForReschedule()) {
					LOGGER.traceExit("Found no job");
					return null;
				}
			}
			}
		}

		return LOGGER.traceExit("Found job: {}", findBestNormalAssignableJob());
	}

	private @Nullable ScheduledJob findFullyIsolatedPreCommitJob() throws TriggerCompilationException {
		List<ScheduledJob> assignableJobs = CollectionUtils.filter(listFullyIsolatedPreCommitJobs(),
				job -> !isPreCommitRollbackBlocked(job));
		if (assignableJobs.isEmpty()) {
			return null;
		}
		return pickEarliest(assignableJobs);
	}

	/**
	 * The job with the smallest scheduling commit wins, and a null commit sorts first. The list
	 * must be non-empty, because Collections.min throws on an empty collection.
	 */
	private static ScheduledJob pickEarliest(List<ScheduledJob> jobs) {
		return Collections.min(jobs, Comparator.comparing(ScheduledJob::getSchedulingCommitDescriptor,
				Comparator.nullsFirst(Comparator.naturalOrder())));
	}

	/** Jobs for rollback trigger for pre-commit branches. */
	private List<ScheduledJob> listPrecommitRollbackJobs() {
		return filterToPreCommitJobs(queuedRollbackJobs().toList());
	}

	/**
	 * Returns all jobs that are marked as fully isolated
	 */
	private List<ScheduledJob> listFullyIsolatedJobs() throws TriggerCompilationException {
		List<ScheduledJob> result = new ArrayList<>();
		// One job per trigger is enough to read the concurrency. All queued jobs of a matching
		// trigger are then collected.
		for (ScheduledJob job : jobQueue.getOneJobForEachTrigger()) {
			if (triggerCache.getTrigger(job)
					.getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				// Add all jobs for this trigger
				result.addAll(jobQueue.getJobsForTrigger(job.getTriggerId()));
			}
		}
		return result;
	}

	/**
	 * Returns all fully isolated jobs that are constrained to a pre-commit branch
	 */
	private List<ScheduledJob> listFullyIsolatedPreCommitJobs() throws TriggerCompilationException {
		return filterToPreCommitJobs(listFullyIsolatedJobs());
	}

	private static List<ScheduledJob> filterToPreCommitJobs(Collection<ScheduledJob> jobs) {
		return CollectionUtils.filter(jobs, job -> PreCommitUtils.isPrecommitJob(job.getJob()));
	}

	private boolean isRollbackRunningForNonPreCommitBranch() {
		return runningRollbackJobs()
				.anyMatch(scheduledJob -> !PreCommitUtils.isPrecommitJob(scheduledJob.getJob()));
	}

	private boolean isRollbackRunningOrQueuedForAnyPreCommitBranch() {
		return queuedAndRunningRollbackJobs()
				.anyMatch(scheduledJob -> PreCommitUtils.isPrecommitJob(scheduledJob.getJob()));
	}

	private Stream<ScheduledJob> runningRollbackJobs() {
		return assignedJobs.getJobsForTrigger(RollbackTrigger.TRIGGER_ID).stream();
	}

	private Stream<ScheduledJob> queuedAndRunningRollbackJobs() {
		Stream<ScheduledJob> queued = queuedRollbackJobs();
		return Stream.concat(runningRollbackJobs(), queued);
	}

	private Stream<ScheduledJob> queuedRollbackJobs() {
		return jobQueue.getJobsForTrigger(RollbackTrigger.TRIGGER_ID).stream();
	}

	/** Finds the best assignable normal job. This means a job that has a scheduling commit. */
	private ScheduledJob findBestNormalAssignableJob() throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Try to find best normal assignable job");
		int count = 0;
		CounterSet<String> commitsPerBranch = new CounterSet<>();
		Set<String> blockedByRollbackBranches = new HashSet<>();
		for (CommitDescriptor commit : jobQueue.getOrderedCommits()) {
			writeTrace("Considering scheduling commit {}", commit);
			// Commits are visited in queue order, so each branch contributes at most
			// PER_BRANCH_COMMIT_LIMIT commits. With the default of 10, the 11th commit of one
			// branch is skipped and later branches are still reached. The counter is incremented
			// before the rollback check, so skipped commits of a blocked branch still count toward
			// its limit.
			if (commit == null || commitsPerBranch.inc(commit.getBranchName()) > PER_BRANCH_COMMIT_LIMIT
					|| blockedByRollbackBranches.contains(commit.getBranchName())) {
				// We limit the number of commits we consider for each branch to allow other branches to still be
				// considered.
				// If a rollback is pending for a branch, we cannot schedule any more
				// jobs. Instead, we need to wait for the rollback to execute before
				// we can run a job for that branch.
				writeTrace("Done with branch, as too many commits are pending or rollbacks are pending");
				continue;
			}

			IJobFinderResult result = findBestAssignableJob(commit);
			if (result instanceof IJobFinderResult.Success s) {
				return LOGGER.traceExit("Found job: {}", s.job());
			}
			// Once a commit has a queued rollback, every later commit of the same branch in this
			// loop is skipped. Jobs on that branch must wait until the rollback has executed.
			if (isRollbackInQueueForCommit(commit)) {
				writeTrace("Marking branch as blocked by rollback: {}", commit.getBranchName());
				blockedByRollbackBranches.add(commit.getBranchName());
			} else if (++count > OVERALL_COMMIT_LIMIT) {
				break;
			}
		}

		// Diagnostic only. It reports when the per-commit job counts do not add up to the queue
		// size.
		if ((traceWriter != null || LOGGER.isTraceEnabled()) && !jobQueue.isEmpty()) {
			writeTrace("Unable to find normal job to assign.\nJob Queue size: {}\nOrdered commits size: {}\n",
					jobQueue.size(), jobQueue.getOrderedCommits().size());
			if (!(jobQueue.getOrderedCommits().stream()
					.map(jobQueue::getJobsForCommit)
					.mapToInt(Collection::size)
					.sum() == jobQueue.size())) {
				writeTrace("Inconsistent job queue!\nJobQueue: {}\nOrdered commits: {}\n",
						jobQueue.getAllJobs(), jobQueue.getOrderedCommits());
			}
		}

		LOGGER.traceExit("Found no normal job");
		return null;
	}

	/**
	 * Returns true if a rollback job is present for the corresponding commit.
	 */
	private boolean isRollbackInQueueForCommit(CommitDescriptor commit) {
		return CollectionUtils.anyMatch(jobQueue.getJobsForCommit(commit),
				job -> RollbackTrigger.TRIGGER_ID.equals(job.getTriggerId()));
	}

	/**
	 * Returns true if an already assigned job is fully isolated
	 */
	private boolean isFullyIsolatedJobRunning() throws TriggerCompilationException {
		for (ScheduledJob job : currentlyAssignedJobs) {
			if (triggerCache.getTrigger(job)
					.getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				return true;
			}
		}
		return false;
	}

	private IJobFinderResult findBestAssignableJob(CommitDescriptor commit)
			throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Try to find best assignable job for commit: {}", commit);
		/*
		 * Only jobs whose execution order does not exceed the smallest execution order
		 * of the jobs already assigned for this commit are considered.
		 */
		Collection<ScheduledJob> assignableJobs = jobQueue.getJobsForCommit(commit);
		// Integer.MAX_VALUE means no job of this commit is assigned, so there is no cap. Otherwise
		// the cap is the smallest execution order already running. For example, with assigned
		// orders 3 and 5 the cap is 3, so queued jobs with order 4 wait.
		int maxExecutionOrder = Integer.MAX_VALUE;
		for (ScheduledJob job : assignedJobs.getJobsForCommit(commit)) {
			maxExecutionOrder = Math.min(maxExecutionOrder,
					triggerCache.getTrigger(job)
							.getExecutionOrderIndex());
		}
		writeTrace("Only considering jobs with execution order {}", maxExecutionOrder);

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
	 * This method determines the jobs from the given collection with the best (i.e. smallest) execution order that
	 * does not exceed the given maximum.
	 * <p>
	 * This method does not execute the canBeScheduled-checks, it just provides the optimal job candidates. These can
	 * then be filtered in the respective calling methods.
	 */
	private Collection<ScheduledJob> getBestExecutionOrderJobs(Collection<ScheduledJob> jobs, int maxExecutionOrder)
			throws TriggerCompilationException {
		// Starting from the cap, any smaller index resets the candidate list. Only the single
		// lowest index found (at most the cap) survives. For orders {2, 1, 1, 4} with cap 3, the
		// two jobs with order 1 remain.
		int bestExecutionOrderIndex = maxExecutionOrder;

		PairList<ScheduledJob, ITrigger> jobCandidates = new PairList<>();

		// find jobs within correct execution order
		for (ScheduledJob job : jobs) {

			ITrigger trigger = triggerCache.getTrigger(job);
			int executionOrderIndex = trigger.getExecutionOrderIndex();
			if (executionOrderIndex < bestExecutionOrderIndex) {
				bestExecutionOrderIndex = executionOrderIndex;
				jobCandidates.clear();
			}

			if (executionOrderIndex == bestExecutionOrderIndex) {
				jobCandidates.add(job, trigger);
			}
		}
		if (jobCandidates.size() > 1) {
			// Sort the candidates by the lane's trigger comparator and the trigger priority
			// instead of relying on the input order from the queue.
			CollectionUtils.sortBySecond(jobCandidates, candidateComparator);
		}
		return jobCandidates.getFirstList();
	}

	/**
	 * The checks run in a fixed order and the first failing one decides the reported reason.
	 * Reordering them changes which reasons allWaitingForReschedule sees.
	 */
	private ESchedulingEvaluationResult canBeScheduled(ScheduledJob job)
			throws TriggerCompilationException, StorageException {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.traceEntry("Trying to schedule job {}", job);
		}
		// Time-based checks run first and record the earliest unblock time. Their results are the
		// only ones that allWaitingForReschedule treats as transient.
		if (job.getEarliestScheduleTime()
				.isAfter(DateTimeUtils.now())) {
			// The time is folded into the minimum so that the caller can wake up at the earliest
			// time any candidate could become schedulable.
			recordTimeBasedUnblock(job.getEarliestScheduleTime().toEpochMilli());
			writeTrace("Execution blocked by trigger until {}", job.getEarliestScheduleTime());
			return ESchedulingEvaluationResult.BLOCKED_BY_EARLIEST_SCHEDULE_TIMESTAMP;
		}

		Instant rateLimitEnd = getRateLimitEnd(job);
		if (rateLimitEnd != null) {
			recordTimeBasedUnblock(rateLimitEnd.toEpochMilli());
			writeTrace("Not schedulable due to rate limiting");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_RATE_LIMITING);
		}
		if (isBlockedByWaitingRevision(job)) {
			writeTrace(() -> "Not schedulable due to waiting revision: " + job.getJob().getRequiredRevision());
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_REVISION);
		}

		ITrigger trigger = triggerCache.getTrigger(job);

		if (isBlockedByWorkerLane(trigger)) {
			writeTrace("Not schedulable due to different worker lane");
			return ESchedulingEvaluationResult.BLOCKED_BY_WORKER_LANE;
		}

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
		if (isSchedulingCommitBlocked(job)) {
			writeTrace("Not schedulable due to scheduling commit block");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_SCHEDULING_COMMIT);
		}
		if (isBlockedByMaxConcurrentExecutions(job, trigger)) {
			writeTrace("Not schedulable due to maximum concurrent executions");
			return ESchedulingEvaluationResult.BLOCKED_BY_MAX_CONCURRENT_EXECUTIONS;
		}

		// the below ensure triggers are not started if they may write into the same stores as already running triggers
		if (isBlockedByIsolatedStores(job, trigger)) {
			writeTrace("Not schedulable due to currently written isolated stores");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_ISOLATED_STORES);
		}
		if (isBlockedByOutputIsolatedPendingWrites(job, trigger)) {
			writeTrace("Not schedulable due to output isolation (and other pending writes)");
			return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_PENDING_WRITES);
		}
		ISchedulingCommit schedulingCommit = job.getSchedulingCommit();
		boolean isRegularJob = schedulingCommit != null;
		// Only jobs with a scheduling commit are checked for pending writes on the same commit, on
		// predecessors, and for store pre-announcements.
		if (isRegularJob) {
			if (isBlockedByPendingWritesOnSameCommit(trigger, schedulingCommit)) {
				writeTrace("Not schedulable as inputs are still potentially written to");
				return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_PENDING_WRITES);
			}
			if (isBlockedByPendingWrites(trigger, schedulingCommit)) {
				writeTrace("Not schedulable due to pending writes");
				return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_PENDING_WRITES);
			}
			if (isBlockedByStoreWritePreAnnouncement(job, trigger)) {
				writeTrace("Not schedulable due to store write pre-announcement");
				return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.BLOCKED_BY_PENDING_WRITES);
			}
		}
		return LOGGER.traceExit("Can be scheduled: {}", ESchedulingEvaluationResult.CAN_BE_SCHEDULED);
	}

	/**
	 * Result of {@link #findBestAssignableJob(CommitDescriptor)}. Either the chosen job, or no job, with a {@link
	 * ESchedulingEvaluationResult} per candidate that was considered.
	 */
	private sealed interface IJobFinderResult {

		record Success(ScheduledJob job) implements IJobFinderResult {
			public Success {
				CCSMAssert.isNotNull(job, "Job must not be null");
			}
		}

		/** @param rejections reason for rejection of each candidate that was considered */
		record NoJobAvailable(Map<ScheduledJob, ESchedulingEvaluationResult> rejections)
				implements IJobFinderResult {
			public NoJobAvailable {
				CCSMAssert.isNotNull(rejections, "Rejections must not be null");
			}

			/** Returns rejection counts per reason. */
			public CounterSet<ESchedulingEvaluationResult> getRejectionCounts() {
				return new CounterSet<>(rejections.values());
			}

			/**
			 * Returns true when all candidates were rejected exclusively due to time-based conditions (schedule
			 * timestamp or rate limiting).
			 */
			public boolean allWaitingForReschedule() {
				CounterSet<ESchedulingEvaluationResult> rejectionCounts = getRejectionCounts();
				int waitingForReschedule = rejectionCounts.getValue(
						ESchedulingEvaluationResult.BLOCKED_BY_EARLIEST_SCHEDULE_TIMESTAMP)
						+ rejectionCounts.getValue(ESchedulingEvaluationResult.BLOCKED_BY_RATE_LIMITING);
				return waitingForReschedule == rejectionCounts.getTotal();
			}
		}
	}

	/**
	 * Used for a more comprehensive evaluation results including why certain jobs were not
	 * chosen.
	 */
	private enum ESchedulingEvaluationResult {
		/**
		 * The job is able to be picked.
		 */
		CAN_BE_SCHEDULED,
		/**
		 * The job is not schedulable because its earliest schedule time has not yet been reached.
		 */
		BLOCKED_BY_EARLIEST_SCHEDULE_TIMESTAMP,
		/**
		 * The job is not schedulable because of rate limits.
		 */
		BLOCKED_BY_RATE_LIMITING,
		/**
		 * The job is not schedulable because there is no content yet for its required revision.
		 */
		BLOCKED_BY_REVISION,
		/**
		 * The rollback-isolated job is not schedulable because of conflicting assigned jobs.
		 */
		BLOCKED_BY_ROLLBACK,
		/**
		 * The isolated job is not schedulable because of conflicting assigned jobs.
		 */
		BLOCKED_BY_ISOLATION,
		/**
		 * Maintenance job is blocked due to an assigned job of the same trigger or an assigned parallel job with the
		 * same parameter.
		 */
		BLOCKED_BY_MAINTENANCE_CONCURRENCY,
		/**
		 * Job is blocked by a running or queued pre-commit rollback.
		 */
		BLOCKED_BY_PRECOMMIT_ROLLBACK,
		/**
		 * Job is blocked because its scheduling commit cannot be accepted.
		 */
		BLOCKED_BY_SCHEDULING_COMMIT,
		/**
		 * The job is not schedulable because limits of max concurrent executions is reached.
		 */
		BLOCKED_BY_MAX_CONCURRENT_EXECUTIONS,
		/**
		 * A job with a not matching worker lane.
		 */
		BLOCKED_BY_WORKER_LANE,
		/**
		 * The job is not schedulable because isolated job stores are currently written.
		 */
		BLOCKED_BY_ISOLATED_STORES,
		/**
		 * The job is not schedulable due to pending store write operations.
		 */
		BLOCKED_BY_PENDING_WRITES;

		public boolean canBeScheduled() {
			return this == CAN_BE_SCHEDULED;
		}
	}

	/**
	 * Whether the given job is blocked by
	 * {@link #currentlyWrittenIsolatedStores}.
	 * <p>
	 * This is true if the job writes to any isolated store that is currently written by another job.
	 */
	private boolean isBlockedByIsolatedStores(ScheduledJob job, ITrigger trigger) {
		if (hasWriteOverlap(currentlyWrittenIsolatedStores, job, trigger)) {
			writeTrace(
					() -> "Is blocked by isolated stores: %s".formatted(
							getWriteOverlap(currentlyWrittenIsolatedStores, job, trigger)));
			return true;
		}
		return false;
	}

	/**
	 * Whether the given job is blocked by {@link #currentlyWrittenStores}. This is true if the job writes to a store
	 * that is currently written by another job.
	 */
	private boolean isBlockedByOutputIsolatedPendingWrites(ScheduledJob job, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.OUTPUT_ISOLATED) {
			return false;
		}
		if (hasWriteOverlap(currentlyWrittenStores, job, trigger)) {
			writeTrace(
					() -> "Is blocked by output isolated stores: %s".formatted(
							getWriteOverlap(currentlyWrittenStores, job, trigger)));
			return true;
		}
		return false;

	}

	/**
	 * Whether the given trigger is blocked because other jobs of the same scheduling commit write into its read
	 * stores.
	 */
	private boolean isBlockedByPendingWritesOnSameCommit(ITrigger trigger, ISchedulingCommit job)
			throws TriggerCompilationException {
		Set<String> writeSet = getTransitiveWriteSetByCommit(ISchedulingCommit.getCommit(job));
		// Stores the trigger writes itself are excluded from the overlap, so the write set of the
		// trigger's own job does not block it. For example, if the commit writes {A, B}, the
		// trigger reads {A, C} and writes {A}, there is no block. If it reads {B}, it is blocked.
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

	/**
	 * Checks whether the given trigger is not served by this worker lane.
	 */
	private boolean isBlockedByWorkerLane(ITrigger trigger) {
		return !workerLane.servesTrigger(trigger);
	}

	/**
	 * Checks if the given job is blocked due to the limitation of concurrent schedulings which a given trigger has
	 * declared. Cross-checks for all assigned jobs across all workers.
	 */
	private boolean isBlockedByMaxConcurrentExecutions(ScheduledJob job, ITrigger trigger) throws StorageException {
		if (job.getSchedulingCommit() == null) {
			return false;
		}
		// A trigger without a limit maps to -1, meaning unlimited. A limit of 0 blocks every job
		// that has a commit.
		int limit = trigger.getConcurrentSchedulingLimit()
				.map(ConcurrentSchedulingLimit::getLimit)
				.orElse(-1);
		if (limit < 0) {
			return false;
		}
		// Jobs are matched by step class, not by full trigger id, so all parameterisations of one
		// step share the limit.
		Predicate<JobDescriptor> isSameTrigger = jobDescriptor ->
				jobDescriptor.getTriggerId().getStepClass().equals(job.getTriggerId().getStepClass());
		// Counts assignments across all workers, not just this lane.
		int alreadyAssignedJobCount = (int) overallAssignedJobs.get().stream().filter(isSameTrigger).count();
		return alreadyAssignedJobCount >= limit;
	}

	/**
	 * Returns the end time of the rate limit of the given trigger, or null if
	 * no rate limits apply
	 */
	private @Nullable Instant getRateLimitEnd(ScheduledJob job) {
		RateLimitableResource remoteResource = job.getJob().getRemoteResource();
		if (remoteResource == null) {
			return null;
		}
		return rateLimitingSupport.getEarliestAllowedAccess(remoteResource);
	}

	/** Whether the revision this job requires has no content yet. */
	private boolean isBlockedByWaitingRevision(ScheduledJob job) throws StorageException {
		@Nullable
		String requiredRevision = job.getJob().getRequiredRevision();
		if (requiredRevision == null) {
			return false;
		}

		return !revisionsWithContent.get().contains(requiredRevision);
	}

	/**
	 * Checks if any of the currently running writer jobs write to stores that the given job would also write to.
	 *
	 * @param writtenStores  Current write information.
	 * @param job            The job to check.
	 * @param trigger        The trigger of the job to check.
	 */
	private static boolean hasWriteOverlap(SetMap<CommitDescriptor, String> writtenStores,
			ScheduledJob job, ITrigger trigger) {
		// Writes are only compared within the same scheduling commit. Jobs on other commits never
		// overlap here.
		Set<String> currentWrites = writtenStores.getCollection(job.getSchedulingCommitDescriptor());
		if (currentWrites == null || currentWrites.isEmpty()) {
			return false;
		}
		return CollectionUtils.containsAny(currentWrites, trigger.getWriteStores());
	}

	/** Returns the write store overlap, see {@link #hasWriteOverlap(SetMap, ScheduledJob, ITrigger)}. */
	private static Set<String> getWriteOverlap(SetMap<CommitDescriptor, String> writtenStores,
			ScheduledJob job, ITrigger trigger) {
		Set<String> currentWrites = writtenStores.getCollection(job.getSchedulingCommitDescriptor());
		if (currentWrites == null || currentWrites.isEmpty()) {
			return Collections.emptySet();
		}
		return CollectionUtils.intersectionSet(currentWrites, trigger.getWriteStores());
	}

	/**
	 * Checks if the given (merged) commit is eligible for being scheduled. Therefore checks that
	 * 1. the given schedulingCommit does not have possible parents that are currently being processed
	 * 2. the given schedulingCommit is not blocked by a pre-announcement
	 */
	private boolean isSchedulingCommitBlocked(ScheduledJob job)
			throws TriggerCompilationException, StorageException {
		ISchedulingCommit schedulingCommit = job.getSchedulingCommit();
		if (schedulingCommit == null) {
			return false;
		}
		return isBlockedByAssignedParentCandidates(schedulingCommit)
				|| isBlockedByPreAnnouncement(job);
	}

	private boolean isBlockedByAssignedParentCandidates(ISchedulingCommit schedulingCommit)
			throws StorageException {
		EntryMessage entryMessage = LOGGER.traceEntry("isBlockedByAssignedParentCandidates(schedulingCommit={})",
				schedulingCommit);
		for (CommitDescriptor parentCommit : predecessorCommitFinder.getParentedCommit(schedulingCommit)
				.getParentCommits()) {
			for (ScheduledJob assignedJob : currentlyAssignedJobs) {
				CommitDescriptor assignedCommit = assignedJob.getSchedulingCommitDescriptor();
				// An assigned commit blocks if it lies on the same branch, at or after a possible
				// parent and strictly before this commit, and within the merge window of that
				// parent. It could be merged with this commit, so this commit must wait.
				if (assignedCommit != null
						&& assignedCommit.isOnSameBranchAs(schedulingCommit.commit())
						&& assignedCommit.getTimestamp() >= parentCommit.getTimestamp()
						&& assignedCommit.getTimestamp() < schedulingCommit.commit()
						.getTimestamp()) {
					// The offset is never negative, because of the timestamp check above.
					long offset = assignedCommit.getTimestamp() - parentCommit.getTimestamp();
					if (CommitDescriptorMerger.isInMergeWindow(offset)) {
						writeTrace(() -> "Blocked by schedulingCommit %s in merge window for parent %s".formatted(
								assignedCommit, parentCommit));
						LOGGER.traceExit(entryMessage, true);
						return true;
					}
				}
			}
		}

		LOGGER.traceExit(entryMessage, false);
		return false;
	}

	private boolean isBlockedByPrecommitRollbackJob(ScheduledJob job) {
		if (PreCommitUtils.isPrecommitChangeRetriever(job.getTriggerId())) {
			/*
			 * The pre-commit change retriever is blocked while a rollback is running
			 * or queued for any pre-commit branch.
			 */
			return isRollbackRunningOrQueuedForAnyPreCommitBranch();
		}
		return isBlockingRollbackRunningForSamePreCommitBranch(job);
	}

	/**
	 * Blocks jobs if a rollback job is already in progress for this branch, but only if the job's commit is later than
	 * the commit of the rollback.
	 */
	private boolean isBlockingRollbackRunningForSamePreCommitBranch(ScheduledJob job) {
		CommitDescriptor schedulingCommit = job.getSchedulingCommitDescriptor();
		if (schedulingCommit != null && PreCommitUtils.isPreCommitBranch(schedulingCommit.getBranchName())) {
			return runningRollbackJobs()
					.anyMatch(rollbackJob -> {
						CommitDescriptor rollbackCommit = rollbackJob.getSchedulingCommitDescriptor();
						if (rollbackCommit == null) {
							LOGGER.error("Encountered unexpected rollback job with no rollback commit: {}", job);
							return false;
						}
						if (!PreCommitUtils.isPreCommitBranch(rollbackCommit)) {
							LOGGER.error(
									"Encountered rollback job for non-precommit branch at unexpected scheduler phase: {}",
									job);
							return false;
						}
						if (!schedulingCommit.isOnSameBranchAs(rollbackCommit)) {
							// rollback is running for a different branch, so it does not block this job
							return false;
						}
						// A rollback job is running on the same branch, so we stay blocked
						// if the job's commit is later than the rollback commit
						return schedulingCommit.getTimestamp() > rollbackCommit.getTimestamp();
					});
		}
		return false;
	}

	private boolean isBlockedByPreAnnouncement(ScheduledJob job)
			throws TriggerCompilationException, StorageException {
		EntryMessage entryMessage = LOGGER.traceEntry("isBlockedByPreAnnouncement(job={})", job);
		// Callers only reach this with a non-null scheduling commit.
		CommitDescriptor commit = Objects.requireNonNull(job.getSchedulingCommitDescriptor());
		OptionalLong optionalFirstPreAnnouncedTimestamp = jobQueue.getFirstBlockingPreAnnouncement(commit);
		if (optionalFirstPreAnnouncedTimestamp.isPresent() && isBlockedByPreAnnouncement(job, commit,
				optionalFirstPreAnnouncedTimestamp.getAsLong())) {
			long timestamp = optionalFirstPreAnnouncedTimestamp.getAsLong();
			writeTrace(() -> "Blocked by pre-announcement %d".formatted(timestamp));
			LOGGER.traceExit(entryMessage, true);
			return true;
		}

		for (CommitDescriptor parentCommit : predecessorCommitFinder.getParentedCommit(job.getSchedulingCommit())
				.getParentCommitsOnOtherBranches()) {
			optionalFirstPreAnnouncedTimestamp = jobQueue.getFirstBlockingPreAnnouncement(parentCommit);
			if (optionalFirstPreAnnouncedTimestamp.isEmpty()) {
				continue;
			}
			long firstPreAnnouncedTimestamp = optionalFirstPreAnnouncedTimestamp.getAsLong();
			if (!isBlockedByPreAnnouncement(job, parentCommit, firstPreAnnouncedTimestamp)) {
				// For a parent on another branch, the pre-announcement still blocks if it does not
				// block the parent itself but lies before this commit and inside the parent's
				// merge window.
				long timestampOffset = firstPreAnnouncedTimestamp - parentCommit.getTimestamp();
				// the pre-announcement does not block the parent commit itself, but it lies before this commit
				// and within the merge window of the parent commit
				if (firstPreAnnouncedTimestamp < commit.getTimestamp()
						&& CommitDescriptorMerger.isInMergeWindow(timestampOffset)) {
					writeTrace(() -> "Blocked by pre-announcement %d in merge window for parent %s".formatted(
							firstPreAnnouncedTimestamp, parentCommit));
					LOGGER.traceExit(entryMessage, true);
					return true;
				}
			}
		}

		LOGGER.traceExit(entryMessage, false);
		return false;
	}

	private boolean isBlockedByPreAnnouncement(ScheduledJob job, CommitDescriptor commit,
			long firstPreAnnouncedTimestamp) throws TriggerCompilationException {
		long timestamp = commit.getTimestamp();
		// A rollback is blocked only by pre-announcements strictly before its commit. A rollback
		// at the announced timestamp may run.
		if (RollbackTrigger.TRIGGER_ID.equals(job.getTriggerId())) {
			return timestamp > firstPreAnnouncedTimestamp;
		}
		if (JobQueue.isPreAnnouncingTrigger(triggerCache, job)) {
			// a job is not blocked by a pre-announcement at its own timestamp that it caused itself
			if (this.jobQueue.isPreAnnouncementCausedByJob(job, commit.getBranchName(), firstPreAnnouncedTimestamp)) {
				return timestamp > firstPreAnnouncedTimestamp;
			}
			return timestamp >= firstPreAnnouncedTimestamp;
		}
		return timestamp >= firstPreAnnouncedTimestamp;
	}

	/**
	 * If {@link ETriggerConcurrency#ROLLBACK_ISOLATED} is set, the job may not run while any other job is assigned.
	 * Rollbacks for pre-commit branches are only blocked by the pre-commit change retriever or by assigned jobs on
	 * the same pre-commit branches.
	 */
	private boolean isInRollbackConflict(ScheduledJob job, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.ROLLBACK_ISOLATED) {
			return false;
		}

		// A non-empty result means the rollback is pre-commit bound and only needs the narrower
		// check. Otherwise any assigned job blocks it.
		Set<String> preCommitCommits = getPreCommitRollbackCommits(job);
		if (!preCommitCommits.isEmpty()) {
			return isPreCommitRollbackBlockedByAssignedJob(preCommitCommits);
		} else {
			boolean blocked = !assignedJobs.isEmpty();
			if (blocked) {
				writeTrace("Is blocked by non-empty assigned jobs");
			}
			return blocked;
		}
	}

	/**
	 * Returns the pre-commit branches this rollback is scheduled for, or an empty set
	 * if it is not bound to a pre-commit branch.
	 */
	private static Set<String> getPreCommitRollbackCommits(ScheduledJob scheduledJob) {
		CommitDescriptor schedulingCommit = scheduledJob.getSchedulingCommitDescriptor();
		if (schedulingCommit == null) {
			return Collections.emptySet();
		}
		Collection<CommitDescriptor> rollbackCommits;
		// Requested rollbacks carry their target commits in the JSON parameter. A parameter that
		// cannot be read is treated as a broken invariant and throws.
		if (RollbackRequest.ROLLBACK_REQUESTED_COMMIT.equals(schedulingCommit)) {
			try {
				rollbackCommits = scheduledJob.getJob().getParameterObject(RollbackRequest.class).rollbackCommits();
			} catch (JsonSerializationException e) {
				throw new IllegalStateException("Rollback trigger scheduled with an incorrect parameter. Should be %s"
						.formatted(RollbackRequest.class.getSimpleName()), e);
			}
		} else {
			// rollback is encoded in SchedulingCommit
			rollbackCommits = List.of(schedulingCommit);
		}
		return rollbackCommits
				.stream()
				.filter(PreCommitUtils::isPreCommitBranch)
				.map(CommitDescriptor::getBranchName)
				.collect(Collectors.toSet());
	}

	/**
	 * Whether a rollback for the given pre-commit branches is blocked by an assigned job, i.e. by the pre-commit
	 * change retriever or by an assigned job on one of these branches.
	 */
	private boolean isPreCommitRollbackBlockedByAssignedJob(Set<String> rollbackPreCommitCommits) {
		return CollectionUtils.anyMatch(currentlyAssignedJobs, assigned -> {
			if (PreCommitUtils.isPrecommitChangeRetriever(assigned.getTriggerId())) {
				writeTrace(() -> "Is blocked by pre-commit change retriever");
				return true;
			}
			CommitDescriptor assignedSchedulingCommit = assigned.getSchedulingCommitDescriptor();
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

	private boolean isPreCommitRollbackBlocked(ScheduledJob job) {
		return isPreCommitRollbackBlockedByAssignedJob(getPreCommitRollbackCommits(job));
	}

	/**
	 * Checks whether pending jobs for commits that are potential predecessors of the given
	 * {@code schedulingCommit} write into stores that the trigger writes or reads.
	 */
	private boolean isBlockedByPendingWrites(ITrigger trigger, ISchedulingCommit schedulingCommit)
			throws StorageException, TriggerCompilationException {
		Set<String> writeStores = trigger.getWriteStores();
		for (CommitDescriptor previousCommit : getPotentialPredecessorCommits(schedulingCommit)) {
			Set<String> previousWrittenStores = getTransitiveWriteSetByCommit(previousCommit);
			// Writes from predecessors into this trigger's write stores block it, except for
			// virtual write stores. Writes into its previous-state stores or read stores always
			// block.
			if (CollectionUtils.containsAnyBut(previousWrittenStores, writeStores, trigger.getWriteVirtualStores())
					|| CollectionUtils.containsAny(previousWrittenStores, trigger.getReadOnlyPreviousStores())
					|| CollectionUtils.containsAny(previousWrittenStores, trigger.getReadStores())) {
				writeTrace(() -> {
					Set<String> writeOverlap = new HashSet<>(previousWrittenStores);
					writeOverlap.retainAll(writeStores);
					writeOverlap.removeAll(trigger.getWriteVirtualStores());
					Set<String> readOverlap = new HashSet<>(previousWrittenStores);
					readOverlap.retainAll(trigger.getReadOnlyPreviousStores());
					return "Is blocked by pending writes in previous commit %s.\nWrite overlap: %s\nRead overlap: %s"
							.formatted(previousCommit, writeOverlap, readOverlap);
				});
				return true;
			}
		}

		return false;
	}

	/**
	 * Only applies to privileged triggers. Returns true if a write to any of the stores this (privileged) trigger
	 * writes to is pre-announced on the same branch at or before the job's commit.
	 */
	private boolean isBlockedByStoreWritePreAnnouncement(ScheduledJob job, ITrigger trigger) {
		CommitDescriptor commit = job.getSchedulingCommitDescriptor();
		if (commit == null) {
			return false;
		}
		if (!trigger.isPrivileged()) {
			return false;
		}
		for (String store : this.jobQueue.getPrivilegedTriggerWriteStores(
				trigger.getId().as(PrivilegedTriggerBase.class))) {
			OptionalLong preAnnouncedTimestamp =
					this.jobQueue.getStoreWritePreAnnouncement(commit.getBranchName(), store);
			// The store is blocked when the announcement is at or before the commit timestamp. An
			// announcement equal to the commit timestamp also blocks.
			if (preAnnouncedTimestamp.isPresent()
					&& preAnnouncedTimestamp.getAsLong() <= commit.getTimestamp()) {
				writeTrace(() -> "Is blocked by store write pre-announcement for store '" + store + "' at " +
						preAnnouncedTimestamp.getAsLong() + " (commit " + commit + ")");
				return true;
			}
		}
		return false;
	}

	/**
	 * If {@link ETriggerConcurrency#ISOLATED} is set, we require no other isolated job (regardless of the
	 * commit) to be running before we can run.
	 */
	private boolean isInIsolationConflict(ScheduledJob isolatedJob, ITrigger trigger)
			throws TriggerCompilationException {
		if (trigger.getConcurrency() != ETriggerConcurrency.ISOLATED) {
			return false;
		}
		// A privileged isolated job without a commit needs an entirely idle system. Other isolated
		// jobs only exclude other isolated ones.
		if (isolatedJob.getSchedulingCommit() == null &&
				isolatedJob.getJob().getTriggerId().getTriggerType() == ETriggerType.PRIVILEGED) {
			// privileged jobs without commit may only run if no other jobs are currently assigned
			boolean blocked = !assignedJobs.isEmpty();
			if (blocked) {
				writeTrace("Is blocked by non-empty assigned jobs");
			}
			return blocked;

		}
		for (ScheduledJob assignedJob : currentlyAssignedJobs) {
			if (triggerCache.getTrigger(assignedJob)
					.getConcurrency() == ETriggerConcurrency.ISOLATED) {
				writeTrace(() -> "Is blocked by another currently running isolated trigger: %s".formatted(assignedJob));
				return true;
			}
		}
		return false;
	}

	/**
	 * {@link ETriggerConcurrency#MAINTENANCE} jobs may not run while a job of the same trigger is assigned. {@link
	 * ETriggerConcurrency#MAINTENANCE_PARALLEL} jobs may not run while a parallel privileged job with the same
	 * parameter is assigned.
	 */
	private boolean isInMaintenanceConcurrencyConflict(ScheduledJob maintenanceJob,
			ITrigger trigger) {
		return switch (trigger.getConcurrency()) {
			// MAINTENANCE conflicts with any assignment of the same trigger id, regardless of
			// commit.
			case MAINTENANCE -> assignedJobs.existsJobForTrigger(maintenanceJob.getTriggerId());
			case MAINTENANCE_PARALLEL -> isParallelJobWithSchedulingConflict(maintenanceJob, assignedJobs,
					triggerCache.getParallelPrivilegedTriggers());
			default -> false;
		};
	}

	private static boolean isParallelJobWithSchedulingConflict(ScheduledJob maintenanceJob, AssignedJobs assignedJobs,
			List<ITrigger> parallelPrivilegedTriggers) {
		Set<ScheduledJob> assignedParallelJobs = parallelPrivilegedTriggers.stream().map(
				parallelJob -> assignedJobs.getJobsForTrigger(parallelJob.getId())).flatMap(
				Collection::stream).collect(Collectors.toUnmodifiableSet());
		// only jobs with the same parameter may not be executed
		String currentJobParameter = maintenanceJob.getJob().getParameter();
		for (ScheduledJob assignedJob : assignedParallelJobs) {
			String parameter = assignedJob.getJob().getParameter();
			// A null parameter never conflicts, even when the maintenance job's own parameter is
			// null.
			if (parameter != null && parameter.equals(currentJobParameter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns commits that <b>might</b> be predecessors of the given scheduling commit.
	 */
	private List<CommitDescriptor> getPotentialPredecessorCommits(ISchedulingCommit schedulingCommit)
			throws StorageException {
		return predecessorCommitFinder.getPotentialPredecessorCommits(schedulingCommit);
	}

	private boolean isTracing() {
		return traceWriter != null || LOGGER.isTraceEnabled();
	}

	/**
	 * traceWriter receives the text with {} placeholders filled in one at a time. quoteReplacement
	 * keeps $ and \ in arguments literal. Surplus placeholders stay as they are.
	 */
	private void writeTrace(String s, Object... args) {
		if (!isTracing()) {
			return;
		}

		if (traceWriter != null) {
			String result = s;
			for (Object arg : args) {
				// substitute the "{}" placeholders one by one
				String replacementString = Matcher.quoteReplacement(String.valueOf(arg));
				result = result.replaceFirst("\\{}", replacementString);
			}

			traceWriter.accept(result);
		}
		LOGGER.trace(s, args);
	}

	private void writeTrace(String s) {
		if (traceWriter != null) {
			traceWriter.accept(s);
		}
		LOGGER.trace(s);
	}

	/**
	 * The supplier is evaluated at most once, even when both sinks are active.
	 */
	private void writeTrace(java.util.function.Supplier<String> s) {
		String result = null;

		if (traceWriter != null) {
			result = s.get();
			traceWriter.accept(result);
		}
		if (LOGGER.isTraceEnabled()) {
			if (result == null) {
				result = s.get();
			}
			LOGGER.trace(result);
		}
	}

	/** Folds a time-based unblock point into the {@link #earliestTimeBasedUnblockMillis} min. */
	private void recordTimeBasedUnblock(long millis) {
		// Starts at Long.MAX_VALUE, which means no time-based block was seen.
		this.earliestTimeBasedUnblockMillis =
				Math.min(this.earliestTimeBasedUnblockMillis, millis);
	}
}
