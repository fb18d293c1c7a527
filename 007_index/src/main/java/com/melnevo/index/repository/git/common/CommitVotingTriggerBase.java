/*
 * Runs the shared merge-request voting flow that subclasses complete. The public execute opens the
 * indexes and creates a fresh branch-commit cache. It then hands the private execute to a
 * VotingRecorder as a callback. The private path first throws a skip for irrelevant commits. It
 * then collects the analyzed commits on the scheduling branch in reverse of the cache's order. For
 * each one it looks for a connector whose identifier appears in the commit's log entry; the first
 * result that is not SKIPPED wins, and otherwise the collected exceptions are thrown. For a chosen
 * commit, the subclass builds and persists its voting input, the time to vote is measured, the
 * requirements are checked, and performVoting is called.
 */
package com.melnevo.index.repository.git.common;

import static org.solmerio.engine.persistence.store.hist.HistoryAccessOption.readTimestamp;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.comments.ReviewCommentEngineParameters;
import com.melnevo.index.merge_request.comments.ReviewCommentResolutionReasonParameters;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.merge_request.voting.VotingRecorder;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.repository.git.common.merge_request_statistics.IMergeRequestStatisticsCollector;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Abstract base class for trigger engines that vote for commits.
 */
public abstract class CommitVotingTriggerBase<VotingInput extends IVotingInput> extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Format template with two placeholders, filled in order: first the number of added findings,
	 * then the link target inserted into the Markdown link.
	 */
	public static final String FINDINGS_LINE_COMMENT_LIMIT_WARNING = "There are %s added findings. This number exceeds the set limit for " +
			"findings to be shown as individual comments. Please " +
			"navigate to [Melnevo](%s) instead for more findings details.";

	/**
	 * Same two-placeholder layout as the findings template: first the number of test gaps, then
	 * the link target.
	 */
	protected static final String TEST_GAPS_LINE_COMMENT_LIMIT_WARNING = "There are %s test gaps. This number exceeds the set limit for " +
			"test gaps to be shown as individual comments. Please " +
			"navigate to [Melnevo](%s) instead for more test gap details.";

	/**
	 * Shared result for candidate commits that have no matching voting connector; it carries no
	 * time to vote and no build jobs. Because its state is SKIPPED, computeVotingStateForCommit
	 * moves on to the next candidate instead of returning it.
	 */
	private static final VotingRecorder.VotingResult SKIPPED_VOTING_WITHOUT_TIMESTAMP = new VotingRecorder.VotingResult(
			EVotingState.SKIPPED, null, Collections.emptyList()
	);

	/**
	 * These handles are assigned in openIndexes, so they are null until execute has run;
	 * subclasses read them directly during performVoting and the other hooks.
	 */
	protected BranchAnalysisStateIndex analysisStateIndex;
	protected MetaIndex metaIndex;
	protected RepositoryLogIndex repositoryLogIndex;
	protected ServerOptionIndex serverOptionIndex;
	protected VotingRecordIndex votingRecordIndex;
	protected CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Opened in openIndexes at the scheduling commit's point in history, unlike most other indexes
	 * here, and passed on to the VotingRecorder.
	 */
	private ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex;
	/**
	 * Built per execution for the scheduling commit and handed to the requirements checker;
	 * getExternalUploadsVotingCondition returns null before execute.
	 */
	private ExternalUploadsVotingCondition externalUploadsArePresentForVoting;

	/** The cache gets reset at the start of {@link #execute}. */
	protected CommitsOnBranchCache commitsOnBranchCache;

	/** View on the original paths of the repository of the connector currently voted for. */
	protected RepositoryOriginalPathIndex.RepositoryOriginalPathView repositoryPathView;
	/**
	 * Filled lazily by getCommitTree and never cleared in this class, so the first tree loaded
	 * stays for the life of the instance.
	 */
	private CommitTree commitTree;

	public final void execute() throws StorageException {
		// requireNonNull makes a job without a scheduling commit fail at once with a
		// NullPointerException, before any index is opened.
		CommitDescriptor schedulingCommit = Objects.requireNonNull(jobDescriptor.getSchedulingCommit());
		LOGGER.debug("Executing voting trigger '{}' for commit '{}'.", getClass().getSimpleName(), schedulingCommit);

		openIndexes(schedulingCommit);
		// Must come after openIndexes, because the cache wraps commitDescriptorIndex, which is
		// only assigned there; creating it per run keeps branch commits from an earlier execution
		// from being reused.
		commitsOnBranchCache = new CommitsOnBranchCache(commitDescriptorIndex);
		ProjectInfo projectInfo = openGlobalStorageSystem().openGlobalIndex(ProjectIndex.class)
				.resolveProject(getProjectId());
		// The private execute is passed as a callback, so both its returned VotingResult and any
		// exception it throws go through record.
		new VotingRecorder(
				projectInfo.getPrimaryPublicId(), votingRecordIndex, repositoryLogIndex,
				externalResultsPartitionLastUpdateIndex, schedulingCommit
		)
				.record(() -> execute(schedulingCommit));
	}

	/**
	 * Hook called if the engine fails to vote due to some exception thrown in the execute method.
	 * Override this method to act upon exceptions.
	 */
	protected void handleVotingException(
			SchedulingParameters schedulingParameters, MergeRequest mergeRequest,
			VotingException votingException
	) throws ExecutionCanceledException {
	}

	/**
	 * Null until openIndexes has run for the current scheduling commit.
	 */
	protected ExternalUploadsVotingCondition getExternalUploadsVotingCondition() {
		return externalUploadsArePresentForVoting;
	}

	/**
	 * Returns the {@link MergeRequest} that is associated with the given voting input.
	 */
	protected abstract MergeRequest getMergeRequest(VotingInput config);

	/**
	 * Returns the list of commit tree nodes to use when calculating the time to vote.
	 */
	protected abstract List<CommitTreeNode> getCommitTreeNodes(VotingInput config) throws StorageException;

	/**
	 * Calculate the elapsed time between receiving of the commit and voting on it.
	 */
	@VisibleForTesting
	public long calculateTimeToVote(VotingInput votingInput) throws StorageException {
		// Subclass hook; the merge request's source branch and change timestamps drive every step
		// below.
		MergeRequest mergeRequest = getMergeRequest(votingInput);
		LOGGER.debug("Calculating time to vote for merge request with ID {}.", mergeRequest.identifier);

		// Start of the counting window: the timestamp of the newest vote that is not UNVOTED, or
		// the merge request's creation date, or -1 if that is unknown.
		long latestVote = getTimestampOfLatestVoteOrCreationDate(mergeRequest);
		LOGGER.debug("Timestamp of latest vote or creation date of merge request: {}", latestVote);

		// We looked for oldest commit after our latest relevant vote date
		List<CommitTreeNode> commitTreeNodes = this.getCommitTreeNodes(votingInput);
		CCSMAssert.isNotNull(
				commitTreeNodes, "List should not be null as we lazy loaded it during voting input calculation.");

		// Only nodes on the merge request's source branch that were discovered at or after the
		// latest vote count; the one discovered earliest marks the first change still waiting for
		// a vote.
		Optional<CommitTreeNode> earliestVotableNode = commitTreeNodes
				.stream()
				.filter(node -> node.getBranchName().equals(mergeRequest.sourceBranch))
				.filter(node -> node.getDiscoveryTimestamp() >= latestVote)
				.min(Comparator.comparingLong(CommitTreeNode::getDiscoveryTimestamp));

		long timeToVoteEnd = getTimeOfCurrentVote();
		// Long.MAX_VALUE is a sentinel for "no such node", so the Math.min in the helper then
		// ignores it.
		long earliestVotableChange = earliestVotableNode
				.map(CommitTreeNode::getDiscoveryTimestamp)
				.orElse(Long.MAX_VALUE);
		LOGGER.debug("The oldest commit tree node which needs to be voted on has a timestamp of {}", earliestVotableChange);

		// Special case for non-code changes: the entry is looked up by the node's original
		// timestamp, and if it has any commit type other than CODE_COMMIT, the time runs from
		// discovery only. For example, discovered at 1000 and voting at 4000 gives 3000.
		if (earliestVotableNode.isPresent()) {
			CommitTreeNode commitTreeNode = earliestVotableNode.get();
			LOGGER.debug("The oldest commit tree node we vote for is {}", commitTreeNode);
			RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(
					new CommitDescriptor(commitTreeNode.getBranchName(), commitTreeNode.getOriginalTimestamp()));
			if (entry != null && entry.getCommitTypes().stream().anyMatch(type -> type != ECommitType.CODE_COMMIT)) {
				long timeToVote = timeToVoteEnd - commitTreeNode.getDiscoveryTimestamp();
				LOGGER.debug("The oldest commit tree node which needs to be voted on was updated with a non-code commit. We report a time to vote of {} ms, which is the difference of the current time and the time of discovery for the upload.", timeToVote);
				return timeToVote;
			}
		}

		return calculateTimeToVote(mergeRequest, latestVote, timeToVoteEnd, earliestVotableChange);
	}

	/**
	 * Worked example: latestVote 100, change timestamps {50, 150, 300}, earliest node 120, end
	 * 500. The filter keeps {150, 300} and the minimum is 150; max(100, 150) is 150; min(150, 120)
	 * is 120; the result is 500 minus 120, which is 380. With no changes the update falls back to
	 * latestVote, and with no node the start is lastRelevantUpdate.
	 */
	private static long calculateTimeToVote(
			MergeRequest mergeRequest, long latestVote, long timeToVoteEnd,
			long earliestVotableChange
	) {
		// Earliest voting-relevant change to the merge request since our latest vote.
		long latestMergeRequestUpdate =
				mergeRequest.votingRelevantChangeTimestamps.stream().mapToLong(Long::longValue)
						// Only consider changes that happened after our latest vote
						.filter(l -> l >= latestVote)
						// Choose the oldest of these updates
						.min().orElse(latestVote);

		long lastRelevantUpdate = Math.max(latestVote, latestMergeRequestUpdate);
		LOGGER.debug("The latest update to the merge request was recorded at {}. This is the maximum value of our latest vote" +
				" and the latest change to the merge request.", lastRelevantUpdate);

		long timeToVoteStart = Math.min(lastRelevantUpdate, earliestVotableChange);
		long timeToVote = timeToVoteEnd - timeToVoteStart;
		LOGGER.debug(
				"The earliest time we could have voted on this merge request was {}. This is the minimum value of the last update " +
						"to the merge request/our latest vote AND the discovery time of the earliest commit we vote on. " +
						"We report a time to vote of {}", timeToVoteStart, timeToVote
		);

		return timeToVote;
	}

	/**
	 * Retrieve the voting timestamp (if present) of the latest {@link VotingRecord} for the merge request.
	 * The timestamp is the creation date of the merge request if no previous vote has yet occurred
	 */
	private long getTimestampOfLatestVoteOrCreationDate(MergeRequest mergeRequest) throws StorageException {
		// Any state other than UNVOTED must carry a timestamp; otherwise an AssertionError is
		// thrown instead of a wrong window start being returned.
		VotingRecord latestVotingRecord = votingRecordIndex.getNewestRecordForBranch(mergeRequest.sourceBranch);
		if (latestVotingRecord.state != EVotingState.UNVOTED) {
			return latestVotingRecord.getTimestamp().orElseThrow(
					() -> new AssertionError(
							"All VotingRecords which are not " + EVotingState.UNVOTED.name() + " should have a voting timestamp."));
		}
		// A missing creation date becomes -1, so every node discovered at a non-negative time
		// passes the filter in calculateTimeToVote.
		return Objects.requireNonNullElse(mergeRequest.getCreatedAt(), -1L);
	}

	/**
	 * Clock hook that can be overridden so the end of the time-to-vote window can be fixed in
	 * tests.
	 */
	protected long getTimeOfCurrentVote() {
		return System.currentTimeMillis();
	}

	private VotingRecorder.VotingResult execute(CommitDescriptor schedulingCommit) throws StorageException, VotingException,
			ExecutionCanceledException, ServiceCallException {
		// A skip reason from the relevance checks is reported unchanged, unless the scheduling
		// commit's repository has a voting connector with every integration disabled. In that case
		// the integration-disabled skip replaces it. A missing log entry yields no connector, so
		// the original exception is rethrown.
		try {
			skipVotingIfPossible(schedulingCommit);
		} catch (VotingException e) {
			RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(schedulingCommit);
			Optional<ConnectorConfiguration> votingConnector = getVotingConnector(repositoryLogEntry);
			if (votingConnector.isPresent()
					&& !CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(votingConnector.get())) {
				// prefer logging the voting integration disabled exception if voting should have performed anything but that is disabled
				LOGGER.debug(
						"Skipped voting because of the following exception but didn't record its reason because the "
								+ "voting integration is disabled and we prefer skipping due to that.",
						e
				);
				throw VotingException.Skipped.integrationDisabled(schedulingCommit, votingConnector.get());
			} else {
				throw e;
			}
		}

		PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> latestRelevantCommits =
				getLatestRelevantCommitsOnBranch(schedulingCommit);
		LOGGER.debug("Candidate commits for voting on {}: {}", schedulingCommit, latestRelevantCommits);
		// An empty list only comes back when the branch cache has no commits for the branch; a
		// list of only rejected commits throws inside getLatestRelevantCommitsOnBranch instead.
		if (latestRelevantCommits.isEmpty()) {
			LOGGER.debug("No analyzed commits found for voting on {}. This may happen during a rollback.", schedulingCommit);
			throw VotingException.Skipped.notYetAnalyzed(schedulingCommit);
		}

		VotingRecorder.VotingResult state = computeVotingStateForCommit(schedulingCommit, latestRelevantCommits);
		LOGGER.debug("Final voting state for commit {}: {}", jobDescriptor.getSchedulingCommit(), state);
		return state;
	}

	/**
	 * Any of the three checks throws the same irrelevant-commit skip; thanks to short-circuiting,
	 * isRelevantCommit only runs after the static check passes, and the system property is read
	 * only after both pass.
	 */
	protected void skipVotingIfPossible(CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		if (!VotingRequirementsChecker.isCommitRelevantForVoting(schedulingCommit) || !isRelevantCommit(schedulingCommit)
				|| isExcludedSourceBranch(schedulingCommit.getBranchName())) {
			throw VotingException.Skipped.irrelevantCommit(schedulingCommit);
		}
	}

	private static boolean isExcludedSourceBranch(@NonNull String branchName) {
		// An unset property means nothing is excluded; branch names must match the configured
		// entries exactly as contains compares them.
		Boolean canSkip = MelnevoSystemProperties.EXCLUDED_MERGE_REQUEST_SOURCE_BRANCHES.getValue()
				.map(excludedBranches -> excludedBranches.contains(branchName))
				.orElse(false);

		if (canSkip) {
			LOGGER.info(
					"Skipping to vote because the branch of the currently analyzed commit is excluded by the system property {}.",
					MelnevoSystemProperties.EXCLUDED_MERGE_REQUEST_SOURCE_BRANCHES.getName());
		}

		return canSkip;
	}

	private VotingRecorder.VotingResult computeVotingStateForCommit(
			CommitDescriptor schedulingCommit,
			PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> latestRelevantCommits
	) throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		// Exceptions from earlier candidates are kept only in case no later candidate produces a
		// result.
		ArrayList<VotingException> votingExceptions = new ArrayList<>();
		for (Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate> latestCommitAndLogEntry : latestRelevantCommits) {
			try {
				VotingRecorder.VotingResult state = getVotingStateForLogEntry(schedulingCommit, latestCommitAndLogEntry);
				// SKIPPED means this candidate had no usable connector, so the next candidate is
				// tried; the first result in any other state is returned, and any exceptions
				// collected so far are dropped.
				if (state.votingState() == EVotingState.SKIPPED) {
					continue;
				} else {
					return state;
				}
			} catch (VotingException exception) {
				votingExceptions.add(exception);
			}
		}
		// Reached only when no candidate produced a result in a non-skipped state; if none threw
		// either, a fresh SKIPPED result without a timestamp is returned.
		throwAccumulatedExceptionsIfNotEmpty(votingExceptions);
		return new VotingRecorder.VotingResult(EVotingState.SKIPPED,
				null,Collections.emptyList()
		);
	}

	/**
	 * Chains the exceptions so the last one is thrown and carries the rest. For [e1, e2, e3], e2
	 * suppresses e1, then e3 suppresses e2, so e3 is thrown with e2 attached, and e2 still holds
	 * e1. An empty collection throws nothing.
	 */
	private static <T extends Exception> void throwAccumulatedExceptionsIfNotEmpty(Collection<T> exceptions) throws T {
		Optional<T> accumulatedException =
				exceptions.stream().reduce((earlierException, laterException) -> {
					laterException.addSuppressed(earlierException);
					return laterException;
				});
		if (accumulatedException.isPresent()) {
			throw accumulatedException.get();
		}
	}

	private VotingRecorder.VotingResult getVotingStateForLogEntry(
			CommitDescriptor schedulingCommit,
			Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate> latestCommitAndLogEntry
	) throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		RepositoryLogEntryAggregate latestLogEntry = latestCommitAndLogEntry.getSecond();
		// The connector is chosen from the candidate commit's log entry, not the scheduling
		// commit's, so different candidates can belong to different repositories.
		Optional<ConnectorConfiguration> connector = getVotingConnector(latestLogEntry);
		if (connector.isEmpty()) {
			LOGGER.debug(
					() -> "Not using commit " + latestCommitAndLogEntry + " for voting on " + jobDescriptor.getSchedulingCommit()
							+ " as no voting connector was found!"
			);
			return SKIPPED_VOTING_WITHOUT_TIMESTAMP;
		}
		SchedulingParameters schedulingParameters = initSchedulingParameters(
				schedulingCommit,
				latestCommitAndLogEntry, connector.get()
		);
		return processLatestCommitForRepository(schedulingParameters);
	}

	/**
	 * Pairs the scheduling commit with the candidate commit and its log entry. The link provider
	 * always points at the scheduling commit, even when an older candidate is being voted on.
	 */
	private SchedulingParameters initSchedulingParameters(
			CommitDescriptor schedulingCommit,
			Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate> latestCommitAndLogEntry,
			ConnectorConfiguration connector
	) throws StorageException {
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
				BaseUrlOption.getBaseUrl(serverOptionIndex), getPrimaryPublicId(),
				schedulingCommit);

		return new SchedulingParameters(
				schedulingCommit,
				latestCommitAndLogEntry.getFirst(), latestCommitAndLogEntry.getSecond(),
				connector,
				linkProvider
		);
	}

	/**
	 * Retrieves the repository connector defining a repository with the possibility to vote for merge requests.
	 */
	protected abstract ERepositoryConnector getRepositoryConnector();

	protected Optional<ConnectorConfiguration> getVotingConnector(@Nullable RepositoryLogEntryAggregate repositoryLogEntry)
			throws StorageException {
		// A null entry yields no connector; callers treat this as "skip" rather than as an error.
		if (repositoryLogEntry == null) {
			return Optional.empty();
		}

		List<ConnectorConfiguration> relevantVotingConnectors =
				ConnectorUtils.getRepositoryConnectors(metaIndex, getRepositoryConnector());
		// The project must define at least one connector of the subclass's type; otherwise the
		// assertion fails before any matching is attempted.
		CCSMAssert.isFalse(
				relevantVotingConnectors.isEmpty(),
				() -> "Unable to find voting connector of type " + getRepositoryConnector() + " in project configuration."
		);

		// findAny does not promise which connector is returned when the log entry contains the
		// identifiers of several.
		return relevantVotingConnectors.stream()
				.filter(connector -> repositoryLogEntry.containsRepositoryIdentifier(connector.getIdentifier()))
				.findAny();
	}

	private VotingRecorder.VotingResult processLatestCommitForRepository(SchedulingParameters schedulingParameters)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		// Cancellation is checked before any index is opened for this candidate.
		verifyNotCanceled();
		// The path view is read at the scheduling commit's point in history but scoped to the
		// candidate's connector, and it replaces any view left from an earlier candidate.
		this.repositoryPathView = openIndexInProject(
				RepositoryOriginalPathIndex.class,
				readTimestamp(
						schedulingParameters.schedulingCommit.getBranchName(),
						schedulingParameters.schedulingCommit.getTimestamp()
				)
		).createView(schedulingParameters.connector.getIdentifier());

		// The initialization hook runs before calculateVotingInput, so fields it sets up are ready
		// when the subclass builds the input.
		this.initializeForSchedulingParameters(schedulingParameters);
		Pair<MergeRequest, VotingInput> mergeRequestAndVotingInput =
				calculateVotingInput(schedulingParameters);
		VotingInput input = mergeRequestAndVotingInput.getSecond();

		persistVotingInput(input);
		// Computed before the requirements check, so a VotingException thrown there can still
		// carry the time to vote in its record.
		Long timeToVote = calculateTimeToVote(input);
		BuildCompletenessStatus buildCompletenessStatusAndBuildJobs = getBuildCompletenessStatus(input);
		IMergeRequestStatisticsCollector mergeRequestROILogger =
				IMergeRequestStatisticsCollector.create(getIndexLayer(), getProjectId(), input);

		try {
			checkVotingRequirements(
					schedulingParameters, mergeRequestAndVotingInput.getFirst().identifier,
					buildCompletenessStatusAndBuildJobs
			);
			EVotingState votingState = performVoting(schedulingParameters, input);
			mergeRequestROILogger.logVote(votingState);
			return new VotingRecorder.VotingResult(
					votingState, timeToVote, buildCompletenessStatusAndBuildJobs.relevantBuildJobs()
			);
		} catch (VotingException e) {
			e.getRecord()
					.setTimeToVote(timeToVote);
			mergeRequestROILogger.logVotingException(e);
			// The subclass hook runs before the rethrow; the same exception then travels up to
			// computeVotingStateForCommit.
			onVotingException(schedulingParameters, mergeRequestAndVotingInput.getFirst(), e);
			throw e;
		}
	}

	private void onVotingException(
			SchedulingParameters schedulingParameters, MergeRequest mergeRequest,
			VotingException votingException
	) {
		// A cancellation raised inside the hook is logged and swallowed, so the original
		// VotingException is still rethrown by the caller.
		try {
			handleVotingException(schedulingParameters, mergeRequest, votingException);
		} catch (ExecutionCanceledException ex) {
			LOGGER.error(
					LoggingUtils.INTERACTION,
					"Voting exception handler failed. Some state on the external system was probably not cleaned up.", ex
			);
		}
	}

	/**
	 * Hook to compute the {@link BuildCompletenessStatus} for the given voting input.
	 * Override this method to provide CI related information.
	 */
	protected BuildCompletenessStatus getBuildCompletenessStatus(VotingInput votingInput) {
		// Default for voting without CI information: the build is not complete and there are no
		// relevant build jobs.
		return new BuildCompletenessStatus(false, Collections.emptyList());
	}

	/**
	 * Hook called before voting starts.
	 * Override this method to initialize additional instance fields.
	 */
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters)
			throws StorageException, ServiceCallException {
		// for CI oriented voting implementations
	}

	private void checkVotingRequirements(
			SchedulingParameters schedulingParams, MergeRequestIdentifier id,
			BuildCompletenessStatus buildCompletenessStatus
	) throws VotingException {
		CommitDescriptor commit = schedulingParams.schedulingCommit;
		try {
			// The job parameter is read as a boolean; a null value or any text other than "true"
			// (ignoring case) gives false.
			new VotingRequirementsChecker(
					getPrimaryPublicId(), indexLayer.openGlobalStorageSystem(),
					indexLayer.openProjectStorageSystem(getProjectId())
			)
					.checkVotingRequirements(
							Boolean.parseBoolean(jobDescriptor.getParameter()), commit, id,
							schedulingParams.connector, schedulingParams.latestCommitForConnector,
							buildCompletenessStatus, externalUploadsArePresentForVoting
					);
		} catch (StorageException e) {
			// Wrapping the storage failure as VotingException.Error sends it through the same
			// catch path as other voting failures, so it still gets the time to vote and the
			// handler call.
			throw new VotingException.Error(commit, e);
		}
	}

	/**
	 * Calculate input data for the vote.
	 *
	 * @param schedulingParams parameters for the current execution of this trigger.
	 * @return The input for the voting.
	 */
	protected abstract Pair<MergeRequest, VotingInput> calculateVotingInput(SchedulingParameters schedulingParams) throws VotingException, StorageException;


	/**
	 * Persists the input which was used to calculate the vote for later reference.
	 */
	protected abstract void persistVotingInput(VotingInput input) throws StorageException, VotingException;

	/**
	 * @param schedulingCommit The commit to check.
	 * @param commitTree       The complete commit tree of the repository.
	 * @return Whether the commit is <b>not</b> the latest on its branch
	 */
	public static boolean isNotLatestCommitOnBranch(CommitDescriptor schedulingCommit, CommitTree commitTree) {
		// orElseThrow fails with NoSuchElementException if the branch has no contained revision,
		// and requireNonNull fails if that revision has no node. A latest node whose adjusted
		// timestamp equals the commit's timestamp counts as latest and gives false.
		String latestRevision = commitTree.getLatestContainedRevisionForBranch(schedulingCommit.getBranchName())
				.orElseThrow();
		ICommitTreeNode node = Objects.requireNonNull(
				commitTree.getNodeByRevision(new CommitTreeRevision(latestRevision, schedulingCommit.getBranchName())));
		return node.getAdjustedTimestamp().orElseThrow() > schedulingCommit.getTimestamp();
	}

	protected final CommitTree getCommitTree(ConnectorConfiguration connector) throws StorageException {
		// The connector is only used on the first call; later calls return the cached tree
		// whatever connector they pass.
		if (this.commitTree != null) {
			return this.commitTree;
		}
		String commitTreeIndexName = CommitTreeIndex.getIndexNameForRepository(connector.getIdentifier());
		this.commitTree = openNamedIndexInProject(commitTreeIndexName, CommitTreeIndex.class, null).loadTree();

		return this.commitTree;
	}

	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// Only the external-results index is pinned to the scheduling commit's point in history;
		// the other project indexes are opened without a history option.
		HistoryAccessOption historyAccessOption =
				readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		// An override that skips any of these assignments leaves the matching field null for the
		// cache, the recorder and the voting steps.
		externalResultsPartitionLastUpdateIndex =
				openIndexInProject(ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		analysisStateIndex = openIndexInProject(BranchAnalysisStateIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
		metaIndex = openIndexInProject(MetaIndex.class);
		repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);

		ProjectStorageSystem projectStorage = openProjectStorageSystem();
		votingRecordIndex = projectStorage.openProjectIndex(VotingRecordIndex.class, null);
		externalUploadsArePresentForVoting = new ExternalUploadsVotingCondition(projectStorage, schedulingCommit);
	}

	/**
	 * Returns {@code true} if the given {@code commit} is relevant for voting on. Subclasses can add their own
	 * specific checks by overriding this method. This is called after
	 * {@link VotingRequirementsChecker#isCommitRelevantForVoting(CommitDescriptor)}, so that check need not be
	 * repeated.
	 */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		// Default that accepts every commit that passed the static relevance check.
		return true;
	}

	/**
	 * Collect all {@link RepositoryLogEntryAggregate log entries} of commits on {@code schedulingCommit}'s branch,
	 * which are relevant for voting.
	 */
	private PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> getLatestRelevantCommitsOnBranch(
			CommitDescriptor schedulingCommit
	) throws StorageException, VotingException {
		List<ParentedCommitDescriptor> commitsOnBranch =
				commitsOnBranchCache.getCommitsOnBranchFromCache(schedulingCommit.getBranchName());
		// An empty branch yields an empty list, which the private execute turns into a
		// not-yet-analyzed skip.
		if (commitsOnBranch.isEmpty()) {
			return PairList.emptyPairList();
		}

		// Keep track of any skipping exception and throw it in case we never found a relevant commit.
		VotingException.Skipped skipException = null;
		// The entries are fetched in one batch and read by position below, so entry i belongs to
		// commit i, and a missing entry appears as null.
		List<RepositoryLogEntryAggregate> repositoryLogEntries = repositoryLogIndex.getEntries(commitsOnBranch);
		PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> latestRelevantCommitOnBranchByRepositoryIdentifier =
				new PairList<>();
		for (int i = 0; i < commitsOnBranch.size(); i++) {
			ParentedCommitDescriptor commit = commitsOnBranch.get(i);
			RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogEntries.get(i);
			// Each rejected commit overwrites skipException, so the reason reported is the one for
			// the last rejected commit in cache order. Commits newer than the scheduling commit
			// are rejected first, before their log entry is looked at.
			if (commit.getTimestamp() > schedulingCommit.getTimestamp()) {
				skipException = VotingException.Skipped.moreRecentCommitsOnBranch(schedulingCommit);
			} else if (repositoryLogEntry == null) {
				skipException = VotingException.Skipped.repositoryLogEntryMissing(schedulingCommit);
			} else if (!isRelevantLogEntry(repositoryLogEntry)) {
				skipException = VotingException.Skipped.noMergeRequestExists(schedulingCommit);
			} else {
				latestRelevantCommitOnBranchByRepositoryIdentifier.add(commit, repositoryLogEntry);
			}
		}
		if (latestRelevantCommitOnBranchByRepositoryIdentifier.isEmpty()) {
			// Cannot be null here: the list is not empty, and every commit is either kept or sets
			// a skip reason.
			throw Objects.requireNonNull(skipException);
		}
		// Reversing the cache order makes computeVotingStateForCommit try the last-listed commits
		// first.
		return latestRelevantCommitOnBranchByRepositoryIdentifier.reversed();
	}

	/** Returns whether the given log entry is relevant for voting on. */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntryAggregate newestRelevantLogEntry) throws StorageException;

	/**
	 * Performs saving of findings or other decision artifacts for later reference and ultimately
	 * optionally put a voting comment or set the status of the MR.
	 * <p>
	 * Exceptions which do not represent an error should either be handled silently or represented by instances of
	 * {@link VotingException}.
	 *
	 * @return The voting state after voting.
	 */
	protected abstract VotingRecord.EVotingState performVoting(
			SchedulingParameters schedulingParams, VotingInput votingInput
	) throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException;

	/**
	 * Logs findings which should get commented for the given commit.
	 */
	public static void logCommentedFindingsForCommit(
			CommitDescriptor sourceCommit,
			List<TrackedFinding> commentedFindings
	) {
		// The supplier delays building the message until the logger has accepted the event;
		// findings are listed one per line with their ids.
		LOGGER.info(
				LoggingUtils.INTERACTION,
				() -> "Commenting the following findings for " + sourceCommit + ":\n" +
						commentedFindings.stream().map(TrackedFinding::toStringWithId).collect(Collectors.joining("\n"))
		);
	}

	/**
	 * Logs alerts which should get commented for the given commit.
	 */
	public static void logCommentedAlertsForCommit(
			CommitDescriptor sourceCommit,
			CommitAlerts commitAlerts
	) {
		// One alert message per line, in the order CommitAlerts returns them.
		LOGGER.info(
				LoggingUtils.INTERACTION,
				() -> "Commenting the following alerts for " + sourceCommit + ":\n" +
						commitAlerts.getCommitAlerts().stream().map(CommitAlert::getMessage).collect(Collectors.joining("\n"))
		);
	}

	/**
	 * Logs test gaps which should get commented for the given commit.
	 */
	protected static void logCommentedTestGapsForCommit(
			CommitDescriptor sourceCommit,
			List<AssessedTgaData.AssessedMethodData> untestedMethods
	) {
		// Unlike the findings and alerts logs, method names are joined with bare commas on a
		// single line.
		LOGGER.info(
				LoggingUtils.INTERACTION,
				() -> "Commenting the following test gaps for " + sourceCommit + ":\n" +
						untestedMethods.stream().map(AssessedTgaData.AssessedMethodData::getMethodName).collect(Collectors.joining(","))
		);
	}

	public enum EFindingsBadgePosition {
		TOP,
		BOTTOM
	}

	@VisibleForTesting
	public record SchedulingParameters(
			CommitDescriptor schedulingCommit,
			ParentedCommitDescriptor latestCommitForConnector,
			RepositoryLogEntryAggregate latestLogForConnector, ConnectorConfiguration connector,
			MelnevoCommitLinkProvider linkProvider
	) {

		/**
		 * Returns the history access option for reading at the scheduling commit.
		 */
		public HistoryAccessOption getHistoryAccessOption() {
			// Gives the same read point that processLatestCommitForRepository uses for the path
			// view, so subclasses read at the scheduling commit's state.
			return readTimestamp(
					schedulingCommit.getBranchName(),
					schedulingCommit.getTimestamp()
			);
		}
	}

	protected ReviewCommentEngineParameters createReviewCommentTriggerParameters(CommitDescriptor commit)
			throws StorageException {
		// Built for whichever commit the subclass passes, using the project storage system opened
		// at call time.
		return ReviewCommentEngineParameters.create(commit, openProjectStorageSystem());
	}

	protected ReviewCommentResolutionReasonParameters createReviewCommentResolutionReasonParameters(
			CommitDescriptor commit
	) throws StorageException {
		// The base URL comes from serverOptionIndex, so this only works after openIndexes has run.
		return ReviewCommentResolutionReasonParameters.create(
				BaseUrlOption.getBaseUrl(serverOptionIndex), getPrimaryPublicId(), commit,
				openProjectStorageSystem(), indexLayer.openGlobalStorageSystem()
		);
	}

	@Override
	public Set<String> getReadStores() {
		// Adds the stores read through repositoryLogIndex, externalResultsPartitionLastUpdateIndex
		// and metaIndex to those the parent trigger declares.
		return CollectionUtils.unionSet(
				super.getReadStores(), CollectionUtils.asHashSet(
						"repository-log", "external-results-partition-last-update", "_meta"));
	}

	@Override
	public Set<String> getWriteStores() {
		// votingRecordIndex is handed to the VotingRecorder, so the voting-records store is
		// declared writable in addition to the parent's write stores.
		return CollectionUtils.unionSet(
				super.getWriteStores(), CollectionUtils.asHashSet("voting-records"));
	}
}
